#!/usr/bin/env python3
"""Writes the game's data files, placeholder images and silent music into this folder.

Run from anywhere:  python3 src/main/resources/make_data.py
Standard library only.  Every byte layout below is the one the Java readers expect:
  gamedata.bin, cfg.bin, exdata.bin  DataLoader (XOR-ed with "FantasyCastle")
  text.bin, event.bin, property.bin,
  item.bin, effect.bin, /img/<id>.png Database
  /scene/<n>.sce, /mapdata/<n>.map    GameMap.load / readLayers
  /cmcc/*                            SplashScreen;  /audio/*.mid  MusicPlayer
"""
import os
import struct
import zlib

OUT = os.path.dirname(os.path.abspath(__file__))
KEY = b"FantasyCastle"


# ---------------------------------------------------------------- byte writers
def i8(v): return struct.pack(">b", v)
def u8(v): return struct.pack(">B", v)
def i16(v): return struct.pack(">h", v)
def i32(v): return struct.pack(">i", v)
def boolean(v): return u8(1 if v else 0)


def utf(s):
    """DataOutputStream.writeUTF (no NUL or non-BMP characters here, so plain UTF-8)."""
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def str_(s):
    """SaveManager.readString: length byte (0 = empty/null), 255 = 2-byte little-endian length follows."""
    b = s.encode("utf-8")
    if len(b) < 255:
        return u8(len(b)) + b
    return u8(255) + struct.pack("<H", len(b)) + b


def script(*cmds):
    """A command list for SaveManager.readStringArray: every command ';'-terminated."""
    return "".join(c + ";" for c in cmds)


def nums(*v):
    """readShortArray / readIntArray: one ';'-terminated row of numbers; no numbers = empty (null)."""
    return script(" ".join(str(x) for x in v)) if v else ""


def xored(data):
    """DataLoader's files: int n, then n bytes XOR-ed with the key (restarting at 0 for each file)."""
    return i32(len(data)) + bytes(b ^ KEY[i % len(KEY)] for i, b in enumerate(data))


def write(path, data):
    full = os.path.join(OUT, path.lstrip("/"))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data)


# ---------------------------------------------------------------- gamedata.bin
# payment dialog texts, indexed by StoryEngine.tick: 0 kind 5 offer, 1 kind 0 after "yes", 2 kind 4 offer,
# 4 kind 1 after "yes", 5 kind 1 done, 6 kind 1 offer, 7 kind 4 done, 8+slot kind 0 after "yes" (DataLoader.enabled)
DIALOG_TEXTS = [
    "战斗失败。仅需[$]元即可复活全体队员并继续战斗。",
    "开启后角色等级上限提升到10级,仅需[$]元。",
    "隐身斗篷:穿上后在地图上不会遇到野兽,仅需[$]元。",
    "感谢您的支持。",
    "开启后金钱上限提升,仅需[$]元。",
    "金钱上限已提升。",
    "金钱已达上限,是否提升金钱上限?",
    "隐身斗篷已开启,在地图上按9键穿上或脱下。",
    "开启后角色等级上限提升到10级,仅需[$]元。",
]
# shown by the script command "say -2 0 <index>"
HUD_LABELS = ["(提示)隐身斗篷开启后,在地图上按9键穿上或脱下。"]
# title menu rows: label, submenu group of MainMenuScreen's MenuList (-1 none), action code
TITLE_MENU = [
    ("新游戏", -1, 1),
    ("读取进度", 1, 2),
    ("音量设置", 3, 3),
    ("游戏帮助", 2, 9),
    ("关于游戏", 5, 12),
    ("退出游戏", -1, 11),
]
# feature groups (FeatureFlags.load): id -> (enabled, unlocked, values).  Every paid one is offered but locked.
FEATURE_COUNT = 8
FEATURES = [
    (0, True, False, [5]),     # level cap: heroes stop at level 5 until paid (dialog kind 0)
    (1, True, False, [5000]),  # money cap 5000 from battles and sales (dialog kind 1)
    (4, True, False, [1]),     # invisibility cloak, key 9 on the map (dialog kind 4, paycall 4)
    (5, True, False, [1]),     # revive and fight on after a lost fight with flag 1 (dialog kind 5)
]                              # 2, 6, 7 (double reward, key-0 event 1, exp bonus) are off
HERO = 1
# skill unlocks of each hero id (DataLoader.tileMaps[id]): pairs (level, skill id)
SKILL_UNLOCKS = {HERO: [2, 8]}
# level table of each hero id (DataLoader.intTables[id-1]): first level, then per level 8 ints:
# exp to next level, +max HP, +max MP, +attack, +magic attack, +defence, +evade, +speed
LEVELS = {HERO: [1] + sum(([40 * lv if lv < 10 else 99999, 20, 5, 3, 3, 2, 1, 1] for lv in range(1, 11)), [])}


def gamedata():
    d = i32(len(DIALOG_TEXTS)) + b"".join(utf(s) for s in DIALOG_TEXTS)
    d += i32(len(HUD_LABELS)) + b"".join(utf(s) for s in HUD_LABELS)
    d += i32(len(TITLE_MENU)) + b"".join(utf(s) + i32(a) + i32(b) for s, a, b in TITLE_MENU)
    d += u8(FEATURE_COUNT) + u8(len(FEATURES))
    for gid, enabled, unlocked, values in FEATURES:
        d += u8(gid) + boolean(enabled) + boolean(unlocked) + u8(len(values)) + b"".join(i32(v) for v in values)
    d += i32(len(SKILL_UNLOCKS))
    for hero in range(1, len(SKILL_UNLOCKS) + 1):
        d += i32(len(SKILL_UNLOCKS[hero])) + b"".join(i16(v) for v in SKILL_UNLOCKS[hero])
    d += i32(0)  # stage names (unused)
    d += i32(len(LEVELS))
    for hero in range(1, len(LEVELS) + 1):
        d += i32(len(LEVELS[hero])) + b"".join(i32(v) for v in LEVELS[hero])
    return xored(d)


# ---------------------------------------------------------------- cfg.bin
HELP_TEXT = "|".join([
    "(操作说明)",
    "方向键:行走,选择",
    "确定键:对话,确认",
    "左软键或右软键:打开菜单",
    "返回键:取消,返回",
    "",
    "(地图)",
    "走到人物面前按方向键朝他走去即可交谈。",
    "踩到村口的存档石会自动存档。",
    "在野外行走会遇到野兽。",
    "",
    "(战斗)",
    "攻击:用武器攻击一个敌人。",
    "魔法:消耗魔法值施放技能。",
    "物品:使用随身携带的物品。",
    "逃跑:离开战斗,野外遇敌时才能使用。",
    "7键:自动战斗  9键:自动逃跑",
    "",
    "(菜单)",
    "任务:查看当前任务。",
    "属性:查看角色属性。",
    "装备:更换武器,衣物和首饰。",
    "技能:在地图上使用治疗技能。",
    "道具:使用药品,查看任务物品。",
    "系统:存档和读档。",
])
CFG_VERSION = "1.0.0"


def cfg():
    d = utf("") + utf("")               # ignored
    d += i8(0)                          # private entries (unused)
    d += boolean(False)                 # musicEnabled: keeps StoryEngine.settleMoney's free pass off
    d += i32(30)                        # levelCount
    d += boolean(False)                 # enabled: plain OK key in choices, no CMCC prompt texts
    d += utf("") + boolean(False) + i32(0) + i32(0) + i32(0)  # ignored
    d += i32(0)                         # extra title menu rows
    d += utf(CFG_VERSION) + utf(HELP_TEXT)
    d += i32(0)                         # feature group overrides
    d += i32(0)                         # "$[k]" replacements
    return xored(d)


# ---------------------------------------------------------------- exdata.bin
ABOUT_TEXT = "|".join([
    "(青石村)",
    "版本 " + CFG_VERSION,
    "",
    "一个小小的角色扮演游戏。",
    "少年林风来到青石村,",
    "帮助村长赶走村外的野狼。",
    "",
    "(制作)",
    "策划:青石工作室",
    "程序:青石工作室",
    "美术:占位图片",
    "音乐:静音占位",
    "",
    "(说明)",
    "本游戏的图片和音乐都是空白占位文件,",
    "可以用同样尺寸的文件替换。",
    "",
    "(客服)",
    "如有问题请联系游戏提供商。",
    "",
    "感谢您的游玩!",
])


def exdata():
    # exCodes: frame of each title menu row in the ITEM_CENTER / ITEM_SIDE sheets
    d = utf(ABOUT_TEXT) + i8(len(TITLE_MENU)) + bytes(range(len(TITLE_MENU))) + u8(0)
    return xored(d)


# ---------------------------------------------------------------- text.bin (Database text ids 0..24)
TEXTS = [
    "无", "请按确定键选择", "卸下装备", "任务尚未开始", "开启功能成功!", "开启功能失败!",
    "系统提示:角色已达到", "级上限,开启后可继续升级。", "开启成功!角色等级上限为", "级。",
    "是否开启更高的等级上限?", "是否确认购买?", "是否立即复活全体队员继续战斗?", "是|否",
    "该物品数量已达上限!", "已达该物品上限", "请按左软键确认,右软键取消", "请按右软键确认,左软键取消",
    "游戏暂停", "按确定键继续游戏", "买价", "卖价", "金钱", "战斗胜利!", "全军覆没……",
]


def text_bin():
    return i32(len(TEXTS)) + b"".join(str_(t) for t in TEXTS)


# ---------------------------------------------------------------- item.bin (ids 1..n in order)
# (name, description, type, price, params, extras, statBonuses); see Database.loadItems for params
POTION, SWORD, ROBE, JADE, LETTER, HEAL, FIREBALL, THUNDER, BITE, VINES = range(1, 11)
EFFECT_MAGIC = 14
ITEMS = [
    ("金疮药", "恢复一名队员50点生命", 0, 20, [0, EFFECT_MAGIC, 1, 50, 1, 0]),
    ("铁剑", "攻击+8", 10, 100, [1, 0, 1, 1, 6, 1, 8]),
    ("布衣", "防御+5", 11, 80, [2, 0, 0, 1, 8, 1, 5]),
    ("玉佩", "生命上限+30", 12, 150, [3, 0, 2, 1, 2, 1, 30]),
    ("村长的信", "村长托付的书信", 30, 0, [4, 0, 0, 0]),
    ("治疗术", "恢复一名队员60点生命", 20, 0, [5, EFFECT_MAGIC, 5, 0, 1, 60, 0, 0]),
    ("火球术", "火焰攻击一个敌人", 24, 0, [6, EFFECT_MAGIC, 6, 0, 0, 150, 0, 0]),
    ("雷击术", "雷电攻击全体敌人", 25, 0, [7, EFFECT_MAGIC, 10, 0, 0, 120, 0, 0]),
    ("撕咬", "野兽的撕咬", 24, 0, [8, EFFECT_MAGIC, 0, 0, 0, 130, 0, 0]),
    ("缠绕", "藤蔓缠绕全体敌人", 25, 0, [9, EFFECT_MAGIC, 0, 0, 0, 80, 0, 0]),
]


def item_bin():
    d = i32(len(ITEMS))
    for name, desc, typ, price, params in ITEMS:
        d += str_(name) + str_(desc) + i8(typ) + i32(price) + str_(nums(*params)) + str_("") + str_("")
    return d


# ---------------------------------------------------------------- property.bin (character templates)
WOLF, TREANT, BOSS = 11, 12, 13
# values: template id, base level, then stats 0..18: level, exp, max HP, HP, max MP, MP, attack, magic attack,
# defence, magic defence, speed, critical, evade, flee, 4 element bonuses, money dropped.
# Hero: exp is replaced by the level table; flee 100 makes every flight succeed.  Enemies: exp and money given.
TEMPLATES = [
    ("林风", [HERO, 1, 1, 0, 120, 120, 30, 30, 18, 16, 8, 8, 10, 5, 5, 100, 0, 0, 0, 0, 0], [HEAL, FIREBALL], []),
    ("野狼", [WOLF, 1, 1, 30, 40, 40, 0, 0, 14, 0, 4, 2, 8, 0, 5, 0, 0, 0, 0, 0, 20], [0, 0, BITE], [POTION, 50]),
    ("树妖", [TREANT, 1, 2, 40, 60, 60, 20, 20, 10, 12, 6, 6, 5, 0, 0, 0, 0, 0, 0, 0, 30], [-2, 0, VINES], [POTION, 30]),
    # too strong to beat: the fight that ends in the revive offer and the game-over screen
    ("山贼头目", [BOSS, 5, 5, 500, 999, 999, 0, 0, 90, 0, 40, 40, 30, 0, 0, 0, 0, 0, 0, 0, 500], [0], []),
]


def property_bin():
    d = i32(len(TEMPLATES))
    for name, values, skills, drops in TEMPLATES:
        assert len(values) == 21
        d += str_(name) + str_(nums(*values)) + str_(nums(*skills)) + str_(nums(*drops))
    return d


# ---------------------------------------------------------------- effect.bin (ids 0..n-1)
# effect: (mode, anchor, steps); step: (delay, pieces); piece: (image 4000+e, frame, dx, dy, layer)
ATTACK = (0, 0, [(0, [(1, 0, -16, -22, 1)]), (-1, [(1, 1, -16, -22, 1)])])
MAGIC = (0, 0, [(3, [(2, 0, -16, -22, 1)]), (-2, [(2, 1, -16, -22, 1)]), (0, [])])
NONE = (0, 0, [])
# 2/3: hero 1 normal/critical hit (heroId*2, +1); 12/13: enemy hits; 14: skills and items
EFFECTS = [NONE, NONE, ATTACK, ATTACK] + [NONE] * 8 + [ATTACK, ATTACK, MAGIC]


def effect_bin():
    d = i32(len(EFFECTS))
    for mode, anchor, steps in EFFECTS:
        d += i8(mode) + i8(anchor) + i8(len(steps))
        for delay, pieces in steps:
            d += i8(delay) + i8(len(pieces)) + b"".join(b"".join(i8(v) for v in p) for p in pieces)
    return d


# ---------------------------------------------------------------- event.bin (ids 0..n-1)
SAVE_STONE = 2
EVENTS = [
    # 0: new game
    script("aplayer %d" % HERO, "splayer 0", "amission 1 去找青石村的村长", "smission 1 1",
           "stage 4 0", "scene 1 6 8 0"),
    # 1: the key-0 shortcut of feature group 6 (off): nothing
    "",
    # 2: the save stone's trigger zone
    script("say -1 0 你摸了摸村口的存档石。", "asave"),
]


# ---------------------------------------------------------------- scene 1 and map 1
# 12 x 12 tiles; walls all round; tileset frames: 1 floor, 2 wall, 3 save stone
W, H = 12, 12
STONE = (9, 9)
ENCOUNTERS = nums(2, WOLF, 60, 60, 60, TREANT, 40, 40, 40)  # battle background 2002; weights for 1/2/3 foes
# people: id, name, x, y, talk script (all face down, stand still, sheet 1001, shape 4*2*3)
PEOPLE = [
    (1, "村长", 3, 3, script(
        "say 1 0 欢迎来到青石村,我是这里的村长。",
        "choose 1 0 村外野狼成群,你愿意帮忙吗? 愿意|不愿意",
        "if choice=0",
        "smission 1 2", "amission 2 打败村外的野狼", "smission 2 1",
        "item %d 3" % POTION, "item %d 1" % LETTER, "money 200",
        "say 1 0 这三瓶金疮药,一封书信和二百两银子你先拿着。",
        "end",
        "if choice=1",
        "say 1 0 那你再考虑考虑吧。",
        "end")),
    (2, "商人", 6, 3, script(
        "choose 2 0 客官要点什么? 买东西|卖东西|不用了",
        "if choice=0", "shop 0 1 %d %d %d %d" % (POTION, SWORD, ROBE, JADE), "end",
        "if choice=1", "shop 1", "end")),
    (3, "武师", 9, 3, script(
        "choose 3 0 想和我的看门兽比试一下吗? 比试|算了",
        "if choice=0",
        "fight 0 0 2 2 %d %d" % (WOLF, TREANT),  # side 0: no flight; flag 0: a loss goes back to the map
        "if result=1", "smission 2 2", "say 3 0 好身手!野狼的事就交给你了。", "end",
        "end")),
    (4, "道士", 3, 7, script(
        "say 4 0 贫道有一件隐身斗篷,穿上后走路不会遇到野兽。",
        "say -2 0 0",
        "paycall 4 0")),
    (5, "山贼头目", 10, 1, script(
        "choose 5 0 小子,敢来送死吗? 动手|快逃",
        "if choice=0",
        "fight 0 1 2 1 %d" % BOSS,  # too strong; flag 1: a loss offers the paid revive, then game over
        "end")),
]


def scene():
    d = u8(1) + u8(1)                   # tileset 2001, /mapdata/1.map
    d += str_(ENCOUNTERS)
    d += boolean(True)                  # saving allowed
    d += str_("%d,%d/#trigger %d;$" % (STONE[0], STONE[1], SAVE_STONE))
    d += str_(script("fadein"))         # start script: loadScene leaves the screen black until a fade-in
    d += i32(len(PEOPLE))
    for pid, name, x, y, talk in PEOPLE:
        d += i8(pid) + str_(name) + i16(x) + i16(y)
        d += i8(2) + i8(0) + i8(2) + i8(1)  # facing down, wander range 0, speed 2, animation 1
        d += str_("4*2*3") + str_("1") + str_("still") + str_("") + i8(0) + str_(talk)
    return d


def map_():
    tiles, attrs = bytearray(), bytearray()
    for y in range(H):
        for x in range(W):
            wall = x in (0, W - 1) or y in (0, H - 1)
            tiles.append(2 if wall else 3 if (x, y) == STONE else 1)
            attrs.append(7 if wall else 0)
    return i32(W) + i32(H) + i8(0) + bytes(tiles) + bytes(attrs) + i8(0)


# ---------------------------------------------------------------- images
def png(w, h, color_of):
    """RGBA PNG; color_of(x, y) gives (r, g, b, a)."""
    rows = b"".join(b"\0" + b"".join(bytes(color_of(x, y)) for x in range(w)) for y in range(h))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


CLEAR = (0, 0, 0, 0)


def sheet(cols, rows, fw, fh, colors=(CLEAR,)):
    """Plain frames of fw x fh in a cols x rows grid, frame f filled with colors[f % len(colors)]."""
    return png(cols * fw, rows * fh, lambda x, y: colors[((y // fh) * cols + x // fw) % len(colors)])


# the font sheet Database.fontSheet: frame c - '!' is the glyph of c in an 8 x 16 cell (16 x 14 frames), white
# with a dark outline so it reads on every box; rows 1..13 of each printable ASCII glyph as hex bytes, bit 7 = left
GLYPHS = (
    "00001818181010100018180000 00002c2c280000000000000000 000034342c7e28fe2868580000 00103c7c70701c14547c100000 000064eca8f8103e2a6a4e0000 000030787870765cccfc760000 "
    "00001010100000000000000000 00000818103030303030101808 00002030101818181818103020 0010107c382c00000000000000 0000000010107c101010000000 00000000000000000018101030 "
    "00000000000000380000000000 00000000000000000018180000 00000c08081810303020600000 0000386c4c5e5676646c380000 000038785818181818187c0000 0000386c040c0c1830607e0000 "
    "0000786c040c380c046c780000 00000c1c1c2c6c4cfe0c0c0000 00007c7c60787c0c0c7c780000 00001c34605c6c46646c380000 00007e040c0c18181030700000 0000386c647c386c446c380000 "
    "0000386c446e7e040c5c780000 00000000181800000018180000 00000000181800000018101030 000000000c3860700c04000000 000000007c00007c0000000000 0000000060380c1c6040000000 "
    "0000786c040c18300030300000 0000387c42baaaaaaaf6407c00 00003838282c6c7c7c46c60000 00007c6c66647866666e7c0000 00001e746040404060743c0000 0000785c46464646465c780000 "
    "00007c6060607c6060607c0000 00007c6060607c606060600000 00003e7460c0cec646763e0000 0000464646467e464646460000 00007c101010101010107c0000 00000c0c0c0c0c0c0c7c780000 "
    "0000464c58507078484c460000 0000606060606060607c7c0000 0000eeeeeeeeeefedec6c60000 000066667656565e5e4e4e0000 0000386c46c6c6c6466c380000 00007c6e66667c606060600000 "
    "0000386c46c6c6c6466c380c06 0000786c646c7c786c6c660000 00003c7c6070380c066c780000 0000fe10101010101010100000 0000464646464646467c380000 0000c646446c6c2c2838380000 "
    "0000c2c6dedefe6e6e6e6e0000 0000c66c283810382c6cc60000 0000c6646c2838101010100000 00007c0c0c18183020607c0000 00001c1010101010101010101c 000060202030101818080c0000 "
    "00007010101010101010101070 00001010382864c60000000000 000000000000000000000000fe 00301800000000000000000000 000000007c6c047c646c740000 004040405c6c4646466c5c0000 "
    "000000003c74606060743c0000 00060606366e46c6466e760000 00000000386c467e40743c0000 001e1a107c1010101010100000 00000000366e46c6466e36066c 004040405c6c66464646460000 "
    "001818007838181818187e0000 001818003818181818181818f8 004040404e4c5878684c460000 007838181818181818187e0000 00000000f6ded6d6d6d6d60000 000000005c6c66464646460000 "
    "00000000386c46c6466c380000 000000005c6c4646466c5c4040 00000000366e46c6466e760606 000000007e3a30303030fc0000 000000003c6c603c0c6c7c0000 000010307c7c3030303c1c0000 "
    "0000000046464646466e760000 00000000c6646c6c2838380000 00000000c2d6defe6e6c6c0000 00000000e66c3818386ce60000 00000000c6646c2c3838181070 000000007c0c181830607c0000 "
    "00001c1818181030301818181c 00101010101010101010101010 00007030303018181030303070 000000000000745c0000000000 "
).split()


def font_sheet():
    def ink(x, y):
        g = (y // 16) * 16 + x // 8
        return g < len(GLYPHS) and 1 <= y % 16 <= 13 and \
            int(GLYPHS[g][(y % 16 - 1) * 2:(y % 16) * 2], 16) & (0x80 >> x % 8) != 0

    def color(x, y):
        if ink(x, y):
            return (255, 255, 255, 255)
        near = any(ink(x + dx, y + dy) for dx in (-1, 0, 1) for dy in (-1, 0, 1)
                   if (x + dx) // 8 == x // 8 and 0 <= y + dy < 224 and (y + dy) // 16 == y // 16)
        return (40, 24, 8, 255) if near else CLEAR
    return png(128, 224, color)


def rgb(v):
    return ((v >> 16) & 255, (v >> 8) & 255, v & 255, 255)


def brighter(colors):
    return [tuple(min(255, v + 80) for v in c[:3]) + (255,) for c in colors]


# title menu plates (one colour a row) and in-game menu icons (9 entries, then the same brighter when selected)
PLATES = [rgb(c) for c in (0x8c2d19, 0x2d5a8c, 0x4b7d32, 0x7d6e32, 0x5a328c, 0x555555, 0x327d7d, 0x7d3264)]
MENU_ICONS = PLATES + PLATES[:1] + brighter(PLATES + PLATES[:1])
# the chosen row's bar (a screen wide, clipped to the row) and its end caps, under white text
BAR = [rgb(0x2d5a8c)]
# the battle's four commands (攻击, 魔法, 物品, 逃跑), then the same brighter when chosen
COMMANDS = PLATES[:4] + brighter(PLATES[:4])
# id: (cols, rows, frame width, frame height, colours); the ids are Database's image constants and ranges
IMAGES = {
    11: (1, 1, 240, 16, BAR), 12: (2, 1, 4, 16, BAR), 13: (2, 1, 24, 16),
    14: (2, 1, 8, 16), 15: (4, 1, 8, 8), 16: (4, 1, 8, 8), 17: (4, 1, 8, 8),  # optional, shipped to spare lookups
    18: (1, 1, 16, 16), 19: (1, 1, 16, 16), 20: (1, 1, 16, 16), 21: (1, 1, 16, 16), 22: (8, 1, 16, 16, COMMANDS),
    23: (4, 1, 16, 16), 24: (1, 1, 8, 8, [rgb(0xffffff)]), 25: (1, 1, 8, 8, [rgb(0xffffff)]),
    40: (1, 1, 240, 440, [rgb(0x1e2846)]), 41: (1, 1, 240, 320, [rgb(0x141e32)]), 42: (1, 1, 16, 16),
    43: (1, 1, 64, 32), 44: (1, 1, 64, 32), 46: (1, 1, 120, 60), 47: (1, 1, 120, 60),
    48: (1, 1, 112, 100), 49: (1, 1, 112, 100), 50: (1, 1, 112, 100),
    55: (1, 1, 240, 320), 56: (1, 1, 240, 320), 57: (1, 1, 240, 320), 70: (2, 1, 12, 12),  # optional
    51: (8, 1, 30, 20, PLATES), 52: (8, 1, 30, 20, PLATES), 53: (4, 1, 16, 16), 54: (4, 1, 16, 16),
    71: (10, 1, 8, 10), 72: (10, 1, 8, 10), 73: (10, 1, 8, 10), 74: (10, 1, 8, 10),
    75: (3, 1, 8, 8), 76: (3, 1, 8, 8), 77: (4, 1, 12, 12), 78: (11, 1, 6, 8), 79: (2, 1, 16, 8),
    80: (1, 1, 8, 8), 81: (4, 1, 12, 12), 82: (1, 1, 12, 12), 90: (1, 1, 16, 16), 91: (2, 1, 8, 8),
    100: (16, 1, 16, 16), 101: (2, 1, 8, 8), 102: (1, 1, 160, 16), 103: (10, 1, 8, 10), 104: (6, 1, 12, 12),
    105: (6, 1, 24, 12), 106: (2, 1, 8, 8), 107: (9, 2, 16, 16, MENU_ICONS), 108: (1, 1, 16, 16), 109: (1, 1, 16, 16),
    110: (2, 1, 24, 10), 111: (10, 1, 8, 10), 112: (2, 1, 16, 8), 113: (11, 1, 6, 8), 114: (1, 1, 16, 16),
    115: (4, 1, 8, 8),
    1000: (6, 4, 16, 24, [rgb(0x3264c8)]),  # hero (splayer 0), 24 frames for "4*2*3"
    1001: (6, 4, 16, 24, [rgb(0xc83232)]),  # townsfolk
    1099: (6, 4, 16, 24),                   # invisibility cloak
    2001: (4, 1, 16, 16, [CLEAR, rgb(0x5a8c3c), rgb(0x6e6e6e), rgb(0xc8b432)]),  # tileset: -, floor, wall, stone
    2002: (1, 1, 240, 237, [rgb(0x284628)]),  # battle background of stage 2
    3000 + 20 + HERO: (1, 1, 40, 40, [rgb(0x3264c8)]),  # hero face
    4001: (2, 1, 32, 32, [rgb(0xf0f0f0)]),  # attack effect
    4002: (2, 1, 32, 32, [rgb(0xf08c28)]),  # magic effect
    5000 + HERO: (4, 1, 32, 32, [rgb(0x3264c8)]),  # battle sprites
    5000 + WOLF: (4, 1, 32, 32, [rgb(0x8c7864)]),
    5000 + TREANT: (4, 1, 32, 32, [rgb(0x3c7832)]),
    5000 + BOSS: (4, 1, 32, 32, [rgb(0x7d1e1e)]),
}
# SplashScreen's plain PNGs (soft.png is cut into 4 rows)
CMCC = {"cmcc.png": (100, 30), "logo.png": (120, 40), "sound.png": (160, 20), "soft.png": (40, 64),
        "bg.png": (176, 120), "title.png": (120, 40), "m0.png": (32, 32), "m1.png": (32, 32), "m2.png": (32, 32),
        "cp.png": (40, 40), "sp.png": (40, 40)}


# ---------------------------------------------------------------- music
def silent_midi():
    """Format 0, one track: tempo, then end of track one beat later."""
    track = b"\x00\xff\x51\x03\x07\xa1\x20" + b"\x60\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def main():
    write("gamedata.bin", gamedata())
    write("cfg.bin", cfg())
    write("exdata.bin", exdata())
    write("text.bin", text_bin())
    write("event.bin", i32(len(EVENTS)) + b"".join(str_(s) for s in EVENTS))
    write("property.bin", property_bin())
    write("item.bin", item_bin())
    write("effect.bin", effect_bin())
    write("scene/1.sce", scene())
    write("mapdata/1.map", map_())
    for iid, spec in IMAGES.items():
        cols, rows = spec[0], spec[1]
        write("img/%d.png" % iid, u8(cols) + u8(rows) + sheet(*spec))
    write("img/%d.png" % 10, u8(16) + u8(14) + font_sheet())
    for name, (w, h) in CMCC.items():
        write("cmcc/" + name, png(w, h, lambda x, y: (40, 40, 40, 255)))
    for n in range(4):
        write("audio/%d.mid" % n, silent_midi())
    write("cmcc/sound.mid", silent_midi())


if __name__ == "__main__":
    main()
