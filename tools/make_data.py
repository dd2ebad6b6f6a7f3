#!/usr/bin/env python3
"""Writes the game's binary resources into src/main/resources; this script is their source.

uiform_1.bin  the UI forms read by AnimationManager: a names block, then pages of cells,
              each cell 18 shorts (fields 2-6 anim, action, frame, fill, border; 9-12 x, y,
              w, h; 13 anchor index; 14 label mode).
uires_1.bin   UI animations 0-9 (AnimationManager), unit_1.bin the world's animations
              (Dialog.animations): short animCount, short spriteCount, PaletteSprite records,
              AnimationPlayer records.
jiantou.png, jiantou2.png, music.wav: plain placeholders.

All art is placeholder: plain filled rectangles, one plain-colour sheet per fish recoloured
through its palettes, and text only for digits, symbols and short UI labels.
Run: python3 tools/make_data.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# Graphics anchors (MIDP).
HCENTER, VCENTER, LEFT, RIGHT, TOP = 1, 2, 4, 8, 16
MID = HCENTER | VCENTER
LEFT_MID = LEFT | VCENTER
RIGHT_MID = RIGHT | VCENTER

# Dialog.colors: the indices the forms' fill field uses, and the same colours as RGB.
BLACK, WHITE, DARK_BLUE, MID_BLUE, LIGHT_BLUE, GOLD, BROWN, TAN = range(8)
GREEN, RED, DARK_GREY, GREY, LIGHT_GREY, NAVY, PALE_YELLOW, PURPLE = range(8, 16)
RGB = [0x000000, 0xFFFFFF, 0x1E3C5A, 0x3C6E9B, 0x8CB4DC, 0xF0C864, 0x6A3A1A, 0xC89650,
       0x2E7D32, 0xC62828, 0x404040, 0x808080, 0xD0D0D0, 0x0A1E32, 0xFFE8A0, 0x5A2D82]


# ---- Placeholder files ----

def png(w, h, rgb):
    """An indexed PNG of one plain colour: a one-entry PLTE chunk, every pixel index 0."""
    def chunk(kind, data):
        return (struct.pack('>I', len(data)) + kind + data
                + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF))
    rows = b''.join(b'\0' + bytes(w) for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', rgb.to_bytes(3, 'big'))
            + chunk(b'IDAT', zlib.compress(rows))
            + chunk(b'IEND', b''))


def silent_wav(seconds=0.5, rate=8000):
    """Mono 8-bit PCM silence."""
    data = b'\x80' * int(seconds * rate)
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVE'
            + b'fmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8)
            + b'data' + struct.pack('<I', len(data)) + data)


def sprite(modules, size, palettes):
    """A PaletteSprite record: modules are (w, h, x, y) regions of one plain sheet of size
    (w, h); the sheet's PLTE is replaced by palette 0 when the game loads it."""
    out = struct.pack('>bh', 0, len(modules))
    out += b''.join(struct.pack('>hh', w, h) for w, h, x, y in modules)
    out += b''.join(struct.pack('>hh', x, y) for w, h, x, y in modules)
    out += struct.pack('>bh', len(palettes), 3)
    out += b''.join(p.to_bytes(3, 'big') for p in palettes)
    sheet = png(size[0], size[1], palettes[0])
    return out + struct.pack('>i', len(sheet)) + sheet


# ---- Animations ----

def M(sheet, module, dx, dy):
    return ('m', sheet, module, dx, dy)


def R(x, y, w, h, rgb):
    return ('r', rgb, x, y, w, h)


def T(x, y, text, rgb=0xFFFFFF, anchor=LEFT_MID):
    return ('t', rgb, x, y, anchor, text)


def outline(x, y, w, h, rgb, t=2):
    return [R(x, y, w, t, rgb), R(x, y + h - t, w, t, rgb), R(x, y, t, h, rgb), R(x + w - t, y, t, h, rgb)]


def shift(part, dx, dy):
    if part[0] == 'm':
        return part[:3] + (part[3] + dx, part[4] + dy)
    return part[:2] + (part[2] + dx, part[3] + dy) + part[4:]


class Anim:
    def __init__(self):
        self.actions = []
        self.defs = []

    def frame(self, bounds, parts):
        self.defs.append((bounds, parts))
        return len(self.defs) - 1

    def action(self, frames):
        """frames: (frame definition, duration in ticks) pairs."""
        self.actions.append(list(frames))
        return len(self.actions) - 1

    def still(self, bounds, parts):
        return self.action([(self.frame(bounds, parts), 1)])

    def on_cell(self, cell, parts):
        """A one-frame action for a form cell, with parts given in screen coordinates: a cell's
        animation is drawn with its anchor at the cell's centre."""
        x, y, w, h = cell
        cx, cy = x + w // 2, y + h // 2
        return self.still((x - cx, y - cy, w, h), [shift(p, -cx, -cy) for p in parts])

    def pack(self):
        out = struct.pack('>h', len(self.actions))
        for frames in self.actions:
            out += struct.pack('>h', len(frames))
            out += b''.join(struct.pack('>hh', d, t) for d, t in frames)
        out += struct.pack('>h', len(self.defs))
        for bounds, parts in self.defs:
            out += struct.pack('>hhhhh', *bounds, len(parts))
            for p in parts:
                if p[0] == 'm':
                    out += struct.pack('>bhhhh', 0, *p[1:])
                elif p[0] == 'r':
                    out += struct.pack('>bihhhh', 1, *p[1:])
                else:
                    text = p[5].encode('utf-8')
                    out += struct.pack('>bihhhH', 2, *p[1:5], len(text)) + text
        return out


def resource_file(sprites, anims):
    return (struct.pack('>hh', len(anims), len(sprites)) + b''.join(sprites)
            + b''.join(a.pack() for a in anims))


# ---- UI forms: pages of cells ----

pages = {}
# Action ids of anim 2 (UI labels) and anim 3 (fishing UI), filled in below.
labels = Anim()
fishing = Anim()


def cell(page, index, rect, anim=-1, action=0, frame=-1, fill=-1, anchor=0, mode=0):
    pages.setdefault(page, {})[index] = [0, 0, anim, action, frame, fill, -1, 0, 0,
                                         *rect, anchor, mode, 0, 0, 0]


def label_cell(page, index, rect, parts, fill=-1):
    """A cell whose animation (anim 2) is a group of static labels and plain rects."""
    cell(page, index, rect, anim=2, action=labels.on_cell(rect, parts), fill=fill)


def rows(page, first, count, x, y, w, h, step, mode=2):
    """List rows: single lines drawn 2 px inside the cell (label mode 2, anchor TOP|LEFT)."""
    for i in range(count):
        cell(page, first + i, (x, y + i * step, w, h), mode=mode)


def panel(title):
    """The common 208x256 window and its title; returns its rect and title parts."""
    return (16, 32, 208, 256), [T(120, 44, title, RGB[GOLD], MID)]


DESCRIPTION = 1    # label mode 1: wrapped text that scrolls up when it is taller than the cell

# Page 0: status (state 3). Numbers 2-8 and gold 16 are right-aligned digit glyphs; the names
# beside them, the slot names and the portrait box belong to the panel's animation.
STAT_NAMES = ['等级', '生命', '魔法', '攻击', '防御', '幸运', '经验', '金币']
SLOT_NAMES = ['鱼竿', '线钩', '饰品', '船只']
parts = [T(120, 20, '属性', RGB[GOLD], MID), R(18, 32, 60, 72, RGB[LIGHT_BLUE])]
parts += [T(88, 39 + 17 * i, name) for i, name in enumerate(STAT_NAMES)]
parts += [T(20, 180, '装备', RGB[GOLD]), R(16, 190, 208, 80, RGB[PALE_YELLOW])]
parts += [T(22, 200 + 19 * i, name, RGB[BROWN]) for i, name in enumerate(SLOT_NAMES)]
parts += [T(120, 286, '确定键：更换装备', RGB[LIGHT_GREY], MID)]
label_cell(0, 1, (8, 8, 224, 300), parts, fill=DARK_BLUE)
for i in range(7):
    cell(0, 2 + i, (128, 32 + 17 * i, 96, 15))
rows(0, 9, 4, 58, 192, 162, 17, 19)
cell(0, 15, (18, 32, 60, 72))
cell(0, 16, (128, 151, 96, 15))

# Page 18: equipment bag over the lower half of page 0 (the stats above stay visible).
label_cell(18, 1, (12, 170, 216, 134), [
    T(120, 180, '选择装备', RGB[GOLD], MID), R(18, 190, 204, 66, RGB[PALE_YELLOW]),
    R(18, 260, 204, 40, RGB[PALE_YELLOW])], fill=NAVY)
rows(18, 2, 4, 20, 192, 200, 15, 16)
cell(18, 6, (20, 262, 200, 36), mode=DESCRIPTION)

# Page 1: items (state 4). The scroll arrows are drawn centred on (195, 109) and (195, 153).
rect, parts = panel('物品')
label_cell(1, 1, rect, parts + [
    T(30, 88, '名称', RGB[LIGHT_GREY]), T(182, 88, '数量', RGB[LIGHT_GREY], RIGHT_MID),
    R(24, 99, 192, 64, RGB[PALE_YELLOW]), R(24, 170, 192, 108, RGB[PALE_YELLOW])], fill=DARK_BLUE)
rows(1, 2, 4, 28, 102, 112, 14, 15)
for i in range(4):
    cell(1, 6 + i, (150, 102 + 15 * i, 42, 14))    # drawn 10 px further left
cell(1, 10, (28, 172, 184, 104), mode=DESCRIPTION)

# Pages 2 (equipment list, state 5) and 6 (shop, state 12) share one layout: page 2 shows its
# description in page 6's cell 12.
for page, title, column in ((2, '装备', '数量'), (6, '商店', '价格')):
    rect, parts = panel(title)
    parts += [T(30, 66, '名称', RGB[LIGHT_GREY]), T(210, 66, column, RGB[LIGHT_GREY], RIGHT_MID),
              R(24, 76, 192, 76, RGB[PALE_YELLOW]), R(24, 160, 192, 92, RGB[PALE_YELLOW])]
    if page == 6:
        parts.append(T(30, 266, '金币'))
    label_cell(page, 1, rect, parts, fill=DARK_BLUE)
    rows(page, 2, 4, 28, 78, 120, 16, 18)
for i in range(4):
    cell(2, 7 + i, (164, 79 + 18 * i, 44, 14), fill=LIGHT_GREY, mode=2)    # count, black text
    cell(6, 7 + i, (160, 78 + 18 * i, 52, 16))                             # price, 10 px left
cell(6, 12, (28, 162, 184, 88), mode=DESCRIPTION)
cell(6, 14, (140, 258, 72, 16))

# Page 3: special items (state 6).
rect, parts = panel('特殊')
label_cell(3, 1, rect, parts + [R(24, 60, 192, 94, RGB[PALE_YELLOW]),
                                R(24, 164, 192, 114, RGB[PALE_YELLOW])], fill=DARK_BLUE)
rows(3, 2, 5, 28, 62, 184, 16, 18)
cell(3, 12, (28, 166, 184, 110), mode=DESCRIPTION)

# Page 4: skills (state 7): highlight 2 + n is drawn under label 10 + n.
rect, parts = panel('技能')
parts += [R(28, 70 + 40 * i, 184, 28, RGB[PALE_YELLOW]) for i in range(4)]
parts += [T(120, 244, '确定键：投入技能点', RGB[LIGHT_GREY], MID),
          T(120, 262, '按住确定键连续投入', RGB[LIGHT_GREY], MID)]
label_cell(4, 1, rect, parts, fill=DARK_BLUE)
for i in range(4):
    cell(4, 2 + i, (28, 70 + 40 * i, 184, 28), fill=GOLD)
rows(4, 10, 4, 32, 76, 176, 16, 40)

# Page 5: quests (state 8); cells 7 and 8 replace the rows while a quest's detail is open.
rect, parts = panel('任务')
label_cell(5, 1, rect, parts + [R(24, 60, 192, 94, RGB[PALE_YELLOW]),
                                T(120, 176, '确定键：查看任务', RGB[LIGHT_GREY], MID)], fill=DARK_BLUE)
rows(5, 2, 5, 28, 62, 184, 16, 18)
cell(5, 7, (24, 60, 192, 218), fill=PALE_YELLOW)
cell(5, 8, (28, 64, 184, 210), mode=DESCRIPTION)

# Page 11: soft-key hints at the bottom corners; 0 and 2 are the world's defaults.
for index, word in ((0, '菜单'), (4, '对话'), (7, '确定')):
    r = (0, 302, 48, 18)
    label_cell(11, index, r, [T(24, 311, word, anchor=MID)], fill=NAVY)
for index, word in ((2, '背包'), (9, '返回'), (14, '取消')):
    r = (192, 302, 48, 18)
    label_cell(11, index, r, [T(216, 311, word, anchor=MID)], fill=NAVY)

# Page 12: load (cells 1, 6, 7 drawn) and save (1, 7, 8 drawn) screens; the code fills and
# frames the title bar 2 and the slot boxes 3-4, and writes the slot texts in 5-6.
cell(12, 1, (16, 32, 208, 256), fill=DARK_BLUE)
cell(12, 2, (40, 42, 160, 24))
cell(12, 3, (32, 88, 176, 72))
cell(12, 4, (32, 176, 176, 72))
cell(12, 5, (42, 112, 156, 24))
cell(12, 6, (42, 200, 156, 24))
cell(12, 7, (24, 76, 192, 184), fill=NAVY)
label_cell(12, 8, (24, 264, 192, 18), [T(120, 273, '上下键选择存档位置', RGB[LIGHT_GREY], MID)])

# Page 13: digit glyphs (anim 0 action 0) for every number range, and the row pointer at rest
# (anim 1 action 0) and moving (action 1); the code passes their rects.
for i in range(1, 5):
    cell(13, i, (0, 0, 0, 0), anim=0, action=0)
cell(13, 6, (0, 0, 0, 0), anim=1, action=0)
cell(13, 7, (0, 0, 0, 0), anim=1, action=1)

# Page 14: two-entry action menu; highlight 2 or 3 is drawn under the labels 4 and 5.
cell(14, 0, (148, 104, 76, 56), fill=NAVY)
cell(14, 1, (150, 106, 72, 52), fill=LIGHT_BLUE)
cell(14, 2, (152, 110, 68, 20), fill=GOLD)
cell(14, 3, (152, 134, 68, 20), fill=GOLD)
label_cell(14, 4, (152, 110, 68, 20), [T(186, 120, '使用/装备', 0, MID)])
label_cell(14, 5, (152, 134, 68, 20), [T(186, 144, '出售', 0, MID)])

# Page 15: quantity box; 6 holds the quantity (black text), 7 the sale value (digits).
cell(15, 0, (60, 120, 120, 76), fill=NAVY)
cell(15, 1, (62, 122, 116, 72), fill=MID_BLUE)
label_cell(15, 2, (62, 124, 116, 16), [T(120, 132, '数量', RGB[GOLD], MID)])
label_cell(15, 3, (68, 144, 16, 18), [T(76, 153, '<', anchor=MID)], fill=DARK_BLUE)
label_cell(15, 4, (156, 144, 16, 18), [T(164, 153, '>', anchor=MID)], fill=DARK_BLUE)
cell(15, 5, (66, 168, 108, 1), fill=LIGHT_BLUE)
cell(15, 6, (88, 144, 64, 18), fill=PALE_YELLOW, mode=2)
cell(15, 7, (88, 172, 64, 16))

# Page 16: world HUD bar. 8 level, 9 best difficulty caught (with its label 12, shown once a
# fish was caught), 10 fish caught, 11 gold. Cells 4-7 are read by MagePlayer.loadTiles and
# drawn by nothing.
label_cell(16, 1, (0, 0, 240, 18), [T(96, 9, '钓获'), T(158, 9, '金币')], fill=NAVY)
cell(16, 2, (0, 18, 240, 2), fill=GOLD)
label_cell(16, 3, (2, 2, 18, 14), [T(11, 9, 'LV', RGB[GOLD], MID)])
for i in range(4, 8):
    cell(16, i, (0, 0, 0, 0))
cell(16, 8, (18, 2, 26, 14))
cell(16, 9, (74, 2, 14, 14))
cell(16, 10, (118, 2, 34, 14))
cell(16, 11, (182, 2, 56, 14))
label_cell(16, 12, (48, 2, 26, 14), [T(50, 9, '难度', RGB[GOLD])])

# Page 17: game menu (state 14); highlight 3 + row is an outline over the panel's row, and the
# row pointer is drawn at the row's right end.
MENU = ['属性', '物品', '装备', '特殊', '技能', '任务', '存档', '系统']
parts = [T(120, 42, '游戏菜单', RGB[GOLD], MID)]
for i, name in enumerate(MENU):
    parts += [R(52, 58 + 28 * i, 136, 24, RGB[MID_BLUE]), T(120, 70 + 28 * i, name, anchor=MID)]
label_cell(17, 1, (40, 28, 160, 264), parts, fill=DARK_BLUE)
row_frame = labels.still((-68, -12, 136, 24), outline(-68, -12, 136, 24, RGB[GOLD]))
for i in range(8):
    cell(17, 3 + i, (52, 58 + 28 * i, 136, 24), anim=2, action=row_frame)

# Page 20: fishing (state 15). The target square (130-170 px around (120, 160)) stays clear:
# gauges above y 62, the water from 66 to 262, key pad and rod below.
GAUGE = (20, 24, 200, 12)    # time bar 2, hit window 8: same place and width
PAD = {10: ((22, 268, 16, 14), '2'), 11: ((22, 300, 16, 14), '8'),
       12: ((4, 284, 16, 14), '4'), 13: ((40, 284, 16, 14), '6')}
water = (0, 66, 240, 196)
pad_parts = []
for (x, y, w, h), key in PAD.values():
    pad_parts += [R(x, y, w, h, RGB[GREY]), T(x + w // 2, y + h // 2, key, anchor=MID)]
cell(20, 1, (12, 4, 216, 40), anim=3, fill=NAVY, action=fishing.on_cell((12, 4, 216, 40), [
    T(20, 14, '时间'), T(220, 14, '2/4/6/8键控制鱼', RGB[LIGHT_GREY], RIGHT_MID),
    R(*GAUGE, RGB[DARK_GREY])]))
cell(20, 2, GAUGE, fill=LIGHT_BLUE)
cell(20, 3, water, anim=3, action=fishing.on_cell(water, pad_parts), fill=MID_BLUE)
cell(20, 4, (101, 152, 38, 16), anim=4, action=0)      # fish start, centred on (120, 160)
cell(20, 5, (0, 0, 0, 0), anim=9, action=0)            # trail
cell(20, 6, (100, 140, 40, 40), anim=9, action=1)      # hit
cell(20, 7, (12, 4, 216, 58), anim=3, fill=NAVY, action=fishing.on_cell((12, 4, 216, 58), [
    T(20, 14, '力量'), R(*GAUGE, RGB[RED])]))
cell(20, 8, GAUGE, fill=GREEN)
cell(20, 9, (20, 20, 8, 20), anim=3, action=fishing.still(
    (-4, -10, 8, 20), [R(-3, -10, 6, 20, 0), R(-2, -9, 4, 18, 0xFFFFFF)]))
for index, (r, key) in PAD.items():
    cell(20, index, r, anim=3, fill=GOLD,
         action=fishing.on_cell(r, [T(r[0] + r[2] // 2, r[1] + r[3] // 2, key, 0, MID)]))
cell(20, 14, (12, 44, 216, 16), anim=3, action=fishing.on_cell((12, 44, 216, 16), [
    T(120, 52, '按5键拉杆', RGB[GOLD], MID)]))
cell(20, 15, (112, 300, 16, 20), anim=3, action=fishing.on_cell((112, 300, 16, 20), [
    R(118, 300, 4, 12, RGB[BROWN]), R(116, 308, 8, 12, RGB[DARK_GREY])]))


def uiform():
    out = struct.pack('>h', 0)    # no names
    out += struct.pack('>h', max(pages) + 1)
    for p in range(max(pages) + 1):
        cells = pages.get(p, {})
        size = max(cells) + 1 if cells else 0
        out += struct.pack('>h', size)
        for i in range(size):
            # A cell no code uses: empty, nothing drawn.
            fields = cells.get(i, [0, 0, -1, 0, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0])
            out += struct.pack('>18h', *fields)
    return out


# ---- uires_1.bin: the ten UI animations ----

digits = Anim()    # 0: glyphs "0123456789+-/%:DU", white with a black outline, centred
glyphs = []
for ch in '0123456789+-/%:DU':
    parts = [T(dx, dy, ch, 0, MID) for dx, dy in ((-1, 0), (1, 0), (0, -1), (0, 1))]
    glyphs.append(digits.frame((-3, -5, 6, 10), parts + [T(0, 0, ch, 0xFFFFFF, MID)]))
digits.action([(g, 1) for g in glyphs])

pointer = Anim()   # 1: red wedge pointing left at the anchor, 0 at rest, 1 moving
def wedge(dx):
    return [R(dx + 2 * i, -7 - i, 2, 3 + 2 * i, RGB[RED]) for i in range(4)]
rest = pointer.frame((0, -10, 8, 9), wedge(0))
pointer.action([(rest, 1)])
pointer.action([(pointer.frame((-2, -10, 8, 9), wedge(-2)), 2), (rest, 2)])

# 4-8: the fish of difficulty 1-5, one plain sheet each (palette 0 is its colour). Actions
# 0-3 swim left, right, up, down; 4-15 turn from one direction to another and finish.
FISH = [0xF0C864, 0xE07830, 0xC62828, 0x5A2D82, 0x202020]
TURNS = [(0, 2), (0, 3), (1, 2), (1, 3), (2, 0), (2, 1), (3, 0), (3, 1), (0, 1), (1, 0), (2, 3), (3, 2)]
HEAD = [(-10, -2), (6, -2), (-2, -6), (-2, 2)]
TAIL = [(10, -2), (-12, -2), (-2, 6), (-2, -8)]
TAIL_SIZE = [(2, 4), (2, 4), (4, 2), (4, 2)]
fish_sprites = []
fish = []
for d, colour in enumerate(FISH):
    fish_sprites.append(sprite([(20, 12, 0, 0)], (20, 12), FISH[d:] + FISH[:d]))
    anim = Anim()
    mark = 0xFFFFFF if d == 4 else 0x000000
    body = M(d, 0, -10, -6)
    heads = [anim.frame((-10, -6, 20, 12), [body, R(*HEAD[k], 4, 4, mark)]) for k in range(4)]
    tails = [anim.frame((-10, -6, 20, 12), [body, R(*HEAD[k], 4, 4, mark), R(*TAIL[k], *TAIL_SIZE[k], colour)])
             for k in range(4)]
    plain = anim.frame((-10, -6, 20, 12), [body])
    for k in range(4):
        anim.action([(heads[k], 2), (tails[k], 2), (heads[k], 2)])
    for start, end in TURNS:
        anim.action([(heads[start], 2), (plain, 2), (heads[end], 2)])
    fish.append(anim)

effects = Anim()   # 9: 0 trail bubble at the fish's old place, 1 hit rings
effects.action([(effects.frame((8, 4, 4, 4), [R(10 - s // 2, 6 - s // 2, s, s, 0xD0F0FF)]), 2)
                for s in (6, 4, 3, 2)])
effects.action([(effects.frame((-s // 2, -s // 2, s, s), outline(-s // 2, -s // 2, s, s, RGB[GOLD])), 2)
                for s in (10, 20, 30, 40, 50, 60)])

ui_anims = [digits, pointer, labels, fishing] + fish + [effects]

# ---- unit_1.bin: the world ----

things = Anim()    # 0: fishing spot, shop 0 keeper, shop 1 keeper; anchored at bottom centre
for colour, word, ink in ((0x8CB4DC, '钓', 0), (0xC89650, '店', 0), (0x2E7D32, '店', 0xFFFFFF)):
    things.still((-8, -24, 16, 24), [R(-8, -24, 16, 24, 0), R(-7, -23, 14, 22, colour),
                                     T(0, -12, word, ink, MID)])

player = Anim()    # 1: the player, anchored at bottom centre; a dot shows the facing
def body(facing, bob):
    parts = [R(-8, -24 - bob, 16, 24, 0), R(-7, -23 - bob, 14, 22, 0xC62828)]
    if facing == 'side':
        parts.append(R(2, -20 - bob, 4, 4, 0xFFFFFF))
    elif facing == 'down':
        parts.append(R(-2, -20 - bob, 4, 4, 0xFFFFFF))
    return parts
steps = {f: [player.frame((-8, -24 - b, 16, 24), body(f, b)) for b in (0, 1)] for f in ('side', 'up', 'down', 'none')}
for a in range(46):
    # MagePlayer.frameTable: actions come in side/up/down triples, 33 alone, then from 34 on.
    facing = 'none' if a == 33 else ('side', 'up', 'down')[(a if a < 33 else a - 34) % 3]
    player.action([(steps[facing][0], 4), (steps[facing][1], 4)])
icon = [player.frame((-6, -40 - b, 12, 12), [R(-6, -40 - b, 12, 12, 0), R(-5, -39 - b, 10, 10, 0xF0C864),
                                              T(0, -34 - b, '5', 0, MID)]) for b in (0, 2)]
for a in range(46, 50):
    player.action([(icon[0], 3), (icon[1], 3), (icon[0], 3)])
rise = [player.frame((-16, -36 - 2 * i, 32, 12), [T(dx, -30 - 2 * i + dy, 'LV UP', 0, MID)
                                                   for dx, dy in ((-1, 0), (1, 0), (0, -1), (0, 1))]
                     + [T(0, -30 - 2 * i, 'LV UP', 0xF0C864, MID)]) for i in range(8)]
player.action([(f, 2) for f in rise])

unit_anims = [things, player, player, player]    # 2 and 3: mounted steps, the same placeholder


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {
        'uiform_1.bin': uiform(),
        'uires_1.bin': resource_file(fish_sprites, ui_anims),
        'unit_1.bin': resource_file([], unit_anims),
        'jiantou.png': png(9, 9, 0xF0C864),
        'jiantou2.png': png(9, 9, 0xF0C864),
        'music.wav': silent_wav(),
    }
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print(name, len(data))


if __name__ == '__main__':
    main()
