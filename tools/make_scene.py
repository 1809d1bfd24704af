#!/usr/bin/env python3
"""Writes the overlay scene (resource 178, read by GameScene.load) and the placeholder sounds
(resources 250..252, SoundIds indices 4..6: silent one-second MIDI files)."""
import os
import struct

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'r')

# Each entry: its button text and the id of its image (SplashScreen.imageIds, '' for none).
# The last entry closes the scene.
ENTRIES = [('Game 1', '28182'), ('Game 2', '24171'), ('Game 3', '27282'), ('Back', '')]


def utf(text):
    data = text.encode('utf-8')
    return struct.pack('>H', len(data)) + data


def scene():
    out = struct.pack('>b', len(ENTRIES))
    for text, image in ENTRIES:
        out += utf(text) + utf(image)
    return out


def silent_midi():
    # format 0, one track, 96 ticks a beat; the track only ends, 192 ticks (one second) in
    track = bytes([0x81, 0x40, 0xff, 0x2f, 0x00])
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


def write(rid, data):
    with open(os.path.join(OUT, str(rid)), 'wb') as f:
        f.write(data)


if __name__ == '__main__':
    write(178, scene())
    for rid in (250, 251, 252):
        write(rid, silent_midi())
