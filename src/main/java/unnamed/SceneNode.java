/*
 * Builds a tree of 2D nodes, each drawing polylines, a square point or both, placed by its own
 * transform composed with its parents'. rebuildLocal caches the local matrix until localValid is
 * cleared. applyTransform walks the tree first, composing matrices in the shared static
 * scratchMatrix and storing screen coordinates in transformedLines and point. paint then draws
 * those stored coordinates and calls children only with a null matrix, so each pass must transform
 * before drawing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SceneNode {

	public int translateX;
	public int translateY;
	/**
	 * Writing rotation, scaleX, scaleY or extraTransform directly has no effect until localValid is set
	 * to false.
	 */
	public int rotation;
	public int scaleX;
	public int scaleY;

	public Matrix3 extraTransform;

	public final Matrix3 localMatrix;

	public Vector children;
	public Matrix3 childMatrix = null;
	// true once localMatrix matches the current transform
	public boolean localValid = false;

	public SceneNode parent;
	public boolean visible = true;

	/**
	 * Shared by every node as the working matrix of applyTransform.
	 */
	public static Matrix3 scratchMatrix = new Matrix3();

	/**
	 * Holds one line's coordinates while they are transformed, so a line may have at most 600
	 * values, or 300 points.
	 */
	public short[] scratch = new short[ 300 * 2 ];

	public int color = 0x00FF0000;

	public short[][] lines;
	public int[] lineColors;
	public short[][] transformedLines;

	public short pointSize;
	public short[] point;

	{
		// Scales start at 65536, 1.0, which rebuildLocal treats as no scaling.
		scaleY = scaleX = 65536;
		localMatrix = new Matrix3();
	}

	public final void setTranslation(final int x, final int y) {
		if (translateX != x || translateY != y) {
			translateX = x;
			translateY = y;
			localValid = false;
		}
	}

	public final void setLines(short[][] lines, final int[] lineColors) {
		this.lines = lines;
		this.lineColors = lineColors;

		if (lines != null) {
			// Initialize transformed lines
			transformedLines = new short[lines.length][];
			for (int i = 0; i < lines.length; i++) {
				transformedLines[i] = new short[lines[i].length];
			}
		}
	}

	public final void setPointSize(final int size) {
		this.pointSize = (short) size;
		this.point = new short[2];
	}

	public final void applyTransform(final Matrix3 mat) {
		if (!visible) {
			return;
		}

		// Nodes with nothing to draw and no children skip the matrix work.
		if (lines != null || children != null || pointSize > 0) {
			final Matrix3 matrix = scratchMatrix;

			if (mat != null) {
				matrix.set(mat);
				multiplyLocal(matrix);

			} else {
				copyLocal(matrix);
			}

			if (lines != null) {
				transformLines(matrix);
			}

			if (pointSize > 0) {
				transformPoint(matrix);
			}

			if (children != null) {
				// A copy is needed because each child's applyTransform overwrites the shared
				// scratchMatrix.
				childMatrix.set(matrix);
				final int count = children.size();

				for (int i = 0; i < count; i++) {
					((SceneNode) children.elementAt(i)).applyTransform(childMatrix);
				}
			}
		}
	}

	public final void transformLines(final Matrix3 mat) {
		final short[][] lines = this.lines;
		final short[] scratch = this.scratch;
		final short[][] transformedLines = this.transformedLines;

		final int numLines = lines.length;

		for (int i = 0; i < numLines; i++) {
			// The source line is copied into scratch before transformPoints, so lines stays
			// untransformed for later passes.
			final short[] lineVec = lines[i];
			final int numPoints = lineVec.length >> 1;

			// Use temporary buffer
			System.arraycopy(lineVec, 0, this.scratch, 0, lineVec.length);

			// Transform points
			mat.transformPoints(scratch, numPoints);

			// Copy transformed points
			for (int j = 0; j < lineVec.length; j++) {
				transformedLines[i][j] = scratch[j];
			}
		}
	}

	public final void transformPoint(final Matrix3 mat) {
		final short[] scratch = this.scratch;
		final short[] point = this.point;

		// Transforming the origin gives the node's own position on screen.
		scratch[0] = 0;
		scratch[1] = 0;

		mat.transformPoints(scratch, 1);

		point[0] = scratch[0];
		point[1] = scratch[1];
	}

	public final void paint(final Graphics g, final Matrix3 mat) {
		if (!visible) {
			return;
		}

		if (lines != null || children != null || pointSize > 0) {
			// With a null matrix nothing is transformed, and the coordinates from the last
			// applyTransform are drawn. The recursion below passes null because applyTransform
			// already reached the children.
			if (mat != null) {
				applyTransform(mat);
			}
	
			if (lines != null) {
				g.setColor(color);
				drawLines(g);
			}
	
			if (pointSize > 0) {
				g.setColor(color);
				drawPoint(g);
			}
	
			if (children != null) {
				final int count = children.size();
	
				for (int i = 0; i < count; i++) {
					((SceneNode) children.elementAt(i)).paint(g, null);
				}
			}
		}
	}

	public final void drawLines(final Graphics g) {
		final short[][] transformedLines = this.transformedLines;
		final int[] lineColors = this.lineColors;

		final int numLines = transformedLines.length;

		for (int i = 0; i < numLines; i++) {
			if (lineColors != null) {
				// Per-line colours override the node colour that paint set.
				g.setColor(lineColors[i]);
			}

			final short[] transformedVec = transformedLines[i];
			final int numPoints = transformedVec.length >> 1; // pairs of 2d coords -- eg: ( x0, y0 ), ( x1, y1 ), etc...

			// A line of n points draws n - 1 segments, and one point draws nothing.
			for (int p = 0, offset = 0; p < numPoints - 1; p++) {
				g.drawLine(transformedVec[offset + 0], transformedVec[offset + 1], transformedVec[offset + 2], transformedVec[offset + 3]);
				offset += 2;
			}
		}
	}

	public final void drawPoint(final Graphics g) {
		// Centres the square: pointSize 5 spans from x - 2 to x + 2.
		g.fillRect(point[0] - (pointSize >> 1), point[1] - (pointSize >> 1), pointSize, pointSize);
	}

	public final void copyLocal(final Matrix3 mat) {
		rebuildLocal();
		mat.set(localMatrix);
	}

	public final void multiplyLocal(final Matrix3 mat) {
		rebuildLocal();
		mat.multiply(localMatrix);
	}

	/**
	 * Applies translate, rotate, scale and extraTransform in that order, skipping parts at their
	 * neutral values, then marks the cache valid.
	 */
	public final void rebuildLocal() {
		if (!localValid) {
			localMatrix.reset();

			if (translateX != 0 || translateY != 0) {
				localMatrix.translate(translateX, translateY);
			}

			if (rotation != 0) {
				localMatrix.rotate(rotation);
			}

			if (scaleX != 65536 || scaleY != 65536) {
				localMatrix.scale(scaleX, scaleY);
			}

			if (extraTransform != null) {
				localMatrix.multiply(extraTransform);
			}

			localValid = true;
		}
	}

	/**
	 * Detaches the child from any previous parent first. children and childMatrix are created
	 * together, which applyTransform relies on when it copies into childMatrix.
	 */
	public final void addChild(final SceneNode child) {
		final SceneNode parent;

		if ((parent = child.parent) != null) {
			parent.removeChild(child);
		}

		if (children == null) {
			children = new Vector();
			childMatrix = new Matrix3();
		}

		children.addElement(child);
		child.parent = this;
	}

	public final void removeChild(final SceneNode child) {
		if (children != null) {
			children.removeElement(child);
		}
	}
}
