Placeholder author
Placeholder photo ape00 (a stand-in picture, not a real photo)
https://example.org/placeholder/ape00
