#!/usr/bin/env python3
"""Writes the view pages (resource 76, read by ViewRenderer.readData) and the view script
(resource 69, read by CommandQueue.load). View n of the script shows page n."""
import os
import struct

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'r')
W, H = 240, 302
# lcdui anchors
TOP, LEFT, HCENTER, RIGHT, VCENTER = 16, 4, 1, 8, 2
# palette: black, white, background, highlight, grey, panel
PALETTE = [(0, 0, 0), (255, 255, 255), (16, 32, 72), (230, 120, 0), (128, 128, 128), (40, 64, 120)]
BLACK, WHITE, BACK, HIGHLIGHT, GREY, PANEL = range(6)
# kinds of the commands: how many points each takes
KIND = {0: 2, 1: 2, 2: 1, 3: 1, 4: 1, 5: 1, 6: 2, 7: 2, 8: 1, 9: 2, 10: 1, 11: 2}
# CommandQueue action types (which keys fire them) and args
SELECT, BACK_KEY, ON_CURSOR, ON_END = 5, 6, 7, 8
JUMP, CALL, CLOSE, REPLACE = 1, 2, 3, 4
LIST = 2  # link type: options move with up and down
# option ids: the cursor skips an option that BattleController.isOptionEnabled refuses. ANY holds no
# condition; DEALER: a car can be bought, SELL: more than one is owned, EVENT + n: event n is open,
# SERIES: the series is open
ANY, DEALER, SELL, EVENT = 0, 13, 14, 19
SERIES = (ANY, 44, 45)


class Page:
    def __init__(self):
        self.cells, self.coords, self.keys, self.cmds = [], [], [], []

    def cmd(self, op, points, args):
        """points: (x, y), or (x, y, fraction of the width, fraction of the height) out of 255."""
        assert len(points) == KIND[op]
        first = len(self.coords)
        for point in points:
            self.coords.append(tuple(point) + (0, 0) if len(point) == 2 else tuple(point))
        self.cmds.append((op, args))
        return first

    def fill(self, colour, x1, y1, x2, y2):
        return self.cmd(0, [(x1, y1), (x2, y2)], [('B', colour)])

    def fill_all(self, colour):
        return self.cmd(0, [(0, 0, 0, 0), (0, 0, 255, 255)], [('B', colour)])

    def area(self, area, x1, y1, x2, y2):
        return self.cmd(1, [(x1, y1), (x2, y2)], [('B', area)])

    def item(self, item, x, y):
        return self.cmd(2, [(x, y)], [('B', item)])

    def text(self, text, x, y, anchor=TOP | HCENTER, font=0):
        return self.cmd(4, [(x, y)], [('h', text), ('h', anchor), ('h', font)])

    def dyn(self, text, x, y, anchor=TOP | HCENTER, font=0):
        return self.cmd(5, [(x, y)], [('h', text), ('h', anchor), ('h', font)])

    def dyn_box(self, text, x1, y1, x2, y2, anchor=TOP | HCENTER, font=0, mode=0):
        return self.cmd(6, [(x1, y1), (x2, y2)], [('h', text), ('h', anchor), ('h', font), ('b', mode)])

    def text_box(self, text, x1, y1, x2, y2, anchor=TOP | HCENTER, font=0, mode=0):
        return self.cmd(7, [(x1, y1), (x2, y2)], [('h', text), ('h', anchor), ('h', font), ('b', mode)])

    def sub(self, page, item, x1, y1, x2, y2):
        return self.cmd(11, [(x1, y1), (x2, y2)], [('h', page), ('B', item)])

    def key(self, point, part, time, value):
        """At timecode time, part 0 (x) or 1 (y) of the point is value."""
        self.keys.append((point * 4 + part, 0, time, value))

    def cell(self, value, kind, param=0):
        self.cells.append((value, kind, param))


pages = {}
slots = {}
links = []


def page(n):
    return pages.setdefault(n, Page())


def slot(view, link=-1, actions=()):
    slots[view] = (view, link, list(actions))


def link(options):
    """options: (option id, [actions]); returns the link index."""
    links.append((LIST, options))
    return len(links) - 1


ENTRY = 200  # ms of a view's entry animation; keys wait for it
CURSOR = 1000  # the timecode of option i is CURSOR + i
HILITE = 61  # the page of the highlight bar, hidden while it blinks (item 22)
ARROWS, UP_ARROW, DOWN_ARROW, NOTE, NOTE2 = 60, 59, 58, 57, 56  # small pages shown by an item


def screen(n, title=None, select=None, back=None):
    """A page with the background, a title and the soft key labels (text ids)."""
    p = page(n)
    p.cell(ENTRY, 2)
    p.item(2, 0, 0)
    if title is not None:
        p.text(title, W // 2, 8, font=2)
    if select is not None:
        p.text(select, 4, H - 44, TOP | LEFT)
    if back is not None:
        p.text(back, W - 4, H - 44, TOP | RIGHT)
    return p


BACK_TO_MENU = [(BACK_KEY, 9, 0)]


def menu(n, title, entries, top=60, step=26, dynamic=False, back=BACK_TO_MENU, values=None, font=1):
    """A list of entries (label, option id, [actions]); label is a text id, or with dynamic a
    getText id; values: a getText id per entry shown at the right. back: the view's own actions,
    by default the back key returns to the main menu."""
    p = screen(n, title, 170, 171 if back else None)
    bar = p.sub(HILITE, 22, 10, top - 3, W - 10, top + step - 7)
    x, anchor = (12, TOP | LEFT) if values else (W // 2, TOP | HCENTER)
    for i, (label, option, actions) in enumerate(entries):
        p.cell(CURSOR + i, 0)
        p.key(bar, 1, CURSOR + i, top - 3 + i * step)
        p.key(bar + 1, 1, CURSOR + i, top + (i + 1) * step - 7)
        (p.dyn if dynamic else p.text)(label, x, top + i * step, anchor, font)
        if values and values[i] is not None:
            p.dyn(values[i], W - 12, top + i * step, TOP | RIGHT, font)
    slot(n, link([(option, actions) for label, option, actions in entries]), back)
    return p


def dialog(n, lines, entries, title=63, back=(CLOSE, 0)):
    """A box over the view below it: a title (a getText id), lines of (getText id or -text id),
    and its choices as a row (label, [actions]); back: what the back key does, by default close it."""
    p = page(n)
    p.cell(ENTRY, 2)
    p.fill(WHITE, 8, 58, W - 8, 222)
    p.fill(PANEL, 10, 60, W - 10, 220)
    if title is not None:
        p.dyn_box(title, 16, 66, W - 16, 100, font=1)
    for i, line in enumerate(lines):
        if line < 0:
            p.text_box(-line, 16, 104 + i * 34, W - 16, 138)
        else:
            p.dyn_box(line, 16, 104 + i * 34, W - 16, 138)
    step = (W - 20) // len(entries)
    bar = p.sub(HILITE, 22, 10, 190, 10 + step, 212)
    for i, (label, actions) in enumerate(entries):
        p.cell(CURSOR + i, 0)
        p.key(bar, 0, CURSOR + i, 10 + i * step)
        p.key(bar + 1, 0, CURSOR + i, 10 + (i + 1) * step)
        p.text(label, 10 + i * step + step // 2, 194, font=1)
    links.append((1, [(ANY, actions) for label, actions in entries]))
    slot(n, len(links) - 1, [(BACK_KEY,) + back])


CLOSE_IT = [(SELECT, CLOSE, 0)]
YES, NO, OK = 80, 81, 82


def yes_no(n, lines, yes, title=63):
    dialog(n, lines, [(YES, yes), (NO, CLOSE_IT)], title)


def car_list(n, title, texts, select, back):
    """The cars of a list one at a time: left and right scroll (commands 21 and 20), with a
    transition out (options 9, 11) and in (10, 8) of each move."""
    p = screen(n, title, 170, 171)
    for frame, option in ((300, 9), (500, 10), (700, 11), (900, 8)):
        p.cell(frame, 1, option)
        p.cell(frame + 100, 2)
    p.item(6, 88, 60)
    p.dyn(114, W // 2, 130, font=1)
    p.sub(ARROWS, 23, 4, 130, W - 4, 150)
    for i, text in enumerate(texts):
        p.dyn(text, W // 2, 160 + i * 20)
    slot(n, -1, [(1, 21, 0), (2, 20, 0), (SELECT,) + select, (BACK_KEY,) + back])
    return p


def text_page(n, area):
    """A scrolling text page (paintArea 3 or 4) with its page number and arrows."""
    p = screen(n, None, None, 171)
    p.area(area, 12, 12, W - 12, H - 64)
    p.dyn(65, W // 2, H - 44)
    p.sub(UP_ARROW, 18, W - 20, 2, W - 4, 12)
    p.sub(DOWN_ARROW, 19, W - 20, H - 62, W - 4, H - 52)
    slot(n, -1, [(3, 8, 0), (4, 7, 0), (SELECT, 9, 0), (BACK_KEY, 9, 0)])


def go(view):
    return [(SELECT, JUMP, view)]


def command(number, param=0):
    return [(SELECT, number, param)]


def build():
    page(HILITE).fill_all(HIGHLIGHT)
    page(62).fill_all(BACK)  # the background of every view (item 2)
    page(63)  # drawn under the views when view 6 asks for it
    # 0: first start, the language list; 1: the sound question
    menu(0, None, [(117, ANY, command(19, 0)), (118, ANY, command(19, 1))], dynamic=True, back=[])
    menu(1, 172, [(173, ANY, command(5, 0)), (174, ANY, command(5, 1))], back=[])
    # 2: title, shown for a second, then loading
    p = screen(2)
    p.text(175, W // 2, H // 2 - 20, font=2)
    p.cells[0] = (1000, 2, 0)
    slot(2, -1, [(ON_END, JUMP, 4)])
    # 4 and 6: loading, with its progress bar
    for n in (4, 6):
        p = screen(n)
        p.cells = []  # no animation: its exit must not outlast the first loading (view 5)
        p.text(176, W // 2, H // 2 - 30, font=1)
        p.dyn(67, W // 2, H // 2, font=0)
        slot(n)
    # 5: once a start, the title waits for a key
    p = screen(5)
    p.text(175, W // 2, H // 2 - 40, font=2)
    p.text(177, W // 2, H // 2 + 20, font=0)
    slot(5, -1, [(SELECT, 9, 0)])
    # 7 and 8: the main menu, with and without the overlay entry
    main = [(178, ANY, go(22)), (179, ANY, go(9)), (180, ANY, go(10)), (181, ANY, go(11)), (182, ANY, go(12))]
    quit = [(SELECT, CALL, 21)]
    menu(7, 183, main + [(184, ANY, go(19)), (185, ANY, quit)], back=[])
    menu(8, 183, main + [(185, ANY, quit)], back=[])
    # 20: quit, asked by 21
    screen(20).text(83, W // 2, H // 2, font=1)
    slot(20)
    build_front_end()


def build_front_end():
    arrows = page(ARROWS)
    arrows.cmd(4, [(0, 0, 0, 0)], [('h', 84), ('h', TOP | LEFT), ('h', 1)])
    arrows.cmd(4, [(0, 0, 255, 0)], [('h', 85), ('h', TOP | RIGHT), ('h', 1)])
    page(UP_ARROW).cmd(4, [(0, 0, 128, 0)], [('h', 86), ('h', TOP | HCENTER), ('h', 0)])
    page(DOWN_ARROW).cmd(4, [(0, 0, 128, 0)], [('h', 87), ('h', TOP | HCENTER), ('h', 0)])
    yes_no(21, [-76], command(15) + go(20), title=None)
    # options, its language list and the reset question
    menu(10, 180, [(88, ANY, command(16)), (89, ANY, command(17)), (90, ANY, command(18)),
                   (91, ANY, go(16)), (92, ANY, [(SELECT, CALL, 17)])], values=[1, 2, 3, None, None])
    menu(16, None, [(117, ANY, command(19, 0)), (118, ANY, command(19, 1))], dynamic=True,
         back=[(BACK_KEY, JUMP, 10)])
    yes_no(17, [-93], command(14))
    # help and about
    text_page(11, 4)
    text_page(12, 3)
    # the career: its hub, the garage, the dealer, the upgrades
    p = menu(22, 178, [(94, ANY, go(35)), (95, ANY, go(23)), (96, ANY, go(40)), (97, ANY, command(10))],
             step=30, top=70)
    p.dyn(4, W // 2, 40)
    page(NOTE).text(98, 0, 0, TOP | HCENTER)
    p.sub(NOTE, 1, 120, 200, 120, 220)
    yes_no(14, [], command(13))
    dialog(15, [], [(OK, command(31))])
    p = menu(23, 95, [(99, ANY, go(29)), (60, ANY, go(31)), (61, DEALER, go(25)), (62, SELL, go(24))],
             top=150, step=24, back=[(BACK_KEY, JUMP, 22)])
    p.item(6, 88, 40)
    p.dyn(114, W // 2, 110, font=1)
    p.dyn(4, W // 2, 128)
    car_list(9, 179, [], (32, 0), (9, 0))
    car_list(29, 99, [4], (22, 0), (JUMP, 23))
    car_list(24, 62, [95], (CALL, 30), (JUMP, 23))
    yes_no(30, [95], command(25))
    car_list(25, 61, [5, 4], (11, 0), (JUMP, 23)).sub(NOTE2, 7, 120, 200, 120, 220)
    page(NOTE2).text(63, 0, 0, TOP | HCENTER)
    yes_no(26, [5], command(24))
    yes_no(27, [5, -64], command(24))
    dialog(28, [5], [(OK, CLOSE_IT)])
    slots_up = [(65 + i, ANY, [(ON_CURSOR, 27, i), (SELECT, 12, 0)]) for i in range(4)]
    p = menu(31, 60, slots_up, top=120, step=24, font=0, values=[79, 80, 81, 82],
             back=[(BACK_KEY, JUMP, 23)])
    p.dyn(114, W // 2, 40, font=1)
    p.dyn(4, W // 2, 60)
    p.dyn(83, W // 2, 90)
    p.item(8, 4, 120)
    yes_no(32, [83], command(28))
    dialog(33, [83], [(OK, CLOSE_IT)])
    dialog(34, [], [(OK, CLOSE_IT)])
    # events: the three series and their events
    menu(35, 94, [(123 + s, SERIES[s], go(36 + s)) for s in range(3)], dynamic=True,
         back=[(BACK_KEY, JUMP, 22)])
    for series in range(3):
        events = [(10 + 8 * series + i, EVENT + 8 * series + i, [(ON_CURSOR, 33, 8 * series + i), (SELECT, 34, 0)])
                  for i in range(8)]
        p = menu(36 + series, None, events, top=30, step=17, dynamic=True, font=0,
                 values=[34 + 8 * series + i for i in range(8)], back=[(BACK_KEY, JUMP, 35)])
        p.dyn(123 + series, W // 2, 4, font=1)
        p.dyn_box(68, 8, 168, W - 8, 200)
        p.dyn(122, 8, 204, TOP | LEFT)
        p.dyn(72, W - 8, 204, TOP | RIGHT)
        p.dyn(7, W // 2, 222)
    # the tiers: medals of each series, points and the driving style
    p = screen(40, 96, None, 171)
    for series in range(3):
        p.dyn(123 + series, 12, 40 + 26 * series, TOP | LEFT, 1)
        p.item(11 + series, 140, 40 + 26 * series)
        p.dyn(59 + series, W - 12, 40 + 26 * series, TOP | RIGHT)
    p.item(14, 140, 118)
    p.dyn(62, W - 12, 120, TOP | RIGHT, 1)
    p.area(1, 20, 146, 80, 206)
    p.dyn(9, 150, 160)
    p.dyn(8, 150, 180)
    p.dyn(58, 150, 200)
    slot(40, -1, [(BACK_KEY, JUMP, 22), (SELECT, JUMP, 22)])
    # 49: the race (RaceScreen draws it)
    slots[49] = (-1, -1, [])
    # messages: the status message, a hint, a new medal
    dialog(46, [98], [(OK, command(29))], title=None, back=(29, 0))
    dialog(47, [99], [(OK, CLOSE_IT)], title=None)
    p = page(48)
    dialog(48, [129], [(OK, command(35))], title=None, back=(35, 0))
    p.item(9, 60, 150)
    p.item(10, 150, 150)


def pack_pages():
    count = max(pages) + 1
    body = b''
    sizes = [0, 0, 0, 0]
    for n in range(count):
        p = pages.get(n, Page())
        body += struct.pack('>b', len(p.cmds))
        body += struct.pack('>b', len(p.cells))
        for value, kind, param in p.cells:
            body += struct.pack('>hbb', value, kind, param)
        body += struct.pack('>b', len(p.coords))
        for x, y, fx, fy in p.coords:
            body += struct.pack('>hhBB', x, y, fx, fy)
        body += struct.pack('>h', len(p.keys))
        for index, kind, time, value in sorted(p.keys, key=lambda k: (k[0], k[2])):
            body += struct.pack('>hbhh', index, kind, time, value)
        for op, args in p.cmds:
            body += struct.pack('>b', op)
            for fmt, value in args:
                body += struct.pack('>' + fmt, value)
            sizes[0] += 1 + len(args)
        sizes[1] += 4 * len(p.coords)
        sizes[2] += 3 * len(p.keys)
        sizes[3] += 3 * len(p.cells)
    head = struct.pack('>bb', count, len(PALETTE)) + bytes(c for rgb in PALETTE for c in rgb)
    head += struct.pack('>b', 0) + struct.pack('>hhhh', *sizes)
    return head + body


def pack_script():
    count = max(slots) + 1
    out = struct.pack('>b', count)
    for n in range(count):
        event, extra, actions = slots.get(n, (-1, -1, []))
        out += struct.pack('>hhb', event, extra, len(actions))
        for kind, arg, param in actions:
            out += struct.pack('>bbh', kind, arg, param)
    out += struct.pack('>b', len(links))
    for kind, options in links:
        out += struct.pack('>bb', kind, len(options))
        for option, actions in options:
            out += struct.pack('>hb', option, len(actions))
            for a_kind, arg, param in actions:
                out += struct.pack('>bbh', a_kind, arg, param)
    return out


if __name__ == '__main__':
    build()
    with open(os.path.join(OUT, '76'), 'wb') as f:
        f.write(pack_pages())
    with open(os.path.join(OUT, '69'), 'wb') as f:
        f.write(pack_script())
