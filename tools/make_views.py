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


def screen(n, title=None, select=None, back=None):
    """A page with the background, a title and the soft key labels (text ids)."""
    p = page(n)
    p.cell(ENTRY, 2)
    p.fill_all(BACK)
    if title is not None:
        p.text(title, W // 2, 8, font=2)
    if select is not None:
        p.text(select, 4, H - 44, TOP | LEFT)
    if back is not None:
        p.text(back, W - 4, H - 44, TOP | RIGHT)
    return p


BACK_TO_MENU = [(BACK_KEY, 9, 0)]


def menu(n, title, entries, top=60, step=26, dynamic=False, back=BACK_TO_MENU):
    """A list of entries (label, option id, [actions]); label is a text id, or with dynamic a
    getText id. back: the view's own actions, by default the back key returns to the main menu."""
    p = screen(n, title, 170, 171 if back else None)
    bar = p.sub(HILITE, 22, 10, top - 3, W - 10, top + step - 7)
    for i, (label, option, actions) in enumerate(entries):
        p.cell(CURSOR + i, 0)
        p.key(bar, 1, CURSOR + i, top - 3 + i * step)
        p.key(bar + 1, 1, CURSOR + i, top + (i + 1) * step - 7)
        if dynamic:
            p.dyn(label, W // 2, top + i * step, font=1)
        else:
            p.text(label, W // 2, top + i * step, font=1)
    slot(n, link([(option, actions) for label, option, actions in entries]), back)
    return p


def go(view):
    return [(SELECT, JUMP, view)]


def command(number, param=0):
    return [(SELECT, number, param)]


def build():
    page(HILITE).fill_all(HIGHLIGHT)
    # 0: first start, the language list; 1: the sound question
    menu(0, None, [(117, 0, command(19, 0)), (118, 1, command(19, 1))], dynamic=True, back=[])
    menu(1, 172, [(173, 0, command(5, 0)), (174, 1, command(5, 1))], back=[])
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
    main = [(178, 0, go(22)), (179, 1, go(9)), (180, 2, go(10)), (181, 3, go(11)), (182, 4, go(12))]
    menu(7, 183, main + [(184, 5, go(19)), (185, 6, go(20))], back=[])
    menu(8, 183, main + [(185, 6, go(20))], back=[])
    # 20: quit
    screen(20)
    slot(20)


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
