/*
 * Keeps a 4x4 matrix of 16.16 fixed-point ints (65536 is 1.0) in row-major order, used as an
 * affine transform. translate, scale and rotate change it in place by right-multiplying an
 * elementary transform. rotate builds its transform from an axis-angle quaternion in the shared
 * scratch matrix and hands it to multiply. The static tmpVec, tmpVec2 and scratch arrays are
 * shared by every instance, so these calls cannot overlap. transform and the static helpers apply
 * a matrix to a 4-component vector in place.
 */
package unnamed;

public final class Matrix4
{
  public static final int[] IDENTITY = { 65536, 0, 0, 0, 0, 65536, 0, 0, 0, 0, 65536, 0, 0, 0, 0, 65536 };
  /**
   * Static scratch vectors reused by translate and setFromQuaternion, and their contents only
   * matter within one call.
   */
  public static final int[] tmpVec = new int[4];
  public static final int[] tmpVec2 = new int[4];
  public static final Matrix4 scratch = new Matrix4();

  public final int[] values = new int[16];

  public Matrix4() { reset(); }

  public final void reset() {
    System.arraycopy(IDENTITY, 0, this.values, 0, 16);
  }

  /**
   * Adds each row's dot product with (x, y, z) into that row's last column, which is the same as
   * right-multiplying by a translation. Unlike multiply, the bottom row is updated too.
   */
  public final void translate(int x, int y, int z) {
    Matrix4.tmpVec[0] = x;
    Matrix4.tmpVec[1] = y;
    Matrix4.tmpVec[2] = z;
    int[] tmp = Matrix4.tmpVec2;
    int[] v = this.values;

    // Only the first three entries of the row are copied, so dot3 sees just the linear part.
    System.arraycopy(v, 0, tmp, 0, 3);
    v[(0 * 4 + 3)] += FixedMath.dot3(tmp, Matrix4.tmpVec);

    System.arraycopy(v, 4, tmp, 0, 3);
    v[(1 * 4 + 3)] += FixedMath.dot3(tmp, Matrix4.tmpVec);

    System.arraycopy(v, 8, tmp, 0, 3);
    v[(2 * 4 + 3)] += FixedMath.dot3(tmp, Matrix4.tmpVec);

    System.arraycopy(v, 12, tmp, 0, 3);
    v[(3 * 4 + 3)] += FixedMath.dot3(tmp, Matrix4.tmpVec);
  }

  /**
   * Scales columns 0, 1 and 2 of every row by sx, sy and sz, which is right-multiplying by a
   * diagonal scale; column 3 is left alone.
   */
  public final void scale(int sx, int sy, int sz) {

    int[] v = this.values;
    v[(0 * 4 + 0)] = FixedMath.multiply(v[(0 * 4 + 0)], sx);
    v[(0 * 4 + 1)] = FixedMath.multiply(v[(0 * 4 + 1)], sy);
    v[(0 * 4 + 2)] = FixedMath.multiply(v[(0 * 4 + 2)], sz);

    v[(1 * 4 + 0)] = FixedMath.multiply(v[(1 * 4 + 0)], sx);
    v[(1 * 4 + 1)] = FixedMath.multiply(v[(1 * 4 + 1)], sy);
    v[(1 * 4 + 2)] = FixedMath.multiply(v[(1 * 4 + 2)], sz);

    v[(2 * 4 + 0)] = FixedMath.multiply(v[(2 * 4 + 0)], sx);
    v[(2 * 4 + 1)] = FixedMath.multiply(v[(2 * 4 + 1)], sy);
    v[(2 * 4 + 2)] = FixedMath.multiply(v[(2 * 4 + 2)], sz);

    v[(3 * 4 + 0)] = FixedMath.multiply(v[(3 * 4 + 0)], sx);
    v[(3 * 4 + 1)] = FixedMath.multiply(v[(3 * 4 + 1)], sy);
    v[(3 * 4 + 2)] = FixedMath.multiply(v[(3 * 4 + 2)], sz);
  }

  /**
   * Builds the quaternion (axis * sin(a/2), cos(a/2)) and applies it through setFromQuaternion;
   * zero degrees returns at once.
   */
  public final void rotate(int angleDeg, int axisX, int axisY, int axisZ) {
    if (angleDeg == 0) return;
    int angle = FixedMath.degreesToRadians(angleDeg);
    int halfAngle = angle >> 1;
    int s = FixedMath.sin(halfAngle);
    int c = FixedMath.cos(angle >> 1);
    setFromQuaternion(FixedMath.multiply(s, axisX), FixedMath.multiply(s, axisY), FixedMath.multiply(s, axisZ), c);
  }

  public final void setFromQuaternion(int qx, int qy, int qz, int qw)
  {
    // tmpVec is filled first only so squaredLength4 can measure the quaternion, and it is then
    // overwritten with the normalised components.
    tmpVec[0] = qx; tmpVec[1] = qy; tmpVec[2] = qz; tmpVec[3] = qw;
    Matrix4 tmp = scratch;
    // Resetting scratch leaves its fourth row and column as identity, so only the 3x3 block below
    // is written.
    tmp.reset();

    int len = FixedMath.sqrt(FixedMath.squaredLength4(tmpVec));
    // inv is taken to be the reciprocal of len, so multiplying each component by it yields a unit
    // quaternion.
    int inv = FixedMath.divide(65536, len);

    tmpVec[0] = FixedMath.multiply(qx, inv);
    tmpVec[1] = FixedMath.multiply(qy, inv);
    tmpVec[2] = FixedMath.multiply(qz, inv);
    tmpVec[3] = FixedMath.multiply(qw, inv);

    int xx = FixedMath.twiceProduct(tmpVec[0], tmpVec[0]);
    int xy = FixedMath.twiceProduct(tmpVec[0], tmpVec[1]);
    int xz = FixedMath.twiceProduct(tmpVec[0], tmpVec[2]);
    int xw = FixedMath.twiceProduct(tmpVec[0], tmpVec[3]);
    int yy = FixedMath.twiceProduct(tmpVec[1], tmpVec[1]);
    int yz = FixedMath.twiceProduct(tmpVec[1], tmpVec[2]);
    int yw = FixedMath.twiceProduct(tmpVec[1], tmpVec[3]);
    int zz = FixedMath.twiceProduct(tmpVec[2], tmpVec[2]);
    int zw = FixedMath.twiceProduct(tmpVec[2], tmpVec[3]);

    int[] m = tmp.values;
    // The off-diagonal terms take no factor of 2, so twiceProduct is taken to return twice the
    // fixed-point product.
    m[(0 * 4 + 0)] = 65536 - (yy + zz);
    m[(0 * 4 + 1)] = xy - zw;
    m[(0 * 4 + 2)] = xz + yw;
    m[(1 * 4 + 0)] = xy + zw;
    m[(1 * 4 + 1)] = 65536 - (xx + zz);
    m[(1 * 4 + 2)] = yz - xw;
    m[(2 * 4 + 0)] = xz - yw;
    m[(2 * 4 + 1)] = yz + xw;
    m[(2 * 4 + 2)] = 65536 - (xx + yy);

    // Right-multiplies by the rotation, so the rotation acts before any transform already held in
    // this matrix.
    multiply(tmp);
  }
  
    /**
     * Chooses the path by w. A w of 0 treats vec4 as a direction, so the translation column drops
     * out, and 65536 (1.0) treats it as a point, so the translation is added once. Any other w
     * uses the full product, and all four outputs, w included, come from the matrix rows.
     */
    public final void transform(int[] vec4) {
        if (vec4[3] == 0)
            transformVec3(values, vec4);
        else if (vec4[3] == 65536)
            transformPoint(values, vec4);
        else
            transformVec4(values, vec4);
    }

    /**
     * Each component is read into a long before any write, because vec is overwritten in place,
     * and the long locals make every product 64-bit.
     */
    public static final void transformVec4(final int[] mat, final int[] vec) {
        final long x = vec[0], y = vec[1], z = vec[2], w = vec[3];
        vec[0] = (int) (mat[0] * x + mat[1] * y + mat[2] * z + mat[3] * w >> 16);
        vec[1] = (int) (mat[4] * x + mat[5] * y + mat[6] * z + mat[7] * w >> 16);
        vec[2] = (int) (mat[8] * x + mat[9] * y + mat[10] * z + mat[11] * w >> 16);
        vec[3] = (int) (mat[12] * x + mat[13] * y + mat[14] * z + mat[15] * w >> 16);
    }

    public static final void transformVec3(final int[] mat, final int[] vec) {
        final long x = vec[0], y = vec[1], z = vec[2];
        vec[0] = (int) (mat[0] * x + mat[1] * y + mat[2] * z + mat[3] * 0L >> 16);
        vec[1] = (int) (mat[4] * x + mat[5] * y + mat[6] * z + mat[7] * 0L >> 16);
        vec[2] = (int) (mat[8] * x + mat[9] * y + mat[10] * z + mat[11] * 0L >> 16);
        vec[3] = (int) (mat[12] * x + mat[13] * y + mat[14] * z + mat[15] * 0L >> 16);
    }

    public static final void transformPoint(final int[] mat, final int[] vec) {
        final long x = vec[0], y = vec[1], z = vec[2];
        vec[0] = (int) (mat[0] * x + mat[1] * y + mat[2] * z + mat[3] * 65536L >> 16);
        vec[1] = (int) (mat[4] * x + mat[5] * y + mat[6] * z + mat[7] * 65536L >> 16);
        vec[2] = (int) (mat[8] * x + mat[9] * y + mat[10] * z + mat[11] * 65536L >> 16);
        vec[3] = (int) (mat[12] * x + mat[13] * y + mat[14] * z + mat[15] * 65536L >> 16);
    }

    /**
     * Computes this = this * other for affine matrices. other's bottom row is never read and is
     * taken as (0, 0, 0, 1), which is why each row's last entry adds p * 65536. This matrix's
     * bottom row is left unchanged, and because other's entries are cached up front, passing this
     * as other also works.
     */
    public final void multiply(final Matrix4 other) {
        final long a = other.values[0], b = other.values[1], c = other.values[2], d = other.values[3];
        final long e = other.values[4], f = other.values[5], g = other.values[6], h = other.values[7];
        final long i = other.values[8], j = other.values[9], k = other.values[10], l = other.values[11];
        // Each row of this is cached into m, n, o and p before it is overwritten, since all four
        // new entries read all the old ones.
        long m = values[0], n = values[1], o = values[2], p = values[3];
        values[0] = (int) (m * a + n * e + o * i >> 16);
        values[1] = (int) (m * b + n * f + o * j >> 16);
        values[2] = (int) (m * c + n * g + o * k >> 16);
        values[3] = (int) (m * d + n * h + o * l + p * 65536 >> 16);
        m = values[4];
        n = values[5];
        o = values[6];
        p = values[7];
        values[4] = (int) (m * a + n * e + o * i >> 16);
        values[5] = (int) (m * b + n * f + o * j >> 16);
        values[6] = (int) (m * c + n * g + o * k >> 16);
        values[7] = (int) (m * d + n * h + o * l + p * 65536 >> 16);
        m = values[8];
        n = values[9];
        o = values[10];
        p = values[11];
        values[8] = (int) (m * a + n * e + o * i >> 16);
        values[9] = (int) (m * b + n * f + o * j >> 16);
        values[10] = (int) (m * c + n * g + o * k >> 16);
        values[11] = (int) (m * d + n * h + o * l + p * 65536 >> 16);
    }

}
