Placeholder author
Placeholder photo bc01 (a stand-in picture, not a real photo)
https://example.org/placeholder/bc01
