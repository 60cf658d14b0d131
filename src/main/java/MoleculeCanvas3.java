/*
 * Renders a set of 3-D sites and the bonds between them on an AWT canvas, with orthographic or
 * simulated perspective projection and an optional two-pass stereo pair. Each frame is built in an
 * offscreen image and copied to the screen in one step. setSites loads the coordinates, and
 * normalizeCoordinates centers them, scales them and sorts them by x, which serves as the depth
 * axis; the screen shows y horizontally and z vertically. Rotations from rotate or from mouse
 * drags rewrite the shared points array in place and re-sort it, so update can draw back to front:
 * each atom's circle first, then its bonds that are not yet drawn. Drawing options come from the
 * applet's checkboxes, flags and scrollbars, which are read at the start of every update.
 */
import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Vector;

class MoleculeCanvas3 extends Canvas
{

	Graphics offscreenGraphics;
	Graphics2D offscreenGraphics2D;
	BufferedImage offscreenImage;
	int offsetX, offsetY, savedOffsetX, savedOffsetY, pressX, pressY;
	Dimension canvasSize;
	byte mode;
	int centerX, centerY;

	float deg2rad = (float) Math.PI / 180;
	/**
	 * Each row is {x, y, z, type, unused (left at zero), serial}; the serial keeps the site's
	 * position in the input list, so bonds can still find it after sorting reorders the rows.
	 */
	float[][] points;	//coordinates of all molecule sites
	int dragStartX = 0, dragStartY = 0;
	float scale = 1.0f;
	/**
	 * Perspective constant, five times the largest scaled half-extent; a larger value gives a
	 * flatter perspective.
	 */
	int viewDistance;
	/**
	 * Percent zoom; update uses zoom/100 as the coordinate scale, and savedZoom is the base that a
	 * right-button drag adds its vertical movement to.
	 */
	int zoom = 100, savedZoom = 100;
	/**
	 * Largest x after the latest rotation; a site's depth is its distance below this value, so the
	 * frontmost site has depth 0.
	 */
	float maxDepth;
	int quarterWidth, savedQuarterWidth;
	/**
	 * Rows are {serial a, serial b, flag}; the flag is set to 1 before each drawing pass and
	 * cleared once the bond is drawn, and the last 30 rows are treated as cage bonds with their
	 * own color and width.
	 */
	int[][] bonds;
	float minX = 999, minY = 999, minZ = 999, maxX = 0, maxY = 0, maxZ = 0, atomRadius = 5, smallAtomRadius = 1;
	String title;

	/**
	 * Copied from the applet's checkboxes on every update, so a value set here directly is
	 * overwritten by the next repaint.
	 */
	boolean depthFade, colorByDepth, wireframe, hideBonds;

	JVIRUS applet;


//---------------------------------------------------------------

	public MoleculeCanvas3(JVIRUS applet)
	{
		offscreenGraphics = getGraphics();
		this.applet = applet;
		setBackground(Color.black);
	}

//---------------------------------------------------------------

	private void drawCircle(Graphics2D g, float x, float y, float r)
	{
		g.drawOval((int) (x - r), (int) (y - r), (int) (2 * r), (int) (2 * r));
	}

//---------------------------------------------------------------

	private void fillCircle(Graphics2D g, float x, float y, float r)
	{
		g.fillOval((int) (x - r), (int) (y - r), (int) (2 * r), (int) (2 * r));
	}

//---------------------------------------------------------------

	float square(float x)
	{
		return x * x;
	}

//---------------------------------------------------------------

	float sqrtValue(float x)
	{
		return (float) Math.sqrt(x);
	}

//---------------------------------------------------------------

	float cosine(double x)
	{
		return (float) Math.cos(x);
	}

//---------------------------------------------------------------

	float sine(double x)
	{
		return (float) Math.sin(x);
	}

//---------------------------------------------------------------

	float absValue(double x)
	{
		return (float) Math.abs(x);
	}

//---------------------------------------------------------------

	public void setSites(Vector sites)
	{
		// Start the bounds at opposite extremes so the first site sets both min and max on every
		// axis.
		minX = Float.MAX_VALUE;
		minY = Float.MAX_VALUE;
		minZ = Float.MAX_VALUE;
		maxX = -Float.MAX_VALUE;
		maxY = -Float.MAX_VALUE;
		maxZ = -Float.MAX_VALUE;

		// setSites copies x, y, z and type from the first four values of each input array, so
		// every element must be a float array of at least four values.
		points = new float[sites.size()][6];

		for (int i = 0; i < sites.size(); i++) {
			float[] temp = (float[]) sites.elementAt(i);

			for (int j = 0; j < 4; j++)
				points[i][j] = temp[j];

			points[i][5] = i; //serial number

			if (points[i][0] < minX)
				minX = points[i][0]; //unit cell size approx.
			if (points[i][0] > maxX)
				maxX = points[i][0];
			if (points[i][1] < minY)
				minY = points[i][1];
			if (points[i][1] > maxY)
				maxY = points[i][1];
			if (points[i][2] < minZ)
				minZ = points[i][2];
			if (points[i][2] > maxZ)
				maxZ = points[i][2];
		}//for i ...

		//center dataset:
		normalizeCoordinates();
		repaint();
	}//setSites


//---------------------------------------------------------------

	private void normalizeCoordinates()
	{
		//center dataset in origin, sort coordinates, find bounding box
		float halfX = (maxX - minX) / 2;
		float halfY = (maxY - minY) / 2;
		float halfZ = (maxZ - minZ) / 2;

		// halfX + p - maxX equals p - (minX + maxX)/2, so each axis is centered on the midpoint of
		// its range; e.g. x from 2 to 10 gives halfX 4, moving 2 to -4 and 10 to 4.
		for (int i = 0; i < points.length; i++) {
			points[i][0] = halfX + points[i][0] - maxX;
			points[i][1] = halfY + points[i][1] - maxY;
			points[i][2] = halfZ + points[i][2] - maxZ;
		}

		// After centering the bounds are symmetric, plus or minus the half-extent on each axis.
		minX = -halfX;
		maxX = halfX;
		minY = -halfY;
		maxY = halfY;
		minZ = -halfZ;
		maxZ = halfZ;

		// The larger of the y and z half-extents is scaled to 30% of the smaller canvas side; e.g.
		// a 400x300 canvas with maxY 10 and maxZ 5 gives 300/10*0.3 = 9, so y spans ±90 pixels
		// before zoom. A zero-size canvas gives a factor of zero and collapses every site onto the
		// origin.
		float f = Math.min(getSize().height, getSize().width) / Math.max(maxY, maxZ) * 0.3f; //scale factor

		for (int i = 0; i < points.length; i++) {
			points[i][0] *= f;
			points[i][1] *= f;
			points[i][2] *= f;
		}

		minX *= f;
		maxX *= f;
		minY *= f;
		maxY *= f;
		minZ *= f;
		maxZ *= f;

		// Ascending x puts the farthest sites first, so circles drawn later overlap earlier ones.
		points = sortByX(points, 0, points.length - 1); //sort for display
		// e.g. scaled half-extents 90, 60 and 45 give viewDistance 450; each extent is truncated
		// to int first.
		viewDistance = 5 * Math.max(Math.max((int) maxX, (int) maxY), (int) maxZ);
		// A fixed depth reference, used until a rotation recomputes it from the rotated x values.
		maxDepth = 300.0f;

		// Radii are scaled by the same factor, so circles keep their size relative to the spacing
		// between sites.
		smallAtomRadius *= f;
		atomRadius *= f;
	}//normalizeCoordinates


//---------------------------------------------------------------

	private float[][] sortByX(float[][] pt, int a0, int a1)
	{
		//sorts all coordinates by x component, needed for correct
		//drawing sequence
		float[] temp = new float[6];
		// Quicksort with Hoare partitioning on the x column, swapping whole six-float rows in
		// place and returning the same array; a0 and a1 must be valid indices with a0 <= a1.
		int i = a0, orig_i = a0, orig_j = a1, j = a1;
		// The pivot is the x of the middle row; rows whose x equals the pivot may end up on either
		// side.
		float b = pt[(a0 + a1) / 2][0];

		do {
			while (pt[i][0] < b) i++;
			while (b < pt[j][0]) j--;

			// A swap with i == j does nothing, but it still advances both scans past each other,
			// which ends the loop.
			if (i <= j) {
				//exchange pt[i] and pt[j]:
				for (int k = 0; k < 6; k++)
					temp[k] = pt[i][k];
				for (int k = 0; k < 6; k++)
					pt[i][k] = pt[j][k];
				for (int k = 0; k < 6; k++)
					pt[j][k] = temp[k];
				i++;
				j--;
			}
		} while (i <= j);

		// Recurse on the left part [orig_i, j] and on the right part [i, orig_j]; a part of one
		// row is not recursed into.
		if (orig_i < j) pt = sortByX(pt, orig_i, j);
		if (i < orig_j) pt = sortByX(pt, i, orig_j);
		return pt;
	}//sortByX


//---------------------------------------------------------------

	public void rotate(int axis, float degrees, int direction)
	{
		//rotates site array
		//axis: 1...3
		int steps = (int) (360 / degrees);

		// Only direction 0 with axis 1, 2 or 3 changes anything; other calls leave the points as
		// they are.
		if (axis == 1 && direction == 0) {
			// A yz-plane rotation keeps every x value, so the depth order stays valid and no
			// re-sort is needed, unlike axes 2 and 3.
			points = rotateMatrix(points, 1, degrees, 0);
			repaint();
		} else if (axis == 2 && direction == 0) {
			points = rotateMatrix(points, 2, degrees, 0);
			points = sortByX(points, 0, points.length - 1);
			repaint();
		} else if (axis == 3 && direction == 0) {
			points = rotateMatrix(points, 3, degrees, 0);
			points = sortByX(points, 0, points.length - 1);
			repaint();
		}
	}//rotate

//---------------------------------------------------------------

	private float[][] rotateMatrix(float[][] pt, int type, float angle, int stereoMode)
	{
		//rotate array of points
		float f = angle * deg2rad;
		float c = cosine(f);
		float s = sine(f);
		float[][] rotX = new float[3][3];
		float[] temp = new float[3];

		// Reset so the loop below leaves the largest rotated x here; with no points it stays at
		// -9999.
		maxDepth = -9999;

		// A type other than 1, 2 or 3 leaves rotX all zeros, which maps every site to the origin.
		if (type == 1) {
			//rotate in yz plane
			rotX[0][0] = 1;
			rotX[1][0] = 0;
			rotX[2][0] = 0;
			rotX[0][1] = 0;
			rotX[1][1] = c;
			rotX[2][1] = s;
			rotX[0][2] = 0;
			rotX[1][2] = -s;
			rotX[2][2] = c;
		} else if (type == 2) {
			//rotate in xz plane
			rotX[0][0] = c;
			rotX[1][0] = 0;
			rotX[2][0] = s;
			rotX[0][1] = 0;
			rotX[1][1] = 1;
			rotX[2][1] = 0;
			rotX[0][2] = -s;
			rotX[1][2] = 0;
			rotX[2][2] = c;
		} else if (type == 3) {
			//rotate in xy plane
			rotX[0][0] = c;
			// e.g. at 90 degrees (c = 0, s = 1) the site (1, 0, 0) becomes (0, -1, 0), a turn
			// about the z axis, which is vertical on screen.
			rotX[1][0] = -s;
			rotX[2][0] = 0;
			rotX[0][1] = s;
			rotX[1][1] = c;
			rotX[2][1] = 0;
			rotX[0][2] = 0;
			rotX[1][2] = 0;
			rotX[2][2] = 1;
		}

		// Loops over the points field while reading and writing pt; every caller passes points
		// itself, so the lengths agree.
		for (int i = 0; i < points.length; i++) { //loop over all points
			for (int j = 0; j < 3; j++)
				temp[j] = 0;

			// Row j of the matrix gives new coordinate j: temp[j] is the sum over k of rotX[j][k]
			// times the old coordinate k.
			for (int j = 0; j < 3; j++) {
				//calculate rotated coordinates
				for (int k = 0; k < 3; k++)
					temp[j] += rotX[j][k] * pt[i][k];
			}
			// The results are staged in temp so that the sums for y and z still read the old x.
			for (int j = 0; j < 3; j++)
				pt[i][j] = temp[j];
			if (temp[0] > maxDepth) maxDepth = temp[0];
		}
		return pt;
	}//rotateMatrix

//---------------------------------------------------------------

	private float vectorLength(float[] a)
	{
		return sqrtValue(square(a[0]) + square(a[1]) + square(a[2]));
	}//vectorLength

//---------------------------------------------------------------

	private float distance(int i, int j)
	{
		// Distance between rows i and j of the sorted array, not between serial numbers.
		float len = sqrtValue(square(points[i][0] - points[j][0])
							  + square(points[i][1] - points[j][1]) + square(points[i][2] - points[j][2]));
		return len;
	}//distance

//---------------------------------------------------------------

	private void drawBonds(Graphics2D g, int j, float[] f, float sx, float sy, float viewDistance,
						   float scale, int offsetX, int offsetY, int quarterWidth, float atomradius)
	{
		//draws bonds between current atom and the atoms from index j on
		//bonds stored in array bonds: bonds[i][0] bonds[i][1] bonds[i][2] (0/1)
		int other;
		// Each bond is drawn when the endpoint that comes first in x order is processed: the
		// partner is searched only from index j onward, and the flag is cleared after drawing. The
		// line runs from the caller's screen point (sx, sy) to the partner, which is projected the
		// same way.
		float depth, dist, dx, dy, vx, vy, ox, oy, bondx2 = 0, bondy2 = 0;
		float colorfactor, offset;
		float[] temp = new float[3];

		// Bonds name sites by serial, so the current row's serial is matched, not its index j.
		int i = (int) f[5];
		int red = applet.backColor.getRed();
		int green = applet.backColor.getGreen();
		int blue = applet.backColor.getBlue();
		int skip = 30;

		// The last 30 rows are the cage; unless the cage box is checked, the loop below excludes
		// them.
		if (applet.cageBox.getState()) skip = 0;   //include the cage bonds
		int cageStart = bonds.length - 30;

		//loop over all bonds
		for (int bond = 0; bond < bonds.length - skip; bond++) {
			if (i == bonds[bond][0] || i == bonds[bond][1]) {
				// Flag 0 means the bond was already drawn in this pass.
				if (bonds[bond][2] != 1) continue; // already drawn
				if (i == bonds[bond][0]) other = bonds[bond][1];
				else if (i == bonds[bond][1]) other = bonds[bond][0];
				else continue; //error;

				//find other vertex of bond:
				for (int s = j; s < points.length; s++) {
					if (points[s][5] == other) {

						boolean bVisible = true;
						// When displayFlags[2] is false the partner is projected orthographically,
						// with the same centering and shifts as the atom.
						if (!applet.displayFlags[2]) {
							depth = absValue(points[s][0] - maxDepth);
							ox = (centerX + points[s][1] * scale + offsetX + quarterWidth);
							oy = (centerY - points[s][2] * scale + offsetY);
						} else {
							depth = absValue(points[s][0] - maxDepth);
							// Perspective shrinks the distance from the center by viewDistance /
							// (viewDistance + depth); e.g. viewDistance 450 and depth 90 give
							// 450/540 ≈ 0.83.
							ox = (centerX + points[s][1] * viewDistance / (viewDistance + depth) * scale + offsetX + quarterWidth);
							oy = (centerY + -(points[s][2]) * viewDistance / (viewDistance + depth) * scale + offsetY);
						}
						if (bVisible) {
							//adjust point for visible correct strukture:
							if (wireframe && depthFade) {
								// temp is the bond vector from this atom to its partner; len then
								// becomes its angle to the x (depth) axis.
								for (int p = 0; p < 3; p++)
									temp[p] = points[s][p] - f[p];
								float len = vectorLength(temp);

								// Coincident sites keep len 0, which gives no shift.
								if (len != 0)
									len = (float) Math.acos((temp[0] / len));
								// The start point moves toward the partner by atomradius *
								// atan(angle), scaled by 0.8, or by 1.0 for a bond within 0.03 rad
								// of crossing the view; e.g. at angle π/2, atan gives about 1.004,
								// so the line starts about one radius out.
								offset = (float) Math.atan(len);
								offset = (atomradius * offset);
								colorfactor = 0.8f;
								dist = sqrtValue(square(ox - sx) + square(oy - sy));
								if (absValue(len - (float) (Math.PI / 2)) < 0.03) colorfactor = 1.0f;
								dx = ox - sx;
								dy = oy - sy;
								vx = dx / dist;
								vy = dy / dist;
								bondx2 = sx + ((vx) * (offset)) * colorfactor;
								bondy2 = sy + ((vy) * (offset)) * colorfactor;
							}

							if (wireframe) { //select color for drawing bonds
								g.setColor(Color.black);
								//line width: cage, front lines, hidden lines
								if (bond >= cageStart) {
									// Cage bonds use the size scrollbar width; other bonds with
									// either end at x >= 0 (the front half after centering) use
									// the detail width, and the rest use half of it, rounded down
									// by int division.
									g.setStroke(new BasicStroke(applet.sizeScrollbar.getValue()));
								} else if (points[s][0] >= 0 || points[j][0] >= 0) {
									g.setStroke(new BasicStroke(applet.detailScrollbar.getValue()));
								}
								else { //hidden lines are drawn thinner
									g.setStroke(new BasicStroke(applet.detailScrollbar.getValue() / 2));
								}

							} else {
								//mode: no wireframe
								if (bond >= cageStart) { //cage has its own color
									// Cage bonds start from the applet's front color and other
									// bonds from its back color; each is either blended toward
									// white by depth or dimmed by depthShade.
									if (colorByDepth)
										g.setColor(shadeColor(applet.frontColor, depth, maxDepth));
									else {
										colorfactor = depthShade(depth, maxDepth, 2);
										g.setColor(new Color(
												Math.min(255, (int) absValue(applet.frontColor.getRed() * colorfactor)),
												Math.min(255, (int) absValue(applet.frontColor.getGreen() * colorfactor)),
												Math.min(255, (int) absValue(applet.frontColor.getBlue() * colorfactor))));
									}
								} else {
									if (colorByDepth)
										g.setColor(shadeColor(applet.backColor, depth, maxDepth));
									else {
										colorfactor = depthShade(depth, maxDepth, 2);
										g.setColor(new Color(
												Math.min(255, (int) absValue(red * colorfactor)),
												Math.min(255, (int) absValue(green * colorfactor)),
												Math.min(255, (int) absValue(blue * colorfactor))));
									}
								}

								//line width: cage or other bonds
								if (bond >= cageStart) {
									g.setStroke(new BasicStroke(applet.sizeScrollbar.getValue()));
								} else {
									g.setStroke(new BasicStroke(applet.detailScrollbar.getValue()));
								}
							}

							//draw line between vertices j, s:
							if (wireframe && depthFade && bond < cageStart) //cage should be drawn straight
								g.drawLine((int) bondx2, (int) bondy2, (int) ox, (int) oy);
							else
								g.drawLine((int) sx, (int) sy, (int) ox, (int) oy);
						}
						// Clear the flag so the bond is not drawn again until update resets all
						// flags.
						bonds[bond][2] = 0;
					}//if
				}//for s
			}//if bonds
		}//for (int bond
	}//drawBonds

//---------------------------------------------------------------

	private float depthShade(float depth, float maxDepth, int flag)
	{
		// Without colorByDepth the factor falls from 1 at depth 0 to 0.2 at depth 2*maxDepth; e.g.
		// a depth equal to maxDepth gives 1 - 0.4 = 0.6. Both other branches give
		// 0.8*depth/(2*maxDepth), but the callers here call it only when colorByDepth is false.
		float colorfactor;

		if (!colorByDepth) {
			colorfactor = (1 - 0.8f * (depth) / (2 * maxDepth));
		} else {
			if (flag == 1)
				colorfactor = (1 - (1 - 0.8f * (depth) / (2 * maxDepth)));
			else
				colorfactor = (1 - (1 - 0.8f * (depth) / (2 * maxDepth)));
		}
		return colorfactor;
	}//depthShade

//---------------------------------------------------------------

	private Color shadeColor(Color c, float depth, float maxDepth)
	{
		//shades given col according to depth

		//norm depth value to 0.0...1.0:
		depth = depth / (2 * maxDepth);

		int red = c.getRed();
		int green = c.getGreen();
		int blue = c.getBlue();

		// After the division, depth 0 keeps the color and 1 gives white; e.g. red 100 at 0.5
		// becomes 100 + 0.5*155 = 177, and values past 1 are capped at 255.
		red = Math.min(255, (int) (red + depth * (255 - red)));
		green = Math.min(255, (int) (green + depth * (255 - green)));
		blue = Math.min(255, (int) (blue + depth * (255 - blue)));

		return new Color(red, green, blue);
	}//shadeColor


//---------------------------------------------------------------

	private float[] normalizeVector(float[] v)
	{
		// Returns a new unit vector with the direction of v; a zero vector gives (0, 0, 0) instead
		// of dividing by zero.
		float len = sqrtValue(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
		float[] ret = new float[3];

		if (len == 0) {
			ret[0] = 0;
			ret[1] = 0;
			ret[2] = 0;
		} else {
			ret[0] = v[0] / len;
			ret[1] = v[1] / len;
			ret[2] = v[2] / len;
		}
		return ret;
	}//normalizevector


//---------------------------------------------------------------

	public void paint(Graphics g)
	{
		// Taken from the current width on each paint; in stereo mode update shifts each half image
		// by this amount.
		quarterWidth = size().width / 4; //screen offset for stereo view
		update(g);
	}//paint

//---------------------------------------------------------------

	public void update(Graphics g)
	{
		// Overriding update skips AWT's default clear to the background color, and the frame is
		// built offscreen and copied with a single drawImage.
		float sx, sy, r, radB, scale2 = 0, radiusScale;
		int offsetZ = 40;
		int k = 1, stereoShift = 0;
		float depth;
		int j;
		float angle = 2.5f;
		int[][] m1 = new int[8][2];
		int i;
		boolean BColor = true;

		try {
			// Any exception from showStatus is ignored, so a failing status call cannot stop the
			// frame from being drawn.
			applet.showStatus("JVirusApplet (c) J.Doe, 2010");
		} catch (Exception e) {}

		//fill background depending on mode:
		int width = size().width;
		int height = size().height;
		Color bgColor = Color.black;

		// Copied each frame so that drawBonds and the shading helpers see the same settings for
		// this whole frame.
		hideBonds = applet.packedBox.getState();
		colorByDepth = applet.invertBox.getState();
		wireframe = applet.drawingBox.getState();
		depthFade = applet.sitesBox.getState();
		centerX = size().width / 2;
		centerY = size().height / 2;

		if (points != null && points.length >= 1) {
			radB = atomRadius;
			// A new image at the current size is created each frame, so a resize needs no separate
			// handling.
			offscreenImage = (BufferedImage) createImage(width, height);
			offscreenGraphics2D = (Graphics2D) offscreenImage.getGraphics(); //via Java 2d

			//draw background and frame:
			if (colorByDepth || wireframe) offscreenGraphics2D.setColor(Color.white); //colors invert for white background
			else offscreenGraphics2D.setColor(Color.black);
			offscreenGraphics2D.fillRect(0, 0, width, height);

			//select anti-aliased font:
			String info = title + "  " + Integer.toString(points.length) + " sites, "
						   + Integer.toString(bonds.length - 30) + " bonds";

			if (applet.smoothedBox.getState()) {
				offscreenGraphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
			}

			//print title:
			offscreenGraphics2D.setColor(Color.gray);
			// The bond count subtracts the 30 cage rows.
			drawCenteredString(offscreenGraphics2D, info, centerX, 15.0f);
			// zoom is a percentage: 100 draws at the normalized scale and 200 doubles it.
			scale2 = (float) (zoom * 0.01);

			//stereo view: skip half of screen, use just left/right
			if (applet.displayFlags[3]) {
				// Stereo mode draws two passes at 60% scale, one in each half of the canvas.
				k = 2;
				scale2 = 0.6f * scale2;
			}
			//scale for the atom radius only
			radiusScale = scale * scale2;

			// Packed mode uses the small radius and draws no bonds.
			if (hideBonds) radB = smallAtomRadius;

			for (int s = 1; s <= k; s++) { //two loops for stereo view
				// setClip resets the clip for each pass, because clipRect only intersects with the
				// clip left by the previous pass.
				if (k > 1)
					offscreenGraphics2D.setClip(0, 0, width, height);

				if (applet.displayFlags[3] && s == 1) {
					// Pass 1 turns the sites 2.5 degrees about the vertical z axis and draws them
					// shifted right in the right half; pass 2 turns them back by -2.5, restoring
					// the start orientation, and draws them shifted left in the left half. These
					// small turns are not followed by a re-sort.
					points = rotateMatrix(points, 3, angle, 1);
					stereoShift = +quarterWidth;
					offscreenGraphics2D.clipRect(width / 2, 0, width / 2, height);
				}

				if (applet.displayFlags[3] && s == 2) {
					points = rotateMatrix(points, 3, -angle, 1);
					stereoShift = -stereoShift;
					offscreenGraphics2D.clipRect(0, 0, width / 2, height);
				}

				// drawBonds clears the flags as it draws, so every pass starts with all bonds
				// marked as not drawn.
				for (i = 0; i < bonds.length; i++) //mark all bonds as "unchecked"
					bonds[i][2] = 1;

				for (j = 0; j < points.length; j++) { // raw depth of atoms
					int atomType = (int) points[j][3];
					depth = absValue(points[j][0] - maxDepth);
					if (!applet.displayFlags[2]) { //for orthographic projection
						// e.g. radB 5 and radiusScale 2 give 11 pixels; the +1 keeps the radius at
						// least one pixel.
						r = (radB * radiusScale + 1);
						sx = (centerX + points[j][1] * scale2 + offsetX + stereoShift);
						sy = (centerY - points[j][2] * scale2 + offsetY);
					} else { //for simulated perspective projection
						// The radius shrinks with 2*depth but the position only with depth; e.g.
						// viewDistance 450 and depth 90 give 450/630 ≈ 0.71 for the radius and
						// 0.83 for the position.
						r = (radB * radiusScale * viewDistance / (viewDistance + 2 * depth) + 1);
						sx = (centerX + points[j][1] * viewDistance / (viewDistance + depth) * scale2 + offsetX + stereoShift);
						sy = (centerY + -(points[j][2]) * viewDistance / (viewDistance + depth) * scale2 + offsetY);
					}

					//fill and draw border:
					if (points[j][5] > 11 && (depthFade || hideBonds)) {
						Color col = null;
						if (BColor) {
							if (colorByDepth) col = shadeColor(applet.backColor, depth, maxDepth);
							else {
								float colorfactor = depthShade(depth, maxDepth, 1);
								col = new Color(Math.min(255, (int) absValue(applet.backColor.getRed()
										* colorfactor)),
										Math.min(255, (int) absValue(applet.backColor.getGreen()
											   * colorfactor)),
										Math.min(255, (int) absValue(applet.backColor.getBlue()
											   * colorfactor)));
							}

							//setting color for filling the circle
							offscreenGraphics2D.setColor(col);
							// Wireframe mode overrides the fill with white and, below, the border
							// with black.
							if (wireframe) offscreenGraphics2D.setColor(Color.white);

							//now fill circle:
							fillCircle(offscreenGraphics2D, sx, sy, (int) r);

							//setting a a color for the circle border:
							if (colorByDepth == false) offscreenGraphics2D.setColor(col.darker());
							else offscreenGraphics2D.setColor(Color.lightGray);

							if (wireframe) {
								offscreenGraphics2D.setColor(Color.black);
							}
							// Reset the stroke because drawBonds leaves the last bond's width set.
							offscreenGraphics2D.setStroke(new BasicStroke(1.0f));

							//now draw the circle:
							drawCircle(offscreenGraphics2D, sx, sy, (int) r);
						}//if BColor
					}

					// drawBonds receives this pass's scale2 and stereoShift as its scale and
					// quarterWidth, and r as the atom radius.
					if (!hideBonds)
						drawBonds(offscreenGraphics2D, j, points[j], sx, sy, viewDistance, scale2, offsetX, offsetY, stereoShift, r);
				} //for j-loop
			}//for s-loop: stereo view

			//finished rendering, now flip image to screen
			g.drawImage(offscreenImage, 0, 0, this);
		} else {
			// With no sites, the screen graphics are cleared to black directly.
			g.setColor(Color.black);
			g.fillRect(0, 0, width, height);
			return;
		}
	}//update

//---------------------------------------------------------------

	private void drawCenteredString(Graphics2D g, String s, double x, double y)
	{
		// Centers the text on x by subtracting half its pixel width; y is the baseline.
		g.drawString(s, (int) (x - g.getFontMetrics().stringWidth(s) / 2), (int) y);
	}

//---------------------------------------------------------------

	public void fitToWindow()
	{
		//fit image to window (just for Y/Z)
		zoom = (int) (100 * Math.min(size().width * 0.9f / (maxY - minY), size().height * 0.85f / (maxZ - minZ)));
		// zoom fits the y range into 90% of the width and the z range into 85% of the height,
		// whichever is tighter; e.g. 800x600 with ranges 360 and 255 gives 200. The ranges are
		// those from the last setSites, because rotations do not change minY through maxZ.
		savedZoom = zoom;
		repaint();
	}//fitToWindow

//---------------------------------------------------------------

	public boolean handleEvent(Event e)
	{
		//mouse functions
		if (e.clickCount == 2) {
			//zoom to window on double click:
			fitToWindow();
			// A double click fits the view and consumes the event before any press or drag
			// handling.
			return true;
		} else if (e.id == Event.MOUSE_DOWN) {
			// The rotation anchor moves with every drag step, while the press point stays fixed as
			// the base for zoom.
			dragStartX = e.x;
			dragStartY = e.y;
			pressX = e.x;
			pressY = e.y;
		} else if (e.id == Event.MOUSE_DRAG) {
			switch (e.modifiers) {
			case Event.META_MASK: //right mouse button down for zoom
				// e.g. savedZoom 100 with the pointer 40 pixels below the press point gives 140;
				// abs keeps the zoom non-negative when dragging far up.
				zoom = Math.abs(savedZoom + (e.y - pressY) / 1);
				repaint();
				return true;

			default:
				if (applet.displayFlags[0] == true) {
					//rotate main axis
					float deltaXAngle = 360 * (float) (-e.y + dragStartY) / size().width;
					// Both angles divide by the canvas width, so a drag across the full width
					// turns 360 degrees; e.g. width 720 and 10 pixels to the left give 5 degrees.
					// Horizontal movement turns about z (type 3) and vertical movement about y
					// (type 2).
					float deltaYAngle = 360 * (float) (-e.x + dragStartX) / size().width;

					if (absValue(deltaYAngle) > 0.1) { //to avoid jitter
						points = rotateMatrix(points, 3, deltaYAngle, 0);
					}
					if (absValue(deltaXAngle) > 0.1) {
						points = rotateMatrix(points, 2, deltaXAngle, 0);
					}
					//sort polygon: takes some time...
					if (absValue(deltaXAngle) > 0.25 || absValue(deltaYAngle) > 0.25) {
						// Re-sorting runs only for turns above 0.25 degree, so the depth order is
						// refreshed on the larger steps.
						points = sortByX(points, 0, points.length - 1);
					}

					// Moving the anchor makes each drag event rotate only by its own movement.
					dragStartX = e.x;
					dragStartY = e.y;
					if (absValue(deltaXAngle) > 0.01 || absValue(deltaYAngle) > 0.01)
						repaint();
				}
				// Drags are consumed even when displayFlags[0] disables rotation.
				return true;
			}//switch
		}  else if (e.id == Event.MOUSE_UP) {
			switch (e.modifiers) {
			case Event.META_MASK: //right mouse button
				// Releasing the right button makes the current zoom the base for the next zoom
				// drag.
				savedZoom = zoom;
				savedQuarterWidth = quarterWidth;
				repaint();
				return true;
			default:
				savedOffsetX = offsetX;
				savedOffsetY = offsetY;
				repaint();
				return true;
			}//switch
		}
		// Other events, including plain mouse presses, return false so AWT passes them on.
		return false;
	}//handleevent
}//class MoleculeCanvas3
