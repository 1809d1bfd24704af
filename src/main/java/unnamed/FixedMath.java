/*
 * Implements 16.16 fixed-point arithmetic, with 65536 standing for 1.0. Products and quotients are
 * formed in 64-bit longs and shifted back 16 bits. sqrt serves small arguments from LOOKUP_TABLE
 * and bisects the rest, and hypot, vectorLength, normalize and atan2 build on it. atan2 reduces to
 * acos, which uses end tables, recursion through sqrt near ±1.0 and a series elsewhere.
 */
package unnamed;

public abstract class FixedMath {

	/**
	 * acos returns entry k for input -65535 + k, and ACOS_NEAR_ONE likewise serves input 65535 -
	 * k.
	 */
	public static final int[] ACOS_NEAR_MINUS_ONE;
	public static final int[] ACOS_NEAR_ONE;

	/**
	 * Entry r is the 16.16 root of raw r: entry 4 is 512, since 512 * 512 >> 16 = 4.
	 */
	public static final int[] LOOKUP_TABLE;
	public static final int LOOKUP_TABLE_SIZE;
	public static final int LOOKUP_TABLE_LIMIT;

	static {
		ACOS_NEAR_MINUS_ONE = new int[] { 205525, 205375, 205260, 205163, 205077 };
		ACOS_NEAR_ONE = new int[] { 362, 512, 627, 724, 809 };
		LOOKUP_TABLE = new int[] { 0, 256, 362, 443, 512, 572, 627, 677, 724, 768, 810, 849, 887, 923, 958, 991,
				1024, 1056, 1086, 1116, 1145, 1173, 1201, 1227, 1254, 1280, 1305, 1330, 1355, 1378, 1402, 1425, 1448,
				1471, 1493, 1515, 1536, 1557, 1578, 1599, 1619, 1639, 1659, 1679, 1698, 1717, 1736, 1755 };
		LOOKUP_TABLE_SIZE = LOOKUP_TABLE.length;
		LOOKUP_TABLE_LIMIT = LOOKUP_TABLE[LOOKUP_TABLE_SIZE - 1];
	}

	/**
	 * The long product stays exact before the shift: 2.0 * 3.0 is 131072 * 196608 >> 16 = 393216,
	 * which is 6.0.
	 */
	public static final int multiply(final int factorA, final int factorB) {
		return (int) (((long) factorA * factorB) >> 16);
	}

	public static final int twiceProduct(final int factorA, final int factorB) {
		return (int) (((long) factorA * factorB) >> 15);
	}

	/**
	 * 1.0 / 4.0 gives (65536 << 16) / 262144 = 16384. A zero divisor throws ArithmeticException.
	 */
	public static final int divide(final int dividend, final int divisor) {
		return (int) (((long) dividend << 16) / divisor);
	}

	public static final int dot3(final int[] vecA, final int[] vecB) {
		return (int) ((((long) vecA[0] * vecB[0]) + ((long) vecA[1] * vecB[1]) + ((long) vecA[2] * vecB[2])) >> 16);
	}

	public static final int dot4(final int[] vecA, final int[] vecB) {
		return (int) ((((long) vecA[0] * vecB[0]) + ((long) vecA[1] * vecB[1]) + ((long) vecA[2] * vecB[2]) + ((long) vecA[3] * vecB[3])) >> 16);
	}

	public static final int lengthSquared(final int x, final int y) {
		return (int) ((((long) x * x) + ((long) y * y)) >> 16);
	}

	public static final int hypot(final int x, final int y) {
		return sqrt((int) ((((long) x * x) + ((long) y * y)) >> 16));
	}

	public static final int vectorLength(final int[] v) {
		return sqrt(dot3(v, v));
	}

	public static final int squaredLength3(final int[] v) {
		return dot3(v, v);
	}

	public static final int squaredLength4(final int[] v) {
		return dot4(v, v);
	}

	public static final int degreesToRadians(final int degrees) {
		return multiply(degrees, 1144);
	}

	public static final int wrapAngle(int angle) {
		// Only values beyond ±205887 change, by the whole turns that bring them within ±205887:
		// 300000 becomes -111775 and 700000 becomes -123550.
		if (angle > 205887) {
			angle -= (angle + 205887) / 411775 * 411775;
		} else if (angle < -205887) {
			angle += (205887 - angle) / 411775 * 411775;
		}

		return angle;
	}

	public static final int cos(int angle) {
		final int sign = (angle >= 0) ? 1 : -1;

		// absolute angle in quarter turns, 16.16
		final int turns = multiply(sign * angle << 1, 20861) & 0x3FFFF;
		// The 0x3FFFF mask leaves two quadrant bits above the 16-bit fraction and drops whole
		// turns, so quadrant is 0 to 3.
		final int quadrant = (turns >> 16) & 3;

		int idx = turns & 0xFFFF;
		int resultSign = 1;

		// Odd quadrants mirror the position and negate. Quadrants 2 and 3 negate again, so
		// quadrant 3 ends positive.
		if ((quadrant & 1) != 0) {
			resultSign = -1;
			idx = 65536 - idx;
		}

		if ((quadrant & 2) != 0) {
			resultSign = -resultSign;
		}

		final int angleSq;
		final int angleQuad;
		final int angleSix;

		// Maps the position 0..65536 onto 0..102943. The series below keeps each power so the next
		// even-power term builds on it, and cos(0) yields 262144, shifted down to 65536.
		angle = multiply(idx, 205887) >> 1;

		// series evaluated at four times the 16.16 scale
		angle = (262144 - ((angleSq = multiply(angle, angle)) << 1)) + (angleQuad = multiply(multiply(angleSq, angleSq << 1), 5461));
		angle -= (angleSix = multiply(multiply(angleSq, angleQuad), 2185));
		angle += multiply(multiply(angleSq, angleSix), 1170);

		return angle * resultSign >> 2;
	}

	/**
	 * Inputs at or past ±65536 give 205887 and 0. Otherwise results centre on 102944, e.g. acos(0)
	 * = 102944.
	 */
	public static final int acos(int input) {
		if (input <= -65536) {
			return 205887;
		}

		if (65535 + input < ACOS_NEAR_MINUS_ONE.length) {
			return ACOS_NEAR_MINUS_ONE[65535 + input];
		}

		if (input >= 65536) {
			return 0;
		}

		if (65535 - input < ACOS_NEAR_ONE.length) {
			return ACOS_NEAR_ONE[65535 - input];
		}

		final long inputSqLong = (long) input * input;

		// near the ends use acos(x) = pi/2 -+ acos(sqrt(1 - x^2))
		if (input > 46661) {
			// Past the threshold, the rounded sqrt(1 - x^2) comes out near 46000 or less, below
			// 46661, so the recursive call takes the series branch.
			return 102944 - acos(sqrt((int) (((1L << 32) - inputSqLong + (1L << 15)) >> 16)));

		} else if (input < -46661) {
			return 102944 + acos(sqrt((int) (((1L << 32) - inputSqLong + (1L << 15)) >> 16)));
		}

		final int inputSq = (int) ((inputSqLong + (1L << 15)) >> 16);
		final int inputCube = multiply(input, inputSq);
		final int inputFifth = multiply(inputCube, inputSq);

		return 102944 + (-input - multiply(10923, inputCube) - multiply(4915, inputFifth) - multiply(2926, multiply(inputFifth, inputSq)));
	}

	public static final int sin(int angle) {
		return cos(angle - 102944);
	}

	/**
	 * Axis inputs return fixed angles, and (0, 0) gives 0. Otherwise acos of |x| / hypot gives 0
	 * to 102944, which the sign checks place in the right quadrant.
	 */
	public static final int atan2(int y, int x) {
		if (y == 0) {
			if (x < 0) {
				return 205887;
			}

			return 0;
		}

		if (x == 0) {
			if (y < 0) {
				return -102944;
			}

			return 102944;
		}

		final int absX;
		final int ratio;

		int h = hypot(y, x);

		if (x < 0) {
			absX = -x;

		} else {
			absX = x;
		}

		// For tiny inputs the squared sum shifts to zero: x = y = 1 gives hypot 0, so the raw |x|
		// is used instead of dividing by zero.
		if (h > 0) {
			ratio = divide(absX, h);

		} else {
			ratio = absX;
		}

		h = acos(ratio);

		if (y < 0 && x < 0) {
			h = h - 205887;

		} else if (y < 0 && x > 0) {
			h = -h;

		} else if (y > 0 && x < 0) {
			h = 205887 - h;
		}

		return h;
	}

	/**
	 * Arguments past the table are scaled by four into a middle range and bisected on p * p >> 16
	 * against n. The result is then shifted back one bit, since the root of 4n is twice the root
	 * of n.
	 */
	public static final int sqrt(final int r) {
		if (r < 0) {
			return 0;
		}

		if (r < LOOKUP_TABLE_SIZE) {
			return LOOKUP_TABLE[r];
		}

		int n;
		final int p;

		n = r;

		if (n < LOOKUP_TABLE_LIMIT) {
			n <<= 2;
		} else if (n > 4194304) {
			n >>= 2;
		}

		// Near 1.0 the tangent line (n + 1.0) / 2 replaces bisection.
		if (n > 65200 && n < 65800) {
			p = (n + 65536) >> 1;

		} else {
			int lo = LOOKUP_TABLE_LIMIT;
			int hi = 131072 + (n >> 3);

			// The cap keeps multiply(mid, mid) at most 2^30, inside int range.
			if (hi > 8388608) {
				hi = 8388608;
			}

			int mid = (lo + hi) >> 1;

			// bisection
			for (int i = 0; i < 13; i++) {
				if (multiply(mid, mid) > n) {
					hi = mid;

				} else {
					lo = mid;
				}

				mid = (lo + hi) >> 1;
			}

			p = mid;
		}

		if (r < LOOKUP_TABLE_LIMIT) {
			return p >> 1;
		}

		if (r > 4194304) {
			return p << 1;
		}

		return p;
	}

	public static final void normalize(final int[] v) {
		final int len = vectorLength(v);
		int lenRecip = 0;

		if (len > 0) {
			lenRecip = divide(65536, len);
		}

		v[0] = multiply(v[0], lenRecip);
		v[1] = multiply(v[1], lenRecip);
		v[2] = multiply(v[2], lenRecip);

		// Rounding of the reciprocal can leave an axis-aligned vector at, e.g., 65535, so these
		// checks snap a lone nonzero component to ±65536. A zero vector keeps lenRecip 0 and ends
		// as (0, 0, 65536).
		if (v[0] == 0 && v[1] == 0 && Math.abs(v[2]) != 65536) {
			v[2] = (v[2] < 0) ? -65536 : 65536;

		} else if (v[0] == 0 && v[2] == 0 && Math.abs(v[1]) != 65536) {
			v[1] = (v[1] < 0) ? -65536 : 65536;

		} else if (v[1] == 0 && v[2] == 0 && Math.abs(v[0]) != 65536) {
			v[0] = (v[0] < 0) ? -65536 : 65536;
		}
	}

	/**
	 * Returns 3t^2 - 2t^3 for t = (x - edgeA) / (edgeB - edgeA), so t = 32768 gives 32768. With
	 * equal edges the guards return before divide.
	 */
	public static final int smoothstep(final int edgeA, final int edgeB, final int x) {
		if (x < edgeA) {
			return 0;
		}

		if (x >= edgeB) {
			return 65536;
		}

		final int t = divide((x - edgeA), (edgeB - edgeA));
		final int tSq = multiply(t, t);

		return -2 * multiply(tSq, t) + 3 * tSq;
	}

	public static final int linearStep(final int edgeA, final int edgeB, final int x) {
		if (x < edgeA) {
			return 0;
		}

		if (x >= edgeB) {
			return 65536;
		}

		return divide((x - edgeA), (edgeB - edgeA));
	}

	public static final int angleOf(final int x1, final int y1, final int x2) {
		return atan2(x1, x2);
	}

	/**
	 * from 100, to 300 and alpha 32768 give 100 + (200 * 32768 >> 16) = 200.
	 */
	public static final int lerp(final int from, final int to, final int alpha) {
		return from + multiply(to - from, alpha);
	}
}
