#!/usr/bin/env python3
"""Writes the text set-up (resource 177: the languages and their string tables) and the style
bytes of the five fonts (resources 181..185: face, style, size, red, green, blue of an lcdui
system font). The string tables (160, 161) and the font character map (180) are plain text."""
import os
import struct

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'r')
LANGUAGES = [(160, 'English'), (161, 'Deutsch')]
# lcdui: FACE_SYSTEM 0, FACE_PROPORTIONAL 64; STYLE_PLAIN 0, STYLE_BOLD 1; SIZE_SMALL 8, MEDIUM 0, LARGE 16
FONTS = {181: (0, 0, 8, 255, 255, 255), 182: (64, 1, 0, 255, 255, 255), 183: (64, 1, 16, 255, 200, 0),
         184: (0, 0, 8, 200, 200, 200), 185: (0, 0, 8, 255, 255, 255)}

if __name__ == '__main__':
    setup = struct.pack('>b', len(LANGUAGES))
    for table, name in LANGUAGES:
        setup += struct.pack('>h', table) + struct.pack('>H', len(name.encode('utf-8'))) + name.encode('utf-8')
    with open(os.path.join(OUT, '177'), 'wb') as f:
        f.write(setup)
    for resource, spec in FONTS.items():
        with open(os.path.join(OUT, str(resource)), 'wb') as f:
            f.write(bytes(spec))
