#!/usr/bin/env python3
"""Writes the game's data tables, src/main/resources/r/<id>, in the byte layouts that
GameCanvas's loaders read (java.io.DataInputStream: big-endian).

  4    cars the dealer sells      loadPartData
  146  tracks (best-time records)  loadCarData
  144  track shapes               loadCarStats (no reader uses it yet)
  92   opponent drivers           loadEvents (no reader uses it yet)
  68   the 25 career events       loadEventTypes
  148  upgrade costs and factors  loadTable

Units: 1.0 is 65536 (16.16). Speeds are track units per second; a gear's target is read
as whole numbers shifted left by 12, so a target of 160 is 10.0 units/s, shown as 160 km/h.
Run from the repository root: python3 tools/make_tables.py
"""
import os
import struct

OUT = os.path.join("src", "main", "resources", "r")
ONE = 65536


def fx(value):
    """A number as 16.16 fixed point."""
    return int(round(value * ONE))


class Out:
    def __init__(self):
        self.data = b""

    def byte(self, v):
        self.data += struct.pack(">b", v)

    def short(self, v):
        self.data += struct.pack(">h", v)

    def int(self, v):
        self.data += struct.pack(">i", v)


def write(res_id, out):
    with open(os.path.join(OUT, str(res_id)), "wb") as f:
        f.write(out.data)


# ---- text ids (string table ids) that these tables name ----
CAR_NAMES = [100, 101, 102, 103]
# event kind -> (event flag read by buildTrackText, name text, description text)
KINDS = {
    "circuit": (0, 104, 201),
    "sprint": (1, 105, 202),
    "speedtrap": (2, 112, 204),
    "final": (6, 115, 206),
    "timetrial": (7, 107, 203),
    "overtake": (8, 113, 205),
    "quick": (0, 200, 207),
}

# ---- 4: cars ----
# picture: image resource of the car picture (getTrackLookup); cost: dealer price;
# value: factor (16.16) on upgrade prices; steer: steering rate range (at top speed, at low
# speed) and brake: braking range (first, hardest), units/s and units/s^2;
# size: half width and half length (scaled by 1.2 on loading);
# gears: (acceleration units/s^2, top of the gear in km/h), low gear first.
CARS = [
    dict(picture=45, cost=6000, value=1.0, weight=1250, steer=(1.0, 1.4), brake=(5.0, 8.0),
         size=(0.125, 0.29), specs=[110, 180, 1250, 168, 95, 4, 4, 1600, 0],
         gears=[(3.0, 60), (2.25, 100), (1.5, 140), (0.875, 168)]),
    dict(picture=46, cost=14000, value=1.25, weight=1180, steer=(1.05, 1.5), brake=(5.5, 9.0),
         size=(0.125, 0.28), specs=[150, 230, 1180, 184, 80, 5, 4, 2000, 0],
         gears=[(3.25, 56), (2.5, 92), (1.875, 128), (1.25, 160), (0.75, 184)]),
    dict(picture=47, cost=26000, value=1.5, weight=1420, steer=(1.1, 1.55), brake=(6.0, 10.0),
         size=(0.135, 0.31), specs=[220, 340, 1420, 200, 65, 5, 6, 3000, 1],
         gears=[(3.5, 60), (2.75, 100), (2.0, 140), (1.375, 176), (0.875, 200)]),
    dict(picture=48, cost=40000, value=2.0, weight=1350, steer=(1.2, 1.7), brake=(7.0, 12.0),
         size=(0.14, 0.31), specs=[330, 450, 1350, 220, 45, 6, 8, 4500, 2],
         gears=[(4.0, 60), (3.25, 100), (2.5, 136), (1.75, 168), (1.25, 196), (0.75, 220)]),
]


def top_speed(car):
    """Units per second at the top of the last gear."""
    return car["gears"][-1][1] / 16.0


def make_cars():
    o = Out()
    o.byte(len(CARS))
    for i, c in enumerate(CARS):
        o.short(CAR_NAMES[i])
        o.short(c["weight"])
        o.int(fx(c["gears"][0][0]) >> 14)  # getCarAccel: << 14 gives first-gear acceleration
        o.int(c["gears"][-1][1] >> 2)  # getCarTopSpeed: << 14 gives the top speed
        o.short(-1)  # brand text: none
        o.short(-1)  # model text: none
        o.short(c["picture"])  # engine: the picture's image id
        o.short(len(c["gears"]))  # transmission: gear count
        # specs: power kW, torque Nm, weight kg, top km/h, 0-100 km/h in 0.1 s, gears,
        # cylinders, displacement cc, drive (0 front, 1 rear, 2 all)
        for v in c["specs"]:
            o.short(v)
        for _ in range(9):  # mods: none
            o.short(0)
        o.short(i)  # slot: place in the dealer's list
        o.short(i)  # shape: body frame
        o.int(c["cost"])
        o.int(fx(c["value"]))
        o.int(c["weight"])  # mass, kg
        w, l = c["size"]
        for v in (-w, -l, w, l):  # box: left, back, right, front
            o.int(fx(v))
        o.int(fx(c["steer"][0]))  # handling -> minTuning
        o.int(fx(c["steer"][1]))  # speed -> maxTuning
        o.int(fx(c["brake"][0]))  # accelMod -> minBrake
        o.int(fx(c["brake"][1]))  # grip -> maxBrake
        o.byte(len(c["gears"]))
        for accel, kmh in c["gears"]:
            o.int(fx(accel))
            o.int(kmh)
    write(4, o)


# ---- 146 and 144: tracks ----
# class: 0..3, the scenery text (225, 223, 224, 226) shown for the track;
# segments: (length in units, curve -3..3; negative bends left). Track 3 holds the finals.
TRACKS = [
    dict(cls=0, grass=0x406040, road=0x505050, side=0x808080,
         segments=[(80, 0), (40, 2), (60, 0), (30, -1), (70, 0), (40, 3), (50, 0), (50, 2)]),
    dict(cls=1, grass=0xc8b070, road=0x585858, side=0x3070c0,
         segments=[(100, 0), (50, 1), (60, 0), (60, -2), (90, 0), (40, 1), (80, 0), (40, 3)]),
    dict(cls=2, grass=0x306030, road=0x484848, side=0x705030,
         segments=[(50, 0), (40, -3), (60, 1), (50, 0), (40, 2), (70, -1), (60, 0), (40, 2), (70, 0)]),
    dict(cls=3, grass=0x208020, road=0x404040, side=0xc0c0c0,
         segments=[(120, 0), (60, 2), (80, 0), (50, -1), (100, 0), (60, 3), (80, 0), (50, 1)]),
    dict(cls=0, grass=0x506050, road=0x505050, side=0xa08060,
         segments=[(60, 0), (50, -2), (70, 0), (40, 1), (60, 0), (40, -3), (80, 0), (50, 2)]),
    dict(cls=1, grass=0xb0a060, road=0x606060, side=0x2060a0,
         segments=[(110, 0), (60, -1), (70, 0), (50, 2), (100, 0), (50, -2), (70, 0), (50, 1)]),
]


def lap_length(track):
    return sum(length for length, _ in track["segments"])


def make_records():
    o = Out()
    o.byte(len(TRACKS))
    for t in TRACKS:
        o.byte(t["cls"])
        o.short(0)  # price: none
        o.byte(0)  # type: closed circuit
        o.int(fx(lap_length(t)))  # read and dropped by the loader
    write(146, o)


def make_track_shapes():
    o = Out()
    o.byte(len(TRACKS))
    for t in TRACKS:
        o.int(fx(lap_length(t)))  # lap length
        o.int(fx(1.5))  # gap between cars on the starting grid
        o.int(t["grass"])  # colours 0xRRGGBB
        o.int(t["road"])
        o.byte(len(t["segments"]))
        start = 0
        for length, curve in t["segments"]:
            o.int(fx(start))
            o.int(fx(length))
            o.int(t["side"])  # roadside colour
            o.byte(curve)
            start += length
    write(144, o)


# ---- 92: opponent drivers, by the ids that the events list ----
# (car, actor mode (3 races), skill 0..100 (Actor.setSpeedFactor: skill * 65536 / 100),
#  reaction at the start in ms)
DRIVERS = []
for car, skills, reaction in ((0, (10, 15, 20, 25, 30, 35), 600), (1, (40, 45, 50, 55, 60, 65), 450),
                              (2, (65, 70, 75, 80, 85, 90), 300), (3, (88, 91, 94, 96, 98, 100), 150)):
    for k, skill in enumerate(skills):
        DRIVERS.append((car, 3, skill, reaction - 20 * k))
ROOKIES, AMATEURS, PROS, ACES = range(0, 6), range(6, 12), range(12, 18), range(18, 24)


def make_drivers():
    o = Out()
    o.byte(len(DRIVERS))
    for car, mode, skill, reaction in DRIVERS:
        o.short(car)
        o.byte(mode)
        o.short(skill)
        o.int(reaction)
    write(92, o)


# ---- 68: the career events ----
# (kind, track, laps, prize, opponent ids, forced car or None); tier = index // 8, the
# eighth event of a tier is its final, event 24 is the quick race.
EVENTS = [
    ("circuit", 0, 2, 800, [0, 1, 2], None),
    ("sprint", 1, 1, 900, [1, 2, 3], None),
    ("timetrial", 2, 1, 1000, [], None),
    ("overtake", 4, 2, 1000, list(ROOKIES) + [6, 7], None),
    ("circuit", 1, 3, 1100, [2, 3, 4, 5], None),
    ("speedtrap", 5, 1, 1100, [], None),
    ("sprint", 0, 1, 1200, [3, 4, 5, 6], None),
    ("final", 3, 3, 3000, [4, 5, 6, 7, 8], None),
    ("circuit", 2, 2, 1500, [6, 7, 8], None),
    ("sprint", 4, 1, 1600, [7, 8, 9], None),
    ("timetrial", 0, 2, 1700, [], None),
    ("overtake", 5, 2, 1800, list(AMATEURS) + [12, 13, 14], None),
    ("circuit", 0, 3, 1900, [8, 9, 10, 11], None),
    ("speedtrap", 1, 1, 2000, [], None),
    ("sprint", 2, 1, 2200, [9, 10, 11, 12], None),
    ("final", 3, 3, 6000, [10, 11, 12, 13, 14], None),
    ("circuit", 4, 2, 2500, [12, 13, 14], 2),
    ("sprint", 5, 1, 2700, [13, 14, 15], 3),
    ("timetrial", 1, 2, 2900, [], 2),
    ("overtake", 0, 3, 3100, list(PROS) + list(ACES)[:4], 3),
    ("circuit", 2, 3, 3300, [15, 16, 17, 18], 2),
    ("speedtrap", 4, 1, 3500, [], 3),
    ("sprint", 1, 1, 3800, [17, 18, 19, 20], 3),
    ("final", 3, 3, 10000, [19, 20, 21, 22, 23], 3),
    ("quick", 0, 2, 500, [0, 1, 2], None),
]
# total flag bits (totalFlags) that open each event; events 0 and 24 are always open, and
# events 8 and 16 open when the final before them is won.
MIN_LEVELS = [0, 1, 2, 3, 5, 7, 9, 12,
              12, 14, 16, 18, 20, 23, 26, 30,
              30, 33, 36, 39, 42, 45, 48, 52,
              0]
TIER_CAR = [0, 1]  # the car expected in tiers 0 and 1, for the time targets


def targets(kind, tier, laps, track, car):
    """The event's three goals, easiest first (positions[0] = rank 1, positions[2] = rank 3)."""
    if kind == "timetrial":  # whole seconds (buildTrackText drops the fraction)
        ideal = laps * lap_length(TRACKS[track]) / (0.81 * top_speed(CARS[car]))
        return [fx(round(ideal * f)) for f in (1.3, 1.15, 1.05)]
    if kind == "speedtrap":  # km/h
        return [fx(v) for v in ((150, 165, 180), (175, 190, 205), (200, 220, 240))[tier]]
    if kind == "overtake":  # cars passed
        return [fx(v) for v in ((3, 5, 8), (4, 6, 9), (5, 8, 10))[tier]]
    return [fx(3), fx(2), fx(1)]  # best place for ranks 1, 2, 3


def make_events():
    o = Out()
    o.byte(len(EVENTS))
    for i, (kind, track, laps, prize, opponents, forced) in enumerate(EVENTS):
        flag, name, description = KINDS[kind]
        tier = i // 8 if i < 24 else 0
        car = forced if forced is not None else TIER_CAR[min(tier, 1)]
        goals = targets(kind, tier, laps, track, car)
        o.byte(tier)  # type
        o.byte(track)  # category: the record that results go to (3 only for finals)
        o.byte(MIN_LEVELS[i])
        o.byte(flag)
        o.short(track)  # group: the record whose best times are shown
        o.short(name)  # speedLow: name
        o.short(description)  # speedHigh: description
        o.byte(laps)
        o.int(prize)  # shown as the prize (halved once the event is achieved)
        o.int(prize)  # reward
        o.int(-(prize // 10))  # penalty: cash lost
        for g in goals:
            o.int(g)
        # start and end of the event in the unit that side picks: 0 laps, 1 km, 2 seconds
        if kind in ("sprint", "speedtrap"):
            side, start, end = 1, 0, max(1, round(laps * lap_length(TRACKS[track]) * 4.44 / 1000))
        elif kind == "timetrial":
            side, start, end = 2, 0, goals[0] >> 16
        else:
            side, start, end = 0, 1, laps
        o.int(start)
        o.int(end)
        o.byte(side)
        o.short(forced if forced is not None else 0)  # tier rank: the car type-2 events force
        o.byte(0)  # ignored
        o.byte(len(opponents))
        for d in opponents:
            o.short(d)
    write(68, o)


# ---- 148: upgrades, 4 slots of 4 levels (cost before the car's value factor, factor) ----
# slot 0 gear tops (tuneValues), 1 acceleration (gearRatioValues), 2 steering
# (minTuning/maxTuning), 3 boost (tuneScale; level 1 comes with a new career)
UPGRADES = [
    [(1200, 1.04), (2000, 1.08), (3200, 1.12), (4800, 1.16)],
    [(1000, 1.08), (1800, 1.16), (2800, 1.24), (4200, 1.32)],
    [(800, 1.06), (1400, 1.12), (2200, 1.18), (3200, 1.24)],
    [(1000, 1.0), (1800, 1.1), (3000, 1.2), (4500, 1.3)],
]


def make_upgrades():
    o = Out()
    o.byte(len(UPGRADES))
    for slot, levels in enumerate(UPGRADES):
        o.short(slot)  # key, read and dropped
        o.byte(len(levels))
        for cost, factor in levels:
            o.int(cost)
            o.int(fx(factor))
    write(148, o)


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    make_cars()
    make_records()
    make_track_shapes()
    make_drivers()
    make_events()
    make_upgrades()
