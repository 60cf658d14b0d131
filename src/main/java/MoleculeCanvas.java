/*
 * Renders a set of 3D points and the segments between them on an AWT canvas, with mouse rotation
 * and zoom, optional perspective, side-by-side stereo and depth shading. setMolecule loads the
 * points, and centerAndScale centers them on the origin, scales them to the view and sorts them by
 * x, the depth axis. rotateAtoms, sortByX and frontX keep the rows ordered from back to front so
 * that update paints far atoms first. update draws into an offscreen image: each atom may get a
 * circle, and drawBondsFrom draws its pending bonds, using the flag in bonds column 2 so that each
 * bond is drawn once per eye. Display options are read from the app's controls on every repaint,
 * and bonds must be assigned before update runs with atoms present.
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

class MoleculeCanvas
	extends Canvas
{
	/**
	 * Multiplier from degrees to radians (pi/180), used by rotateAtoms.
	 */
	float degToRad = 0.017453292f;

	/**
	 * One row per atom: columns 0 to 2 are x (depth), y (screen horizontal) and z (screen
	 * vertical), column 3 is read as the type, and column 5 keeps the load index so that rows can
	 * still be matched to bonds after sorting.
	 */
	float atoms[][];
	Graphics screenGraphics;
	Graphics2D offscreenGraphics;
	BufferedImage offscreenImage;

	int
		offsetX,// offset from center of view
		offsetY,
		savedOffsetX,// offset saved on mouse up
		savedOffsetY;

	int
		pressX,
		pressY;// x,y at last mouse down

	int
		lastDragX=0,
		lastDragY=0;// for mouse dragging

	float zoomFactor = 1.0f;

	Dimension offscreenSize;

	byte displayMode;

	int viewDistance;
	/**
	 * Zoom in percent, where update uses 0.01*zoom as the scale; savedZoom is the baseline that a
	 * META drag adds its offset to.
	 */
	int zoom = 100, savedZoom = 100; // % 

	/**
	 * rotateAtoms resets this to the largest x it produces; distances from it drive perspective
	 * and shading.
	 */
	float frontX; // largest x after the last rotation, used as depth reference

	int
		centerX,
		centerY,// center of view
		stereoOffset, savedStereoOffset;// stereo eye separation

	/**
	 * Each row is [atom ID, atom ID, flag]; flag 1 means still to be drawn in the current eye and
	 * 0 means drawn. The last 30 rows are treated as cage edges.
	 */
	int bonds[][];

	/**
	 * Placeholder bounds; setMolecule resets them before scanning.
	 */
	float
		minX = 999f,
		minY = 999f,
		minZ = 999f,
		maxX = 0f,
		maxY = 0f,
		maxZ = 0f;

	/**
	 * Both radii are multiplied by the view scale in centerAndScale.
	 */
	float atomRadius = 5;
	float spaceFillRadius = 1;

    String title;

	/**
	 * Copied from the app's checkboxes at the start of every update.
	 */
	boolean
		showSpheres,
		fogEnabled,
		whiteBackground,
		ballsOnly;
	
	JVIRUS app;

	// ==============================
	// TOOL SUBROUTINES
	// ==============================

	public MoleculeCanvas( JVIRUS a )
	{
		screenGraphics = getGraphics();
		app = a;
		setBackground(Color.black);
	}

	public void drawCircle( Graphics2D g,
	float x,
	float y,
	float r )
	{
		// Converts center and radius to the bounding box drawOval expects; the casts truncate
		// toward zero.
		g.drawOval( (int) (x-r), (int) (y-r), (int)(2*r), (int)(2*r) );
	}

	public void fillCircle( Graphics2D g,
	float x,
	float y,
	float r )
	{
		g.fillOval( (int)(x-r), (int)(y-r), (int)(2*r), (int)(2*r) );
	}

	float square( float x ) { return x*x; }
	float squareRoot( float x ) { return (float) Math.sqrt(x); }
	float cosine( double x ) { return (float) Math.cos(x); }
	float sine( double x ) { return (float) Math.sin(x); }
	float absolute( double x ) { return (float) Math.abs(x); }
	float arcCosine( double x ) { return (float) Math.acos(x); }

	/**
	 * Each element must be a float[] holding at least x, y, z and type.
	 */
	public void setMolecule( Vector v )
	{

		// Starting from the extreme values lets the first atom set both bounds on every axis.
		minX = Float.MAX_VALUE; minY = Float.MAX_VALUE; minZ = Float.MAX_VALUE;
		maxX = -Float.MAX_VALUE; maxY = -Float.MAX_VALUE; maxZ = -Float.MAX_VALUE;

		atoms = new float[ v.size() ][ 3+3 ];
		for ( int i=0; i<v.size(); ++i )
		{
			float[] coords = (float[]) v.elementAt(i);
			for (int j=0; j<4; ++j )
				atoms[i][j] = coords[j];

			// Rows are reordered by sorting later, so the load index is kept here for bond lookup.
			atoms[i][5] = i; // store atom ID

			if ( atoms[i][0] < minX ) minX = atoms[i][0];
			if ( atoms[i][0] > maxX ) maxX = atoms[i][0];
			if ( atoms[i][1] < minY ) minY = atoms[i][1];
			if ( atoms[i][1] > maxY ) maxY = atoms[i][1];
			if ( atoms[i][2] < minZ ) minZ = atoms[i][2];
			if ( atoms[i][2] > maxZ ) maxZ = atoms[i][2];
		}

		// centerAndScale reads the canvas size, so the scale depends on the size at the time of
		// loading.
		centerAndScale();
		repaint();

	}

	void centerAndScale()
	{
		// ----------------------------
		// Centers the molecule around
		// the origin and sets initial
		// molecule scale to 30% of the
		// smaller view dimension
		// ----------------------------

		float x = (float) ( (maxX-minX)/2.0 );
		// The half extent h is used as value - (max - h), which subtracts the midpoint: for x from
		// 2 to 10, h is 4, so 10 maps to 4 and 2 maps to -4.
		float y = (float) ( (maxY-minY)/2.0 );
		float z = (float) ( (maxZ-minZ)/2.0 );
		for (int i=0; i < atoms.length; ++i) {
			atoms[i][0] = x + atoms[i][0] - maxX;
			atoms[i][1] = y + atoms[i][1] - maxY;
			atoms[i][2] = z + atoms[i][2] - maxZ;
		}
		minX = -x; maxX = x;
		minY = -y; maxY = y;
		minZ = -z; maxZ = z;
	
		// Maps the larger of the y and z half extents to 30% of the smaller view side: a 400x300
		// canvas with maxY 5 and maxZ 2 gives r = 300/5*0.3 = 18, so y spans ±90 pixels.
		float r = Math.min( 
			getSize().height,
			getSize().width
		) / Math.max( maxY, maxZ ) * 0.3f;
		for (int i=0; i < atoms.length; ++i) {
			atoms[i][0] = r * atoms[i][0];
			atoms[i][1] = r * atoms[i][1];
			atoms[i][2] = r * atoms[i][2];
		}
		minX = r*minX; maxX = r*maxX;
		minY = r*minY; maxY = r*maxY;
		minZ = r*minZ; maxZ = r*maxZ;
		
		// Initial back-to-front ordering, which update relies on for painting order.
		atoms = 	sortByX(	// make sure x's are sorted from neg to pos
			atoms, 0, atoms.length-1
		);
	
		// The perspective distance is five times the largest scaled half extent: with half extents
		// 90, 36 and 50 it is 450.
		viewDistance = 5 * Math.max( Math.max( (int) maxX, (int) maxY ) , (int) maxZ );
		frontX = 300 ;
	
		// Radii scale by the same factor as the coordinates, so their size relative to the atoms
		// stays the same.
		spaceFillRadius = spaceFillRadius*r;
		atomRadius = atomRadius*r;
	}

	/**
	 * In-place Hoare-style quicksort on column 0 between iLo and iHi inclusive. It swaps whole
	 * six-column rows and returns the same array.
	 */
	float[][] sortByX( 
			float[][] a,
			int iLo,
			int iHi )
	{

		// --- Quicksort algorithm ---

		int
		lo = iLo,
		hi = iHi ; 
		float
		pivot,
		temp[] = new float[6];

		// Get/save important elements as pivot
		pivot = a[ ( lo+hi )/2 ][0] ;

		// Search from both ends to partion
		while ( true )
		{
			// find the next x[i] that must go to the right sub-arr
			while ( a[lo][0] < pivot )
				lo++ ;

			// find next x[i] that must go to the left sub-arr
			while ( pivot < a[hi][0] )
				hi-- ;

			// Equal keys are swapped too, and both pointers advance, so every pass moves them
			// toward each other and the loop ends.
			if ( lo <= hi )
			{
				for (int i=0; i< 6; ++i) temp[i] = a[lo][i] ;   // do swap
				for (int i=0; i< 6; ++i) a[lo][i] = a[hi][i] ;  // from lo
				for (int i=0; i< 6; ++i) a[hi][i] = temp[i] ;   // to hi
				lo++ ;  // set up for next scan 
				hi-- ;
			}
			if ( lo > hi ) break ;
		}

		// Recursive call to sort sub-arrs
		if ( iLo < hi ) a = sortByX( a, iLo, hi ) ;
		// After partitioning, rows iLo..hi are at most the pivot and rows lo..iHi are at least the
		// pivot.
		if ( lo  < iHi ) a = sortByX( a, lo, iHi ) ;

		return a ;

	}

	// ==============================
	// ROTATE AND ZOOM
	// ==============================

	public void rotateAxis(
	int axisID,
	float degs,
	int axisMode )
	{

		int numTurns = (int) (360 / degs);

		// Rotation about x leaves column 0 unchanged, so the depth order still holds and no sort
		// is needed.
		if ( (axisID == 1) && (axisMode == 0) ) { // wigwag
			atoms = rotateAtoms( atoms, 1, degs, 0 ) ;
			repaint();

		}

		else if ( (axisID == 2) && (axisMode == 0) ) { // Yaw
			// Rotations about y and z change x, so the rows are re-sorted before painting.
			atoms = rotateAtoms( atoms, 2, degs, 0 ) ;
			atoms = 	sortByX(	// make sure x's are sorted from neg to pos
				atoms, 0, atoms.length-1
			);
			repaint();
		}

		else if ( (axisID == 3) && (axisMode == 0) ) { // Tumble
			atoms = rotateAtoms( atoms, 3, degs, 0 ) ;
			atoms = 	sortByX(	// make sure x's are sorted from neg to pos
				atoms, 0, atoms.length-1
			);
			repaint();
		}

	}

	/**
	 * Rotates every row in place about the given axis through the origin and records the new
	 * frontX; stereoMode does not change the result.
	 */
	float[][] rotateAtoms(
	float a[][],
	int axisID,
	float degs,
	int stereoMode )
	{
		// --------------------------------------
		// Rotates atoms relative to the specified
		// axis centered on the origin
		//---------------------------------------
		float g[][] = new float[3][3];
		float s = degs * degToRad;
		float c = cosine(s);
		s = sine(s);
		float j[] = new float[3];
		// The low start value lets the loop below record the largest new x.
		frontX = -9999;

		// --- define transform matrix ---
		if (axisID == 1) // about x axis
		{
			g[0][0] = 1; g[1][0] = 0; g[2][0] = 0;
			g[0][1] = 0; g[1][1] = c; g[2][1] = s;
			// Row ii of g gives output component ii, so for axis 1 y' = c*y - s*z and z' = s*y +
			// c*z: at 90 degrees, (0,1,0) becomes (0,0,1).
			g[0][2] = 0; g[1][2] =-s; g[2][2] = c;
		}
		else if (axisID == 2) // about y axis
		{
		    g[0][0] = c; g[1][0] = 0; g[2][0] = s;
		    g[0][1] = 0; g[1][1] = 1; g[2][1] = 0;
		    g[0][2] =-s; g[1][2] = 0; g[2][2] = c;
		}
		else if (axisID == 3) // about z axis
		{
		    g[0][0] = c; g[1][0] =-s; g[2][0] = 0;
			g[0][1] = s; g[1][1] = c; g[2][1] = 0;
			g[0][2] = 0; g[1][2] = 0; g[2][2] = 1;
		}
		for (int i=0; i < atoms.length; ++i)
		{
			// init resulting vector
			for (int ii=0; ii<3; ++ii) j[ii] = 0;

			// apply transform to vector
			for (int ii=0; ii<3; ++ii) {
				for (int jj=0; jj<3; ++jj) 
					j[ii] += g[ii][jj] * a[i][jj];
			}

			// The result is built in j first, so every component is computed from the row's
			// unrotated values.
			for (int ii=0; ii<3; ++ii) a[i][ii] = j[ii];
			// update frontX
			if ( j[0] > frontX ) frontX = j[0];

		} // atoms

		return a;

	}


	float vectorLength( float[] v )
	{
		return squareRoot( square(v[0]) + 
			square(v[1]) +
			square(v[2]) 
		);
	}

	float atomDistance(
	int i1,
	int i2 )
	{

		// Euclidean distance between two row positions, not between atom IDs.
		return squareRoot( square(atoms[i1][0]-atoms[i2][0])+
			square(atoms[i1][1]-atoms[i2][1])+
			square(atoms[i1][2]-atoms[i2][2])
		);

	}

	/**
	 * Draws the bonds of the atom at row i whose flag is still 1. Its screen point (x1,y1) comes
	 * from update, and the partner is found only in rows i onward, so each bond is drawn from its
	 * rear end.
	 */
	void drawBondsFrom(
	Graphics2D g,
	int i,
	float b[],
	float x1,
	float y1,
	float dFactor,
	float scaleFactor,
	int cX,
	int cY,
	int sOffset,
	float aRadius )
	{
		float
		x2 = 0,
		y2 = 0,
		x3 = 0,
		y3 = 0,
		arrowLength,
		tangentLength,
		shrink;
		int atom2=0, j=0 ;
		boolean drawIt ;
		float distanceA, distanceB;
		float[] delta = new float[3];

		int atom1 = (int) b[5];
		int cR = app.backColor.getRed() ;
		int cG = app.backColor.getGreen() ;
		int cB = app.backColor.getBlue() ;

		// the last 30 bonds are the cage edges
		int numberOfEdges = 30 	;
		// With cageBox checked the loop runs over the 30 cage rows as well; unchecked, they are
		// excluded.
		if ( (app.cageBox.getState()) ) numberOfEdges = 0 ;
		int startingEdge = bonds.length-30 ;
		for (int iBond=0; iBond < bonds.length-numberOfEdges; ++iBond)
		{
			if (
			( (atom1==bonds[iBond][0]) || (atom1==bonds[iBond][1]) ) &&
			(bonds[iBond][2]==1)
			) {

				if ( atom1 == bonds[iBond][0]  ) {
					atom2 = bonds[iBond][1];
				}
				else if ( atom1 == bonds[iBond][1]  ) {
					atom2 = bonds[iBond][0];
				}

				// A partner at an earlier row was processed before this row, and its search
				// reached this row, so that bond is already flagged 0.
				for (int i2=i; i2<atoms.length; ++i2)
				{
					if ( atoms[i2][5] == atom2 ) {

						drawIt = true ;
						if ( !app.displayFlags[2] ) {
							distanceA = absolute( atoms[i2][0] - frontX ) ;
							// Orthographic: y maps to screen x, and z is negated because screen y
							// grows downward.
							x2 = centerX + atoms[i2][1]*scaleFactor + cX + sOffset ;
							y2 = centerY - atoms[i2][2]*scaleFactor + cY ;
						}
						else { // use perspective
							distanceA = absolute( atoms[i2][0] - frontX ) ;
							// Perspective divides by (dFactor+distance): with dFactor 450 and
							// distance 90, coordinates shrink by 450/540, about 0.83.
							x2 = centerX +
							atoms[i2][1]*dFactor/(dFactor+distanceA)   * scaleFactor    + cX + sOffset ;
							y2 = centerY +
							-atoms[i2][2]*dFactor/(dFactor+distanceA)   * scaleFactor    + cY ;
						}

						if ( drawIt )
						{

							// Moves the bond start toward the partner so that it leaves from the
							// circle's outline. The angle between the bond and the x axis comes
							// from acos, and the offset is atan(angle)*aRadius, scaled by 0.8
							// unless the bond lies within 0.03 rad of the screen plane.
							if ( whiteBackground && showSpheres )
							{
								// start the bond at the sphere's outline
								delta[0] = atoms[i2][0] - b[0] ;
								delta[1] = atoms[i2][1] - b[1] ;
								delta[2] = atoms[i2][2] - b[2] ;
								arrowLength = vectorLength( delta ) ;
								if ( arrowLength != 0 ) arrowLength = (float) 
									Math.acos( delta[0] / arrowLength ) ;
								tangentLength = (float) Math.atan(arrowLength)*aRadius ; 

								shrink = 0.8f ;
								distanceB = squareRoot( square(x2-x1) + square(y2-y1) ) ;
								if ( absolute(arrowLength - ((float)Math.PI/2)) < 0.03 ) shrink = 1 ;
								x3 = x1 + (x2-x1)/distanceB * tangentLength * (shrink) ;
								y3 = y1 + (y2-y1)/distanceB * tangentLength * (shrink) ;

							}

							if ( whiteBackground )
								g.setColor( Color.black ) ;
							else
							{ // depth shading:
								// Shades by the partner's depth; cage edges switch to the front
								// color, and in fog mode their factor becomes 1-1/f.
								arrowLength = depthShade( distanceA, frontX, 2 ) ;
								if ( iBond >= startingEdge ) {
									cR = app.frontColor.getRed() ;
									cG = app.frontColor.getGreen() ;
									cB = app.frontColor.getBlue() ;
									if ( fogEnabled ) arrowLength = 1-(1/arrowLength) ;
								}
								// absolute lets negative factors give positive channels, and min
								// keeps each channel within Color's 0 to 255 range.
								int red = (int) Math.min( 
									255, absolute( cR*arrowLength )
								) ;
								int green = (int) Math.min(
									255, absolute( cG*arrowLength )
								) ;
								int blue = (int) Math.min(
									255, absolute( cB*arrowLength )
								) ;
								g.setColor( 
									new Color( red, green, blue ) 
								) ;
							}
							// Cage edge width comes from sizeScrollbar and bond width from
							// detailScrollbar.
							if ( iBond >= startingEdge ) {
								g.setStroke(new BasicStroke(app.sizeScrollbar.getValue())) ;
							} else {
								g.setStroke(new BasicStroke(app.detailScrollbar.getValue())) ;
							}
							if ( whiteBackground && showSpheres && iBond < startingEdge ) {
								// shorten corresponding bonds
								g.drawLine( (int)x3, (int)y3, (int) x2, (int) y2) ;
							} else {
								// full edge
								g.drawLine( (int)x1, (int)y1, (int) x2, (int) y2) ;
							}
						}

						// Clearing the flag keeps the partner's row from drawing this bond again;
						// update sets all flags back to 1 before each eye.
						bonds[iBond][2] = 0; // mark edge as drawn

					}
				}

			}
		} // bonds

	}

	float[] normalizeVector(
	float v[] )
	{
		float s = squareRoot( 
			square(v[0]) + 
			square(v[1]) + 
			square(v[2]) 
		);
		float[] n = new float[3];
		// A zero vector is returned as zero instead of dividing by zero.
		if ( s == 0 )
		{
			n[0] = 0;
			n[1] = 0;
			n[2] = 0;
		}
		else
		{
			n[0] = v[0]/s ;
			n[1] = v[1]/s ;
			n[2] = v[2]/s ;
		}
		return n;
	}

	public void paint( Graphics g )
	{
		// A quarter of the width puts each stereo image at the center of its half: the right eye
		// is drawn at width/2 + width/4.
		stereoOffset = size().width/4;
		// Painting goes through update so that every repaint uses the offscreen path.
		update(g);
	}

	public void update(Graphics g)
	{
		// Failures from showStatus are ignored so that drawing continues.
		try {
			app.showStatus("JVirusApplet (c) J.Doe, 2010") ;
		}
		catch ( Exception e ) { } ;

		int numEyes = 1;
		int eye = 1;
		Color whiteSphereColor ;
		float x1=0,y1=0;
		// This local shadows the field; it stays 0 in mono, and in stereo it is copied from the
		// field for each eye.
		int stereoOffset=0;
		float dFactor = viewDistance;
		int[][] edges = new int[ 8 ][2];
		float scaleFactor;
		float radiusScale;
		int i=0;
		int drawIt = 1;
		float baseRadius;
		float aRadius;
		float distanceA;
		int sWidth = size().width;
		int sHeight= size().height;
		Color backgroundColor = Color.black;

		ballsOnly = app.packedBox.getState();
		fogEnabled = app.invertBox.getState();
		whiteBackground = app.drawingBox.getState();
		showSpheres = app.sitesBox.getState();
		centerX = size().width/2;
		centerY = size().height/2;

		// The early exit happens before bonds is dereferenced, so an empty canvas needs no bonds.
		if ( (atoms == null) || (atoms.length<1 ) )
		{
			g.setColor( backgroundColor ); // revert to black on early exit from canvas
			g.fillRect( 0, 0, sWidth, sHeight );
			return;
		}
		// create offscreen bitmap
		offscreenImage = (BufferedImage)this.createImage(sWidth,sHeight);
		offscreenGraphics = (Graphics2D) offscreenImage.getGraphics();
		whiteSphereColor  = Color.lightGray ;
		// The background is white in white-background mode and also in fog mode.
		if ( !whiteBackground && !fogEnabled )
			backgroundColor = Color.black;
		else
			backgroundColor = Color.white;

		// --- Black out the drawing area ---
		offscreenGraphics.setColor( backgroundColor );
		offscreenGraphics.fillRect( 0, 0, sWidth, sHeight );
		offscreenGraphics.setColor( Color.gray );
		String buffer = title + "  " + Integer.toString(atoms.length) +
			" sites, " + 
			Integer.toString(bonds.length-30) + " bonds" ;
		drawCenteredString( offscreenGraphics, buffer, centerX, 15 );

		if( app.smoothedBox.getState() )
		offscreenGraphics.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON ) ;

		// --- set atom & view parameters ---
		scaleFactor = (float) (0.01*zoom);
		// Stereo shrinks the scale to 60% so that two images fit side by side.
		if ( app.displayFlags[3] ) { // stereo
			numEyes = 2;
			scaleFactor = scaleFactor*0.6f;
		}
		radiusScale = zoomFactor*scaleFactor;
		baseRadius = atomRadius;
		if ( ballsOnly )
			baseRadius = spaceFillRadius;

		// --- draw atoms + edges, 2 eyes ---
		for (eye=1; eye <= numEyes; ++eye) // draw a single cycle for mono
		{

			// clipRect intersects with the current clip, so without this reset the second eye's
			// left-half clip would intersect the first eye's right half and leave nothing visible.
			if (numEyes > 1) // stereo
				offscreenGraphics.setClip( 0,0, sWidth, sHeight ); // reset clip rect

			if ( (app.displayFlags[3]) && (eye == 1) ) {
				// --- draw right eye ---
				atoms = rotateAtoms( atoms, 3, 2.5f, 1 );
				stereoOffset = this.stereoOffset;
				offscreenGraphics.clipRect( sWidth/2,0, sWidth/2, sHeight ); // clip right image
			}
			if ( (app.displayFlags[3]) && (eye == 2) ) {
				// --- draw left eye ---
				atoms = rotateAtoms( atoms, 3, -2.5f, 1 );
				// Negates the field's value, so the left image is centered at width/4.
				stereoOffset = -stereoOffset;
				offscreenGraphics.clipRect( 0,0, sWidth/2, sHeight ); // clip left image
			}
			// Every bond becomes pending again, so each eye draws all of them.
			for (i=0; i<bonds.length; ++i) bonds[i][2] = 1;
			for (i=0; i<atoms.length; ++i)
			{
				int type = (int) atoms[i][3];

				distanceA = absolute( atoms[i][0] - frontX ) ;
				if ( !app.displayFlags[2] ) {
					aRadius = baseRadius*radiusScale + 1 ;
					x1 = centerX + atoms[i][1]*scaleFactor      + offsetX + stereoOffset ;
					y1 = -atoms[i][2]*scaleFactor      + centerY + offsetY ;
				}
				else { // use perspective
					// Radii shrink with 2*distance, faster than positions do: with dFactor 450 and
					// distance 90, the radius factor is 450/630. The added 1 keeps every radius at
					// 1 or more.
					aRadius = baseRadius*radiusScale*dFactor/
						(dFactor+2*distanceA)             + 1 ;
					x1 = centerX + atoms[i][1]*dFactor/(dFactor+distanceA)
						* scaleFactor        + offsetX + stereoOffset ;
					y1 = centerY + 
						-atoms[i][2]*dFactor/(dFactor+distanceA) * scaleFactor        + offsetY ;
				}

				// Only atoms whose load index is above 11 get a circle.
				if ( (atoms[i][5] > 11) && (showSpheres || ballsOnly) )
				{
					Color basisColor = app.backColor ;
					int
		 			r = basisColor.getRed(),
		 			g1 = basisColor.getGreen(),
		 			b = basisColor.getBlue();
					Color gg ;
		 			float basis = depthShade( distanceA, frontX, 1 );
		 			r = (int) Math.min( 
						255, absolute( r*basis )
		 			);
		 			g1 = (int) Math.min(
						255, absolute( g1*basis )
		 			);
		 			b = (int) Math.min(
						255, absolute( b*basis )
		 			);
					gg = new Color( r, g1, b ) ;
					offscreenGraphics.setColor( gg );
					// In white-background mode the shaded fill is overridden by white, and the
					// outline below becomes black.
					if ( whiteBackground )
						offscreenGraphics.setColor( Color.white );
					fillCircle( offscreenGraphics, x1, y1, (int)aRadius ) ;
					// draw outline
					if ( !fogEnabled )
						offscreenGraphics.setColor( gg.darker() ) ;
					else
						offscreenGraphics.setColor( whiteSphereColor );
					if ( whiteBackground )
						offscreenGraphics.setColor( Color.black ) ;
					offscreenGraphics.setStroke(new BasicStroke((float) 1.0));
					drawCircle( offscreenGraphics, x1, y1, (int)aRadius ) ;
				}

				// Bonds are skipped entirely in balls-only mode.
				if ( !ballsOnly )
					drawBondsFrom(
						offscreenGraphics, i, atoms[i],
						x1, y1, dFactor,
						scaleFactor, offsetX, offsetY, stereoOffset, aRadius
					);

			} // atoms

		} // eyes

		// Copies the finished frame to the screen in a single call.
		g.drawImage( offscreenImage, 0, 0, this );

	}

	private float depthShade( float x, float width, int mode )
	{
	// ------------------------------
	// return shading factor over x;
	// mode 1 is used for sites,
	// mode 2 for bonds
	// ------------------------------
		if ( !fogEnabled )
			x = 1 - 0.8f*x/(2*width);
		else 
		{
			if ( mode == 1 )
				x = 1 - ( 1-0.8f*x/(2*width) ) // adapt to fog mode
			;
			else
				x = 1 - ( 1-0.8f*x/(2*width) ) // adapt to fog mode
			;
		}
	 	return x;
	}

	private void drawCenteredString( Graphics2D g,
		String s,
		double x, double y )
	{
		// x is the horizontal center and y the baseline; the width is halved with integer
		// division.
		g.drawString( s, (int) (x - g.getFontMetrics().stringWidth(s)/2), (int) y );

	}

	public void fitToView()
	{
		// Picks the zoom at which the y extent fills 90% of the width and the z extent 85% of the
		// height, whichever is smaller: width 400 over extent 200 gives 1.8, height 300 over
		// extent 100 gives 2.55, so zoom is 180.
		zoom = (int) ( 100 * Math.min(
			0.90f * size().width/(maxY-minY),
			0.85f * size().height/(maxZ-minZ)
		));
		// Saving the zoom makes the next META drag start from the fitted value.
		savedZoom = zoom;
		repaint();
	}

	public boolean handleEvent( Event e )
	{

		if ( e.clickCount == 2 ) // double click
		{
			fitToView();
			return true;
		}
		if ( e.id == Event.MOUSE_DOWN )
		{

			lastDragX = e.x;
			lastDragY = e.y;
			pressX = e.x;
			pressY = e.y;

		}
		else if ( e.id == Event.MOUSE_DRAG )
		{
			switch ( e.modifiers )
			{
				case Event.META_MASK:
					// One percent per pixel of vertical drag from the press point; abs keeps the
					// zoom non-negative.
					zoom = Math.abs(
						savedZoom + (e.y-pressY)/1
					);
					repaint();
					return true;

				default: // single rotate:
					if (app.displayFlags[0])
					{
						// 360 degrees per canvas width, measured from the last drag point: on a
						// 400-pixel canvas, a 10-pixel move gives 9 degrees.
						float yElevation =
							(-e.y+lastDragY)*360.0f/size().width;
						float xElevation =
							(-e.x+lastDragX)*360.0f/size().width;

						// Moves under 0.1 degrees are ignored; horizontal drags rotate about z and
						// vertical drags about y.
						if (absolute(xElevation) > 0.1)
						atoms = rotateAtoms(
							atoms, 3, xElevation, 0
						);
						if (absolute(yElevation) > 0.1)
						atoms = rotateAtoms(
							atoms, 2, yElevation, 0
						);

						// Re-sorting happens only above 0.25 degrees, so smaller steps can leave
						// the depth order slightly stale until a larger move.
						if (
							( absolute(yElevation) > 0.25)||
							( absolute(xElevation) > 0.25)
						 ) {
							atoms = sortByX(
								atoms, 0, atoms.length-1
							);
						}

						// Updating the last point makes each drag event rotate only by its own
						// movement.
						lastDragX = e.x;
						lastDragY = e.y;

						if ( (absolute(yElevation) > 0.01) ||
							(absolute(xElevation) > 0.01) )
							repaint();
					}// single rotate 
					return true;
			}
		}
		else if ( e.id == Event.MOUSE_UP ) // mouse button released
		{
			switch( e.modifiers )
			{
				case Event.META_MASK:
					savedZoom = zoom;
					savedStereoOffset = stereoOffset;
					repaint();
					return true;
				default:
					savedOffsetX = offsetX;
					savedOffsetY = offsetY;
					repaint();
					return true;
			}
		}
		// Returning false leaves unhandled events to AWT's default handling.
		return false;
	}

}
