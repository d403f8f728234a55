Placeholder author
Placeholder photo bc00 (a stand-in picture, not a real photo)
https://example.org/placeholder/bc00
