"""Writes the placeholder art and sounds into src/main/resources; run as `python3 tools/make_art.py` from the project root.

Each sprite sheet is a blank PNG with its frames side by side, every frame a plain fill inside a
one-pixel border, sized from GameAssets.SHEETS (keep the table below in step with it). Each sound
is a valid MIDI file with no notes, listed in the "sound" table that SaveStore.loadPlayers reads.
"""
import os, struct, zlib

OUT = "src/main/resources"
# sheet, frames, frame width, frame height: the same rows as GameAssets.SHEETS
SHEETS = [(0, 1, 264, 264), (1, 3, 96, 24), (2, 6, 12, 12), (3, 2, 12, 12), (4, 20, 12, 12),
          (5, 10, 12, 12), (6, 18, 84, 84), (7, 18, 12, 12), (8, 16, 12, 12), (9, 2, 24, 12),
          (10, 18, 60, 60), (19, 33, 48, 60), (20, 4, 24, 24), (21, 32, 12, 12), (23, 5, 24, 24),
          (24, 16, 12, 12), (25, 8, 24, 24), (26, 9, 96, 24), (27, 3, 120, 36), (28, 11, 24, 18),
          (29, 33, 24, 24), (30, 18, 12, 12), (31, 18, 18, 18), (32, 17, 12, 12), (33, 10, 24, 24),
          (34, 1, 264, 264), (35, 22, 24, 24), (36, 4, 120, 48), (37, 67, 12, 12), (38, 8, 60, 24),
          (39, 24, 96, 24)]
SOUNDS = 9


def png(path, frames, fw, fh, fill=(236, 232, 216), edge=(150, 140, 120)):
    rows = []
    for y in range(fh):
        row = bytearray([0])
        for x in range(frames * fw):
            fx = x % fw
            border = fx in (0, fw - 1) or y in (0, fh - 1)
            row += bytes(edge if border else fill)
        rows.append(bytes(row))
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    head = struct.pack(">IIBBBBB", frames * fw, fh, 8, 2, 0, 0, 0)
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", head) + chunk(b"IDAT", zlib.compress(b"".join(rows), 9)) + chunk(b"IEND", b""))


def main():
    os.makedirs(OUT, exist_ok=True)
    for sheet, frames, fw, fh in SHEETS:
        png(os.path.join(OUT, "s%d.png" % sheet), frames, fw, fh)
    # SpinnerScreen's own sheet: the 168x36 title, the 168x24 bar, one 6x12 bar segment
    png(os.path.join(OUT, "loading.png"), 1, 174, 60)
    names = ["m%d.mid" % i for i in range(SOUNDS)]
    empty_midi = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\x00\xff\x2f\x00"
    for name in names:
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(empty_midi)
    with open(os.path.join(OUT, "sound"), "wb") as f:
        f.write(struct.pack(">H", len(names)))
        for name in names:
            data = name.encode("utf-8")
            f.write(struct.pack(">H", len(data)) + data)


if __name__ == "__main__":
    main()
