#!/usr/bin/env python3
"""Writes /leveltable from leveltable.txt in the layout Session.loadLevelTable reads: a short row
count, then per row a short length and that many signed bytes (big-endian DataInputStream)."""
import os, struct

HERE = os.path.dirname(os.path.abspath(__file__))
rows = []
for line in open(os.path.join(HERE, 'leveltable.txt')):
    values = [int(v) for v in line.split('#')[0].split()]
    if values:
        rows.append(values)
with open(os.path.join(HERE, 'leveltable'), 'wb') as out:
    out.write(struct.pack('>h', len(rows)))
    for values in rows:
        out.write(struct.pack('>h%db' % len(values), len(values), *values))
