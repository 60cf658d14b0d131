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

class MoleculeView2 extends Canvas {
    Graphics screenGraphics;
    Graphics2D bufferGraphics;
    BufferedImage buffer;
    int offsetX, offsetY;
    int pressOffsetX, pressOffsetY;
    int pressX, pressY;
    Dimension sizeCache;
    byte mode;
    int centerX, centerY;
    float degToRad = (float)(2 * Math.PI / 360);
    /**
     * One row per site. Field 0 is x along the viewing axis, and fields 1 and 2 are the horizontal
     * and vertical screen axes. Field 3 is copied from input, field 4 stays 0, and field 5 is the
     * site's position in the list given to setSites.
     */
    float[][] sites;
    int lastDragX = 0, lastDragY = 0;
    float zoomFactor = 1.0f;
    int viewDistance;
    int scale = 100;
    int baseScale = 100;
    float maxDepth;
    int panStep;
    int pan;
    /**
     * Each entry holds two site indices matching field 5 of sites, plus a flag. The flag is 1
     * while the bond is still to be drawn in the current pass. The last 30 entries are the
     * highlighted bonds.
     */
    int bonds[][];
    float
        minX = 999,
        minY = 999,
        minZ = 999,
        maxX = 0,
        maxY = 0,
        maxZ = 0;
    float atomRadius = 5.0f;
    float fixedAtomRadius = 1.0f;
    String title;
    boolean fogEnabled, colorByDepth, lineMode;
    boolean atomsHidden;
    JVIRUS controller;


    public MoleculeView2(JVIRUS controller) {
	screenGraphics = getGraphics();
	this.controller = controller;
	setBackground(Color.black);
    }


    private void drawCircle(Graphics2D g, float x, float y, float radius) {
	g.drawOval((int)(x - radius), (int)(y - radius),
		   (int)(2 * radius), (int)(2 * radius));
    }


    private void fillCircle(Graphics2D g, float x, float y, float radius) {
	g.fillOval((int)(x - radius), (int)(y - radius),
		   (int)(2 * radius), (int)(2 * radius));
    }


    float square(float val) {
	return val * val;
    }


    float squareRoot(float val) {
	return (float)Math.sqrt(val);
    }


    float cosine(double val) {
	return (float)Math.cos(val);
    }


    float sine(double val) {
	return (float)Math.sin(val);
    }


    float absolute(double val) {
	return (float)Math.abs(val);
    }


    //----------------------------------------------------------------------
    //  This is executed when new site information is passed to the class, it
    //  does all the setting up necessary
    //----------------------------------------------------------------------
    public void setSites(Vector siteList) {
	minX = Float.MAX_VALUE;
	minY = Float.MAX_VALUE;
	minZ = Float.MAX_VALUE;
	maxX = -Float.MAX_VALUE;
	maxY = -Float.MAX_VALUE;
	maxZ = -Float.MAX_VALUE;
	// Each element must hold at least four floats; fields 0 to 3 are copied and field 4 stays 0.
	// Field 5 is the value that drawBonds matches against bonds entries.
	sites = new float[siteList.size()][6]; //  Field 5 keeps the
	for (int i=0; i<siteList.size(); i++)  //  original site index
	    {
		float[] values = (float[])siteList.elementAt(i);
		for (int j=0; j<4; j++)
		    sites[i][j] = values[j];
		sites[i][5] = i;

		if (sites[i][0] < minX)
		    minX = sites[i][0];
		if (sites[i][0] > maxX)
		    maxX = sites[i][0];
		if (sites[i][1] < minY)
		    minY = sites[i][1];
		if (sites[i][1] > maxY)
		    maxY = sites[i][1];
		if (sites[i][2] < minZ)
		    minZ = sites[i][2];
		if (sites[i][2] > maxZ)
		    maxZ = sites[i][2];
	    }
	centerAndScale();
	repaint();
    }


    //----------------------------------------------------------------------
    //  Adjusts the set of sites so that they are centered and fit on the
    //  display.
    //----------------------------------------------------------------------
    private void centerAndScale()	
    {
	float halfX = (maxX-minX)/2;
	float halfY = (maxY-minY)/2;
	float halfZ = (maxZ-minZ)/2;

	for (int i=0; i<sites.length; i++)
	    {
		// Each axis is shifted so its range becomes -half..half. For example, x in 2..10 gives
		// halfX 4 and maps 10 to 4 and 2 to -4.
		sites[i][0] = halfX + sites[i][0] - maxX;
		sites[i][1] = halfY + sites[i][1] - maxY;
		sites[i][2] = halfZ + sites[i][2] - maxZ;
	    }
	minX = -halfX; 
	maxX = halfX; 
	minY = -halfY; 
	maxY = halfY; 
	minZ = -halfZ; 
	maxZ = halfZ;

	// The larger of the Y and Z half-extents is made to cover 0.3 of the smaller canvas side. For
	// example, a 400x300 canvas with maxY 5 and maxZ 2 gives s = 300 / 5 * 0.3 = 18. If all sites
	// share both Y and Z the divisor is 0, and s is not finite.
	float s = Math.min(getSize().height,getSize().width) /
	    Math.max(maxY,maxZ) * 0.3f;
	for (int i=0; i<sites.length; i++)
	    {
		sites[i][0] *= s;
		sites[i][1] *= s;
		sites[i][2] *= s;
	    }
	minX *= s; 
	maxX *= s;
	minY *= s; 
	maxY *= s;
	minZ *= s; 
	maxZ *= s;

	// Drawing runs from the smallest x, the site farthest from maxDepth, so nearer sites paint
	// over farther ones.
	sites = sortByX(sites, 0, sites.length-1);

	// The eye distance is five times the largest half-extent, truncated to int. maxDepth is only a
	// start value; each rotation recomputes it as the largest x.
	viewDistance = 5 * Math.max(Math.max((int)maxX, (int)maxY), (int)maxZ);
	maxDepth = 300.0f;

	// These multiply the current radii, so every call of setSites scales them again by the new s.
	fixedAtomRadius *= s;
	atomRadius *= s;
    }


    //----------------------------------------------------------------------
    //  Quicksort of the sites by their x coordinate, the viewing axis, so
    //  that they are drawn in depth order. Each site is described by six
    //  fields; all of them are moved together.
    //----------------------------------------------------------------------
    private float[][] sortByX(float[][] sites, int lowerIndex,
			      int higherIndex)
    {
	// The array must hold at least one row: with an empty array the pivot lookup still reads row
	// 0. Sorting is ascending in x and in place, and the returned array is the one passed in.
	int index1 = lowerIndex;
	int index2 = higherIndex;
	float compare, temp[];
	temp = new float[6];

	compare = sites[(lowerIndex+higherIndex)/2][0];
	do
	    {
		while (sites[index1][0] < compare)
		    index1++;
		while (compare < sites[index2][0])
		    index2--;
		if (index1 <= index2)
		    {
			for (int i=0; i<6; i++)
			    temp[i] = sites[index1][i];
			for (int i=0; i<6; i++)
			    sites[index1][i] = sites[index2][i];
			for (int i=0; i<6; i++)
			    sites[index2][i] = temp[i];
			index1++;
			index2--;
		    }
	    }
	while (index1 <= index2);
	if (lowerIndex < index2)
	    sites = sortByX(sites, lowerIndex, index2);
	if (index1 < higherIndex)
	    sites = sortByX(sites, index1, higherIndex);
	return(sites);
    }


    //----------------------------------------------------------------------
    //  Method for rotating the cluster
    //----------------------------------------------------------------------
    public void rotate(int axis, float angle, int direction)
    {
	int steps = (int)(360/angle);

	// Only direction 0 does anything. Axis 1 needs no re-sort because that rotation leaves x
	// unchanged; the other axes change x and so the draw order.
	if ( (axis == 1) && (direction == 0) )
	    {
		sites = rotateSites(sites, 1, angle, 0);
		repaint();
	    }
	else if ( (axis == 2) && (direction == 0) )
	    {
		sites = rotateSites(sites, 2, angle, 0);
		sites = sortByX(sites, 0, sites.length-1);
		repaint();
	    }
	else if ( (axis == 3) && (direction == 0) )
	    {
		sites = rotateSites(sites, 3, angle, 0);
		sites = sortByX(sites, 0, sites.length-1);
		repaint();
	    }
    }


    //----------------------------------------------------------------------
    //  Function which takes a coordinate array and rotates it by a given
    //  angle about a given axis
    //----------------------------------------------------------------------
    private float[][] rotateSites(float[][] sites, int axis,
				  float angle, int stereoMode)
    {
	float rAngle = angle * degToRad;
	float cos = cosine(rAngle);
	float sin = sine(rAngle);
	// The matrix starts all zero. An axis other than 1, 2 or 3 leaves it zero and moves every site
	// to the origin.
	float[][] rotateMat = new float[3][3];
	float temp[] = new float[3];

	maxDepth = -9999.0f; //  Reset maxDepth here, for efficiency - This keeps
	                     //  an eye on the coordinate in the viewing
                             //  direction and saves us a pass through the
	                     //  array

	//----- Build rotation matrix -----//
	if (axis == 1)
	    {
		// Each source line sets one column; the first index is the output row. For axis 1, row 0
		// is (1,0,0), so x, the viewing axis, is unchanged.
		rotateMat[0][0] = 1;    rotateMat[1][0] = 0;      rotateMat[2][0] = 0;
		rotateMat[0][1] = 0;    rotateMat[1][1] = cos;  rotateMat[2][1] = sin;
		rotateMat[0][2] = 0;    rotateMat[1][2] = -sin;  rotateMat[2][2] = cos;
	    }
	else if (axis == 2)
	    {
		rotateMat[0][0] = cos;  rotateMat[1][0] = 0;      rotateMat[2][0] = sin;
		rotateMat[0][1] = 0;    rotateMat[1][1] = 1;      rotateMat[2][1] = 0;
		rotateMat[0][2] = -sin; rotateMat[1][2] = 0;      rotateMat[2][2] = cos;
	    }
	else if (axis == 3)
	    {
		rotateMat[0][0] = cos;  rotateMat[1][0] = -sin;   rotateMat[2][0] = 0;
		rotateMat[0][1] = sin;  rotateMat[1][1] = cos;    rotateMat[2][1] = 0;
		rotateMat[0][2] = 0;    rotateMat[1][2] = 0;      rotateMat[2][2] = 1;
	    }

	//----- Transform atomic positions with matrix -----//
	for (int i=0; i<this.sites.length; i++)
	    {
		// The loop bound comes from the field while the rows come from the parameter. Every caller
		// passes the field itself, and rows are rewritten in place.
		for (int j=0; j<3; j++)
		    temp[j] = 0.0f;
		for (int j=0; j<3; j++)
		    for (int k=0; k<3; k++)
			temp[j] += rotateMat[j][k] * sites[i][k];
		for (int j=0; j<3; j++)
		    sites[i][j] = temp[j];

		//---- Find maxDepth ----//
		if (temp[0] > maxDepth)
		    maxDepth = temp[0];
	    }
	return(sites);
    }


    //----------------------------------------------------------------------
    //  Get the length of a vector
    //----------------------------------------------------------------------
    private float length(float[] vector)
    {
	return(squareRoot(square(vector[0]) + square(vector[1]) + square(vector[2])));
    }


    //----------------------------------------------------------------------
    //  Get the distance of 2 sites
    //----------------------------------------------------------------------
    private float distance(int index1, int index2)
    {
	return(squareRoot(square((sites[index1][0] - sites[index2][0])) +
			  square((sites[index1][1] - sites[index2][1])) +
			  square((sites[index1][2] - sites[index2][2]))));
    }


    //----------------------------------------------------------------------
    //  Function to dynamically calculate and draw the bonds of some atom.
    //  Bonds are defined in the bonds{} array and are drawn if:
    //    a) This atom is part of the bond
    //    b) The bond is not yet marked as drawn, to ensure that we do
    //       not draw bonds more than once.
    //----------------------------------------------------------------------
    private void drawBonds(Graphics2D g, int index, float[] site,
			   float x1, float y1, float perspective, float scale,
			   int pan, int jump, int direction, float atomSize)
    {
	float x2 = 0.0f, y2 = 0.0f;
	float xm = 0.0f, ym = 0.0f;
	int neighbour = 0, low = 0;
	float temp[] = new float[3];
	int index1 = (int)site[5];
	int red = controller.backColor.getRed();
	int green = controller.backColor.getGreen();
	int blue = controller.backColor.getBlue();
	
	int highpart = 30;  //  The last 30 entries of bonds[] are the
	                    //  highlighted bonds
	if (controller.cageBox.getState()) highpart = 0;
	// With fewer than 30 entries this is negative, and every bond counts as highlighted. With
	// cageBox unset, the loop stops before the highlighted entries.
	int firstHighlighted = bonds.length - 30;
	for (int i=0; i<bonds.length-highpart; i++)
	    if ( (index1 == bonds[i][0]) || (index1 == bonds[i][1]) )
		if (bonds[i][2] == 1)
		    {
			if (index1 == bonds[i][0])
			    neighbour = bonds[i][1];
			else if (index1 == bonds[i][1])
			    neighbour = bonds[i][0];

			// The search starts at the current position in the sorted order. A neighbour drawn
			// earlier has already drawn this bond and cleared its flag. So each bond is drawn
			// once, from the endpoint drawn first, and the nearer atom's disc later covers that
			// end.
			for (int j=index; j<sites.length; j++)
			    if (sites[j][5] == neighbour) //  We found the neighbour
				{
				    int showBond = 1;
				    
				    float depth;
				    if (!controller.displayFlags[2]) //-- Non-persp. --//
					{
					    depth = absolute(sites[j][0] - maxDepth);
					    // These must repeat the projection used for the atom centre in update,
					    // with perspective standing for viewDist, scale for actScale, and pan and
					    // jump for offsetX and offsetY. Otherwise bond ends miss their atoms.
					    x2 = centerX + sites[j][1] * scale + pan + direction;
					    y2 = centerY - sites[j][2] * scale + jump;
					}
					
					
				    else //------------------------------------------ Perspective ---//
					{
					    depth = absolute(sites[j][0]-maxDepth);
					    x2 = centerX + sites[j][1] * 
						perspective / (perspective + depth ) * scale + pan + direction;
					    y2 =  centerY + -sites[j][2] * 
						perspective / (perspective + depth ) * scale + jump;
					}		
				    
				    //------------------------------- Bond is valid and visible -----//
				    if (showBond == 1)
					{
					    if (lineMode)
						{
						    if (fogEnabled)
							{
							    //-- We have to calculate a 'spherical' bond --//
							    temp[0] = sites[j][0] - site[0];
							    temp[1] = sites[j][1] - site[1];
							    temp[2] = sites[j][2] - site[2];
							    float alpha = length(temp);
							    // alpha is the angle between the bond and the x axis. A
							    // zero-length bond keeps alpha at 0, and so delta at 0, instead of
							    // taking acos of 0/0.
							    if (alpha != 0)
								alpha = (float) Math.acos(temp[0] / alpha);
							    // The line starts delta pixels from the atom centre along the
							    // bond's screen direction. It uses the full delta when the bond is
							    // within 0.03 rad of perpendicular to x, and 0.8 of it otherwise.
							    float delta = (float) Math.atan(alpha) * atomSize;
							    float squash = 0.8f;
							    float dist = squareRoot(square(x2-x1) + 
										    square(y2-y1));
											if ( absolute(alpha-1.5707964f) < 0.03 ) // perpendicular
											    squash = 1.0f;
											// A bond along the viewing axis has no screen direction and starts at the centre.
											if (dist == 0) dist = 1;
											float dx = (x2-x1) / dist;
											float dy = (y2-y1) / dist;
											xm = x1 + dx * delta * squash;
											ym = y1 + dy * delta * squash;
							}
						    g.setColor(Color.black); // bonds always black
						    // Non-highlighted bonds with both ends at negative x get half the
						    // detail width, by integer division.
						    if (i >= firstHighlighted)
							g.setStroke(new BasicStroke(controller.sizeScrollbar.getValue()));
						    else if ( (sites[j][0] >= 0) || (sites[index][0] >= 0) )
							g.setStroke(new BasicStroke(controller.detailScrollbar.getValue()));
						    else
							g.setStroke(new BasicStroke(controller.detailScrollbar.getValue()/2));
						}
					    else
						{
						    if (i >= firstHighlighted)
							{
							    if (colorByDepth)
								g.setColor(fogColor(controller.frontColor, depth, maxDepth));
							    else
								{
								    float shadeFactor = depthShade(depth, maxDepth, 2);
								    g.setColor(new Color(
											 (int)Math.min(255, absolute( controller.frontColor.getRed() * shadeFactor)),
											 (int)Math.min(255, absolute( controller.frontColor.getGreen() * shadeFactor)),
											 (int)Math.min(255, absolute( controller.frontColor.getBlue() * shadeFactor))
											 ));
								}
							}
						    else    // normal bonds
							{
							    if (colorByDepth)
								g.setColor(fogColor(controller.backColor, depth, maxDepth));
							    else
								{
								    float shadeFactor = depthShade(depth, maxDepth, 2);
								    g.setColor(new Color(
											 (int)Math.min(255, absolute( red * shadeFactor)),
											 (int)Math.min(255, absolute( green * shadeFactor)),
											 (int)Math.min(255, absolute( blue * shadeFactor))
											 ));
								}
							}
						    //--- Set thickness
						    if (i >= firstHighlighted)
							g.setStroke(new BasicStroke(controller.sizeScrollbar.getValue()));
						    else
							g.setStroke(new BasicStroke(controller.detailScrollbar.getValue()));
						}
					    if ( (lineMode) && (fogEnabled) && (i < firstHighlighted) )
						g.drawLine((int)xm, (int)ym, (int)x2, (int)y2);
					    else
						g.drawLine((int)x1, (int)y1, (int)x2, (int)y2);
					}
				    // Cleared so the other endpoint skips this bond; update sets every flag back
				    // to 1 before each pass.
				    bonds[i][2] = 0;  // Mark as already drawn
				}
		    }
    } // drawBonds()


    //----------------------------------------------------------------------
    //  Just convenient for returning a shading factor for a position given
    //  the maximum depth and an objects individual depth.
    //----------------------------------------------------------------------
    private float depthShade(float depth, float maxDepth, int flag)
    {
	// The factor goes from 1 at depth 0 to 0.2 at depth 2*maxDepth. For example, maxDepth 100 and
	// depth 50 give 0.8. The callers in this class use it only with colorByDepth off.
	if (!colorByDepth)
	    return( 1 - 0.8f * depth / (2 * maxDepth) );
	else
	    if (flag == 1)
		return( 1 - (1 - 0.8f * depth / (2 * maxDepth)) );
	    else
		return( 1 - (1 - 0.8f * depth / (2 * maxDepth)) );
    }


    //----------------------------------------------------------------------
    //  Specialized function for returning a color of increasing brightness
    //  proportionally to the object's depth ('fog' or variable specular)
    //----------------------------------------------------------------------
    private Color fogColor(Color base, float depth, float maxDPT)
    {
	// Each channel is blended toward 255 by part; for example, red 100 at part 0.5 gives 177.
	// Results above 255 are clamped.
	float part = depth / (2 * maxDPT);
	int r = base.getRed();
	int b = base.getBlue();
	int g = base.getGreen();
	return(new Color(
			 Math.min(255, (int)(r + part * (255 - r)) ),
			 Math.min(255, (int)(g + part * (255 - g)) ),
			 Math.min(255, (int)(b + part * (255 - b)) )
			 ) );
    }


    //----------------------------------------------------------------------
    //  Function to normalize a vector
    //----------------------------------------------------------------------
    private float[] normalize(float[] vector)
    {
	float length = squareRoot(square(vector[0]) + square(vector[1]) + 
				  square(vector[2]) );
	float[] result = new float[3];
	if (length == 0)
	    result[0] = result[1] = result[2] = 0;
	else
	    {
		result[0] = vector[0] / length;
		result[1] = vector[1] / length;
		result[2] = vector[2] / length;
	    }
	return(result);
    }   


    //----------------------------------------------------------------------
    public void paint(Graphics graphics)
    {
	// paint only forwards to update. update redraws the whole back buffer itself, so the AWT
	// default of clearing the canvas before paint is bypassed.
	panStep = size().width / 4; //  init it here, not in declaration (applet
	                            //  size!)
	update(graphics);
    }


    //----------------------------------------------------------------------
    //  Main display routine. Draws the sites and their bonds into a back
    //  buffer and then copies it to the screen.
    //----------------------------------------------------------------------
    public void update(Graphics graphics)
    {
	// Any exception from showStatus is ignored so the frame is still drawn.
	try {
	    controller.showStatus("JVirusApplet (c) J.Doe, 2010");
	} catch (Exception e) {};

	int leftRightDistance = 40;
	int steps = 1, direction = 0;
	float viewDist = viewDistance;
	int[][] frontCircles = new int[8][2];
	int ignoreScrollbars = 1;
	int width = size().width;
	int height = size().height;

	Color badColour = Color.black;

	atomsHidden = controller.packedBox.getState();
	colorByDepth = controller.invertBox.getState();
	lineMode = controller.drawingBox.getState();
	fogEnabled = controller.sitesBox.getState();

	centerX = size().width / 2;	 //-------- Set some variables for scaling
	centerY = size().height / 2;

	if ( (sites == null) || (sites.length < 1) )
	    { //--- with nothing (in)sight
		graphics.setColor(Color.black);
		graphics.fillRect( 0, 0, width, height );
	    }
	else
	    {
		buffer = (BufferedImage)createImage(width, height);
		bufferGraphics = (Graphics2D)buffer.getGraphics();	
		if ( (colorByDepth) || (lineMode) ) //--- Clear buffer
		    bufferGraphics.setColor(Color.white);
		else
		    bufferGraphics.setColor(Color.black);
		bufferGraphics.fillRect( 0, 0, width, height );

		// Subtracting 30 leaves out the highlighted entries. bonds must be set before any paint
		// with sites.
		String info = title + "  " + 
		Integer.toString(sites.length) + " sites, " +
		Integer.toString(bonds.length - 30) + " bonds";	
	if (controller.smoothedBox.getState())
	    bufferGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					    RenderingHints.VALUE_ANTIALIAS_ON);
	bufferGraphics.setColor(Color.gray);
	drawCentered(bufferGraphics, info, centerX, 15);


	//-------------------------------------------- Set some variables -----//
	float actScale = (float)(0.01 * scale);

	if (controller.displayFlags[3]) // Stereo
	    {
		// Stereo draws two half-width views, so the scale drops to 0.6.
		steps = 2;
		actScale *= 0.6f;
	    }

	float factor = zoomFactor * actScale;    //  calculate once!
	float atomSize = atomRadius;
	if (atomsHidden) atomSize = fixedAtomRadius;

	//-------------------------- Outer loop for stereo view ---------------//
	for (int k=1; k<=steps; k++) 
	    {
		// clipRect intersects with the current clip, so the clip is reset to the whole canvas
		// before each stereo pass. Without this, the second pass would intersect its left half
		// with the first pass's right half, and nothing would show.
		if (steps > 1) bufferGraphics.setClip(0,0, width,height);
		if ( (controller.displayFlags[3]) && (k==1) )
		    { // Stereo: first view, right half
			// The first view turns the sites 2.5 degrees about axis 3 and the second turns them
			// back by -2.5. After a stereo paint the stored orientation is unchanged apart from
			// float rounding. Neither turn re-sorts, so both views keep the earlier draw order.
			sites = rotateSites(sites, 3, 2.5f, 1);                                  
			// panStep is a quarter of the width, so shifting by +panStep and then -panStep centres
			// each view in its half.
			direction = panStep;
			bufferGraphics.clipRect(width/2, 0, width/2, height);
		    }
		if ( (controller.displayFlags[3]) && (k==2) )
		    { // Stereo: second view, left half
			sites = rotateSites(sites, 3, -2.5f, 1);
			direction = -direction;
			bufferGraphics.clipRect(0, 0, width/2, height);
		    }
		
		/* Set up flags for bond drawing */
		for (int i=0; i<bonds.length; i++)
		    bonds[i][2] = 1;
		
		//------------------------------- Inner loop for main atoms -----//
		for (int i=0; i<sites.length; i++)
		    {
			/* Some variables */
			int site = (int)sites[i][3];
			float zShade = absolute( sites[i][0]-maxDepth );
			float x, y, dia;
			
			//-------------------------------------- Scale, orient -----//
			if (!controller.displayFlags[2]) //----- Non-perspective ---//
			    {
				// actScale is scale/100, so scale 100 draws at the size set by setSites.
				dia = atomSize * factor + 1;
				x = centerX + sites[i][1] * actScale + offsetX + direction;
				y = centerY - sites[i][2] * actScale + offsetY;
			    }
			else //-------------------------------------- Perspective ---//
			    {
				// The diameter uses 2*zShade, so discs shrink faster with depth than positions do.
				// For example, viewDist 500 and zShade 100 scale positions by 500/600 and
				// diameters by 500/700.
				dia = atomSize * factor * viewDist / (viewDist +
								      2*zShade) + 1;
				x = centerX + sites[i][1] * viewDist / (viewDist + zShade) *
				    actScale + offsetX + direction;
				y = centerY + -sites[i][2] * viewDist / (viewDist +
									zShade) *
				    actScale + offsetY;
			    }

	// Only sites whose field 5 index is above 11 get a disc, and only when fogEnabled or
	// atomsHidden is set.
	if ( (sites[i][5] > 11) && ((fogEnabled) || (atomsHidden)) )
	    {
		Color shade;
		if (colorByDepth)
		    shade = fogColor(controller.backColor, zShade, maxDepth);
		else //-------------- Draw in solid color and then a circle outline ---//
		    {
			float shadeFactor = depthShade(zShade, maxDepth, 1);
			int r = (int)Math.min(255, absolute( controller.backColor.getRed() * shadeFactor));
			int g = (int)Math.min(255, absolute( controller.backColor.getGreen() * shadeFactor));
			int b = (int)Math.min(255, absolute( controller.backColor.getBlue() * shadeFactor));
			shade = new Color(r,g,b);
		    }
		bufferGraphics.setColor(shade);
		if (lineMode) bufferGraphics.setColor(Color.white);
		fillCircle(bufferGraphics, x,y, (int)dia);
		if (colorByDepth)
		    bufferGraphics.setColor(Color.lightGray);
		else
		    bufferGraphics.setColor( shade.darker() );
		if (lineMode) bufferGraphics.setColor(Color.black);
		bufferGraphics.setStroke(new BasicStroke(1.0f));
		drawCircle(bufferGraphics, x,y, (int)dia);
	    }

			// The disc is painted before this site's bonds, so bonds to nearer sites lie on top of
			// it. With atomsHidden set, no bonds are drawn.
			if (!atomsHidden)
			    drawBonds(bufferGraphics, i, sites[i], x,y, viewDist, actScale,
				      offsetX, offsetY, direction, dia);			
		    } //-- Inner for
	    } //-- Outer for

	graphics.drawImage(buffer, 0,0, this);
	
	} //-- else
    } //- update()


    //----------------------------------------------------------------------
    //  Convenience method drawing a given String centered on x, y
    //----------------------------------------------------------------------
    private void drawCentered(Graphics2D g, String message, double x, double y)
    {
	int len = g.getFontMetrics().stringWidth(message);
	g.drawString(message, (int)(x - len / 2), (int)(y));
    }


    //----------------------------------------------------------------------
    //  Convenience method which adjusts zoomfactor and scale so that the
    //  object fits nicely into the window (smaller dimension)
    //----------------------------------------------------------------------
    public void fitToWindow()
    {
	// The Y span is fitted into 90% of the width and the Z span into 85% of the height. The factor
	// 100 matches actScale = scale/100; for example, width 400 and Y span 200 give scale 180.
	scale = (int) (100.0f * Math.min( size().width * 0.9f / (maxY-minY), 
					  size().height * 0.85f / (maxZ-minZ) )
		       );
	baseScale = scale;
	repaint();
    }


    //----------------------------------------------------------------------
    //  Everything comes in here, including mouse events
    //----------------------------------------------------------------------
    public boolean handleEvent(Event event)
    {  
	int delta = 0;
	// This is tested before the event id, so any event with clickCount 2 refits the view and is
	// consumed.
	if (event.clickCount == 2)
	    {
		fitToWindow();
		return(true);
	    }
	if (event.id == Event.MOUSE_DOWN)
	    { //------------------------- Record first event position -----//
		lastDragX = event.x; lastDragY = event.y;
		pressX = event.x; pressY = event.y;
	    }
	else if (event.id == Event.MOUSE_DRAG)
	    { //--- Either scale or rotate - detect with event.modifiers
		// modifiers must equal META_MASK exactly; META combined with another modifier rotates
		// instead.
		switch (event.modifiers)
		    {
		    case Event.META_MASK: //--------------------------------- Scale --//
			// Dragging down n pixels from the press point raises scale by n; the absolute value
			// keeps it non-negative.
			delta = ( (event.y - pressY) / 1 );
			scale = Math.abs(baseScale + delta);
			repaint();
			return(true);
			//---------------------- case Event.META_MASK --------// 

		    default:  //--------------------------------------------- Rotate --//
			if (controller.displayFlags[0])
			    { 
				// A drag across the full canvas width is 360 degrees; for example, 10 pixels on a
				// 400-wide canvas is 9. Vertical drag also divides by width. Horizontal drag turns
				// about axis 3, vertical about axis 2.
				float dy = (-event.y + lastDragY) * 360.0f / size().width;
				float dx = (-event.x + lastDragX) * 360.0f / size().width;
				double max = 0.1; // Smaller differences only cause repaint but no
	      // rotation, resulting in faster drawing
				if ( absolute(dx) > max )
				    sites = rotateSites(sites, 3, dx, 0);
				if ( absolute(dy) > max )
				    sites = rotateSites(sites, 2, dy, 0);
				// Only drags over 0.25 degrees re-sort. lastDrag is updated whether or not a
				// rotation happened, so moves under 0.1 degrees are dropped rather than added up.
				if ( ( absolute(dy) > max*2.5 ) ||
				     ( absolute(dx) > max*2.5 ) )
				    sites = sortByX(sites, 0, sites.length-1);
				//----- Repaint only after larger drag movements -----//
				lastDragX = event.x; lastDragY = event.y;
				if ( ( absolute(dy) > max/10 ) || 
				     ( absolute(dx) > max/10 ) )
				    repaint();
			    }
			return(true);
		    }
	    } //----------------------------------- Event.MOUSE_DRAG --------//
	else if (event.id == Event.MOUSE_UP)
	    {
		switch (event.modifiers)
		    {
		    // Storing scale makes the next META drag continue from it.
		    case Event.META_MASK: // Make scale stick
			baseScale = scale;
			pan = panStep;
			repaint();
			return(true);

		    default:
			pressOffsetX = offsetX;
			pressOffsetY = offsetY;
			repaint();		
			return(true);
		    }
	    }
	
	return(false);
  } //- handleEvent()


}
