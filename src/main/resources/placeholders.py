#!/usr/bin/env python3
"""Writes the blank placeholder art: /iNNN.png for every sprite of /sprites with f2 > 0, sized
(f2*f4) x (f3*f5), and the splash pictures /s00.png, /s01.png (176x220). Each is one flat colour
(by sprite kind, so screenshots stay readable). Run from anywhere: python3 placeholders.py"""
import os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))

# first sprite id of a range -> colour (a range runs to the next key)
KINDS = [(0, 0xf08020), (2, 0xffffff), (4, 0xf0e040), (7, 0x3070c0), (10, 0x6090a0),
         (11, 0x806040), (12, 0xa08060), (23, 0xc0a040), (24, 0xc0c0c0), (25, 0x404040),
         (45, 0xe040e0), (47, 0x60e0e0), (48, 0xffffff), (49, 0xffd020), (55, 0xf0f0f0),
         (58, 0x909090), (61, 0xc0e0ff), (65, 0xff6020), (68, 0x8040c0), (72, 0xffe000),
         (74, 0x80ff40), (77, 0xffffff), (79, 0x40c040), (80, 0x2060ff), (81, 0xfff0c0),
         (82, 0xb09070), (87, 0x40ff80), (88, 0xff4040), (89, 0xd0b090), (90, 0x906030),
         (98, 0x5080a0), (99, 0x203060), (101, 0x60e0e0), (102, 0x304050), (103, None),
         (114, 0xe02020), (121, 0xa01010), (126, 0x206020), (130, 0xa05040), (134, 0x203880),
         (141, 0x40d040), (142, 0xffffff), (143, 0xd0a020)]
CREATURES = [0x40a0ff, 0x40ffa0, 0xa0ff40, 0xffa040, 0xff40a0, 0xa040ff,
             0x40ffff, 0xffff40, 0xff4040, 0x4040ff, 0xffffff]


def colour(sprite):
    if 103 <= sprite <= 113:
        return CREATURES[sprite - 103]
    return [c for first, c in KINDS if first <= sprite][-1]


def png(path, w, h, rgb):
    def chunk(kind, data):
        return (struct.pack('>I', len(data)) + kind + data
                + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff))
    rows = b'\0' * ((w + 1) * h)  # filter 0, palette index 0 everywhere
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
                + chunk(b'PLTE', struct.pack('>BBB', rgb >> 16, rgb >> 8 & 255, rgb & 255))
                + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


for k, line in enumerate(open(os.path.join(HERE, 'sprites'))):
    f = [int(v) for v in line.split()]
    if f[2] > 0 and f[4] > 0 and f[5] > 0:
        png(os.path.join(HERE, 'i%d.png' % k), f[2] * f[4], f[3] * f[5], colour(k))
for n, rgb in enumerate([0x204080, 0x802040]):
    png(os.path.join(HERE, 's%02d.png' % n), 176, 220, rgb)
