package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/** SceneNode, Matrix4 with FixedVector, and FixedMath against java.lang.Math. Values are 16.16, angles radians (degrees in the matrices). */
public class MathTest {

    /**
     * One unit in 16.16 fixed point; every value below is a multiple or a fraction of it.
     */
    private static final int ONE = 65536;

    /**
     * Runs once per class: the headless emulator and its device must exist before
     * Image.createImage is called.
     */
    @BeforeClass
    public static void startDevice() {
        // lcdui images need MicroEmulator's device: the headless emulator context with its default device
        new Headless();
        ((Common) MIDletBridge.getMicroEmulator()).initParams(new ArrayList(),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
    }

    @Test
    public void sceneTreePaintsLinesAndPointWhereItsTransformsPutThem() {
        SceneNode parent = new SceneNode();
        // half a pixel on, so that transformPoints' rounding down lands on whole pixels
        parent.setTranslation(100 * ONE + ONE / 2, 80 * ONE + ONE / 2);
        parent.rotation = 90 * ONE; // degrees, a quarter turn: (x, y) -> (-y, x)
        // Scaling comes before the turn, so the parent's lengths are doubled along x and tripled
        // along y.
        parent.scaleX = 2 * ONE;
        parent.scaleY = 3 * ONE;
        parent.setLines(new short[][] { { 0, 0, 10, 0 } }, new int[] { 0x00FF00 });

        SceneNode child = new SceneNode();
        child.setTranslation(0, 4 * ONE);
        child.setLines(new short[][] { { 0, 0, 5, 0 } }, new int[] { 0xFF0000 });
        // A 4-pixel point covers centre - 2 to centre + 1 on each axis, which gives 86..89 and
        // 78..81 below.
        child.setPointSize(4);
        child.color = 0x0000FF;
        parent.addChild(child);

        Image image = Image.createImage(160, 160);
        // An identity root transform, so the parent's own transform is the whole mapping.
        parent.paint(image.getGraphics(), new Matrix3());
        int[] rgb = new int[160 * 160];
        image.getRGB(rgb, 0, 160, 0, 0, 160, 160);

        // parent line (0,0)-(10,0): scaled to (20,0), turned to (0,20), moved to x=100, y 80..100
        assertPixels(rgb, 100, 80, 100, 100, 0x00FF00);
        // A mutable lcdui image starts white, so the first pixel past the end of the line must
        // still be white.
        assertEquals(0xFFFFFF, rgb[101 * 160 + 100] & 0xFFFFFF);
        // child origin (0,4) in the parent: (0,12), turned to (-12,0), moved to (88,80); its line runs down to y 90
        assertPixels(rgb, 88, 82, 88, 90, 0xFF0000);
        assertEquals(0xFFFFFF, rgb[91 * 160 + 88] & 0xFFFFFF);
        // the 4-pixel point centred on (88,80)
        assertPixels(rgb, 86, 78, 89, 81, 0x0000FF);
        // (90,82) lies right of both the point's square and the child line, so this shows neither
        // spills over.
        assertEquals(0xFFFFFF, rgb[82 * 160 + 90] & 0xFFFFFF);
    }

    /**
     * The bounds are inclusive, and the mask drops the alpha byte that getRGB returns.
     */
    private static void assertPixels(int[] rgb, int x0, int y0, int x1, int y1, int color) {
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                assertEquals("pixel " + x + "," + y, color, rgb[y * 160 + x] & 0xFFFFFF);
            }
        }
    }

    @Test
    public void matrix4TranslateRotateScaleMovePointsButNotDirections() {
        Matrix4 m = new Matrix4();
        m.translate(10 * ONE, 20 * ONE, 30 * ONE);
        // The calls compose so that a point is scaled first, then turned, then moved, as the
        // expected values below show.
        m.rotate(180 * ONE, 0, 0, ONE); // degrees about z: (x, y) -> (-x, -y)
        m.scale(2 * ONE, 3 * ONE, 4 * ONE);

        FixedVector point = new FixedVector();
        // With the add below, this builds (1,1,1) with w = 1, so the translation applies.
        GameCanvas.set(point, ONE, 0, ONE, ONE);
        GameCanvas.add(point, 0, ONE, 0);
        m.transform(point.values);
        // (1,1,1) scaled (2,3,4), turned (-2,-3,4), moved (8,17,34)
        assertVector(new double[] { 8, 17, 34, 1 }, point.values);

        FixedVector direction = new FixedVector();
        // w = 0 marks a direction: the same matrix scales and turns it but does not move it.
        GameCanvas.set(direction, ONE, ONE, ONE, 0);
        m.transform(direction.values);
        assertVector(new double[] { -2, -3, 4, 0 }, direction.values);
    }

    @Test
    public void matrix4QuaternionSetupNormalizesAndRotates() {
        Matrix4 m = new Matrix4();
        // This translation still applies after setFromQuaternion; the expected x of 3 shows it.
        m.translate(ONE, 0, 0);
        // twice the unit quaternion of a quarter turn about x: (y, z) -> (-z, y)
        m.setFromQuaternion(92682, 0, 0, 92682);

        FixedVector v = new FixedVector();
        // (1,2,3) with w = 2: the turn gives (1,-3,2), then x gains 2 x 1.
        GameCanvas.set(v, new int[] { ONE, 2 * ONE, 3 * ONE, 2 * ONE });
        m.transform(v.values);
        // a homogeneous w of 2 takes the translation twice
        assertVector(new double[] { 3, -3, 2, 2 }, v.values);
    }

    private static void assertVector(double[] expected, int[] actual) {
        for (int i = 0; i < 4; i++) {
            // 0.002 is about 131 raw units.
            assertEquals("component " + i, expected[i], actual[i] / 65536.0, 0.002);
        }
    }

    @Test
    public void sinCosWrapAndAtan2AgreeWithMathInEveryQuadrant() {
        // A step of 4099 gives 201 samples across the range.
        for (int a = -411775; a <= 411775; a += 4099) { // -2 pi .. 2 pi
            double x = a / 65536.0;
            assertEquals("sin " + x, Math.sin(x), FixedMath.sin(a) / 65536.0, 0.0002);
            assertEquals("cos " + x, Math.cos(x), FixedMath.cos(a) / 65536.0, 0.0002);
        }
        // angles past pi come back by whole turns into -pi..pi
        assertEquals(-123550, FixedMath.wrapAngle(700000));
        // Two whole turns of 411775 each: 700000 - 823550 = -123550, and the mirror of that for
        // -700000.
        assertEquals(123550, FixedMath.wrapAngle(-700000));
        // The pairs are (y, x); the axes test the quadrant handling, and (0,-5) must give pi.
        int[][] points = { { 3, 4 }, { 3, -4 }, { -3, 4 }, { -3, -4 }, { 1, 9 }, { 0, 5 }, { 0, -5 }, { 5, 0 }, { -5, 0 } };
        for (int i = 0; i < points.length; i++) {
            int y = points[i][0] * ONE, x = points[i][1] * ONE;
            // acos's series is cut after the x^7 term, so near 0.7 it is 0.0025 off
            assertEquals("atan2 " + y + "," + x, Math.atan2(y, x), FixedMath.atan2(y, x) / 65536.0, 0.0025);
        }
    }

    @Test
    public void acosAgreesWithMathFromEndToEnd() {
        // Both ends at +-1, values a few units inside them, and values in the middle range on each
        // side of zero.
        int[] inputs = { -65536, -65535, -65531, -60000, -30000, 46000, 65530, 65531, 65535, 65536 };
        for (int i = 0; i < inputs.length; i++) {
            int in = inputs[i];
            double expected = Math.acos(in / 65536.0);
            // the end tables and clamps are exact to a unit; the series is cut after x^7
            double delta = Math.abs(in) > 65530 ? 2 / 65536.0 : 0.0025;
            assertEquals("acos " + in, expected, FixedMath.acos(in) / 65536.0, delta);
        }
    }

    @Test
    public void sqrtAgreesWithMathThroughTableScalingAndSearch() {
        // the 13-step search ends 8 units or 0.03% away; inputs: table, scaled-up small values, the average near 1.0, the search, and scaled-down large values
        int[] inputs = { 47, 48, 65300, 131072, 30000 * 65536 };
        for (int i = 0; i < inputs.length; i++) {
            double expected = Math.sqrt(inputs[i] / 65536.0);
            // The tolerance is the larger of 8 raw units and 0.03% of the result.
            assertEquals("sqrt " + inputs[i], expected, FixedMath.sqrt(inputs[i]) / 65536.0, Math.max(8.0 / 65536, expected * 0.0003));
        }
        // A negative input gives 0.
        assertEquals(0, FixedMath.sqrt(-ONE));
    }
}
