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

class MoleculeCanvas2 extends Canvas {
	Graphics
	canvasGraphics;
	
	Graphics2D
	bufferGraphics;
	
	BufferedImage
	bufferImage;
	
	int
	panX,
			panY,
			lastPanX,
			lastPanY,
			pressX,
			pressY;
	
	Dimension canvasSize;
	
	byte
	unusedFlag;
	
	int
	centerX,
			centerY;
	
	float
	degToRad = (float)(2.0f * Math.PI / 360.0f);
	
	float
	sites[][];       // x,y,z coords, type and site number of each site
	
	int
	lastX = 0,      // store mouse down & drags for 3D rotation
			lastY = 0;
	
	float
	scale = 1.0f;     // global zoom factor
	
	int
	perspectiveDistance, // distance of the eyepoint used for the perspective projection
			zoom = 100,          // global scale factor in integer percent
			baseZoom = 100;
	
	float
	frontDepth;           // used to determine depth-cueing per atom and bond
	
	int
	stereoOffset,
			savedStereoOffset;
	
	int
	bonds[][];            // pairs of site numbers and a drawn flag; the last 30 are cage bonds
	
	float
	minX = 999f,
			minY = 999f,
			minZ = 999f,
			maxX = 0,
			maxY = 0,
			maxZ = 0;
	
	float
	atomRadius = 5.0f,
					spaceFillRadius = 1.0f;
	
	String
	title;
	
	boolean showAtoms,
	depthShading,
	invertColors,
	spaceFill;
	
	JVIRUS applet;
	
	public MoleculeCanvas2(JVIRUS parent) {
		canvasGraphics = getGraphics();
		applet = parent;                    // link to Java applet
		setBackground(Color.black);         // this sets default background color of canvas
	}
	
	
	private void drawCircle(Graphics2D bfg, float x, float y, float r) {
		bfg.drawOval((int)(x - r), (int)(y - r),
		(int)(2f*r), (int)(2f*r));
	}
	
	
	private void fillCircle(Graphics2D bfg, float x, float y, float r) {
		bfg.fillOval((int)(x - r), (int)(y - r),
		(int)(2f*r), (int)(2f*r));
	}
	
	
	float square(float f) {
		return(f*f);
	}
	
	
	float squareRoot(float f) {
		return (float)Math.sqrt(f);
	}
	
	
	float cosine(double a) {
		return (float)Math.cos(a);
	}
	
	
	float sine(double a)  {
		return (float)Math.sin(a);
	}
	
	float absolute(double a)  {
		return (float)Math.abs(a);
	}
	
	
	public void setSites (Vector v) {
		// cycle through vector of sites and find minimum and maximum values
		minX = Float.MAX_VALUE;
		minY = Float.MAX_VALUE;
		minZ = Float.MAX_VALUE;
		maxX = -Float.MAX_VALUE;
		maxY = -Float.MAX_VALUE;
		maxZ = -Float.MAX_VALUE;
		sites  = new float[v.size()][6];
		for (int i = 0; i < v.size(); i++) {
			// copy the first four values of each site from the vector into the array
			float[] inner = (float[])v.elementAt(i);
			for (int j = 0; j < 4; j++) {
				sites[i][j] = inner[j];
			}
			
			// Column 5 keeps the original index so bonds, which hold original indices, can still
			// find the site after quickSort reorders the rows.
			sites[i][5] = i;  // save site number to re-order after sort
			
			if (sites[i][0] < minX) minX = sites[i][0];
			if (sites[i][0] > maxX) maxX = sites[i][0];
			if (sites[i][1] < minY) minY = sites[i][1];
			if (sites[i][1] > maxY) maxY = sites[i][1];
			if (sites[i][2] < minZ) minZ = sites[i][2];
			if (sites[i][2] > maxZ) maxZ = sites[i][2];
		}
		normalizeSites();
		repaint();
	}
	
	
	// translate and scale coordinates to fit on screen
	// requires minimum and maximum values of X, Y, and Z
	private void normalizeSites() {
		// find translation midpoint and translate to center
		float tx = (float)((maxX - minX)/2.0);
		float ty = (float)((maxY - minY)/2.0);
		float tz = (float)((maxZ - minZ)/2.0);
		for (int i = 0; i < sites.length; i++) {
			// Maps maxX to tx and minX to -tx, centring each axis on 0: with minX 2 and maxX 10,
			// tx is 4, so 10 becomes 4 and 2 becomes -4.
			sites[i][0] = tx + sites[i][0] - maxX;
			sites[i][1] = ty + sites[i][1] - maxY;
			sites[i][2] = tz + sites[i][2] - maxZ;
		}
		minX = -tx;
		maxX = tx;
		minY = -ty;
		maxY = ty;
		minZ = -tz;
		maxZ = tz;
		
		// scale the larger Y or Z half-extent to 30% of the smaller window dimension
		float mx = Math.max(maxY, maxZ);
		float prelim = Math.min(
		getSize().height, getSize().width) / mx;
		// This local value hides the field scale that update uses. A 400 by 300 canvas with mx 50
		// gives prelim 6 and scale 1.8. A canvas of size 0 collapses every site to 0.
		float scale = 0.3f * prelim;
		for (int i = 0; i < sites.length; i++) {
			sites[i][0] *= scale;
			sites[i][1] *= scale;
			sites[i][2] *= scale;
		}
		
		minX *= scale;
		maxX *= scale;
		minY *= scale;
		maxY *= scale;
		minZ *= scale;
		maxZ *= scale;
		
		sites = quickSort(sites, 0, sites.length -1);
		
		// perspective distance is 5 times largest dimension of the molecule
		perspectiveDistance = 5*Math.max(Math.max((int)maxX, (int)maxY), (int)maxZ);
		
		// Holds until the first rotation, which replaces it with the largest depth coordinate.
		frontDepth = 300;
		
		spaceFillRadius = spaceFillRadius * scale;
		atomRadius = atomRadius * scale;
		
	}
	
	
	/**
	 * quicksort function to order xyz coordinates by their depth X value
	 */
	private float[][] quickSort (float inputArray[][], int lo, int hi) {
		// Sorts rows ascending by column 0 (depth), swapping all 6 columns. frontDepth is the
		// largest column 0, so drawing in array order paints back to front. An empty array fails,
		// because (0 + -1) / 2 is 0 and the pivot read takes row 0.
		int j;
		int i = lo;
		int j0 = hi;
		float temp[] = new float[6];
		float pivot = inputArray[(lo+hi)/2][0];
		do {
			while (inputArray[i][0] < pivot) i++;
			while (pivot < inputArray[j0][0] ) j0--;
			if (i<=j0) {
				for (j = 0; j < 6; j++) {
					temp[j] = inputArray[i][j];
				}
				for (j = 0; j < 6; j++) {
					inputArray[i][j] = inputArray[j0][j];
				}
				for (j = 0; j < 6; j++) {
					inputArray[j0][j] = temp[j];
				};
				i++;
				j0--;
			}
		}
		while (i<=j0);
		if (lo<j0) inputArray=quickSort(inputArray, lo, j0);
		if (i<hi) inputArray=quickSort(inputArray, i, hi);
		return inputArray;
	}
	
	
	/**
	 * rotate the sites about the given axis; only flag 0 is handled
	 */
	public void rotate (int axis, float degree, int flag) {
		int numberSteps = (int)(360.0f/degree);
		// Rotation about axis 1 keeps column 0 unchanged, so depth order stays valid and no
		// re-sort is needed; axes 2 and 3 change depth and re-sort.
		if ( (axis == 1) && (flag == 0) ) {
			sites = rotateSites(sites, 1, degree, 0);
			repaint();
		} else if ( (axis == 2) && (flag == 0) ) {
			sites = rotateSites(sites, 2, degree, 0);
			sites = quickSort(sites, 0, sites.length -1);
			repaint();
		} else if ( (axis == 3) && (flag == 0) ) {
			sites = rotateSites(sites, 3, degree, 0);
			sites = quickSort(sites, 0, sites.length -1);
			repaint();
		}
	}
	
	
	/**
	 * Rotates the rows of s in place and returns s. The loop runs over sites.length, so s needs at
	 * least that many rows; every caller passes sites. Columns 3 to 5 are untouched.
	 */
	private float[][] rotateSites (float[][] s, int axis, float degree, int stereoMode) {
		float   radians,
				trigValue1, trigValue2,
				trigValue3, trigValue4,
				eulerMatrix[][] = new float[3][3],
				tempVector[]    = new float[3];
				
				int
				i,
				j,
				k;
				
				
				
				// the coordinate transformation matrix for each rotation
				radians = degree*degToRad;
				trigValue1 = cosine ( radians );
				trigValue2 = sine   ( radians );
				trigValue3 = -trigValue2;
				trigValue4 = trigValue1;
				// Reset so the loop below leaves frontDepth at the largest rotated column 0.
				frontDepth = -9999;
				
				
				// Euler rotation matrix is reset  for each rotation
				if (axis == 1) {
					// set up rotation about X-axis
					eulerMatrix[0][0] = 1.0f;
					eulerMatrix[1][0] = 0.0f;
					eulerMatrix[2][0] = 0.0f;
					eulerMatrix[0][1] = 0.0f;
					eulerMatrix[1][1] = trigValue1;
					eulerMatrix[2][1] = trigValue2;
					eulerMatrix[0][2] = 0.0f;
					eulerMatrix[1][2] = trigValue3;
					eulerMatrix[2][2] = trigValue4;
				} else if (axis == 2) {
					// set up rotation about Y-axis
					eulerMatrix[0][0] = trigValue1;
					eulerMatrix[1][0] = 0.0f;
					eulerMatrix[2][0] = trigValue2;
					eulerMatrix[0][1] = 0.0f;
					eulerMatrix[1][1] = 1.0f;
					eulerMatrix[2][1] = 0.0f;
					eulerMatrix[0][2] = trigValue3;
					eulerMatrix[1][2] = 0.0f;
					eulerMatrix[2][2] = trigValue4;
				} else if (axis == 3) {
					// set up rotation about Z-axis
					eulerMatrix[0][0] = trigValue1;
					eulerMatrix[1][0] = trigValue3;
					eulerMatrix[2][0] = 0.0f;
					eulerMatrix[0][1] = trigValue2;
					eulerMatrix[1][1] = trigValue1;
					eulerMatrix[2][1] = 0.0f;
					eulerMatrix[0][2] = 0.0f;
					eulerMatrix[1][2] = 0.0f;
					eulerMatrix[2][2] = 1.0f;
				}
				
				
				
				// for each site, rotate the coordinates given by Euler matrix
				for (k = 0; k <  sites.length; k++) {
					// first clear the temporary vector to calculate the rotation
					for (i = 0; i < 3; i++) {
						tempVector[i] = 0.0f;
					}
					// multiply the rotation matrix times the vector
					for (j = 0; j < 3; j++) {
						for (i = 0; i < 3; i++) {
							tempVector[j] += (eulerMatrix[j][i] * s[k][i]);
						}
					}
					
					
					
					// now copy the rotated vector back into the original X,Y,Z storage variables
					for (i = 0; i < 3; i++) {
						s[k][i] = tempVector[i];
					}
					if (tempVector[0] >frontDepth) {
						frontDepth = tempVector[0];
					}
				}
				
				return s;
	}
	
	
	private float vectorLength(float v[]) {
		return (squareRoot(square(v[0])+square(v[1])+square(v[2])));
	}
	
	
	private float siteDistance(int i, int j) {
		return squareRoot(square(sites[i][0] - sites[j][0]) +
		square(sites[i][1] - sites[j][1]) +
		square(sites[i][2] - sites[j][2]));
	}
	
	
	/**
	 * drawing the bonds for the capsid facets and vertices
	 */
	private void drawBonds(Graphics2D bfg,
	int i,
	float site[],
	float x,
	float y,
	float xS,
	float xRadius,
	int panX,
	int panY,
	int stereoOffset,
	float atomRadius) {
		int j = 0;
		int k = 0;
		int n = 0;
		float shiftedX = 0.0f;
		float shiftedY = 0.0f;
		float tempX = 0.0f;
		float tempY = 0.0f;
		int red;
		int green;
		int blue;
		float L;
		float z [] = new float[3];
		int end = 30;
		float factor = 0.8f;
		
		// i is the position of the site in the sorted array
		k = (int)site[5];       // k is site index of atom
		
		red     = applet.backColor.getRed();         // get vertex color as RGB
		green   = applet.backColor.getGreen();
		blue    = applet.backColor.getBlue();
		
		// the last 30 bonds belong to the cage; skip them unless the cage is shown
		if (applet.cageBox.getState()) end =0;
		// With fewer than 30 rows in bonds, cageStart is negative and every bond counts as a cage
		// bond.
		int cageStart = bonds.length - 30;
		for (int m = 0; m < bonds.length-end; m++) {
			if (((k == bonds[m][0]) || (k == bonds[m][1])) && (bonds[m][2] == 1)) {
				if (k == bonds[m][0]) {
					n = bonds[m][1];
				} else if (k == bonds[m][1]) {
					n = bonds[m][0];
				}
				
				// Partners are searched only from position i onward in the depth-sorted array, so
				// each bond is drawn once, from whichever endpoint comes first in sort order, and
				// the nearer atom painted later covers the line's end.
				for (j = i; j < sites.length; j++) {
					if 	(sites[j][5] == n) {
						
						
						// draw a line between the two bonded sites
						boolean showBond = false;
						float tempDepth = 0.0f;
						
						// project molecule onto plane of canvas if perspective is off
						if (applet.displayFlags[2] == false) {
							showBond = true;
							tempDepth = absolute(sites[j][0] - frontDepth);
							tempX = centerX + sites[j][1] * xRadius + panX + stereoOffset;
							tempY = centerY - sites[j][2] * xRadius + panY;
						}
						// project perspective view of molecule
						else {
							showBond = true;
							tempDepth = absolute(sites[j][0] - frontDepth);
							tempX  = centerX +  sites[j][1] * xS / (xS + tempDepth) * xRadius + panX + stereoOffset;
							tempY  = centerY + -sites[j][2] * xS / (xS + tempDepth) * xRadius + panY;
						}
						
						
						
						if (showBond) {
							if (invertColors && showAtoms) {
								// angle between the bond axis and the depth (X) axis
								z[0] = sites[j][0] - site[0];
								z[1] = sites[j][1] - site[1];
								z[2] = sites[j][2] - site[2];
								
								L = vectorLength(z);
								if (L != 0 ) {
									L = (float)Math.acos(z[0]/L);
								}
								// L is the angle in radians between the bond and the depth axis. A
								// bond in the screen plane has L near pi/2, and atan(1.5708) is
								// about 1.0, so shift is about one atom radius and the line starts
								// at the circle edge. A zero-length bond keeps L at 0, so shift is
								// 0.
								float shift = (float)Math.atan(L)*atomRadius;
								
								// length of the projected bond line (Pythagoras)
								factor=0.8f;
								float length2, translateX, translateY;
								length2 = squareRoot((tempX- x) * (tempX - x) + (tempY - y) * (tempY - y));
								// 1.5707964 is pi/2 as a float; within 0.03 rad the full shift is
								// used, otherwise 0.8 of it.
								if (absolute(L - 1.5707964f) < 0.03) {
									// bond perpendicular to the depth axis
									factor = 1f;
								}
								
								// shift the start of the line from the centre towards the bonded site
								translateX = (tempX - x)/length2;
								translateY= (tempY - y)/length2;
								
								shiftedX = x + translateX * shift * factor;
								shiftedY = y + translateY * shift * factor;
								
							}
							if (invertColors) {
								bfg.setColor( Color.black );// set bonds to black if drawing background is white
							} else {            // otherwise do depth shading
								// pseudo-shade bonds by depth
								if (m >= cageStart) {                 // do bonds of cage
									if (depthShading) {
										bfg.setColor(blendColor(applet.frontColor, tempDepth, frontDepth ));
									} else {
										float factorCage = depthFactor(tempDepth, frontDepth, 2);
										
										// absolute keeps channels non-negative and min caps them
										// at 255, since Color rejects values outside 0 to 255.
										int shadedRed   = (int)Math.min(255,absolute(applet.frontColor.getRed()   * factorCage));
										int shadedGreen = (int)Math.min(255,absolute(applet.frontColor.getGreen() * factorCage));
										int shadedBlue  = (int)Math.min(255,absolute(applet.frontColor.getBlue()  * factorCage));
										Color veryDarkColor = new Color( shadedRed, shadedGreen, shadedBlue );
										bfg.setColor( veryDarkColor );
									}
								} else {
									if (depthShading) {
										bfg.setColor(blendColor(applet.backColor, tempDepth, frontDepth ));
									} else {
										float factorVertix = depthFactor(tempDepth, frontDepth, 2);
										
										int shadedRed   = (int)Math.min(255,absolute(red   * factorVertix));
										int shadedGreen = (int)Math.min(255,absolute(green * factorVertix));
										int shadedBlue  = (int)Math.min(255,absolute(blue  * factorVertix));
										Color darkerColor = new Color( shadedRed, shadedGreen, shadedBlue );
										bfg.setColor( darkerColor );
									}
								}
							}
							
							if (m >= cageStart) {
								bfg.setStroke(new BasicStroke(applet.sizeScrollbar.getValue())); // stroke width of cage bonds
							}  else {
								bfg.setStroke(new BasicStroke(applet.detailScrollbar.getValue())); // stroke width of vertix bonds
							}
							if (invertColors && showAtoms && (m < cageStart)) { // draw shortened bonds in this case
								bfg.drawLine((int)shiftedX, (int)shiftedY, (int)(tempX), (int)(tempY));
							} else {
								bfg.drawLine((int)x, (int)y, (int)tempX, (int)tempY);
							}
						}
					// Clearing the flag keeps the other endpoint from drawing the same bond again
					// in this pass.
					bonds[m][2] = 0;
					}
				}
			}
		}
	}
	
	
	private float depthFactor(float tempDepth, float depth, int h) {
		// Without shading, depth 150 with frontDepth 300 gives 1 - 0.8 * 150 / 600 = 0.8.
		float factor = 0f;
		
		if (depthShading) {
			factor = 1.0f - ((1.0f - (0.8f * tempDepth / (2.0f * depth)))) ;
		} else {
			factor = 1.0f - (0.8f * tempDepth / (2.0f * depth));
			
		}
		return factor;
	}
	
	
	private Color blendColor(Color origcolor, float tempDepth, float depth) {
		
		// Moves each channel toward 255: red 100 at depth 150 with frontDepth 300 gives factor
		// 1/6, so 100 + 155/6, truncated to 125.
		float factor = tempDepth / (3.0f*depth);
		int red = origcolor.getRed();
		int green = origcolor.getGreen();
		int blue = origcolor.getBlue();
		Color lighterColor = new Color(Math.min(255,(int)(red+factor * ((255 - red)))),
		Math.min(255,(int)(green + factor * ((255-green)))),
		Math.min(255,(int)(blue + factor * ((255-blue)))) );
		
		return ( lighterColor );
	}
	
	
	private float[] normalizeVector(float origVector[]) {
		float	length;
		float	outVector[] = new float[3];
		
		// calculate length of vector
		length = squareRoot(square(origVector[0]) + square(origVector[1]) + square(origVector[2]));
		// A zero vector comes back as zeros instead of being divided by zero.
		if (length == 0.0f) {
			outVector[0] = outVector[1] = outVector[2] = 0.0f;
		} else {
			outVector[0] = origVector[0] / length;
			outVector[1] = origVector[1] / length;
			outVector[2] = origVector[2] / length;
		}
		
		return outVector;
	}
	
	
	public void paint(Graphics g) {
		// The offset is refreshed only here; repaint calls update directly, so a resize affects
		// stereo on the next paint.
		stereoOffset = size().width / 4;
		update(g);
	}
	
	
	// override Canvas's update method to draw the canvas
		public void update(Graphics g) {
			int
			atom,
					j;
					
					float
					xSite,
							ySite,
							xRadius = 0,
							siteRadius,
							xS = perspectiveDistance,
									depth  = 0.0f;
									// Mono drawing uses no offset; only the stereo passes copy the
									// field.
									int stereoOffset = 0;
									
									int
									pairs[][]     = new int[8][2],
									numEyes  = 1;
									
									// size of the canvas
									int dimX = size().width;
									int dimY = size().height;
									Color bgC = Color.black;
									
									try {
										applet.showStatus("JVirusApplet (c) J.Sample, 2010");
									} catch (Exception e) {}
									
									// check painting flags
									spaceFill = applet.packedBox.getState( );
									depthShading = applet.invertBox.getState( );
									invertColors = applet.drawingBox.getState( );
									showAtoms = applet.sitesBox.getState( );
									
									// center of canvas
									centerX = size().width / 2;
									centerY = size().height / 2;
									
									// make sure there is data to paint
									if (sites == null || sites.length < 1) {
										// if no data to paint, set background to black
										g.setColor(Color.black);
										g.fillRect(0, 0, dimX, dimY);
									} else {
										// create an in-memory image for double-buffering
										bufferImage = (BufferedImage)createImage(dimX, dimY);
										bufferGraphics = (Graphics2D)bufferImage.getGraphics();
										
										
										// set background colour depending on invert flag
										if (depthShading || invertColors) {
											bufferGraphics.setColor(Color.white);
										} else {
											bufferGraphics.setColor(Color.black);
										}
										bufferGraphics.fillRect(0, 0, dimX, dimY);
										bufferGraphics.setColor(Color.gray);
										
										// center and draw text string describing the model
										String	viewString = title + "  " +
										Integer.toString(sites.length) + " sites, " +
										Integer.toString(bonds.length-30)  + " bonds";
										drawCenteredString( bufferGraphics, viewString, centerX, 15 );
										
										
										// do anti-aliasing if requested
										if (applet.smoothedBox.getState()) {
											bufferGraphics.setRenderingHint(
											RenderingHints.KEY_ANTIALIASING,
											RenderingHints.VALUE_ANTIALIAS_ON
											);
										}
										
										// check zoom and perspective values and recalculate scale factors accordingly
										xRadius = (float)(zoom * 0.01) ;
										if (applet.displayFlags[3]) {
											numEyes=2;
											// Each stereo image gets half the width, so positions
											// are drawn at 0.6 of the zoom.
											xRadius = xRadius* 0.6f;
										}
										float xRadius1 = scale * xRadius;
										float atomRadius1 = atomRadius;
										if (spaceFill) {
											atomRadius1 = spaceFillRadius;
										}
										
										// draw a pair of stereo images if selected
										for (int eye=1; eye <= numEyes;eye++) {
											if (numEyes>1) {
												// clipRect intersects with the current clip, so the
												// clip is reset first; otherwise the second pass
												// would intersect the left half with the right half
												// and draw nothing.
												bufferGraphics.setClip(0,0,dimX, dimY);
												
											}
											if ((applet.displayFlags[3]) && eye==1) {
												// The passes rotate by +2.5 and then -2.5 degrees,
												// so after both the sites are back where they
												// started, up to rounding; neither pass re-sorts.
												sites = rotateSites(sites, 3, 2.5f, 1);
												// paint sets the field to a quarter of the width,
												// which moves the centre to the middle of one half:
												// on an 800 wide canvas, 400 + 200 = 600, or 400 -
												// 200 = 200 in the second pass.
												stereoOffset=this.stereoOffset;
												bufferGraphics.clipRect(dimX/2,0,dimX/2,dimY);
											}
											
											if ((applet.displayFlags[3]) && eye==2) {
												sites = rotateSites(sites, 3, -2.5f, 1);
												stereoOffset=-this.stereoOffset;
												bufferGraphics.clipRect(0,0,dimX/2,dimY);
												
											}
											
											// unflag all bonds between atoms
											for (j = 0; j < bonds.length; j++) {
												// Every bond is re-armed before each pass, since
												// drawBonds clears the flag of each bond it draws.
												bonds[j][2] = 1;
											}
											
											for (atom = 0; atom < sites.length; atom++) {
												// get atom type
												int	atomType = (int)sites[atom][3];
												
												// depth cueing by darkening atoms of increasing depth
												depth  = absolute(sites[atom][0] - frontDepth);
												if (applet.displayFlags[2] == false) {
													siteRadius = atomRadius1 * xRadius1 + 1;
													// Column 1 maps to screen x and column 2 to screen y
													// with its sign flipped, because screen y grows
													// downward; column 0 only sets depth.
													xSite = 	centerX +  sites[atom][1] * xRadius + panX + stereoOffset;
													ySite = 	centerY + -sites[atom][2] * xRadius + panY;
												} else {
													// The radius shrinks faster with depth than
													// positions do: with perspectiveDistance 500 and
													// depth 100, the radius is scaled by 500/700, about
													// 0.71, and positions by 500/600.
													siteRadius = atomRadius1 * xRadius1 * perspectiveDistance / (perspectiveDistance + 2.0f*depth) + 1;
													xSite = 	centerX +  sites[atom][1] * xS / (xS + depth) * xRadius + panX + stereoOffset;
													ySite = 	centerY + -sites[atom][2] * xS / (xS + depth) * xRadius + panY;
												}
												// pseudo-shade atoms by element color for 3D effect
												if (sites[atom][5] > 11) { // sites 0 to 11 are not drawn as atoms
													if (showAtoms || spaceFill) {
														Color vertCol;
														if (depthShading) {
															// blend with white, using depth cueing technique
															vertCol = blendColor(applet.backColor, depth, frontDepth  );
														} else {
															// darken with depth
															float factorVertix = depthFactor(depth, frontDepth, 1);
															
															int shadedRed   = (int)Math.min(255,absolute(applet.backColor.getRed()*factorVertix));
															int shadedGreen = (int)Math.min(255,absolute(applet.backColor.getGreen() * factorVertix));
															int shadedBlue  = (int)Math.min(255,absolute(applet.backColor.getBlue()  * factorVertix));
															vertCol = new Color( shadedRed, shadedGreen, shadedBlue );
														}
														bufferGraphics.setColor( vertCol );
														// A white fill lets this atom cover bonds already
														// drawn to it from sites behind it.
														if (invertColors) bufferGraphics.setColor(Color.white); // fill atoms with the white background colour
														fillCircle( bufferGraphics, xSite, ySite, (int)(siteRadius) );
														
														// draw border around the site
														if (depthShading == false) {
															bufferGraphics.setColor(  vertCol.darker() );
														} else  bufferGraphics.setColor(  Color.lightGray);
														if (invertColors) {
															bufferGraphics.setColor(  Color.black );
														}
														bufferGraphics.setStroke(new BasicStroke(1));
														drawCircle( bufferGraphics, xSite, ySite, (int)(siteRadius) );
													}
												}
												// draw bonds unless space filling is switched on
												if (!spaceFill) {
													drawBonds(bufferGraphics, atom, sites[atom], xSite, ySite, xS, xRadius, panX, panY, stereoOffset, siteRadius);
												}
											}
										}
										// flip new buffer to canvas and return
										g.drawImage(bufferImage, 0,0, this);
									}
		}
		
		
		// center and draw a string
		private void drawCenteredString(Graphics2D bfg, String vwStr, double x, double y) {
			bfg.drawString(vwStr,(int)(x - bfg.getFontMetrics().stringWidth(vwStr) / 2), (int)y);
		}
		
		
		public void zoomToFit() {
			// Fits the Y extent to 90% of the width and the Z extent to 85% of the height. 800
			// wide with Y extent 400 gives 1.8, and 600 high with Z extent 500 gives 1.02, so zoom
			// is 102. The extents come from normalizeSites; rotation does not change them.
			int cWidth  = size().width;
			int cHeight = size().height;
			zoom = (int)(100.0f *
			Math.min(cWidth*0.90f/(maxY-minY),
			cHeight*0.85f/(maxZ-minZ)));
			baseZoom = zoom;
			repaint();
		}
		
		
		public boolean handleEvent(Event e) {
			// Checked before the event id, so any event with a click count of 2 fits the view.
			if (e.clickCount ==2) {
				zoomToFit();
				return true;
			}
			if ((e.id) == Event.MOUSE_DOWN) {
				lastX   = e.x;
				lastY   = e.y;
				pressX  = e.x;
				pressY  = e.y;
			} else if ((e.id) == Event.MOUSE_DRAG) {
				// Only META_MASK alone zooms; any other combination, including meta with shift,
				// rotates.
				switch (e.modifiers) {
					case Event.META_MASK:
						// Zooming
						zoom= Math.abs(baseZoom+(e.y-pressY)/(1));
						repaint();
						return true;
					default: // rotate
						if (applet.displayFlags[0]) {
							// A drag across the full canvas width is 360 degrees, so 10 pixels on
							// a 400 wide canvas is 9 degrees. Vertical drags turn about axis 2 and
							// horizontal drags about axis 3.
							float degree2 =  (-e.y + lastY)* 360.0f/ (size().width);
							float degree3 =  (-e.x + lastX)* 360.0f/ (size().width);
							if (absolute(degree3)>0.1) {
								sites = rotateSites(sites, 3, degree3, 0);
							}
							if (absolute(degree2)>0.1) {
								sites = rotateSites(sites, 2, degree2, 0);
							}
							// Moves under 0.25 degrees on both axes rotate without re-sorting, so
							// depth order stays from the last sort.
							if (absolute(degree2)>0.25 || absolute(degree3)>0.25) {
								sites = quickSort(sites, 0, sites.length -1);
							}
							// Each drag event rotates only by the movement since the previous one.
							lastX = e.x;
							lastY = e.y;
							if (absolute(degree2)>0.01 || absolute(degree3)>0.01) {
								repaint();
							}
						}
						return true;
				}
			} else if ((e.id) == Event.MOUSE_UP) {
				switch (e.modifiers) {
					case Event.META_MASK:
						// store zoom and stereo offset as the new base values
						baseZoom = zoom;
						savedStereoOffset = stereoOffset;
						repaint();
						return true;
					default:
						// store the current pan position
						lastPanX = panX;
						lastPanY = panY;
						repaint();
						return true;
				}
			}
			return false;
		}
	}
