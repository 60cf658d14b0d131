import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Vector;

/**
 * Canvas that draws a molecule's points and bonds with depth shading, in orthographic or
 * perspective view and optionally as a side-by-side stereo pair. Column 0 of points is depth, with
 * larger x nearer the viewer.
 */
class MoleculeView extends Canvas {

    Graphics offscreenGraphics;
    Graphics2D graphics2D;
    BufferedImage offscreenImage;

    int offsetX, offsetY, savedOffsetX, savedOffsetY;
    int pressX, pressY;
    Dimension size;
    byte mode;

    int centerX, centerY; // x and y coords for center of the canvas

    float DEG_TO_RAD = (float) Math.PI / (float) 180.0; // utility value to convert from degrees to radians

    float[][] points; // will hold x, y, z coords for nodes after conversions
    // ie. points[3][1] will be the Y coordinate of point 3.
    // the last variable on each node is the order in which the node appeared in the input ( 0 to N )

    int dragX = 0; // Keeps last drag position
    int dragY = 0; // Keeps last drag position
    float scale = 1f; // will be used for scaling the size of the molecule

    int maxExtent; // five times the largest extent of the centered molecule, used for depth effect
    int zoom = 100;
    int savedZoom = 100;
    float maxDepth; // will hold the largest x value after the last rotation, used for depth effect
    int shift, savedShift;

    int[][] bonds; // Bond data ( containing the index of each point in 'points' and a status variable (0=drawn,1=not) for each point.

    // these are for calculating the center of each molecule according to the data
    // they are reset by setPoints.
    float minX = 999f, minY = 999f, minZ = 999f; // find min x, y, z
    float maxX = 0f, maxY = 0f, maxZ = 0f; // find max x, y, z

    float atomRadius = 5f;
    float baseRadius = 1f;

    String title;

    boolean colorByDepth;
    boolean invertShading;
    boolean printMode;
    boolean hideBonds;

    JVIRUS applet;

    public MoleculeView( JVIRUS applet ) {
        offscreenGraphics = getGraphics();
        this.applet = applet;
        setBackground( Color.black );
    }


    public void drawCircle( Graphics2D g, float x, float y, float radius ) {
        g.drawOval( ( int ) ( x - radius ), ( int ) ( y - radius ), ( int ) ( radius * 2f ), ( int ) ( radius * 2f ) );
    }


    public void fillCircle( Graphics2D g, float x, float y, float radius ) {
        g.fillOval( ( int ) ( x - radius ), ( int ) ( y - radius ), ( int ) ( radius * 2f ), ( int ) ( radius * 2f ) );
    }


    float square( float n ) {
        return n * n;
    }


    float sqrt( float n ) {
        return ( float ) Math.sqrt( n );
    }


    float cos( double n ) {
        return ( float ) Math.cos( n );
    }


    float sin( double n ) {
        return ( float ) Math.sin( n );
    }


    float abs( double n ) {
        return ( float ) Math.abs( n );
    }

    float acos( double n ) {
        return ( float ) Math.acos( n );
    }



    /**
     *  Receive a vector of nodes, fills array, centers and repaints
     */
    public void setPoints( Vector vector ) {
        minX = Float.MAX_VALUE;
        minY = Float.MAX_VALUE;
        minZ = Float.MAX_VALUE;
        maxX = -Float.MAX_VALUE;
        maxY = -Float.MAX_VALUE;
        maxZ = -Float.MAX_VALUE;

        points = new float[ vector.size() ][ 6 ]; // x, y, z, a fourth input value, an unused slot and the original index

        for ( int i = 0; i < vector.size(); i++ ) {
            // Load the point to the var
            float[] p = ( float[] ) vector.elementAt( i );

            for ( int k = 0; k < 4; k++ ) {
                points[ i ][ k ] = p[ k ];
            }
            // add the last field to store the vertex node number
            points[ i ][ 5 ] = i;

            // Find the minimum X point
            if ( points[ i ][ 0 ] < minX )
                minX = points[ i ][ 0 ];
            // Find the maximum X point
            if ( points[ i ][ 0 ] > maxX )
                maxX = points[ i ][ 0 ];

            // Find the minimum Y point
            if ( points[ i ][ 1 ] < minY )
                minY = points[ i ][ 1 ];
            // Find the maximum Y point
            if ( points[ i ][ 1 ] > maxY )
                maxY = points[ i ][ 1 ];

            // Find the minimum Z point
            if ( points[ i ][ 2 ] < minZ )
                minZ = points[ i ][ 2 ];
            // Find the maximum Z point
            if ( points[ i ][ 2 ] > maxZ )
                maxZ = points[ i ][ 2 ];
        }

        centerAndScale();
        repaint();
    }


    void centerAndScale() {
        // Computes the center of the molecule
        // and translates all points so the center
        // is at the origin

        float halfX = ( float ) ( ( maxX - minX ) / 2.0 );
        float halfY = ( float ) ( ( maxY - minY ) / 2.0 );
        float halfZ = ( float ) ( ( maxZ - minZ ) / 2.0 );

        // Translate all points to origin
        for ( int i = 0; i < points.length; i++ ) {
            // halfX, halfY and halfZ hold half of each extent. Adding the half-extent and
            // subtracting the maximum puts the midpoint at the origin: for x from 2 to 10, halfX is
            // 4, so 2 maps to -4 and 10 maps to 4.
            points[ i ][ 0 ] = ( halfX + points[ i ][ 0 ] ) - maxX;
            points[ i ][ 1 ] = ( halfY + points[ i ][ 1 ] ) - maxY;
            points[ i ][ 2 ] = ( halfZ + points[ i ][ 2 ] ) - maxZ;
        }

        // Update the min and max extents for the model
        minX = -halfX;
        maxX = halfX;
        minY = -halfY;
        maxY = halfY;
        minZ = -halfZ;
        maxZ = halfZ;

        // Scale all points
        float newScale = Math.min( getSize().height, getSize().width ) / Math.max( maxY, maxZ );
        // This fits the larger Y or Z half-extent (the two screen axes) into 30% of the shorter
        // canvas side. A 400x300 canvas with half-extent 10 gives 300 / 10 * 0.3 = 9; a zero-sized
        // canvas gives 0.
        newScale *= 0.3f;
        for ( int i = 0; i < points.length; i++ ) {
            points[ i ][ 0 ] = points[ i ][ 0 ] * newScale;
            points[ i ][ 1 ] = points[ i ][ 1 ] * newScale;
            points[ i ][ 2 ] = points[ i ][ 2 ] * newScale;
        }

        // Update the min and max extents for the model
        minX *= newScale;
        maxX *= newScale;
        minY *= newScale;
        maxY *= newScale;
        minZ *= newScale;
        maxZ *= newScale;

        // Sort the points by their x value
        points = quickSort( points, 0, points.length - 1 );

        // multiply the maximum extent of the molecule by 5 to get the perspective setting.
        maxExtent = 5 * Math.max( Math.max( ( int ) maxX, ( int ) maxY ), ( int ) maxZ );
        // Rows are now in ascending x. x serves as depth, with the largest x frontmost, so drawing
        // in this order paints back to front. maxDepth stays 300 until the next rotateMatrix call
        // sets it to the largest x.
        maxDepth = 300;

        baseRadius *= newScale;
        atomRadius *= newScale;
    }


    /**
     * Hoare-style quicksort on column 0, ascending, that swaps whole six-value rows in place and
     * returns the array it received. The range must hold at least one row, since the pivot is read
     * before any bounds check.
     */
    float[][] quickSort( float[][] n, int start_num2, int end_num2 ) {
        // this rearranges the array according to the x values
        // of each row of the main array.
        float[] a = new float[ 6 ];
        int start_num = start_num2;
        int end_num = end_num2;
        float first = n[ ( start_num + end_num ) / 2 ][ 0 ];

        do {
            while ( n[ start_num ][ 0 ] < first )
                start_num++;

            while ( first < n[ end_num ][ 0 ] )
                end_num--;

            if ( start_num <= end_num ) {
                for ( int i = 0; i < 6; i++ )
                    a[ i ] = n[ start_num ][ i ];
                for ( int i = 0; i < 6; i++ )
                    n[ start_num ][ i ] = n[ end_num ][ i ];
                for ( int i = 0; i < 6; i++ )
                    n[ end_num ][ i ] = a[ i ];
                start_num++;
                end_num--;
            }
        } while ( start_num <= end_num );

        if ( start_num2 < end_num )
            n = quickSort( n, start_num2, end_num );

        if ( start_num < end_num2 )
            n = quickSort( n, start_num, end_num2 );

        return ( n );
    }


    public void rotate( int mode, float incr, int direction ) {
        // rotates only when direction is 0
        int count = ( int ) ( 360f / incr );
        // Mode 1 turns about the x axis and leaves x unchanged, so the x order survives and no
        // re-sort is needed; modes 2 and 3 change x and must re-sort. Nothing happens unless
        // direction is 0.
        if ( mode == 1 && direction == 0 ) {
            points = rotateMatrix( points, 1, incr, 0 );
            repaint();
        } else if ( mode == 2 && direction == 0 ) {
            points = rotateMatrix( points, 2, incr, 0 );
            points = quickSort( points, 0, points.length - 1 );
            repaint();
        } else if ( mode == 3 && direction == 0 ) {
            points = rotateMatrix( points, 3, incr, 0 );
            points = quickSort( points, 0, points.length - 1 );
            repaint();
        }
    }


    /**
     * Multiplies the first three values of each row by the matrix in place and returns p. It walks
     * points.length, so p must be points or at least as long. maxDepth ends as the largest new x.
     * A mode other than 1 to 3 leaves the matrix all zero and moves every point to the origin.
     */
    float[][] rotateMatrix( float[][] p, int mode, float deg, int stereoMode ) {
        // stereoMode is 1 when called from update() for the stereo pair and 0 otherwise;
        // it does not change the result.

        float theta = deg * DEG_TO_RAD;
        float cosT = cos( theta );
        float sinT = sin( theta );

        float[][] rotateMatrix = new float[ 3 ][ 3 ];
        float[] rotateVector = new float[ 3 ];

        // maxDepth is used for calculating depth effect
        // reset maxDepth before the comparison
        maxDepth = -9999f;

        // Mode 1 turns in the y-z plane, about the x axis.
        if ( mode == 1 ) {
            rotateMatrix[ 0 ][ 0 ] = 1f;
            rotateMatrix[ 1 ][ 0 ] = 0f;
            rotateMatrix[ 2 ][ 0 ] = 0f;
            rotateMatrix[ 0 ][ 1 ] = 0f;
            rotateMatrix[ 1 ][ 1 ] = cosT;
            rotateMatrix[ 2 ][ 1 ] = sinT;
            rotateMatrix[ 0 ][ 2 ] = 0f;
            rotateMatrix[ 1 ][ 2 ] = -sinT;
            rotateMatrix[ 2 ][ 2 ] = cosT;
        }

        else if ( mode == 2 ) {
            // Mode 2 turns in the x-z plane, about the y axis.
            rotateMatrix[ 0 ][ 0 ] = cosT;
            rotateMatrix[ 1 ][ 0 ] = 0f;
            rotateMatrix[ 2 ][ 0 ] = sinT;
            rotateMatrix[ 0 ][ 1 ] = 0f;
            rotateMatrix[ 1 ][ 1 ] = 1f;
            rotateMatrix[ 2 ][ 1 ] = 0f;
            rotateMatrix[ 0 ][ 2 ] = -sinT;
            rotateMatrix[ 1 ][ 2 ] = 0f;
            rotateMatrix[ 2 ][ 2 ] = cosT;
        }

        else if ( mode == 3 ) {
            // Mode 3 turns in the x-y plane, about the z axis, changing both depth and horizontal
            // screen position.
            rotateMatrix[ 0 ][ 0 ] = cosT;
            rotateMatrix[ 1 ][ 0 ] = -sinT;
            rotateMatrix[ 2 ][ 0 ] = 0f;
            rotateMatrix[ 0 ][ 1 ] = sinT;
            rotateMatrix[ 1 ][ 1 ] = cosT;
            rotateMatrix[ 2 ][ 1 ] = 0f;
            rotateMatrix[ 0 ][ 2 ] = 0f;
            rotateMatrix[ 1 ][ 2 ] = 0f;
            rotateMatrix[ 2 ][ 2 ] = 1f;
        }

        // rotateVector is a 1x3 matrix.  It is multiplied by 3x3 rotateMatrix.  The result is placed in each point.
        for ( int i = 0; i < points.length; i++ ) {
            // Cleared for each point because the products are summed with +=.
            for ( int a = 0; a < 3; a++ )
                rotateVector[ a ] = 0f;
            for ( int k = 0; k < 3; k++ )
                for ( int j = 0; j < 3; j++ )
                    rotateVector[ k ] += rotateMatrix[ k ][ j ] * p[ i ][ j ];
            for ( int q = 0; q < 3; q++ )
                p[ i ][ q ] = rotateVector[ q ];

            // FIND THE FARTHEST RIGHT VERTEX
            if ( rotateVector[ 0 ] > maxDepth ) {
                maxDepth = rotateVector[ 0 ];
            }
        }
        return p;
    }


    float length( float[] v ) {
        return sqrt( square( v[ 0 ] ) + square( v[ 1 ] ) + square( v[ 2 ] ) );
    }


    float distance( int first, int second ) {
        return sqrt( square( points[ first ][ 0 ] - points[ second ][ 0 ] )
                     + square( points[ first ][ 1 ] - points[ second ][ 1 ] )
                     + square( points[ first ][ 2 ] - points[ second ][ 2 ] ) );
    }


    void drawBonds( Graphics2D g, int start, float[] p, float x1, float y1, float vertexDepth, float scale, int
                    offsetX, int offsetY, int shiftX, float baseRadius ) {
        // draws all bonds for the given vertex.
        // red, green, and blue start as the vertex color; cage bonds use the cage color instead.
        float x2 = 0f, y2 = 0f;
        float Dpx = 0f, Dpy = 0f;
        int atom = 0;
        int rN = 0;
        float[] dp = new float[ 3 ];
        int node = ( int ) p[ 5 ];
        // Cage rows are last and i only grows, so once these switch to the cage colour, every
        // later bond in the loop is a cage bond too.
        int red = applet.backColor.getRed(), green = applet.backColor.getGreen(), blue = applet.backColor.getBlue();

        int bondLength = 30;
        if ( applet.cageBox.getState() == true )
            bondLength = 0;

        int cageIndex = bonds.length - 30;
        for ( int i = 0; i < bonds.length - bondLength; i++ ) {
            // A bond is drawn only while its flag is 1 and only if its partner sits at or after
            // row start, so it is drawn from whichever end comes first in draw order. That is the
            // farther-back end, so nearer circles painted later cover the line's end. Setting the
            // flag to 0 keeps the other end from drawing it again.
            if ( ( node == bonds[ i ][ 0 ] || node == bonds[ i ][ 1 ] ) && bonds[ i ][ 2 ] == 1 ) {
                if ( node == bonds[ i ][ 0 ] ) {
                    atom = bonds[ i ][ 1 ];
                }

                else if ( node == bonds[ i ][ 1 ] ) {
                    atom = bonds[ i ][ 0 ];
                }

                // search for the bonded atom from the current point onward
                for ( int k = start; k < points.length; k++ ) {
                    // Bonds name points by input order, kept in column 5, because sorting moves
                    // rows; matching on the row index k instead would pair the wrong atoms.
                    if ( points[ k ][ 5 ] == atom ) {
                        boolean DRAW_LINE = true;

                        if ( !applet.displayFlags[ 2 ] ) {
                            // x and y coords are the same z coord.
                            Dpx = abs( points[ k ][ 0 ] - maxDepth );
                            // Screen x comes from the y column and screen y from the negated z
                            // column, because screen y grows downward; x only drives perspective
                            // and shade.
                            x2 = ( centerX + ( points[ k ][ 1 ] ) * scale ) + offsetX + shiftX;
                            y2 = ( centerY - ( points[ k ][ 2 ] ) * scale ) + offsetY;
                        } else {
                            // x and y coords are entirely dependent on depth.
                            Dpx = abs( points[ k ][ 0 ] - maxDepth );
                            // This is the same perspective factor update uses for the vertex
                            // position, so bond ends meet the circle centers.
                            x2 = centerX + points[ k ][ 1 ] * vertexDepth / ( vertexDepth + Dpx ) * scale + offsetX + shiftX;
                            y2 = centerY + -points[ k ][ 2 ] * vertexDepth / ( vertexDepth + Dpx ) * scale + offsetY;
                        }

                        if ( DRAW_LINE == true ) {
                            // Draw line from Node 1 to Node 2
                            float Dpx2 = 0, Dpy2 = 0;
                            if ( printMode && colorByDepth ) {

                                // arccos(x/r) = phi   :   arctan(y/x) = theta
                                dp[ 0 ] = ( points[ k ][ 0 ] - p[ 0 ] );
                                dp[ 1 ] = ( points[ k ][ 1 ] - p[ 1 ] );
                                dp[ 2 ] = ( points[ k ][ 2 ] - p[ 2 ] );
                                // len becomes the angle between the bond and the depth axis; a
                                // zero-length bond keeps 0.
                                float len = length( dp );
                                if ( len != 0 )
                                    len = ( float ) Math.acos( dp[ 0 ] / len );
                                float arc = ( float ) Math.atan( len ) * baseRadius;
                                float intFac = 0.8f;
                                float dist = sqrt( square( x2 - x1 ) + square( y2 - y1 ) );

                                // coincidental bond !!
                                if ( abs( len - ( float ) ( Math.PI / 2 ) ) < 0.03 ) {
                                    // Within 0.03 radians of a right angle the bond lies in the
                                    // screen plane, and the full offset is used.
                                    intFac = 1.0f;
                                }

                                // the line starts at the edge of the vertex circle instead of its center
                                float XFrac = ( ( x2 - x1 ) / ( dist ) );
                                float YFrac = ( ( y2 - y1 ) / ( dist ) );
                                Dpx2 = arc * XFrac * intFac;
                                Dpy2 = arc * YFrac * intFac;
                            }

                            if ( printMode == true )
                                g.setColor( Color.black );
                            else {
                                // scale down the brightness as the vertex gets further back
                                float Depth = shade( Dpx, maxDepth, 2 );
                                if ( i >= cageIndex ) {
                                    // cage bonds use the cage color
                                    red = applet.frontColor.getRed();
                                    green = applet.frontColor.getGreen();
                                    blue = applet.frontColor.getBlue();

                                    // when checkbox is selected, when bonds are back it makes them brighter at first
                                    if ( invertShading )
                                        Depth = 1 - ( 1 / Depth );
                                }
                                // abs and the 255 cap keep each component within the 0 to 255
                                // range the Color constructor requires. The inverted cage value 1
                                // - 1/Depth is negative: Depth 0.5 gives -1, which abs turns into
                                // full colour.
                                g.setColor( new Color( ( int ) Math.min( 255, abs( red * Depth ) ), ( int ) Math.min( 255, abs( green * Depth ) ), ( int ) Math.min( 255, abs( blue * Depth ) ) ) );
                            }

                            if ( i >= cageIndex )
                                g.setStroke( new BasicStroke( applet.sizeScrollbar.getValue() ) );
                            else
                                g.setStroke( new BasicStroke( applet.detailScrollbar.getValue() ) );

                            if ( printMode && colorByDepth && i < cageIndex ) {
                                g.drawLine( ( int ) ( x1 + Dpx2 ), ( int ) ( y1 + Dpy2 ), ( int ) ( x2 ), ( int ) ( y2 ) );
                            } else {
                                g.drawLine( ( int ) x1, ( int ) y1, ( int ) x2, ( int ) y2 );
                            }
                        }

                        // mark the bond as drawn
                        bonds[ i ][ 2 ] = 0;
                    }
                }
            }
        }
    }


    float[] normalize( float[] p ) {
        // Returns a normalized version of the input vector
        float l;
        l = sqrt( square( p[ 0 ] ) + square( p[ 1 ] ) + square( p[ 2 ] ) );
        float r[] = new float[ 3 ];
        if ( l == 0 ) {
            r[ 0 ] = 0f;
            r[ 1 ] = 0f;
            r[ 2 ] = 0f;
        } else {
            r[ 0 ] = p[ 0 ] / l;
            r[ 1 ] = p[ 1 ] / l;
            r[ 2 ] = p[ 2 ] / l;
        }
        return r;
    }


    /**
     * Called when graphics need to be repainted.
     */
    public void paint( Graphics graphics ) {
        // shift is set only here; repaint reaches update directly, so update keeps the value from
        // the last paint.
        shift = size().width / 4;
        update( graphics );
    }


    /**
     * Draws into a fresh off-screen image and copies it with one drawImage call, without clearing
     * the component first as the default update does, so frames do not flicker.
     */
    public void update( Graphics graphics ) {

        // Any exception from the status call is ignored so drawing still happens.
        try {
            applet.showStatus( "JVirusApplet (c) M.Example, 2010" );
        } catch ( Exception e ) {}

        int margin = 40;

        int count = 1;
        int pictureShift = 0;

        // perspective distance for the current frame, taken from maxExtent.
        float vertexDepth;

        int[][] anaglyphBond = new int[ 8 ][ 2 ];
        int searchID = 1;

        int width = size().width, height = size().height;

        Color color = Color.black;

        hideBonds = applet.packedBox.getState();
        invertShading = applet.invertBox.getState();
        printMode = applet.drawingBox.getState();
        colorByDepth = applet.sitesBox.getState();
        centerX = size().width / 2;
        centerY = size().height / 2;

        float scaleForAllSteps;
        if ( points == null || points.length < 1 ) {
            // clear page
            graphics.setColor( Color.black );
            graphics.fillRect( 0, 0, width, height );
            return;
        }

        vertexDepth = maxExtent;
        offscreenImage = ( BufferedImage ) createImage( width, height );
        graphics2D = ( Graphics2D ) offscreenImage.getGraphics();

        if ( invertShading || printMode ) {
            graphics2D.setColor( Color.white );
        } else {
            graphics2D.setColor( Color.black );
        }

        graphics2D.fillRect( 0, 0, width, height );
        graphics2D.setColor( Color.gray );

        // The bond count leaves out the 30 cage rows.
        drawCenteredString( graphics2D, title + "  " + Integer.toString( points.length ) + " sites, " + Integer.toString( bonds.length - 30 ) + " bonds", centerX, 15 );

        // if anti-aliasing is checked
        if ( applet.smoothedBox.getState() == true )
            graphics2D.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

        // zoom is a percentage: 100 gives 1.0, and stereo mode multiplies it by 0.6.
        scaleForAllSteps = ( float ) ( zoom * 0.01 );
        if ( applet.displayFlags[ 3 ] ) {
            // shrink the scale so the two images fit next to each other.
            // set count to 2 so paint draws twice.
            count = 2;
            scaleForAllSteps *= 0.6f;
        }
        float scale = this.scale * scaleForAllSteps;

        float radius = atomRadius;

        // when bonds are hidden, the smaller base radius is used
        if ( hideBonds )
            radius = baseRadius;

        for ( int step = 1; step <= count; step++ ) {
            // clipRect intersects with the current clip, so the clip is reset first; otherwise the
            // second image's left-half clip would meet the first's right half and nothing would
            // show.
            if ( count > 1 )
                graphics2D.setClip( 0, 0, width, height );

            // Stereo pair: the first image is turned 2.5 degrees about z and drawn in the right
            // half, a quarter width to the right; the second turns back by -2.5, restoring the
            // orientation, and is drawn in the left half. With width 800 the two centers land at
            // 600 and 200.
            if ( applet.displayFlags[ 3 ] && step == 1 ) {
                points = rotateMatrix( points, 3, 2.5f, 1 );
                pictureShift = shift;
                graphics2D.clipRect( width / 2, 0, width / 2, height );
            }
            if ( applet.displayFlags[ 3 ] && step == 2 ) {
                points = rotateMatrix( points, 3, -2.5f, 1 );
                pictureShift = -pictureShift;
                graphics2D.clipRect( 0, 0, width / 2, height );
            }

            // Mark every bond as being unprinted for the second drawing
            for ( int i = 0; i < bonds.length; i++ ) {
                // Reset so each stereo pass draws every bond again.
                bonds[ i ][ 2 ] = 1;
            }

            for ( int i = 0; i < points.length; i++ ) {
                int num = ( int ) points[ i ][ 3 ];

                float x, y; // converted coordinates for a vertex
                float pointRadius;
                float Dp = abs( points[ i ][ 0 ] - maxDepth ); // Dp is how far the vertex lies behind the frontmost one

                // Perspective divides by vertexDepth + Dp. With maxExtent 500 and Dp 100, a
                // position shrinks to 500/600 of its orthographic value, while the radius uses 2 *
                // Dp and shrinks to 500/700. The +1 keeps every radius at least 1 pixel.
                if ( !applet.displayFlags[ 2 ] ) {
                    // ORTHOGONAL VIEW
                    pointRadius = radius * scale + 1;

                    // x and y coords are the same z coord.
                    x = ( centerX + ( points[ i ][ 1 ] ) * scaleForAllSteps ) + offsetX + pictureShift;
                    y = ( centerY - ( points[ i ][ 2 ] ) * scaleForAllSteps ) + offsetY;
                } else {
                    // PERSPECTIVE VIEW
                    pointRadius = radius * scale * vertexDepth / ( vertexDepth + 2.0f * Dp ) + 1;

                    // x and y coords are entirely dependent on depth.
                    // formula for shifting x toward center of screen is  vertexDepth/(vertexDepth+depth) * newX
                    x = centerX + points[ i ][ 1 ] * vertexDepth / ( vertexDepth + Dp ) * scaleForAllSteps + offsetX + pictureShift;
                    y = centerY + -points[ i ][ 2 ] * vertexDepth / ( vertexDepth + Dp ) * scaleForAllSteps + offsetY;
                }

                // draw the vertex as a circle shaded by its depth
                if ( points[ i ][ 5 ] > 11 && ( colorByDepth || hideBonds ) ) {
                    // Only input points with an original index above 11 get a circle, and only
                    // when colorByDepth or hideBonds is on.
                    int red = applet.backColor.getRed();
                    int green = applet.backColor.getGreen();
                    int blue = applet.backColor.getBlue();

                    float Depth = shade( Dp, maxDepth, 1 );

                    int VR = ( int ) Math.min( 255, abs( red * Depth ) );
                    int VG = ( int ) Math.min( 255, abs( green * Depth ) );
                    int VB = ( int ) Math.min( 255, abs( blue * Depth ) );

                    Color CircleColor = new Color( VR, VG, VB );

                    graphics2D.setColor( CircleColor );
                    if ( printMode )
                        graphics2D.setColor( Color.white );

                    fillCircle( graphics2D, x, y, ( int ) pointRadius );

                    if ( !invertShading )
                        graphics2D.setColor( CircleColor.darker() );
                    else
                        graphics2D.setColor( Color.lightGray );

                    if ( printMode )
                        graphics2D.setColor( Color.black );
                    graphics2D.setStroke( new BasicStroke( 1 ) );

                    drawCircle( graphics2D, x, y, ( int ) pointRadius );
                }

                if ( !hideBonds ) {
                    drawBonds( graphics2D, i, points[ i ], x, y, vertexDepth, scaleForAllSteps, offsetX, offsetY, pictureShift, pointRadius );
                }
            }
        }
        // END LOOP
        graphics.drawImage( offscreenImage, 0, 0, this );
    }


    /**
     * Maps depth, the distance behind the frontmost vertex, to a brightness factor. Depth runs
     * from 0 to about 2 * dimension, giving 1 at the front and 0.2 at the back; dimension 100 with
     * depth 100 gives 1 - 80/200 = 0.6. Inverted, either value of point yields 1 - Depth, from 0
     * at the front to 0.8 at the back.
     */
    private float shade( float depth, float dimension, int point ) {
        // scale down the brightness as the vertex gets further back
        float Depth = 1 - 0.8f * depth / ( 2 * dimension );
        if ( !invertShading ) {
            return Depth;
        } else {
            // inverted shading makes the vertices further back brighter
            if ( point == 1 ) {
                Depth = 1 - Depth;
            } else {
                Depth = 1 - Depth;
            }

            return Depth;
        }
    }


    private void drawCenteredString( Graphics2D g, String str, double x, double y ) {
        FontMetrics fontMetrics = g.getFontMetrics();
        g.drawString( str, ( int ) ( x - fontMetrics.stringWidth( str ) / 2 ), ( int ) ( y ) );
    }


    // Scale the image to fit in the window
    public void fitToWindow() {
        // Fits the full Y extent into 90% of the width and the Z extent into 85% of the height,
        // keeping the tighter fit as a percentage: width 800 with Y extent 400 gives 180.
        // savedZoom follows, so the next right-drag starts from the fitted value.
        zoom = ( int ) ( 100 * Math.min( size().width * 0.90f / ( maxY - minY ), size().height * 0.85f / ( maxZ - minZ ) ) );
        savedZoom = zoom;

        repaint();
    }


    /**
     * The following functions handle mouse-click/mouse-drag behavior
     */
    public boolean handleEvent( Event event ) {
        // Uses the old AWT event model, which sets META_MASK for the right button. A double click is
        // checked first, for any event id.
        float xDiff, yDiff;

        // For mouse clicked events
        if ( event.clickCount == 2 ) {
            // double-click
            fitToWindow();
            return true;
        } else if ( event.id == Event.MOUSE_DOWN ) {
            // starting rotation -- reset drag point
            dragX = event.x;
            dragY = event.y;

            pressX = event.x;
            pressY = event.y;
        } else if ( event.id == Event.MOUSE_DRAG ) {
            switch ( event.modifiers ) {
            case Event.META_MASK: // Right Button
            {
                int diff = event.y - pressY;
                // Zoom moves one percent per pixel from the press point, and abs keeps it
                // non-negative: savedZoom 100 with the pointer 150 pixels above the press gives
                // |100 - 150| = 50.
                zoom = Math.abs( savedZoom + diff / 1 );

                repaint();
                break;
            }

            default:

                if ( applet.displayFlags[ 0 ] ) {
                    // A drag across the full width is 360 degrees, and both axes divide by the
                    // width. The differences are measured from the previous drag event, so each
                    // call turns only by the step since then.
                    xDiff = ( float ) ( -event.y + dragY ) * 360f / ( size().width );
                    yDiff = ( float ) ( -event.x + dragX ) * 360f / ( size().width );

                    // Horizontal motion turns about z and vertical motion about y. Steps under 0.1
                    // degree are not applied, and rows are re-sorted only past 0.25 degree.
                    if ( Math.abs( yDiff ) > 0.1 )
                        points = rotateMatrix( points, 3, yDiff, 0 );
                    if ( Math.abs( xDiff ) > 0.1 )
                        points = rotateMatrix( points, 2, xDiff, 0 );

                    if ( Math.abs( xDiff ) > 0.25 || Math.abs( yDiff ) > 0.25 ) {
                        points = quickSort( points, 0, points.length - 1 );
                    }

                    dragX = event.x;
                    dragY = event.y;

                    if ( Math.abs( xDiff ) > 0.01 || Math.abs( yDiff ) > 0.01 )
                        repaint();
                }

                break;
            } /* switch */

            return true;
        } else if ( event.id == Event.MOUSE_UP ) {

            switch ( event.modifiers ) {
            case Event.META_MASK: // Right Mouse Button
                // Stored so the next right-drag continues from this zoom.
                savedZoom = zoom;
                savedShift = shift;
                repaint();
                return true;

            default:
                savedOffsetX = offsetX;
                savedOffsetY = offsetY;
                repaint();
                return true;
            }
        }

        return false;
    }



}
