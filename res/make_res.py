#!/usr/bin/env python3
"""Makes the game's data files in this folder, and the index `0` that lists them.

Run: python3 res/make_res.py   (needs Pillow, `pip install pillow`, and the DejaVu fonts).
The forms are those of ../shared/RESOURCES.md. Pictures are plain placeholders; the text is ours.
"""
import math, os, struct
from PIL import Image, ImageDraw, ImageFont

HERE = os.path.dirname(os.path.abspath(__file__))
FONT_TTF = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"


def out(name, data):
    with open(os.path.join(HERE, name), "wb") as f:
        f.write(data)


def utf(s):
    b = s.encode("utf-8")  # the same as modified UTF-8 for these characters
    return struct.pack(">H", len(b)) + b


def table(strings):
    return struct.pack(">i", len(strings)) + b"".join(utf(s) for s in strings)


# ---------------------------------------------------------------- text
# GameClass.TEXT_* ids 0..77. ':' starts a new line in multi-line text, '%' is drawn as ':'.
TEXT = {
    "e": [
        "", "New game", "Options", "Quit", "Yes", "No", "Are you sure?", "Good", "Settings",
        "Music volume", "Sound volume", "Credits", "About", "Off", "On", "OK", "Next", "Select",
        "Back", "Press any button", "Language", "English", "Fran\u00e7ais", "Italiano", "Deutsch",
        "Espa\u00f1ol", "Portugu\u00eas", "Enable sound?", "Vibration", "Continue?", "More",
        "Game saved", "Menu", "Main menu", "Start game", "Load game", "Help", "Language", "Skip",
        "Compass", "Made by the Compass team",
        "Lyra's journey north, from Oxford to the ice.:Thank you for playing!",
        "Compass", "1.0.0", "The Compass team",
        "Guide Lyra from Jordan College to the far north. Find the alethiometer, Iorek's armour and her father.",
        "Run with 4 and 6, jump with 2, crouch with 8. Press 8 on a thin floor to drop through it, and jump at a ladder to climb.",
        "Press 5 to hit, hold 8 and press 5 to throw a stone.:Menus%:Select = ",
        "Press # to open the menu and to choose an entry.",
        "Progress is saved at the end of each stage. Load game carries on from the last stage reached.",
        "Game over", "You lost a life", "Cut scene", "Jordan College", "London docks", "Trollesund",
        "Bolvangar", "Ice sheets", "Music", "Pause", "More games",
        "More games are waiting for you. Visit our catalogue?", "Free trial", "Start trial",
        "Get the game", "Get it", "Start", "Exit",
        "Thank you for playing the trial of Compass!",
        "Get the full game to follow Lyra all the way north.",
        ":Trial version%:you can play for # seconds.", ":Your trial is over.", "Exit trial",
        "Resume", "Game not saved", "You won!", "You lost!", "Loading",
    ],
}

# Cut scene texts, ids 1..20 as GameControl.customCutScenes names them (0 unused).
CUT = {
    "e": [
        "",
        "Jordan College, Oxford. Lyra and her daemon Pan creep through the college where she grew up.",
        "The Master's study is locked. A key must be somewhere in the college.",
        "Voices behind the door... the Master means to poison Lord Asriel's wine!",
        "The Master gives Lyra the alethiometer. Keep it secret, child. Now the journey north begins.",
        "Trollesund, the port of the north. Somewhere here an armoured bear drinks away his days.",
        "A piece of Iorek's armour! The town took it from him.",
        "Iorek has his armour back. Now he will go north with Lyra.",
        "The bear's armour is whole again, sky-iron bright as the snow.",
        "The ice sheets. Wind and snow, and nothing but white as far as the eye can see.",
        "Lights in the sky... the Aurora. Lord Asriel must be close.",
        "Pan is waiting. Lyra is never far from her daemon.",
        "Iorek Byrnison, the armoured bear. Men stole his armour and he will not fight without it.",
        "Find my armour, little one, and I will serve you.",
        "A great ice bear blocks the way. There is no going round him: Iorek must fight!",
        "Iorek has won! The ice bear bows his head and lets them pass.",
        "A witch's warning. Beware, child: the ones who hunt you fly on the wind.",
        "The alethiometer is hidden somewhere in this hall. Find it before the scholars come.",
        "Lord Asriel! Father, I have come so far to find you.",
        "Asriel looks at the alethiometer, and then at Lyra. You should not have come here.",
        "The bridge to the stars is open. Lyra's journey has only begun... The End.",
    ],
}

# ---------------------------------------------------------------- font
FONT_CHARS = ("".join(chr(c) for c in range(32, 127))
              + "\u00c0\u00c2\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00ce\u00cf\u00d4\u00d6\u00d9\u00db\u00dc"
              + "\u00e0\u00e2\u00e4\u00e7\u00e8\u00e9\u00ea\u00eb\u00ee\u00ef\u00f4\u00f6\u00f9\u00fb\u00fc"
              + "\u00ff\u0152\u0153\u00df\u00f1\u00d1\u00e1\u00ed\u00f3\u00fa\u00c1\u00cd\u00d3\u00da"
              + "\u00ec\u00f2\u00cc\u00d2\u00a1\u00bf\u00ab\u00bb\u2019\u2013\u2026")


def png_bytes(img, **kw):
    import io
    b = io.BytesIO()
    img.save(b, "PNG", **kw)
    return b.getvalue()


def make_font():
    """m.f: glyph sheet of FONT_CHARS, indexed PNG, 0 transparent, 1 the ink (recoloured by Font)."""
    ttf = ImageFont.truetype(FONT_TTF, 11)
    height, baseline, sheet_w = 14, 11, 256
    advances = [int(round(ttf.getlength(c))) + 1 for c in FONT_CHARS]
    x = y = 0
    places = []
    for a in advances:
        if x + a > sheet_w:
            x, y = 0, y + height
        places.append((x, y))
        x += a
    sheet = Image.new("P", (sheet_w, y + height), 0)
    sheet.putpalette([255, 0, 255, 255, 255, 255])
    for c, a, (gx, gy) in zip(FONT_CHARS, advances, places):
        cell = Image.new("P", (a, height), 0)  # drawn alone, so that no glyph reaches into another
        draw = ImageDraw.Draw(cell)
        draw.fontmode = "1"
        draw.text((0, baseline), c, fill=1, font=ttf, anchor="ls")
        sheet.paste(cell, (gx, gy))
    png = png_bytes(sheet, transparency=0, optimize=False)
    return (struct.pack(">bbbbhh", height, baseline, 0, 4, 1, sheet_w) + utf(FONT_CHARS)
            + struct.pack(">h", 0) + bytes(advances) + struct.pack(">h", len(png)) + png)


# ---------------------------------------------------------------- pictures
def placeholder(w, h, colour, label="", frames_across=1, frames_down=1):
    """A plain RGBA picture: each frame a filled box with a darker border and an optional label."""
    img = Image.new("RGBA", (w, h), (0, 0, 0, 0))
    draw = ImageDraw.Draw(img)
    fw, fh = w // frames_across, h // frames_down
    dark = tuple(c // 2 for c in colour) + (255,)
    for j in range(frames_down):
        for i in range(frames_across):
            draw.rectangle([i * fw, j * fh, i * fw + fw - 1, j * fh + fh - 1], fill=colour + (255,), outline=dark)
    if label:
        ttf = ImageFont.truetype(FONT_TTF, 11)
        draw.text((w // 2, h // 2), label, fill=(255, 255, 255, 255), font=ttf, anchor="mm")
    return img


def pictures():
    sl = Image.new("RGBA", (83, 76), (0, 0, 0, 0))
    sl.paste(placeholder(83, 27, (40, 60, 160), "Dalderel"), (0, 0))
    sl.paste(placeholder(83, 49, (160, 120, 40), "Compass"), (0, 27))
    return {
        "sl": sl,
        "t": placeholder(176, 220, (20, 30, 70)),
        "tt": placeholder(140, 40, (180, 140, 40), "COMPASS"),
        "glu": placeholder(60, 30, (40, 60, 160), "Dalderel"),
    }


# ---------------------------------------------------------------- gameplay pictures
def sheet(fw, fh, across, colour, letter="", down=1):
    """A sprite sheet of across x down frames of fw x fh: each a rounded box with a letter."""
    img = Image.new("RGBA", (fw * across, fh * down), (0, 0, 0, 0))
    draw = ImageDraw.Draw(img)
    dark = tuple(c // 2 for c in colour) + (255,)
    ttf = ImageFont.truetype(FONT_TTF, 9)
    for j in range(down):
        for i in range(across):
            x, y = i * fw, j * fh
            draw.rounded_rectangle([x + 1, y + 1, x + fw - 2, y + fh - 1], radius=3, fill=colour + (255,), outline=dark)
            draw.rectangle([x + 3, y + 3, x + 4, y + 4], fill=(0, 0, 0, 255))  # an eye: it faces left, the game flips it
            if letter:
                draw.text((x + fw // 2, y + fh // 2 + 1), letter, fill=(255, 255, 255, 255), font=ttf, anchor="mm")
    return img


def lyra(first):
    """Lyra's sheet p1..p5: 4 frames across and 2 down, 24x32 each; frame numbers first..first+7."""
    img = Image.new("RGBA", (96, 64), (0, 0, 0, 0))
    draw = ImageDraw.Draw(img)
    ttf = ImageFont.truetype(FONT_TTF, 8)
    for f in range(8):
        x, y = (f % 4) * 24, (f // 4) * 32
        draw.ellipse([x + 7, y + 1, x + 16, y + 10], fill=(240, 200, 160, 255), outline=(120, 80, 40, 255))
        draw.rectangle([x + 14, y + 4, x + 15, y + 5], fill=(0, 0, 0, 255))
        draw.polygon([(x + 11, y + 10), (x + 4, y + 27), (x + 19, y + 27)], fill=(200, 90, 40, 255))
        draw.rectangle([x + 7, y + 27, x + 9, y + 31], fill=(90, 60, 30, 255))
        draw.rectangle([x + 14, y + 27, x + 16, y + 31], fill=(90, 60, 30, 255))
        draw.text((x + 12, y + 20), str(first + f), fill=(255, 255, 255, 255), font=ttf, anchor="mm")
    return img


def game_pictures():
    pics = {
        "menubar": placeholder(176, 16, (30, 30, 60)),
        "sticon": placeholder(6, 6, (150, 150, 150)),
        "hud_key": sheet(10, 10, 1, (230, 200, 40)),
        "pan": sheet(16, 14, 11, (150, 100, 50), "P"),
        # AI.Enemy_Filenames, frames across as AI.Enemy_SpritesAcrossAndDown
        "pigeon": sheet(16, 16, 6, (130, 130, 150), "p"),
        "dog": sheet(24, 16, 7, (140, 90, 40), "d"),
        "owl": sheet(16, 16, 5, (110, 80, 50), "o"),
        "proff": sheet(24, 32, 8, (60, 60, 60), "S"),
        "icebears": sheet(40, 32, 8, (220, 230, 240), "B"),
        "cop": sheet(24, 32, 7, (40, 60, 120), "C"),
        "key": sheet(16, 16, 1, (230, 200, 40), "K"),
        "door": sheet(16, 32, 1, (120, 70, 20), "D"),
        "witch": sheet(24, 24, 5, (60, 20, 80), "W"),
        "breath": sheet(16, 16, 3, (230, 230, 230)),
        "hitsplat": sheet(16, 16, 3, (230, 40, 40)),
        "cour_up": sheet(16, 16, 1, (240, 120, 160), "+"),
        "icebear": sheet(48, 32, 1, (200, 200, 210), "I"),
        "icebearg": sheet(48, 32, 6, (200, 170, 60), "I"),
        "jc": sheet(16, 16, 1, (220, 180, 40), "A"),
        "rightarr": sheet(16, 16, 3, (40, 200, 40), ">"),
        "asriel": sheet(24, 32, 1, (90, 30, 30), "L"),
        "uparr": sheet(16, 16, 3, (40, 200, 40), "^"),
        "downarr": sheet(16, 16, 3, (40, 200, 40), "v"),
        "fox": sheet(24, 16, 10, (220, 110, 30), "f"),
    }
    for part in ("belly", "foot", "hand", "head", "brain"):
        pics["iorek_" + part] = sheet(16, 16, 1, (170, 170, 190), part[0].upper())
        pics["hud_iorek_" + part] = sheet(10, 10, 1, (170, 170, 190))
    for i in range(5):
        pics["p%d" % (i + 1)] = lyra(i * 8)
    return pics


# ---------------------------------------------------------------- maps
# The writers below take plain descriptions and give the bytes of RESOURCES.md's map files.
# An area is a list of equal rows of characters, one character a metablock; LEGEND gives each
# character (metablock of the stage's .mod, entry of hit_lib_v1.hit).

def rgb15(r, g, b):
    return (r >> 3) << 10 | (g >> 3) << 5 | (b >> 3)


MAGENTA = rgb15(255, 0, 255)  # transparent
# Palettes, 16 colours each (entry 0 transparent); pixel value v of palette slot n is colour n*16+v.
PALETTES = [
    [MAGENTA, rgb15(120, 80, 50), rgb15(210, 170, 90), rgb15(90, 90, 110)] + [MAGENTA] * 12,  # 0: stage 00
]
# (stage, area, palette numbers): the palette slots of each area that a stage opens
PAL_ENTRIES = [(0, a, [0]) for a in range(11)]

# hit_lib_v1.hit: 16 cells (4x4, row by row) per collision metablock; 0 empty, 1 solid, 2 soft
HITS = [[0] * 16, [1] * 16, [2] * 16]

# The characters of a stage: pixel rows of 4 values; char k of PLAIN_CHARS is filled with value k
PLAIN_CHARS = [[[k] * 4] * 4 for k in range(16)]
# A metablock: 16 cells (flips, palette slot, char); metablock 0 blank, metablock k plain char k
PLAIN_BLOCKS = [[(0, 0, k)] * 16 for k in range(16)]

LEGEND = {".": (0, 0), "#": (1, 1), "-": (2, 2)}  # empty, solid floor/wall, soft platform


def csr_file(chars):
    out_ = b""
    for c in chars:
        for row in c:
            out_ += bytes([row[0] << 4 | row[1], row[2] << 4 | row[3]])
    return out_


def mod_file(blocks):
    out_ = bytes(4)
    for cells in blocks:
        for flips, pal, char in cells:
            out_ += bytes([flips << 4 | pal]) + struct.pack(">H", char)
    return out_


def hit_file(hits):
    return b"".join(bytes(h) for h in hits)


def col_file(entries, palettes):
    table_ = b""
    for stage, area, pals in entries:
        table_ += bytes([area, len(pals) << 4 | stage]) + bytes(pals)
    colours = b"".join(struct.pack(">H", c) for p in palettes for c in p)
    return struct.pack(">HH", 4 + len(table_), 0) + table_ + colours


def layer(rows):
    """(width, height, tiles, hits) of a layer given as rows of LEGEND characters."""
    assert len(set(len(r) for r in rows)) == 1, rows
    tiles = [LEGEND[c][0] for r in rows for c in r]
    hits = [LEGEND[c][1] for r in rows for c in r]
    return len(rows[0]), len(rows), tiles, hits


def srn_file(stage, areas):
    """areas: list of (area number, layer 1 rows, layer 2 rows or None); layer 0 is left out."""
    out_ = b""
    for area, rows1, rows2 in areas:
        w1, h1, t1, hit1 = layer(rows1)
        w2, h2, t2, _ = layer(rows2) if rows2 else (0, 0, [], [])
        out_ += struct.pack(">bbbbbbbb", stage, area, 0, 0, w1, h1, w2, h2)
        out_ += struct.pack(">%dH" % len(hit1), *hit1) + struct.pack(">%dH" % len(t1), *t1)
        out_ += struct.pack(">%dH" % len(t2), *t2)
    return out_


def stage_files(stage, areas):
    name = "%02d" % stage
    return {name + "_v1.srn": srn_file(stage, areas), name + "_4x4.csr": csr_file(PLAIN_CHARS),
            name + "_b3.mod": mod_file(PLAIN_BLOCKS)}


# Stage 00, Jordan College. Exits (Map.jordan_exits) are openings in the edge columns, each over the
# floor one row below the exit's y (Lyra arrives there: the row of y itself must be open, as
# Map_GetFloor starts its search a pixel above the next row); objects (AI.JC_AI_Room*) stand on the floors below them.
# Lyra is 2 metablocks tall: she walks up 1-block steps (not in areas 7-10), climbs walls of 2-3
# blocks and soft platforms that her head reaches, and drops through soft floors.
JORDAN = [
    (0, [  # start at (15,10); loft with two story triggers; pigeons over the stairs
        "#...................#",
        "#....................",
        "#....................",
        "#....................",
        "########.............",
        "#########............",
        "##########...........",
        "###########..........",
        "############.........",
        "#############........",
        "#####################",
        "#####################",
    ], None),
    (1, [  # upper left from area 0, down a shaft to the hall and area 2; upper right from area 10
        "########################",
        "..........#####.........",
        "..........#####.........",
        "..........#####.........",
        "########-.#####.........",
        "#.........##############",
        "#.........#............#",
        "#.........#............#",
        "#.######-##............#",
        "#.........#............#",
        "#.........#............#",
        "#.........#............#",
        "########-.#............#",
        "#.........#............#",
        "#.........#............#",
        "#.........#............#",
        "#.######-##............#",
        "#.......................",
        "#.......................",
        "#.......................",
        "########################",
        "########################",
    ], None),
    (2, [  # corridor to the door; behind it soft platforms up to the key's ledge, for Pan
        "####...............#",
        "####...............#",
        "############.......#",
        "############------.#",
        "############.......#",
        "############.------#",
        "############.......#",
        "############------.#",
        "############.......#",
        "############.------#",
        "############.......#",
        "############------.#",
        "....................",
        ".............------.",
        "....................",
        "####################",
        "####################",
    ], None),
    (3, [
        "########################",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "........................",
        "........................",
        "................###.....",
        "########################",
        "########################",
        "########################",
    ], None),
    (4, [
        "########################",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "..........-----.........",
        "........................",
        "........................",
        "########################",
        "########################",
        "########################",
    ], None),
    (5, [
        "########################",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "........................",
        "...............##.......",
        "...............##.......",
        "########################",
        "########################",
        "########################",
    ], None),
    (6, [  # both exits on the left: the lower one to area 5, the upper one to area 7
        "################",
        "#..............#",
        "...............#",
        "...............#",
        "...............#",
        "######----.....#",
        "#..............#",
        "#..............#",
        "........----...#",
        "...............#",
        "...............#",
        "################",
        "################",
        "################",
    ], None),
    (7, [  # areas 7-10: no steps of one block, the game does not lift Lyra onto them here
        "########################",
        "#......................#",
        "........................",
        "........................",
        "........................",
        "##########...###########",
        "##########...###########",
        "########################",
        "########################",
        "########################",
    ], None),
    (8, [
        "####################",
        "#..................#",
        "....................",
        "....................",
        "....................",
        "####################",
        "####################",
        "####################",
        "####################",
        "####################",
    ], None),
    (9, [
        "####################",
        "#..................#",
        "#...................",
        "#...................",
        "#...................",
        "#............#######",
        "#............#######",
        ".............#######",
        ".......#############",
        ".......#############",
        "####################",
        "####################",
    ], None),
    (10, [
        "################",
        "#..............#",
        "...............#",
        "...............#",
        "...............#",
        "#####..........#",
        "#####..........#",
        "#####...........",
        "#########.......",
        "#########.......",
        "################",
        "################",
    ], None),
]


# Stages 02 (Trollesund) and 04 (Ice sheets). Trollesund's areas are streets joined by centre exits
# (Map.trollsund_exits, all at y 8: Lyra stands on the floor row 9 below them, by the arrows of
# AI.TL_AI_Room*); walls close both ends. Ice sheets (Map.icesheet_exits) go left to right:
# area 0's floor is row 9, where the fight (Fight.fighty) stands, and wider than the x at which
# AI stops Lyra before the fight; area 2's floor is row 7, under Asriel's feet.
LEGEND["o"] = (3, 0)  # a lamp of layer 2, drawn in front of Lyra
PALETTES.append([MAGENTA, rgb15(70, 60, 60), rgb15(110, 90, 70), rgb15(240, 210, 90)] + [MAGENTA] * 12)  # 1
PALETTES.append([MAGENTA, rgb15(190, 220, 240), rgb15(120, 160, 200), rgb15(250, 250, 255)] + [MAGENTA] * 12)  # 2
PAL_ENTRIES.extend([(2, a, [1]) for a in range(4)] + [(4, a, [2]) for a in range(3)])


def street(width, floor, left_wall=True, right_wall=True, height=12):
    """Rows of an area: open air above the floor row, ground below, walls at the closed ends."""
    air = ("#" if left_wall else ".") + "." * (width - 2) + ("#" if right_wall else ".")
    return [air] * floor + ["#" * width] * (height - floor)


def lamps(width, xs, floor=9, height=12):
    """Layer 2 rows: lamp posts two blocks high standing on the floor at the given x."""
    post = "".join("o" if x in xs else "." for x in range(width))
    return ["." * width] * (floor - 2) + [post, post] + ["." * width] * (height - floor)


TROLLESUND = [
    (0, street(56, 9), lamps(56, (6, 20, 36, 44))),  # start (52,3); Iorek at 46; exits up at 13 and 49
    (1, street(60, 9), lamps(60, (8, 31, 42))),  # exits at 13, 19, 26, 48, 54; objects to x 57
    (2, street(60, 9), lamps(60, (9, 27, 46))),  # exits at 13, 20, 33, 40, 54, 57
    (3, street(60, 9), None),  # exits down at 10, 30, 41; the brain at 56
]
ICE_SHEETS = [
    (0, street(46, 9, True, False), None),  # start (1,8); ice bear at 26; exit right
    (1, street(24, 8, False, False), None),  # witches to x 15; exits left and right
    (2, street(34, 7, False, True), None),  # Asriel at 29.5, his feet on row 7
]


def fight_pictures():
    """Fight.java: fbs (the ice bear) and fbg (Iorek) 5 frames across, bloodsplat 3 across."""
    return {"fbs": sheet(48, 40, 5, (220, 230, 240), "B"), "fbg": sheet(48, 40, 5, (200, 170, 60), "I"),
            "bloodsplat": sheet(16, 16, 3, (200, 20, 20))}

def map_files():
    # another stage: a list like JORDAN (layer 2 rows where Map.Layer2OnFront names the area), its
    # PAL_ENTRIES and PALETTES, and files.update(stage_files(n, THAT_LIST)) here
    files = stage_files(0, JORDAN)
    files.update(stage_files(2, TROLLESUND))
    files.update(stage_files(4, ICE_SHEETS))
    files["pal_lib_v1.col"] = col_file(PAL_ENTRIES, PALETTES)
    files["hit_lib_v1.hit"] = hit_file(HITS)
    return files


# ---------------------------------------------------------------- sound and tables
def midi():
    """t.mid: format 0, one track, a short tune."""
    ev = b"\x00\xff\x51\x03\x07\xa1\x20" + b"\x00\xc0\x49"  # tempo 500000 us, flute
    for note in (60, 64, 67, 72, 67, 64, 60):
        ev += b"\x00\x90" + bytes([note, 90]) + b"\x60\x80" + bytes([note, 0])
    ev += b"\x00\xff\x2f\x00"
    return b"MThd" + struct.pack(">ihhh", 6, 0, 1, 96) + b"MTrk" + struct.pack(">i", len(ev)) + ev


def sin_table():
    return b"".join(struct.pack(">h", int(round(4096 * math.sin(2 * math.pi * i / 1024)))) for i in range(256))


def main():
    files = {"sin.bin": sin_table(), "m.f": make_font(), "t.mid": midi()}
    for lang, strings in TEXT.items():
        assert len(strings) == 78, lang
        files[lang + ".utf8"] = table(strings)
        files[lang + "c.utf8"] = table(CUT[lang])
        missing = set("".join(strings + CUT[lang])) - set(FONT_CHARS)
        assert not missing, (lang, missing)
    for name, img in pictures().items():
        files[name + ".png"] = png_bytes(img)
    for name, img in game_pictures().items():
        files[name + ".png"] = png_bytes(img)
    for name, img in fight_pictures().items():
        files[name + ".png"] = png_bytes(img)
    files.update(map_files())
    for name, data in files.items():
        out(name, data)
    # The index lists every data file in this folder (type -1: read from the jar by its own name).
    names = sorted(n for n in os.listdir(HERE) if n not in ("0", os.path.basename(__file__)))
    index = struct.pack(">i", len(names))
    for n in names:
        index += utf(n) + struct.pack(">hii", -1, 0, os.path.getsize(os.path.join(HERE, n)))
    out("0", index)


if __name__ == "__main__":
    main()
