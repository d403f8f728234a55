Placeholder author
Placeholder photo dog00 (a stand-in picture, not a real photo)
https://example.org/placeholder/dog00
