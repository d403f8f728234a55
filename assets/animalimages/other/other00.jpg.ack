Placeholder author
Placeholder photo other00 (a stand-in picture, not a real photo)
https://example.org/placeholder/other00
