#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: the sprite sheets (NAME.png + NAME.spr),
the plain images, music.mid and the eight levels (levelN.map, levelN.map.items).
Placeholder art only: every frame and picture is one flat-colour rectangle. Deterministic: run it
again and the files come out the same. Standard library only."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def save(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def png(name, w, h, rects):
    """An RGBA png; rects are (x, y, w, h, 0xRRGGBB), later ones over earlier; the rest is clear."""
    rows = [bytearray(w * 4) for _ in range(h)]
    for x, y, rw, rh, c in rects:
        px = bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255, 255))
        for r in range(y, y + rh):
            rows[r][x * 4:(x + rw) * 4] = px * rw
    raw = b''.join(b'\0' + bytes(r) for r in rows)

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    save(name + '.png', b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
         + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


class Sheet:
    """Frames packed in rows onto one png; equal frames share one region."""

    def __init__(self, name, width=256):
        self.name, self.width = name, width
        self.frames, self.anims, self.rects, self.regions = [], [], [], {}
        self.x = self.y = self.rowh = 0

    def fr(self, w, h, ax, ay, c=None, part=None, flag=0):
        """A w x h frame, its part (x, y, w, h; None: all of it) filled with c (None: clear); its
        anchor (ax, ay) is the point placed at the draw position. Returns its index."""
        key = (w, h, c, part)
        if key not in self.regions:
            if self.x + w > self.width:
                self.x, self.y, self.rowh = 0, self.y + self.rowh, 0
            x, y = self.x, self.y
            self.x += w
            self.rowh = max(self.rowh, h)
            if c is not None:
                px, py, pw, ph = part or (0, 0, w, h)
                self.rects.append((x + px, y + py, pw, ph, c))
            self.regions[key] = (x, y)
        self.frames.append(self.regions[key] + (w, h, ax, ay, flag))
        return len(self.frames) - 1

    def blank(self):
        return self.fr(1, 1, 0, 0)

    def anim(self, *steps):
        """Steps are (frame, ms) pairs."""
        self.anims.append(steps)

    def save(self):
        png(self.name, self.width, self.y + self.rowh, self.rects)
        out = struct.pack('>h', len(self.frames))
        for f in self.frames:
            out += struct.pack('>6hb', *f)
        out += struct.pack('>h', len(self.anims))
        for a in self.anims:
            out += struct.pack('>b', len(a)) + b''.join(struct.pack('>hh', f, ms) for f, ms in a)
        save(self.name + '.spr', out)


def tiles():
    # Base layer: frame i has tile type flag (GameWorld's rules read it).
    s = Sheet('tiles0', 112)
    s.fr(16, 16, 0, 0, 0x202838)
    s.fr(16, 16, 0, 0, 0x7a5a3a, flag=1)
    s.fr(16, 16, 0, 0, 0x666a70, flag=2)
    s.fr(16, 16, 0, 0, 0x4a4038, flag=3)
    s.fr(16, 16, 0, 0, 0x262e40)
    s.fr(16, 16, 0, 0, 0x505058, flag=9)
    s.fr(16, 16, 0, 0, 0x3c4250, flag=12)
    s.save()
    # Top layer, drawn over the base: clear where the base shows through.
    s = Sheet('tiles1', 128)
    s.fr(16, 16, 0, 0, 0x40a040, (0, 11, 16, 4), flag=5)
    s.fr(16, 16, 0, 0, 0x309090, (0, 12, 16, 4), flag=7)
    s.fr(16, 16, 0, 0, 0x8a8a90, (0, 0, 16, 6), flag=2)
    s.fr(16, 16, 0, 0, 0x9a7a4a, (0, 0, 16, 6), flag=3)
    s.fr(16, 16, 0, 0, 0x707070, flag=6)
    s.fr(16, 16, 0, 0, 0x806050, flag=8)
    s.fr(16, 16, 0, 0, 0x605080, flag=10)
    s.fr(16, 16, 0, 0, 0x304050, (3, 4, 10, 8))
    s.save()


def shade(c, d):
    """Colour c with d added to each channel, kept within 0..255."""
    return sum(min(255, max(0, (c >> k & 255) + d)) << k for k in (0, 8, 16))


def person(s, w, h, c):
    """A figure, anchored bottom-centre."""
    return s.fr(w, h, w // 2, h, c)


def player():
    s = Sheet('player', 128)
    b = 0x3060d0
    stand = person(s, 20, 40, b)
    walk1 = person(s, 20, 40, b)
    walk2 = person(s, 20, 40, b)
    crouch = person(s, 20, 24, b)
    crouch2 = person(s, 20, 24, b)
    # Hanging, the hands are the top of the 40 px body, 7 or 14 px below the pipe's cell: the
    # frame reaches 14 px higher (the arms).
    hang = person(s, 20, 54, b)
    climb = person(s, 20, 40, b)
    fall = person(s, 20, 40, 0x4878e0)
    dash = person(s, 20, 40, shade(b, 48))
    lying = s.fr(40, 10, 20, 10, b)
    hidden = person(s, 20, 40, 0x182848)
    aim = person(s, 20, 40, shade(b, -24))
    s.anim((stand, 500))
    s.anim((walk1, 150), (walk2, 150))
    s.anim((crouch, 500))
    s.anim((crouch, 150), (crouch2, 150))
    s.anim((hang, 500))
    s.anim((climb, 150), (hang, 150))
    s.anim((fall, 500))
    s.anim((dash, 500))
    s.anim((fall, 200), (lying, 400))   # 8 die: played once, ends lying
    s.anim((hidden, 500))
    s.anim((aim, 500))
    for _ in range(11, 52):
        s.anim((stand, 500))            # 11..50 copies of 0; 51 stands during a dialogue
    s.save()


def animations():
    """Map objects: frame ids 0..36 are the ones Unit's draw methods name (by action and
    Game.levelStyle); 37.. serve the timed animations. Frames sit on their unit's bottom-centre."""
    s = Sheet('animations')
    bc = lambda w, h, c: s.fr(w, h, w // 2, h, c)
    closed = lambda: bc(33, 55, 0x806040)
    barrel = lambda: bc(40, 60, 0xc03030)
    wreck = lambda: bc(40, 12, 0x502020)
    lift = lambda: s.fr(48, 32, 24, 16, 0x707880)                   # platform top 16 px up
    breakable = (lambda: bc(33, 40, 0xc0a060), lambda: bc(33, 40, 0xb09050),
                 lambda: bc(33, 40, 0xa08040), lambda: bc(33, 19, 0x705030))  # 3 hits left .. broken
    frames = {
        0: lambda: bc(10, 19, 0x602020),                  # alarm light, off
        3: lambda: bc(9, 20, 0xd06020),                   # small barrel
        4: lambda: bc(9, 6, 0x402010),                    # its wreck
        5: lambda: bc(33, 38, 0x4a6a4a),                  # machine (decor 21)
        7: lambda: bc(9, 15, 0xe0e070),                   # lamp (decor 22)
        8: lambda: bc(33, 40, 0x8a7050),                  # solid crate
        9: lambda: bc(33, 55, 0x080808),                  # open doorway
        10: closed, 17: closed,
        12: lambda: bc(8, 18, 0x404040),                  # beam camera
        14: lambda: bc(14, 11, 0x80a0c0),                 # sign (decor 25)
        15: lift, 36: lift,
        16: barrel, 23: barrel, 18: wreck, 24: wreck,
        28: lambda: bc(16, 36, 0x506070),                 # locker
    }
    for i in range(4):
        frames[19 + i] = frames[32 + i] = breakable[i]
    for i in range(37):
        frames.get(i, s.blank)()
    alarm_on = bc(10, 19, 0xff2020)
    mine = bc(12, 5, 0x303030)
    mine_lit = bc(12, 5, 0xa04040)
    s.anim((0, 250), (alarm_on, 250))                 # 0 alarm light while the alarm runs
    s.anim((1, 100))
    s.anim((mine, 600), (mine_lit, 200))              # 2 mine
    for _ in range(3, 9):
        s.anim((1, 100))
    # 9..13: pickups, 28 x 16 (actions 35 rockets, 33 ammo, 34 rifle, 32 health, 36 laser).
    for c in (0xe06020, 0x80e040, 0x40c0e0, 0xf0f0f0, 0xe040e0):
        f = bc(28, 16, c)
        lit = bc(28, 16, shade(c, 64))
        s.anim((f, 500), (lit, 100))
    s.save()


def effects():
    s = Sheet('effects', 128)
    # The callers draw effects 10 (GameWorld) or 18 (Unit) px below the point they hit, so the
    # anchors sit that far below each frame's centre.
    ctr = lambda w, h, dy, c: s.fr(w, h, w // 2, h // 2 + dy, c)
    s.anim((ctr(6, 6, 10, 0xffffa0), 100), (ctr(10, 10, 10, 0xffe040), 100))          # 0 spark
    s.anim((ctr(6, 2, 0, 0xffff40), 100))                                                # 1 shot
    s.anim((s.fr(4, 6, 2, 6, 0xff2020), 100), (s.fr(4, 12, 2, 12, 0xff2020), 200))    # 2 alert
    s.anim((ctr(12, 12, 14, 0xffff80), 100), (ctr(24, 24, 14, 0xffa030), 150),
           (ctr(36, 36, 14, 0xe04010), 200), (ctr(28, 28, 14, 0x603020), 150))         # 3 explosion
    s.anim((ctr(14, 6, 18, 0xc0a060), 100), (ctr(18, 8, 18, 0x907040), 150))           # 4 crate hit
    s.save()


def hud():
    s = Sheet('hud')
    # Frame 0, the top bar, is drawn at (88, 22): its anchor puts it at 0..176 x 0..22.
    s.fr(176, 22, 88, 22, 0x202020)
    # Weapon icons 1..5 (slot 1 weapon 0, 2 weapon 2, 3 weapon 1, 4 weapon 3, 5 weapon 4), drawn
    # at (88, 22) under the clip (0, 0, 31, 19): the anchor puts each icon at (3, 4).
    for c, w, h in ((0xa0a0a0, 14, 8), (0x80e040, 20, 8), (0x40c0e0, 24, 6), (0xe040e0, 24, 5),
                    (0xe06020, 24, 9)):
        s.fr(w, h, 85, 18, c)
    for _ in range(6, 9):
        s.blank()
    s.fr(1, 4, 54, 5, 0xffd040)             # 9 ammo pip: at 88 + 2i lands on x 34 + 2i, y 17..20
    s.fr(12, 12, 86, 14, 0x4080c0)          # 10 bottom bar's left panel, at (2, 194)
    s.fr(176, 16, 88, 16, 0x202020)         # 11 bottom bar
    s.save()


def portraits():
    s = Sheet('portraits', 128)
    pics = []
    # Frame 0 is a portrait: GameWorld.showBanner keeps the text clear of frameWidth(0).
    for c in (0x3060d0, 0x703090, 0x306030, 0xc08030):     # agent, commander, base, ally
        pics.append((s.fr(30, 30, 15, 30, c), s.fr(30, 30, 15, 30, shade(c, 48))))   # quiet, talking
    blank = s.blank()
    # GameWorld.drawSpeaker shows anim n while the portrait slides and n + 1 while it talks, for
    # speakers 0 agent, 5 commander, 9 base, 11 ally.
    by_anim = {0: 0, 5: 1, 9: 2, 11: 3}
    for i in range(13):
        p = by_anim.get(i, by_anim.get(i - 1))
        if p is None:
            s.anim((blank, 100))
        elif i in by_anim:
            s.anim((pics[p][0], 500))
        else:
            s.anim((pics[p][0], 150), (pics[p][1], 150))
    s.save()


def soldier(s, c):
    """Aim and fire frames of a 20 x 50 figure of colour c: a darker, then a lighter shade."""
    return person(s, 20, 50, shade(c, -24)), person(s, 20, 50, shade(c, 40))


def strike():
    """Soldiers (actions 37, 38): anims by tier t (colour) as Unit names them."""
    s = Sheet('strike')
    lying = s.fr(50, 10, 25, 10, 0x505040)
    tiers = []
    for c in (0x4a7a3a, 0x3a5a8a, 0x8a3a3a):
        stand = person(s, 20, 50, c)
        step = person(s, 20, 50, c)
        hurt = person(s, 20, 50, 0xa0a0a0)
        tiers.append((stand, step, hurt) + soldier(s, c) + soldier(s, c))   # standing, crouching target
    a = {}
    for t, (stand, step, hurt, aim_hi, fire_hi, aim_lo, fire_lo) in enumerate(tiers):
        a[t] = ((stand, 200), (step, 200))              # 0..2 walk
        a[3 + t] = a[25 + t] = ((stand, 500),)          # unused
        a[6 + t] = ((aim_hi, 350), (fire_hi, 150))      # 6..8 aim and fire, standing target
        a[9 + t] = ((aim_lo, 350), (fire_lo, 150))      # 9..11 the same, crouching target
        a[12 + t] = ((hurt, 300), (lying, 200))         # 12..14 taken down
        a[15 + t] = a[22 + t] = ((hurt, 250), (lying, 250))   # 15..17, 22..24 shot down
        a[18 + t] = ((hurt, 200), (lying, 300))         # 18..20 blown up
        a[28 + t] = ((stand, 500),)                     # 28..30 idle
    a[21] = ((lying, 1000),)                            # dead
    for i in range(31):
        s.anim(*a[i])
    s.save()


def chase():
    """The ally (39) and the boss (40) share anim 0; the rest are the boss's."""
    s = Sheet('chase', 128)
    c = 0x703090
    idle = person(s, 20, 50, c)
    aim_hi, fire_hi = soldier(s, c)
    aim_lo, fire_lo = soldier(s, c)
    reload = person(s, 20, 50, shade(c, -40))
    kneel = person(s, 20, 30, c)
    hurt = person(s, 20, 50, 0xa0a0a0)
    walk = person(s, 20, 50, c)
    gone = s.blank()
    s.anim((idle, 500))                                 # 0 idle
    s.anim((aim_hi, 250), (fire_hi, 150))               # 1 fire at a standing player
    s.anim((idle, 500))
    s.anim((reload, 400), (idle, 400))                  # 3 reload
    s.anim((kneel, 250), (idle, 250))                   # 4 wake
    s.anim((idle, 500))
    s.anim((hurt, 300), (kneel, 500))                   # 6 defeat
    s.anim((walk, 400), (gone, 100))                    # 7 leave: ends unseen
    s.anim((idle, 500))
    s.anim((kneel, 500))                                # 9 beaten, waiting
    s.anim((aim_lo, 250), (fire_lo, 150))               # 10 fire at a crouching player
    s.anim((reload, 400), (idle, 400))                  # 11 reload
    s.save()


def images():
    png('gameover', 176, 96, [(0, 0, 176, 96, 0x300808)])
    png('story', 176, 208, [(0, 0, 176, 208, 0x101828)])


def music():
    """Type 0 MIDI, 96 ticks a quarter: a short phrase."""
    ev = b'\0\xff\x51\x03\x07\xa1\x20\0\xc0\x50'
    for n in (60, 64, 67, 72, 67, 64, 62, 60):
        ev += bytes((0, 0x90, n, 96, 96, 0x80, n, 64))
    ev += b'\0\xff\x2f\0'
    save('music.mid', b'MThd' + struct.pack('>IhhH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev)


# Map cells (frame + 1). Base: background, its variant, floors of type 2 / 3, bar, wall.
BG, BG2, EDGE, FILL, BAR, WALL = 1, 5, 3, 4, 6, 7
# Top: pipes (hang 7 or 14 px below), walkable hatch (type 3), ceiling beam. Avatar.moveUp looks
# for a pipe or bar one to three cells above the head: rows r-4..r-6 over a floor on row r. At r-5
# the hanging feet stay clear of mines on the floor.
PIPE, PIPE2, HATCH, BEAM = 1, 2, 4, 6
GROUND = -1


class Level:
    """A map (Tiles format) and its items (Tiles.loadItems format). Columns and rows are cells
    of 16 px; an item placed in column c, row r stands centred on the column with its bottom on
    the row's top edge, so a unit on the floor of row r has y = 16r."""

    def __init__(self, kind, cols, rows):
        self.kind, self.cols, self.rows = kind, cols, rows
        self.base = [[BG] * cols for _ in range(rows)]
        self.top = [[0] * cols for _ in range(rows)]
        self.items = []
        self.box(0, 0, cols - 1, 0, WALL)
        self.box(0, 0, 0, rows - 1, WALL)
        self.box(cols - 1, 0, cols - 1, rows - 1, WALL)

    def box(self, c0, r0, c1, r1, v, layer=0):
        for r in range(r0, r1 + 1):
            for c in range(c0, c1 + 1):
                (self.top if layer else self.base)[r][c] = v

    def ground(self, c0, c1, r):
        self.box(c0, r, c1, self.rows - 1, GROUND)

    def put(self, fmt, *v):
        self.items.append(struct.pack('>' + fmt, *v))

    # Items, one method per Unit factory (the record's type byte comes first).
    def pickup(self, kind, c, r):     # 1 health (+50), 2 ammo, 3 rifle, 4 rockets, 5 laser
        self.put('bbii', 0, kind, 16 * c + 8, 16 * r)

    def decor_a(self, kind, c, y):    # Unit actions 21..23
        self.put('bbbii', 1, kind, 0, 16 * c + 8, y)

    def mine(self, c, r, radius=16):
        self.put('bbiii', 2, radius, 0, 16 * c + 8, 16 * r)

    def trigger(self, kind, c, r):    # 0 message, 1 dialogue, 2 start, 3 end, 4 hide hint, 5 checkpoint
        self.put('bbii', 3, kind, 16 * c + 8, 16 * r)

    def decor_b(self, kind, c, y):    # Unit actions 24..28; 2 is the alarm light
        self.put('bbii', 4, kind, 16 * c + 8, y)

    def crate(self, kind, drop, x, r):   # kind 0 solid, 1 breaks in 3 hits; drop 0 or a pickup
        self.put('bbbii', 5, kind, drop, x, 16 * r)

    def door(self, kind, c, r):       # 0 closed (lets a soldier out on an alarm), 1 open
        self.put('bbbii', 6, kind, 0, 16 * c + 8, 16 * r)

    def camera(self, c, ceiling, a, b, ms):
        """Hangs under the ceiling row and sweeps its beam from a to b degrees (90 is down)."""
        self.put('biiiiii', 7, -a, a - b, ms, 127, 16 * c + 8, 16 * ceiling + 34)

    def barrel(self, kind, radius, c, r):
        self.put('bbbii', 8, kind, radius, 16 * c + 8, 16 * r)

    def lift(self, c, *rows):
        """An elevator in the three columns centred on c, stopping so that a player on it stands
        on each of the given floor rows; it starts at the first."""
        self.put('biib' + 'ii' * (len(rows) - 1), 9, 16 * c + 8, 16 * rows[0] + 16, len(rows) - 1,
                 *[v for r in rows[1:] for v in (16 * c + 8, 16 * r + 16)])

    def shaft(self, c, high, wall=0):
        """Hatches across an elevator's columns (and one either side) at its upper stop, so the
        upper floor runs over the shaft; wall (a column) keeps a player up there from walking off
        the far side and down, away from the elevator."""
        self.box(c - 2, high, c + 2, high, HATCH, 1)
        if wall:
            self.box(wall, 1, wall, high + 1, WALL)

    def soldier(self, kind, tier, drop, facing, c, r, *patrol):
        """kind 0/1 soldiers, 3 the boss; facing 0 right, 1 left; patrol: columns to walk to."""
        self.put('bbbbbbiiiib' + 'ii' * len(patrol), 10, kind, tier, drop, 0, facing, 0, 1500, 16 * c + 8,
                 16 * r, len(patrol), *[v for p in patrol for v in (16 * p + 8, 16 * r)])

    def save(self, n):
        for r in range(self.rows):
            for c in range(self.cols):
                if self.base[r][c] == GROUND:
                    # Ground that meets open space is type 2 (it stops the walk and the climb).
                    near = [self.base[rr][cc] for rr in (r - 1, r, r + 1) for cc in (c - 1, c, c + 1)
                            if 0 <= rr < self.rows and 0 <= cc < self.cols]
                    self.base[r][c] = EDGE if any(v not in (GROUND, EDGE, FILL, WALL) for v in near) else FILL
                elif self.base[r][c] == BG and (3 * c + 5 * r) % 17 == 0:
                    self.base[r][c] = BG2
        cells = bytes(v for layer in (self.base, self.top) for row in layer for v in row)
        save('level%d.map' % n, struct.pack('>bhhbb', self.kind, self.cols, self.rows, 16, 16) + cells)
        save('level%d.map.items' % n, struct.pack('>h', len(self.items)) + b''.join(self.items))


MESSAGE, DIALOGUE, START, END, HINT, CHECKPOINT = range(6)
HEALTH, AMMO, RIFLE, ROCKETS, LASER = range(1, 6)


def level0():
    """Training yard: a ledge, a pit under a pipe, a doorway to hide in, one guard, one camera."""
    m = Level(0, 60, 14)
    m.ground(1, 10, 11)
    m.ground(11, 20, 9)
    m.ground(21, 25, 11)
    m.ground(26, 58, 9)
    m.box(20, 5, 26, 5, PIPE, 1)
    m.box(44, 1, 55, 2, WALL)
    m.box(44, 3, 55, 3, BEAM, 1)
    m.crate(1, RIFLE, 33, 11)
    m.trigger(START, 4, 11)
    m.trigger(MESSAGE, 5, 11)         # 78: arrows
    m.trigger(DIALOGUE, 8, 11)
    m.decor_b(1, 10, 150)
    m.decor_a(1, 13, 120)
    m.pickup(HEALTH, 16, 9)
    m.decor_a(2, 23, 176)
    m.trigger(MESSAGE, 27, 9)         # 79: hide
    m.trigger(HINT, 29, 9)
    m.door(1, 31, 9)
    m.pickup(AMMO, 33, 9)
    m.trigger(MESSAGE, 35, 9)         # 80: fire
    m.soldier(0, 0, 0, 0, 38, 9, 43)
    m.barrel(1, 24, 41, 9)
    m.trigger(MESSAGE, 43, 9)         # 81: cameras
    m.trigger(CHECKPOINT, 45, 9)
    m.trigger(MESSAGE, 47, 9)         # 82: dash
    m.camera(51, 3, 65, 115, 2000)
    m.decor_b(2, 53, 104)
    m.trigger(END, 55, 9)
    m.crate(0, 0, 927, 9)
    return m


def level1():
    """The yard: mines under a pipe, a patrol, a barrel by a guard, an elevator up to the exit."""
    m = Level(1, 64, 15)
    m.ground(1, 34, 12)
    m.ground(35, 53, 10)
    m.ground(54, 62, 5)
    m.box(10, 7, 21, 7, PIPE, 1)
    m.shaft(51, 5, 48)
    m.trigger(START, 2, 12)
    m.trigger(DIALOGUE, 5, 12)
    m.trigger(MESSAGE, 8, 12)         # 83: mines
    for c in (13, 16, 19):
        m.mine(c, 12)
    m.pickup(LASER, 21, 12)
    m.trigger(MESSAGE, 24, 12)        # 84: take-down
    m.door(1, 26, 12)
    m.decor_b(2, 28, 152)
    m.soldier(0, 0, AMMO, 0, 29, 12, 33)
    m.door(0, 31, 12)
    m.trigger(MESSAGE, 37, 10)        # 85: barrels
    m.barrel(0, 60, 40, 10)
    m.soldier(0, 0, HEALTH, 1, 43, 10)
    m.trigger(CHECKPOINT, 45, 10)
    m.trigger(MESSAGE, 47, 10)        # 86: elevator
    m.lift(51, 10, 5)
    m.decor_a(2, 56, 80)
    m.trigger(END, 59, 5)
    m.crate(1, ROCKETS, 991, 5)
    return m


def level2():
    """The upper corridor (the ally waits at x 800 on its floor, y 80), an elevator down to the
    store room with its crates and a camera."""
    m = Level(2, 76, 16)
    m.ground(1, 51, 5)
    m.ground(52, 74, 13)
    m.box(57, 1, 74, 5, WALL)
    m.box(57, 6, 74, 6, BEAM, 1)
    m.shaft(54, 5)
    m.trigger(START, 2, 5)
    m.decor_a(0, 6, 80)
    m.camera(12, 0, 60, 120, 1800)
    m.trigger(HINT, 16, 5)
    m.door(1, 18, 5)
    m.decor_a(1, 21, 50)
    m.pickup(RIFLE, 23, 5)
    m.soldier(1, 1, AMMO, 0, 26, 5, 36)
    m.barrel(1, 20, 30, 5)
    m.door(0, 39, 5)
    m.trigger(CHECKPOINT, 41, 5)
    m.decor_b(0, 43, 80)
    m.trigger(DIALOGUE, 46, 5)
    m.lift(54, 5, 13)
    m.trigger(MESSAGE, 59, 13)        # 87: crates
    m.decor_b(2, 61, 168)
    m.crate(1, LASER, 63 * 16 + 8, 13)
    m.mine(66, 13)
    m.camera(68, 6, 70, 110, 2000)
    m.trigger(END, 71, 13)
    m.crate(0, 0, 1183, 13)
    return m


def level3():
    """The lab below, an elevator up to the archive, ledges up to the roof."""
    m = Level(1, 72, 18)
    m.ground(1, 28, 15)
    m.ground(29, 50, 9)
    m.ground(51, 55, 7)
    m.ground(56, 70, 5)
    m.box(10, 10, 15, 10, BAR)
    m.shaft(26, 9, 23)
    m.trigger(START, 2, 15)
    m.trigger(MESSAGE, 4, 15)         # 88: lab
    m.door(1, 7, 15)
    m.mine(12, 15)
    m.mine(14, 15)
    m.soldier(0, 1, RIFLE, 1, 21, 15, 17)
    m.trigger(MESSAGE, 22, 15)        # 89: archive
    m.lift(26, 15, 9)
    m.decor_a(2, 30, 144)
    m.trigger(MESSAGE, 31, 9)         # 90: alarms
    m.trigger(DIALOGUE, 34, 9)
    m.trigger(CHECKPOINT, 36, 9)
    m.door(0, 38, 9)
    m.soldier(1, 1, ROCKETS, 0, 41, 9, 46)
    m.barrel(0, 40, 44, 9)
    m.door(0, 48, 9)
    m.trigger(MESSAGE, 53, 7)         # 91: roof
    m.decor_b(2, 60, 40)
    m.trigger(END, 67, 5)
    m.crate(1, HEALTH, 1119, 5)
    return m


def level4():
    """Two camera halls, a mined pit under a pipe, three guards."""
    m = Level(0, 70, 14)
    m.ground(1, 14, 11)
    m.ground(15, 26, 9)
    m.ground(27, 34, 11)
    m.ground(35, 50, 9)
    m.ground(51, 68, 11)
    m.box(6, 1, 14, 3, WALL)
    m.box(51, 1, 60, 3, WALL)
    m.box(26, 4, 35, 4, PIPE2, 1)
    m.crate(1, ROCKETS, 33, 11)
    m.trigger(START, 4, 11)
    m.door(1, 7, 11)
    m.decor_b(1, 9, 150)
    m.camera(10, 3, 70, 110, 2200)
    m.door(0, 17, 9)
    m.soldier(0, 2, AMMO, 0, 20, 9, 25)
    m.mine(29, 11)
    m.mine(32, 11)
    m.trigger(CHECKPOINT, 36, 9)
    m.decor_a(1, 38, 110)
    m.barrel(1, 30, 40, 9)
    m.soldier(1, 2, LASER, 1, 44, 9)
    m.pickup(ROCKETS, 48, 9)
    m.camera(55, 3, 110, 70, 2000)
    m.decor_a(2, 58, 176)
    m.trigger(HINT, 59, 11)
    m.door(1, 60, 11)
    m.soldier(0, 2, HEALTH, 1, 66, 11, 62)
    m.trigger(END, 67, 11)
    m.crate(0, 0, 1087, 11)
    return m


def level5():
    """Up one elevator, across a camera hall, down another into the guarded store."""
    m = Level(2, 76, 18)
    m.ground(1, 23, 15)
    m.ground(24, 43, 8)
    m.ground(44, 74, 15)
    m.box(49, 1, 74, 8, WALL)
    m.shaft(21, 8, 18)
    m.shaft(46, 8)
    m.crate(1, RIFLE, 33, 15)
    m.trigger(START, 4, 15)
    m.decor_a(0, 6, 240)
    m.door(1, 8, 15)
    m.soldier(0, 1, AMMO, 0, 11, 15, 16)
    m.lift(21, 15, 8)
    m.decor_b(0, 26, 128)
    m.camera(30, 0, 60, 120, 2500)
    m.door(0, 34, 8)
    m.pickup(HEALTH, 37, 8)
    m.soldier(1, 1, ROCKETS, 1, 41, 8)
    m.lift(46, 8, 15)
    m.mine(52, 15)
    m.door(0, 55, 15)
    m.trigger(HINT, 58, 15)
    m.door(1, 60, 15)
    m.camera(57, 8, 65, 115, 2000)
    m.mine(62, 15)
    m.soldier(0, 2, HEALTH, 1, 70, 15, 64)
    m.barrel(1, 24, 67, 15)
    m.trigger(END, 72, 15)
    m.crate(0, 0, 1183, 15)
    return m


def level6():
    """Mines under a pipe, barrels among guards, an elevator to the upper floor."""
    m = Level(1, 80, 16)
    m.ground(1, 20, 13)
    m.ground(21, 45, 11)
    m.ground(46, 78, 5)
    m.box(8, 8, 15, 8, PIPE, 1)
    m.shaft(43, 5, 40)
    m.trigger(START, 2, 13)
    m.door(1, 5, 13)
    m.mine(10, 13)
    m.mine(13, 13)
    m.soldier(0, 0, AMMO, 1, 19, 13, 16)
    m.door(0, 18, 13)
    m.barrel(0, 50, 26, 11)
    m.soldier(1, 1, HEALTH, 1, 29, 11)
    m.decor_a(2, 33, 176)
    m.soldier(0, 1, LASER, 0, 34, 11, 38)
    m.lift(43, 11, 5)
    m.trigger(CHECKPOINT, 48, 5)
    m.mine(50, 5)
    m.pickup(AMMO, 52, 5)
    m.soldier(0, 2, RIFLE, 1, 60, 5, 54)
    m.door(0, 63, 5)
    m.decor_b(2, 66, 44)
    m.barrel(0, 40, 70, 5)
    m.trigger(END, 76, 5)
    m.crate(1, ROCKETS, 1247, 5)
    return m


def level7():
    """The last hall: guards, a camera, then the ally (at x 1265 on the floor at y 160), the
    commander and the way out behind him."""
    m = Level(2, 92, 16)
    m.ground(1, 30, 13)
    m.ground(31, 50, 11)
    m.ground(51, 90, 10)
    m.box(8, 1, 20, 6, WALL)
    m.box(42, 6, 48, 6, BAR)
    m.crate(1, HEALTH, 33, 13)
    m.trigger(START, 4, 13)
    m.trigger(HINT, 6, 13)
    m.door(1, 8, 13)
    m.decor_a(0, 10, 208)
    m.camera(14, 6, 65, 115, 2000)
    m.mine(18, 13)
    m.soldier(0, 2, AMMO, 0, 22, 13, 28)
    m.door(0, 25, 13)
    m.decor_a(1, 33, 146)
    m.barrel(1, 30, 36, 11)
    m.soldier(1, 2, ROCKETS, 1, 40, 11)
    m.mine(44, 11)
    m.mine(46, 11)
    m.trigger(CHECKPOINT, 49, 11)
    m.door(1, 54, 10)
    m.soldier(0, 2, LASER, 1, 66, 10, 58)
    m.decor_b(0, 61, 160)
    m.pickup(ROCKETS, 70, 10)
    m.trigger(DIALOGUE, 74, 10)       # first: the ally's warning
    m.trigger(DIALOGUE, 82, 10)       # second: the commander shows himself
    m.soldier(3, 0, 0, 1, 87, 10)
    m.trigger(END, 90, 10)
    return m


LEVELS = (level0, level1, level2, level3, level4, level5, level6, level7)


if __name__ == '__main__':
    tiles()
    player()
    animations()
    effects()
    hud()
    portraits()
    strike()
    chase()
    images()
    music()
    for n, build in enumerate(LEVELS):
        build().save(n)
