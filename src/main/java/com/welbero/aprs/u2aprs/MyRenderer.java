/*
 * OpenGL ES 1.x renderer for a rotating round plot. drawHemi paints two rings, a crosshair and
 * four labels cut from one texture. drawGps then places a dot for each entry of the static arrays:
 * el sets its distance from the centre, az its angle, and sn and uf its colour. Other code writes
 * those public statics and ro between frames, so they are shared with the render thread. Global.gl
 * is stored on each surface callback and used by every drawing method.
 */
package com.welbero.aprs.u2aprs;

import android.content.Context;
import android.location.Location;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MyRenderer implements GLSurfaceView.Renderer {

    private final float HEMI_LINE_WIDTH1 = 0.02f;
    private final float HEMI_LINE_WIDTH2 = 0.01f;
    private final float HEMI_RADIUS = 0.9f;
    private final float GPS_RADIUS = 0.07f;
    private final int CIRCLE_DEVIDES = 120;
    
    private final float NEWS_SIZE = 0.1f;
    /**
     * Palette values are 0–255 and divided by 256, so 255 becomes about 0.996 rather than exactly
     * 1.0.
     */
    private final float[] HEMI_LINE_PALETTE = new float[]{92, 64, 50};
    private final float[] HEMI_PANE_PALETTE = new float[] { 18, 18, 65 };
    private final RGBA HEMI_LINE_COLORS = new RGBA(  HEMI_LINE_PALETTE[0] / 256.0f, HEMI_LINE_PALETTE[1] / 256.0f, HEMI_LINE_PALETTE[2] / 256.0f );
    private final RGBA HEMI_PANE_COLORS = new RGBA( HEMI_PANE_PALETTE[0] / 256.0f, HEMI_PANE_PALETTE[1] / 256.0f, HEMI_PANE_PALETTE[2] / 256.0f );
    
    private final float[] GPS_PALETTE = new float[] { 0, 255, 44 };
    private final RGBA GPS_COLORS = new RGBA( GPS_PALETTE[0] / 256.0f, GPS_PALETTE[1] / 256.0f, GPS_PALETTE[2] / 256.0f );
    /**
     * setColor adds this to scaled colours, so at sn 0 each channel is still about 0.098 instead
     * of black.
     */
    private final float[] GPS_PALETTE_BIAS = new float[] { 25, 25, 25 };
    private final RGBA GPS_COLORS_BIAS = new RGBA( GPS_PALETTE_BIAS[0] / 256.0f, GPS_PALETTE_BIAS[1] / 256.0f, GPS_PALETTE_BIAS[2] / 256.0f );
    
    private int mWidth;
    private int mHeight;
    
    private Context mContext;

    private int textureNEWS;
    
    /**
     * Parallel arrays of 40 entries, read together by the same index in drawGps and setColor.
     */
    public static float[] az = new float[ 40 ];
    public static float[] el = new float[ 40 ];
    public static float[] sn = new float[ 40 ];
    public static boolean[] uf = new boolean[ 40 ];
    /**
     * Rotation in degrees applied to the whole plot; the labels and dots compensate for it as
     * drawn below.
     */
    public static float ro = 0.0f;
    public static Location location = null;
    
    /**
     * Colour holder with no alpha field; callers pass alpha 1.0 separately.
     */
    class RGBA
    {
        public float r;
        public float g;
        public float b;
        public RGBA()
        {
        }
        public RGBA( float r2, float g2, float b2 )
        {
            r = r2;
            g = g2;
            b = b2;
        }
    }
    
    public MyRenderer(Context context) {

        mContext = context;
        
        // Marking every sn slot as -1 means drawGps draws no dots until other code fills the
        // arrays; because they are static, a new renderer also clears data left by an earlier one.
        for( int i = 0; i < 40; ++i )
        {
            sn[ i ] = -1;
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {

        gl.glViewport(0, 0, mWidth, mHeight);

        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // Example: a 1080×1920 portrait surface gives ratio 1.78, so x spans −1…1 and y spans
        // −1.78…1.78, keeping circles round; a landscape surface puts the inverted ratio on the x
        // axis instead.
        float ratio = (float) mHeight / mWidth;
        if (ratio > 1) {
            gl.glOrthof(-1.0f, 1.0f, -ratio, ratio, 0.5f, -0.5f); // Vertical
        } else {
            ratio = 1.0f / ratio;
            gl.glOrthof(-ratio, ratio, -1.0f, 1.0f, 0.5f, -0.5f); // Horizontal
        }

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();

        gl.glClearColor(0, 0, 0, 1);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

        // Fifty-five 10 ms sleeps hold each frame for at least about 550 ms, capping redraws below
        // two frames a second; an interrupt only prints the trace and the frame is still drawn.
        try {
            for (int i = 0; i < 55; i++) {
                Thread.yield();
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        renderMain();
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {

        mWidth = width;
        mHeight = height;
        Global.gl = gl10;
        
        // Loaded here, so the texture is loaded again on every size change; the last one is deleted first.
        TextureManager.deleteAll(gl10);
        textureNEWS = GraphicUtil.loadTexture(gl10, mContext.getResources(),
                R.drawable.news2);

    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        Global.gl = gl10;
    }


    public void renderMain() {

        if ( Global.gl != null )
        {
            drawHemi();
        }
        if( ( Global.gl != null )&&( az != null )&&( el != null )&&( sn != null ) )
        {
            drawGps();
        }

    }

    private void drawHemi() {

        if( Global.gl != null )
        {
            Global.gl.glPushMatrix();
            Global.gl.glRotatef( ro, 0, 0, 1 );
    
            // Each ring is a filled disc in line colour overdrawn by a slightly smaller disc in
            // pane colour, leaving a ring 0.02 thick at radius 0.9 and 0.01 thick at 0.45;
            // swapping the order would hide the ring.
            GraphicUtil.drawCircle( Global.gl, 0.0f, 0.0f, CIRCLE_DEVIDES, HEMI_RADIUS, HEMI_LINE_COLORS.r, HEMI_LINE_COLORS.g, HEMI_LINE_COLORS.b, 1.0f);
            GraphicUtil.drawCircle( Global.gl, 0.0f, 0.0f, CIRCLE_DEVIDES, HEMI_RADIUS - HEMI_LINE_WIDTH1, HEMI_PANE_COLORS.r, HEMI_PANE_COLORS.g, HEMI_PANE_COLORS.b, 1.0f);
            
            GraphicUtil.drawCircle( Global.gl, 0.0f, 0.0f, CIRCLE_DEVIDES, HEMI_RADIUS / 2.0f , HEMI_LINE_COLORS.r, HEMI_LINE_COLORS.g, HEMI_LINE_COLORS.b, 1.0f);
            GraphicUtil.drawCircle( Global.gl, 0.0f, 0.0f, CIRCLE_DEVIDES, HEMI_RADIUS / 2.0f - HEMI_LINE_WIDTH2, HEMI_PANE_COLORS.r, HEMI_PANE_COLORS.g, HEMI_PANE_COLORS.b, 1.0f);
    
            // Two rectangles, 0.01 wide and 1.8 long, one vertical and one horizontal, form the
            // crosshair.
            GraphicUtil.drawRectangle( Global.gl, 0.0f, 0.0f, HEMI_LINE_WIDTH2, HEMI_RADIUS * 2.0f, HEMI_LINE_COLORS.r, HEMI_LINE_COLORS.g, HEMI_LINE_COLORS.b, 1.0f);
            GraphicUtil.drawRectangle( Global.gl, 0.0f, 0.0f, HEMI_RADIUS * 2.0f, HEMI_LINE_WIDTH2, HEMI_LINE_COLORS.r, HEMI_LINE_COLORS.g, HEMI_LINE_COLORS.b, 1.0f);
    
            // Each label is moved 0.96 along one axis, just outside the ring, then rotated by −ro
            // so it stays upright while the plot turns; its texture slice starts at u 0, 0.23,
            // 0.46 or 0.78, with height 0.33.
            Global.gl.glPushMatrix();
            Global.gl.glTranslatef( 0, 0.960f, 0.0f );
            Global.gl.glRotatef( -ro, 0, 0, 1 );
            GraphicUtil.drawTexture(Global.gl,0, 0,  NEWS_SIZE * 1.0f, NEWS_SIZE * 1.0f, textureNEWS, 0.000f, 0.000f, 0.23f, 0.33f, 1, 1,1,1 );
            Global.gl.glPopMatrix();
    
            Global.gl.glPushMatrix();
            Global.gl.glTranslatef( 0.960f , 0.0f, 0.0f );
            Global.gl.glRotatef( -ro, 0, 0, 1 );
            GraphicUtil.drawTexture(Global.gl,0, 0,  NEWS_SIZE * 1.0f, NEWS_SIZE * 1.0f, textureNEWS, 0.230f, 0.000f, 0.23f, 0.33f, 1, 1,1,1 );
            Global.gl.glPopMatrix();
    
            Global.gl.glPushMatrix();
            Global.gl.glTranslatef( -0.960f, 0.0f, 0.0f );
            Global.gl.glRotatef( -ro, 0, 0, 1 );
            GraphicUtil.drawTexture(Global.gl,0, 0,  NEWS_SIZE * 1.0f, NEWS_SIZE * 1.0f, textureNEWS, 0.46f, 0.000f, 0.3f, 0.33f, 1, 1,1,1 );
            Global.gl.glPopMatrix();
    
            Global.gl.glPushMatrix();
            Global.gl.glTranslatef( 0.0f, -0.960f, 0.0f );
            Global.gl.glRotatef( -ro, 0, 0, 1 );
            GraphicUtil.drawTexture(Global.gl,0, 0,  NEWS_SIZE * 1.0f, NEWS_SIZE * 1.0f, textureNEWS, 0.78f, 0.000f, 0.22f, 0.33f, 1, 1,1,1 );
            Global.gl.glPopMatrix();
    
            Global.gl.glPopMatrix();
        }
    }
    
    private void drawGps() {

        RGBA rgba;
        
        if( Global.gl != null )
        {
            rgba = new RGBA();
            
            // a negative SNR or the end of the arrays (a full list) marks the end of the satellite list
            for( int i = 0; i < sn.length; ++i )
            {
                if ( sn[ i ] < 0 ) break;
                
                // Maps el linearly from rim to centre: el 0 gives 0.9, el 30 gives 0.6 and el 90
                // gives 0.
                float el_g = HEMI_RADIUS - el[i] * HEMI_RADIUS / 90;
    
                Global.gl.glPushMatrix();
    
                // The one rgba object is reused for every dot; setColor overwrites all three
                // channels each time.
                setColor( sn[i], uf[i], rgba );
    
                // The dot is drawn straight up at distance el_g and then rotated by ro − az, so a
                // larger az turns it clockwise from the top while the plot still follows ro.
                Global.gl.glRotatef( ro - az[i], 0, 0, 1 );
    
                GraphicUtil.drawCircle( Global.gl, 0.0f, el_g, CIRCLE_DEVIDES, GPS_RADIUS, rgba.r, rgba.g, rgba.b, 1.0f);
    
                Global.gl.glPopMatrix();
            }
        }
    }
    
    /**
     * With uf set the green palette is used, otherwise grey; above 50 the colour is full strength,
     * and from 0 to 50 it scales linearly plus the bias.
     */
    private void setColor( float sn, boolean uf, RGBA rgba )
    {
        if( uf )
        {
            if ( sn > 50 )
            {
              rgba.r = GPS_COLORS.r;
              rgba.g = GPS_COLORS.g;
              rgba.b = GPS_COLORS.b;
            }
            else
            {
              // Example: sn 25 gives green 0.996 × 0.5 + 0.098 ≈ 0.596.
              rgba.r = GPS_COLORS.r * sn / 50 + GPS_COLORS_BIAS.r;
              rgba.g = GPS_COLORS.g * sn / 50 + GPS_COLORS_BIAS.g;
              rgba.b = GPS_COLORS.b * sn / 50 + GPS_COLORS_BIAS.b;
            }        
        }
        else
        {
            if ( sn > 50 )
            {
              rgba.r = 1.0f;
              rgba.g = 1.0f;
              rgba.b = 1.0f;
            }        
            else
            {
              // Example: sn 25 gives 25 / 50 + 0.098 ≈ 0.598 on each channel.
              rgba.r = sn / 50 + GPS_COLORS_BIAS.r;
              rgba.g = sn / 50 + GPS_COLORS_BIAS.g;
              rgba.b = sn / 50 + GPS_COLORS_BIAS.b;
            }
        }
    }
}
