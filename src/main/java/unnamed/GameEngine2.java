/*
 * Drives the game from a background thread and routes canvas input and painting into the shared
 * static state of GameEngine. start keeps the MIDlet and canvas, loads a small system font, builds
 * the GameEngine and starts run, which ticks that state and forces a repaint about every 100 ms
 * until stop sets the flag. The canvas calls onKeyPressed and onKeyReleased, which set or clear
 * static flags on GameEngine, and render, which keeps the Graphics for the static draw helpers
 * while the state paints. Most fields are static, so a second engine would share and overwrite
 * them.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import renmetro.wwMain;

public final class GameEngine2 implements Runnable {

    /**
     * Set by render to the Graphics of the latest paint; the draw helpers below do nothing while
     * it is still null.
     */
    private static Graphics graphics = null;
    public static Font font = null;
    public static int fontHeight = 8;

    public wwMain app = null;
    public static GameEngine state = null;
    private volatile boolean stopRequested = false;
    public static boolean paused = false;
    public static Canvas canvas = null;
    public static String platform = null;
    public static long frameCount = 0;


    public GameEngine2() {
        platform = System.getProperty( "microedition.platform" );
    }

    public final void start( wwMain app, Canvas canvas ) {

        this.app = app;
        // canvas is static, so this assignment also sets the canvas that getWidth, getHeight and
        // run use.
        this.canvas = canvas;

        font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
        fontHeight = font.getHeight() - 1;

        // The GameEngine is built before the thread starts, so the first tick already finds state
        // set.
        state = new GameEngine( this );

        Thread t = new Thread( this );
        t.start();
    }

    /**
     * The loop runs until stopRequested is set, so this ends the thread.
     */
    public final void stop() {
        this.stopRequested = true;
    }

    public static int getWidth() {
        return canvas.getWidth();
    }

    public static int getHeight() {
        return canvas.getHeight();
    }

    private static boolean isRepaintAllowed() {
        return true;
    }

    public final void run() {

        long nextUpdate = System.currentTimeMillis();
        long now = 0;

        while ( stopRequested == false ) {
            try {
                now = System.currentTimeMillis();

                // The loop polls every 10 ms and ticks only once now reaches nextUpdate, so ticks
                // come at least 100 ms apart.
                if ( now >= nextUpdate ) {
                    frameCount++;

                    if ( state != null ) {
                        state.tickMenu();
                    }

                    if ( isRepaintAllowed() ) {
                        canvas.repaint();
                        // serviceRepaints blocks until the pending paint has run, so drawing
                        // finishes before the next tick can change state.
                        canvas.serviceRepaints();
                    }

                    // The next tick is timed from now, not from the old target, so a slow tick
                    // delays later ones instead of causing catch-up ticks; a tick at 1005 ms sets
                    // the next at 1105 ms.
                    nextUpdate = now + 100;
                }
            }
            catch ( RuntimeException e ) {
                e.printStackTrace();
            }
            try {
                Thread.sleep( 10 );
            }
            catch ( InterruptedException e ) {
            }
        }
    }


    /**
     * Resets every input flag to false except tickFlag, which it sets to true, as a release of #
     * does.
     */
    public static void clearKeys() {
        GameEngine.usePressed = false;
        GameEngine.downRepeat = false;
        GameEngine.rightRepeat = false;
        GameEngine.leftRepeat = false;
        GameEngine.upRepeat = false;

        GameEngine.rightTapped = false;
        GameEngine.leftTapped = false;
        GameEngine.downTapped = false;
        GameEngine.upTapped = false;
        GameEngine.attackQueued = false;
        GameEngine.upPressed = false;
        GameEngine.leftPressed = false;

        GameEngine.fireHeld = false;

        GameEngine.rightPressed = false;
        GameEngine.downPressed = false;
        GameEngine.useHeld = false;
        GameEngine.tickFlag = true;

        GameEngine.downHeld = false;
        GameEngine.rightHeld = false;
        GameEngine.leftHeld = false;
        GameEngine.upHeld = false;
        GameEngine.firePressed = false;
    }

    /**
     * Number keys are matched by raw code and directions by the value translateKey returns.
     * Releasing 0 sets attackQueued and releasing # sets tickFlag instead of clearing a flag.
     */
    public static void onKeyReleased( int keyCode ) {
        int gameAction = translateKey( keyCode );

        switch ( keyCode ) {
            case Canvas.KEY_POUND:
                GameEngine.tickFlag = true;
                break;

            case Canvas.KEY_NUM0:
                GameEngine.attackQueued = true;
                break;

            case Canvas.KEY_NUM2:
                GameEngine.upPressed = false;
                break;

            case Canvas.KEY_NUM4:
                GameEngine.leftPressed = false;
                break;

            case Canvas.KEY_NUM5:
                GameEngine.fireHeld = false;
                break;

            case Canvas.KEY_NUM6:
                GameEngine.rightPressed = false;
                break;

            case Canvas.KEY_NUM8:
                GameEngine.downPressed = false;
                break;

            case Canvas.KEY_NUM9:
                GameEngine.useHeld = false;
                break;
            default:
                break;
        }

        switch ( gameAction ) {
            case Canvas.UP:
                GameEngine.upHeld = false;
                break;

            case Canvas.LEFT:
                GameEngine.leftHeld = false;
                break;

            case Canvas.RIGHT:
                GameEngine.rightHeld = false;
                break;

            case Canvas.DOWN:
                GameEngine.downHeld = false;
                break;

            case Canvas.FIRE:
                GameEngine.firePressed = false;
                break;
        }
    }

    /**
     * Maps soft directions -1, -2, -3, -4, -5 to the game actions UP, DOWN, LEFT, RIGHT and FIRE.
     * Other codes pass through, and the number keys (48 to 57) do not clash with these.
     */
    private static int translateKey( int keyCode ) {
        switch ( keyCode ) {
            case -5:
                return Canvas.FIRE;

            case -4:
                return Canvas.RIGHT;

            case -3:
                return Canvas.LEFT;

            case -2:
                return Canvas.DOWN;

            case -1:
                return Canvas.UP;
        }
        return keyCode;
    }

    /**
     * Sets flags in two independent passes: number keys 2, 4, 5, 6, 8 and 9 by raw code, then soft
     * directions and fire through translateKey. The raw code then goes to the state's keyPressed,
     * so the state sees every key, including repeats the canvas forwards here.
     */
    public static void onKeyPressed( int keyCode ) {
        int gameAction = translateKey( keyCode );

        switch ( keyCode ) {
            // up
            case Canvas.KEY_NUM2:
                GameEngine.upPressed = true;
                GameEngine.upRepeat = true;
                break;

            // left
            case Canvas.KEY_NUM4:
                GameEngine.leftPressed = true;
                GameEngine.leftRepeat = true;
                break;

            // fire
            case Canvas.KEY_NUM5:
                GameEngine.fireHeld = true;
                break;

            // right
            case Canvas.KEY_NUM6:
                GameEngine.rightPressed = true;
                GameEngine.rightRepeat = true;
                break;

            // down
            case Canvas.KEY_NUM8:
                GameEngine.downPressed = true;
                GameEngine.downRepeat = true;
                break;

            // use
            case Canvas.KEY_NUM9:
                GameEngine.useHeld = true;
                GameEngine.usePressed = true;
                break;
        }

        switch ( gameAction ) {
            case Canvas.UP:
                GameEngine.upHeld = true;
                GameEngine.upTapped = true;
                break;

            case Canvas.LEFT:
                GameEngine.leftHeld = true;
                GameEngine.leftTapped = true;
                break;

            case Canvas.RIGHT:
                GameEngine.rightHeld = true;
                GameEngine.rightTapped = true;
                break;

            case Canvas.DOWN:
                GameEngine.downHeld = true;
                GameEngine.downTapped = true;
                break;

            case Canvas.FIRE:
                GameEngine.firePressed = true;
                break;
        }
        if ( state != null ) {
            state.keyPressed( keyCode );
        }
    }

    /**
     * Called from the canvas paint: stores g for the draw helpers and sets the font before the
     * state paints, so text helpers draw with that font. It also asks the sound player for track 6
     * on every paint.
     */
    public static void render( Graphics g ) {
        graphics = g;

        g.setFont( font );

        if ( GameEngine.soundPlayer != null ) {
            GameEngine.soundPlayer.play( 6 );
        }
        if ( state != null ) {
            state.paint( g );
        }
    }

    /**
     * The shadow is drawn first, one pixel right and down in bgColor, then the text in fgColor
     * over it; the other order would put the shadow over the text.
     */
    public static final void drawShadowText( String str, int x, int y, int fgColor, int bgColor, int anchor ) {
        if ( graphics != null ) {
            graphics.setColor( bgColor );
            graphics.drawString( str, x + 1, y + 1, anchor );
            graphics.setColor( fgColor );
            graphics.drawString( str, x, y, anchor );
        }
    }

    public static final void drawShadowTextAt( String str, int x, int y, int fgColor, int bgColor ) {
        if ( graphics != null ) {
            graphics.setColor( bgColor );
            graphics.drawString( str, x + 1, y + 1, Graphics.TOP | Graphics.LEFT );
            graphics.setColor( fgColor );
            graphics.drawString( str, x, y, Graphics.TOP | Graphics.LEFT );
        }
    }

    public static final void drawCenteredShadowText( String str, int y, int fgColor, int bgColor ) {
        if ( graphics != null && font != null ) {
            int strWidth = font.stringWidth( str );
            // Centers against GameEngine.screenWidth, not the canvas width; with width 176 and a
            // 60-pixel string, x is (176 - 60) >> 1 = 58.
            int x = ( GameEngine.screenWidth - strWidth ) >> 1;
            graphics.setColor( bgColor );
            graphics.drawString( str, x + 1, y + 1, Graphics.TOP | Graphics.LEFT );
            graphics.setColor( fgColor );
            graphics.drawString( str, x, y, Graphics.TOP | Graphics.LEFT );
        }
    }

    /**
     * Draws a three-row bar in topColor, middleColor and bottomColor, scaled so that value == max
     * fills maxRange pixels.
     */
    public static final void drawBar( int x, int y, int maxRange, int value, int max, int topColor, int middleColor, int bottomColor ) {
        // A zero or negative value or max draws nothing, which also keeps the division below from
        // dividing by zero.
        if ( value <= 0 || max <= 0 ) {
            return;
        }
        int scaleFactor = 1000000;
        // The per-unit width is scaled by a million before dividing so integer division keeps the
        // fraction; with maxRange 40, value 50 and max 100, 40 * 1000000 / 100 = 400000, times 50
        // is 20000000, divided back gives 20 pixels.
        int pixWidth = ( value * ( maxRange * scaleFactor / max ) ) / scaleFactor;

        // A value above max would need more than maxRange pixels and draws nothing rather than
        // being clipped.
        if ( pixWidth > 0 && pixWidth <= maxRange ) {
            fillRect( x, y, pixWidth, 1, topColor );
            fillRect( x, y + 1, pixWidth, 1, middleColor );
            fillRect( x, y + 2, pixWidth, 1, bottomColor );
        }
    }

    private static void fillRect( int x, int y, int w, int h, int c ) {
        if ( graphics != null ) {
            graphics.setColor( c );
            graphics.fillRect( x, y, w, h );
        }
    }

    public static final void drawImage( Image img, int x, int y, int anchor ) {
        if ( graphics != null ) {
            graphics.drawImage( img, x, y, anchor );
        }
    }
} // end of Class GameEngine2
