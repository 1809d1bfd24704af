/*
 * Holds a 3x3 matrix of 16.16 fixed-point ints (65536 is 1.0) in row-major order and changes it in
 * place. translate, scale, rotate and multiply each right-multiply the current matrix, so the
 * transform applied last acts first on a point. transformPoints then applies the result to integer
 * x,y pairs.
 */
package unnamed;

public final class Matrix3
{
  public static final int[] IDENTITY = { 65536, 0, 0, 0, 65536, 0, 0, 0, 65536 };
  public int[] values;

  public Matrix3() { this.values = new int[9];

    reset(); }

  public final void reset() {
    System.arraycopy(IDENTITY, 0, this.values, 0, 9);
  }

  public final void set(Matrix3 other) {
    System.arraycopy(other.values, 0, this.values, 0, 9);
  }

  /**
   * tx and ty are 16.16, and the third column becomes M times (tx, ty, 1). For example, from
   * identity, tx = 5 << 16 sets values[2] to 327680. Products are widened to long before the shift
   * so they do not overflow 32 bits.
   */
  public final void translate(int tx, int ty) {
    int[] m = this.values;
    m[(0 * 3 + 2)] = ((int)((long)m[(0 * 3 + 0)] * tx + (long)m[(0 * 3 + 1)] * ty >> 16) + m[(0 * 3 + 2)]);
    m[(1 * 3 + 2)] = ((int)((long)m[(1 * 3 + 0)] * tx + (long)m[(1 * 3 + 1)] * ty >> 16) + m[(1 * 3 + 2)]);
    m[(2 * 3 + 2)] = ((int)((long)m[(2 * 3 + 0)] * tx + (long)m[(2 * 3 + 1)] * ty >> 16) + m[(2 * 3 + 2)]);
  }

  public final void scale(int sx, int sy) {
    int[] m = this.values;
    m[(0 * 3 + 0)] = (int)((long)m[(0 * 3 + 0)] * sx >> 16);
    m[(0 * 3 + 1)] = (int)((long)m[(0 * 3 + 1)] * sy >> 16);
    m[(1 * 3 + 0)] = (int)((long)m[(1 * 3 + 0)] * sx >> 16);
    m[(1 * 3 + 1)] = (int)((long)m[(1 * 3 + 1)] * sy >> 16);
    m[(2 * 3 + 0)] = (int)((long)m[(2 * 3 + 0)] * sx >> 16);
    m[(2 * 3 + 1)] = (int)((long)m[(2 * 3 + 1)] * sy >> 16);
  }

  /**
   * The 2x2 block is multiplied on the right by [[cos, -sin], [sin, cos]], and the translation
   * column stays as it is.
   */
  public final void rotate(int degrees)
  {
    if (degrees == 0) {
      return;
    }
    int angle = FixedMath.degreesToRadians(degrees);
    int sin = FixedMath.sin(angle);
    int cos = FixedMath.cos(angle);
    int[] m = this.values;
    // Both old entries of a row are cached before either is overwritten, since each new value
    // reads both.
    long m00 = m[(0 * 3 + 0)];
    long m01 = m[(0 * 3 + 1)];
    m[(0 * 3 + 0)] = (int)(m00 * cos + m01 * sin >> 16);
    m[(0 * 3 + 1)] = (int)(m00 * -sin + m01 * cos >> 16);
    long m10 = m[(1 * 3 + 0)];
    long m11 = m[(1 * 3 + 1)];
    m[(1 * 3 + 0)] = (int)(m10 * cos + m11 * sin >> 16);
    m[(1 * 3 + 1)] = (int)(m10 * -sin + m11 * cos >> 16);
    long m20 = m[(2 * 3 + 0)];
    long m21 = m[(2 * 3 + 1)];
    m[(2 * 3 + 0)] = (int)(m20 * cos + m21 * sin >> 16);
    m[(2 * 3 + 1)] = (int)(m20 * -sin + m21 * cos >> 16);
  }

  /**
   * Computes this = this * other. Every entry of both matrices is read into a local first, so
   * in-place writes cannot spoil later sums, and passing this as other also works.
   */
  public final void multiply(Matrix3 other)
  {
    int[] a = this.values;
    int[] b = other.values;
    long a00 = a[0]; long a01 = a[1]; long a02 = a[2];
    long a10 = a[3]; long a11 = a[4]; long a12 = a[5];
    long a20 = a[6]; long a21 = a[7]; long a22 = a[8];
    long b00 = b[0]; long b01 = b[1]; long b02 = b[2];
    long b10 = b[3]; long b11 = b[4]; long b12 = b[5];
    long b20 = b[6]; long b21 = b[7]; long b22 = b[8];
    a[0] = (int)(a00 * b00 + a01 * b10 + a02 * b20 >> 16);
    a[1] = (int)(a00 * b01 + a01 * b11 + a02 * b21 >> 16);
    a[2] = (int)(a00 * b02 + a01 * b12 + a02 * b22 >> 16);
    a[3] = (int)(a10 * b00 + a11 * b10 + a12 * b20 >> 16);
    a[4] = (int)(a10 * b01 + a11 * b11 + a12 * b21 >> 16);
    a[5] = (int)(a10 * b02 + a11 * b12 + a12 * b22 >> 16);
    a[6] = (int)(a20 * b00 + a21 * b10 + a22 * b20 >> 16);
    a[7] = (int)(a20 * b01 + a21 * b11 + a22 * b21 >> 16);
    a[8] = (int)(a20 * b02 + a21 * b12 + a22 * b22 >> 16);
  }

  /**
   * data holds count interleaved x,y pairs of plain integers, replaced in place, and the bottom
   * row is ignored. For example, identity with values[2] = 5 << 16 maps x = 3 to (196608 + 327680)
   * >> 16 = 8.
   */
  public final void transformPoints(short[] data, int count) {
    int[] m = this.values;

    long m00 = m[(0 * 3 + 0)], m01 = m[(0 * 3 + 1)];
    int m02 = m[(0 * 3 + 2)];
    long m10 = m[(1 * 3 + 0)], m11 = m[(1 * 3 + 1)];
    int m12 = m[(1 * 3 + 2)];
    int offset = 0;

    for (int i = 0; i < count; ++i) {
      // The shift by 16 turns each short into 16.16. The final >> 16 drops the fraction, and the
      // short cast wraps any result outside its range.
      int vx = data[(offset + 0)] << 16, vy = data[(offset + 1)] << 16;
      data[(offset + 0)] = (short)((int)(m00 * vx + m01 * vy >> 16) + m02 >> 16);
      data[(offset + 1)] = (short)((int)(m10 * vx + m11 * vy >> 16) + m12 >> 16);
      offset += 2;
    }
  }
}
