#!/usr/bin/env python3
"""Writes the game's data files from the sources in tools/resources:

  src/main/resources/resources.res  font header, char map and the blank placeholder pictures
  src/main/resources/data.res       animations, tile table, text tables and maps
  src/main/resources/Sound/*.mid    silent placeholder sounds

Run from anywhere: python3 tools/make_resources.py
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
SRC = os.path.join(HERE, 'resources')
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')

# The bitmap font: glyph codes 4, 5, 6, ... in this order. Code 10 ('~') is the layout marker that
# texts use, so no text uses it as a letter; the digits are consecutive from DIGIT_BASE.
CHARS = "%-.,!?~0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz:'/()+&\";=*#"
DIGIT_BASE = 4 + CHARS.index('0')
GLYPH_STEP, GLYPH_WIDTH, LINE_HEIGHT, SPACE_WIDTH = 6, 5, 10, 4
BLOCK, CELL = 32, 64


def lines_of(name):
    with open(os.path.join(SRC, name)) as f:
        for line in f:
            line = line.rstrip('\n')
            if line.strip() and not line.startswith('# '):
                yield line


def png(width, height, rgb):
    row = b'\0' + bytes.fromhex(rgb) * width
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height, 9)) + chunk(b'IEND', b''))


def container(entries):
    """Geometry.loadResource: 4 header bytes, an int per index holding the distance from the end of
    that int to the entry, then each entry as an int length and its bytes."""
    count = max(entries) + 1
    table, body = b'', b''
    pos = 4 + 4 * count
    for index in range(count):
        data = entries.get(index, b'')
        table += struct.pack('>i', pos - (8 + 4 * index))
        body += struct.pack('>i', len(data)) + data
        pos += 4 + len(data)
    return b'RES\0' + table + body


def font():
    count = len(CHARS)
    header = struct.pack('>bbbbbbbb', count, 0, count, LINE_HEIGHT, count, SPACE_WIDTH, DIGIT_BASE, 0)
    header += b''.join(struct.pack('>h', GLYPH_STEP * i) for i in range(count))
    header += bytes([GLYPH_WIDTH] * count) + bytes([GLYPH_STEP] * count)
    return header, CHARS.encode('ascii')


def encode(text):
    out = bytearray()
    i = 0
    while i < len(text):
        c = text[i]
        if c == '|':
            out.append(1)
        elif c == ' ':
            out.append(2)
        elif c == '{':
            end = text.index('}', i)
            out += bytes([10, DIGIT_BASE + int(text[i + 1:end]), 1])
            i = end
        else:
            out.append(4 + CHARS.index(c))
        i += 1
    return bytes(out) + b'\0'


def text_tables():
    tables, current = {}, None
    for line in lines_of('texts.txt'):
        if line.startswith('['):
            first, _, last = line[1:-1].partition('-')
            current = {}
            for table in range(int(first), int(last or first) + 1):
                tables[table] = current
        elif line.startswith('+'):
            current[last_id] += line[1:]
        else:
            key, _, text = line.partition(': ')
            last_id = int(key)
            current[last_id] = text
    out = {}
    for table, texts in tables.items():
        data, offsets = b'', []
        for i in range(max(texts) + 1):
            offsets.append(len(data))
            data += encode(texts[i])
        out[table] = (b'TXT\0' + struct.pack('>hh', len(data), len(offsets)) + data
                      + b''.join(struct.pack('>h', o) for o in offsets))
    return out


def tile_table():
    records = [(0, 0, 0, 0, 0, 0, 0)] * 127
    sizes = {}
    for line in lines_of('tiles.txt'):
        f = line.split()
        first, _, last = f[0].partition('-')
        values = tuple(int(v) for v in f[1:8])
        for t in range(int(first), int(last or first) + 1):
            records[t] = values
            sizes[t] = values[3:5]
    data = b''.join(struct.pack('>bhhbbbb', *r) for r in records)
    return data, sizes


def animations():
    data = b''
    for line in lines_of('animations.txt'):
        _, sheet, looping, speed, param, frames, w, h, src_y = (int(v) for v in line.split()[:9])
        data += struct.pack('>bBb', sheet, looping << 7 | speed << 4 | param, frames)
        data += b''.join(struct.pack('>hhbb', n * w, src_y, w, h) for n in range(frames))
    return data


BASE_TYPES = {'#': 38, 'T': 39, ',': 40, 'o': 41, 'B': 59}
STAGE_TYPES = {'h': 12, 'f': 13, 's': 14, 'r': 15, 'g': 58, 'c': 65, 'o': 41}
STAGE_TYPES.update((chr(ord('A') + i), 16 + i) for i in range(10))
STAGE_TYPES.update((chr(ord('K') + i), 66 + i) for i in range(12))
ENEMY_TYPES = '123457'
STAGE_RECORDS = [89, 94, 95, 96, 97, 98, 99, 100, 101, 90, 91, 92, 93]  # GameLevel.levelDataIds


def read_maps():
    layouts, bases, stages, grid = {}, {}, {}, None
    for line in lines_of('maps.txt'):
        words = line.split()
        if words[0] == 'layout':
            grid = layouts[words[1]] = []
        elif words[0] == 'base':
            bases[int(words[1])] = words[2]
        elif words[0] == 'stage':
            grid = []
            stages[int(words[1])] = (int(words[2]), grid)
        else:
            grid.append(line)
    return layouts, bases, stages


def nodes_of(grid):
    spots = [(r, c) for r, row in enumerate(grid) for c, ch in enumerate(row) if ch == '+']
    number = dict((spot, i + 1) for i, spot in enumerate(spots))
    def nearest(r, c, dr, dc):
        r, c = r + dr, c + dc
        while 0 <= r < len(grid) and 0 <= c < len(grid[0]):
            if (r, c) in number:
                return number[(r, c)]
            r, c = r + dr, c + dc
        return 0
    data = b''
    for r, c in spots:
        # NodeGrid.neighbourOf: byte 3 left (0), byte 2 right (1), byte 1 up (2), byte 0 down (3)
        data += struct.pack('>hhBBBB', c * BLOCK + 8, r * BLOCK + 4, nearest(r, c, 0, -1),
                            nearest(r, c, 0, 1), nearest(r, c, -1, 0), nearest(r, c, 1, 0))
    return number, data


def place(cells, kind, x, y, dx=None, foot=0):
    """Files an object under the map cell of its foot line, as GameLevel.cellAt finds it."""
    col, row = x // CELL, (y + foot) // CELL
    ox, oy = col * CELL, row * CELL
    cells[row][col].append((kind, x - ox if dx is None else dx, y - oy))


def block_object(cells, sizes, kind, r, c):
    w, h = sizes.get(kind, (BLOCK, BLOCK))
    x = c * BLOCK + max(0, (BLOCK - w) // 2)
    y = r * BLOCK + max(0, (BLOCK - h) // 2)
    place(cells, kind, x, y)


def map_record(grid, node_data, node_count, objects, spawn):
    rows, cols = len(grid) * BLOCK // CELL, len(grid[0]) * BLOCK // CELL
    data = b'DAH\x04' + struct.pack('>hhhhb', cols * CELL, rows * CELL, spawn[0], spawn[1], node_count)
    data += node_data + struct.pack('>bbbb', CELL, CELL, cols, rows)
    for row in objects:
        for cell in row:
            data += struct.pack('>b', len(cell)) + b''.join(struct.pack('>bbb', *o) for o in cell)
    return data


def maps(sizes):
    layouts, bases, stages = read_maps()
    out = {}
    for base_id, name in bases.items():
        grid = layouts[name]
        number, node_data = nodes_of(grid)
        cells = [[[] for _ in range(len(grid[0]) * BLOCK // CELL)] for _ in range(len(grid) * BLOCK // CELL)]
        for r, row in enumerate(grid):
            for c, ch in enumerate(row):
                if ch in BASE_TYPES:
                    block_object(cells, sizes, BASE_TYPES[ch], r, c)
                elif ch in STAGE_TYPES:
                    block_object(cells, sizes, STAGE_TYPES[ch], r, c)
        out[base_id] = map_record(grid, node_data, len(number), cells, (0, 0))
    for stage, (base_id, grid) in stages.items():
        base = layouts[bases[base_id]]
        number, _ = nodes_of(base)
        cells = [[[] for _ in range(len(grid[0]) * BLOCK // CELL)] for _ in range(len(grid) * BLOCK // CELL)]
        spawn = (0, 0)
        for r, row in enumerate(grid):
            for c, ch in enumerate(row):
                if ch == base[r][c] or ch == '.':
                    continue
                if ch == 'S':
                    spawn = (c * BLOCK + 8, r * BLOCK + 4)
                elif ch in ENEMY_TYPES:
                    node = number[(r, c)]
                    # an enemy stands on its node; dx names the node (ObjectManager.spawn)
                    place(cells, int(ch), c * BLOCK + 8, r * BLOCK + 4, dx=node,
                          foot=sizes[int(ch)][1] * 15 >> 4)
                else:
                    block_object(cells, sizes, STAGE_TYPES[ch], r, c)
        record = map_record(grid, b'', 0, cells, spawn)
        out[STAGE_RECORDS[stage]] = record
    return out


def midi():
    """A MIDI file with no notes: half a second of silence, then the end of its one track."""
    track = b'\x83\x60\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


def main():
    header, char_map = font()
    resources = {0: header, 1: char_map}
    for line in lines_of('pictures.txt'):
        pid, w, h, colour = line.split()[:4]
        resources[int(pid)] = png(int(w), int(h), colour)
    tiles, sizes = tile_table()
    data = {0: animations(), 4: tiles}
    data.update(text_tables())
    data.update(maps(sizes))
    os.makedirs(os.path.join(OUT, 'Sound'), exist_ok=True)
    with open(os.path.join(OUT, 'resources.res'), 'wb') as f:
        f.write(container(resources))
    with open(os.path.join(OUT, 'data.res'), 'wb') as f:
        f.write(container(data))
    for name in ('theme', 'failure', 'success', 'shoot', 'transition', 'select', 'pickup'):
        with open(os.path.join(OUT, 'Sound', name + '.mid'), 'wb') as f:
            f.write(midi())


if __name__ == '__main__':
    main()
