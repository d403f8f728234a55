Placeholder author
Placeholder photo cat00 (a stand-in picture, not a real photo)
https://example.org/placeholder/cat00
