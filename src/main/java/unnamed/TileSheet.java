/*
 * Cuts an image read from a stream into a grid of equal frames, and draws one frame by clipping
 * the graphics context to the frame's screen rectangle and drawing the whole image shifted under
 * it. The constructor decodes the image, derives the frame size from column and row counts, then
 * builds the per-frame source offsets that drawClipped reads. The caller's clip is saved before
 * each draw and restored after it.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileSheet {
   
    public Image image;
    /**
     * The image size divided by the column and row counts; leftover pixels at the right or bottom
     * are dropped.
     */
    private int frameWidth, 
    			frameHeight; //actual frame dimensions
    /**
     * Source top-left of each frame, numbered row by row.
     */
    private short[] frameSrcX;
	private short[] frameSrcY;
 
    /**
     * Index = row * cols + col; a 64x32 image cut 2x2 gives 32x16 frames, and frame 3 starts at
     * (32, 16). A zero frame size makes the division throw ArithmeticException.
     */
    private void buildFrameTables( ) {
            int cols = image.getWidth( ) / frameWidth,
                rows = image.getHeight( ) / frameHeight,
                idx = 0;

            frameSrcX = new short[cols * rows];
            frameSrcY = new short[cols * rows];

            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    frameSrcX[idx] = (short)(c * frameWidth);
                    frameSrcY[idx] = (short)(r * frameHeight);
                    idx++;
                }
            }
    }

    /**
     * tileW and tileH are column and row counts, not pixel sizes; the image is read to the end of
     * the stream.
     */
    public TileSheet( final DataInputStream h,
                       int rscId,
                       int tileW,
                       int tileH ) {
        image = readImage(h, -1);
        frameWidth  = image.getWidth( )  / tileW;
        frameHeight = image.getHeight( ) / tileH;
        buildFrameTables( );
    }

	
    /**
     * Reads into the shared SaveManager.buffer, so the image can be no larger than it: once the
     * buffer is full, read is asked for 0 bytes, returns 0 and ends the loop. A len of zero or
     * less reads until read returns -1. Any failure becomes a RuntimeException with no message.
     */
    private static Image readImage( DataInputStream s, int len )
    {
        final byte[] buf = SaveManager.buffer;

        int read = 0;
        try
        {
	        if( len > 0 ) //length known
	             s.readFully(buf, 0, read = len);

	        else
	        {
	        	//unknown length: up to the end of the stream
	            for( int n; (n = s.read(buf, read, buf.length - read)) > 0; )
	                read += n;
	        }
        }
        catch( Exception e )
        { throw new RuntimeException(); }
        
        // Decodes only the bytes actually read.
        return Image.createImage( buf, 0, read );
    }

	
    public final int getFrameWidth( ) { return frameWidth; }
    public final int getFrameHeight( ) { return frameHeight; }

    /**
     * Holds the caller's clip during a draw; static, so every sheet shares it.
     */
    private static int[] bkupClip = new int[4];
    public final void drawAt( Graphics g,
                               int x,
                               int y ) 
    {
    	drawClipped( g, 0, x, y, 0, 0, frameWidth, frameHeight );
    }

    public final void drawFrame( Graphics g,
                                 int frame,
                                 int x,
                                 int y ) 
    {
    	drawClipped( g, frame, x, y, 0, 0, frameWidth, frameHeight );
    }

    /**
     * Draws the top-left width x height of frame 0 at (x, y), capped at one frame.
     */
    public final void drawRegion( Graphics g,
                                  int x,
                                  int y,
                                  int dst,
                                  int anchor,
                                  int width,
                                  int height )
    {
    	drawClipped( g, 0, x, y, 0, 0, width, height );
    }

    /**
     * offset_x and offset_y move the clip inside the frame while the frame stays at (x, y). Frame
     * 3 of 32x16 frames drawn at (100, 50) places the image at (68, 34) under a 32x16 clip at
     * (100, 50).
     */
    public final void drawClipped( Graphics g,
                                   int frame,
                                   int x,
                                   int y,
                                   int offset_x,
                                   int offset_y,
                                   int width,
                                   int height  )
    {

        final int cx = Math.max( x, x + offset_x ),
                  cy = Math.max( y, y + offset_y ),
                  cw = Math.min( frameWidth  - offset_x, width ),
                  ch = Math.min( frameHeight - offset_y, height );

        bkupClip[0] = g.getClipX( );
        bkupClip[1] = g.getClipY( );
        bkupClip[2] = g.getClipWidth( );
        bkupClip[3] = g.getClipHeight( );
    
        // setClip replaces the current clip instead of intersecting it, which is why the saved
        // clip is put back afterwards.
        g.setClip( cx,
                   cy,
                   cw,
                   ch );
                   
        //shift the whole sheet so the wanted frame lands inside the clip
        g.drawImage( image, x - frameSrcX[frame],
        					y - frameSrcY[frame],0);

        // Restores the caller's clip so later drawing is unaffected.
        g.setClip( bkupClip[0],
                   bkupClip[1],
                   bkupClip[2],
                   bkupClip[3] );
    }



}
