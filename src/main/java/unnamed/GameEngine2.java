package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import renmetro.wwMain;

/**
 * Runs the fixed-rate loop and turns key events into GameEngine flags.
 */
public final class GameEngine2 implements Runnable {

    private static Graphics graphics = null;
    public static Font font = null;
    public static int fontHeight = 8;

    public wwMain app = null;
    public static GameEngine state = null;
    private volatile boolean running = false;
    public static boolean paused = false;
    public static Canvas canvas = null;
    public static String platform = null;
    public static long frameCount = 0;


    public GameEngine2() {
        platform = System.getProperty( "microedition.platform" );
    }

    /**
     * The canvas and font must be set before the thread starts, because run() and render() use
     * them right away.
     */
    public final void start2( wwMain app, Canvas canvas ) {

        this.app = app;
        this.canvas = canvas;

        font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
        fontHeight = font.getHeight() - 1;

        state = new GameEngine( this );

        Thread t = new Thread( this );
        t.start();
    }

    /**
     * The loop runs while running is false, so setting it true ends the thread.
     */
    public final void stop() {
        this.running = true;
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

    /**
     * Polls every 10 ms and ticks at most once per 100 ms, or about 10 times a second.
     */
    public final void run() {

        long nextUpdate = System.currentTimeMillis();
        long now = 0;

        while ( running == false ) {
            try {
                now = System.currentTimeMillis();

                if ( now >= nextUpdate ) {
                    frameCount++;

                    if ( state != null ) {
                        state.tickMenu();
                    }

                    if ( isRepaintAllowed() ) {
                        canvas.repaint();
                        // Blocks until paint has finished, so on this thread a tick and its paint
                        // never overlap.
                        canvas.serviceRepaints();

                        System.currentTimeMillis();
                    }

                    // Counts from now rather than from nextUpdate, so a slow frame does not cause
                    // catch-up ticks.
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
     * Resets every input flag. tickFlag is set to true here, not false.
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
        // Same value the '#' release gives it.
        GameEngine.tickFlag = true;

        GameEngine.downHeld = false;
        GameEngine.rightHeld = false;
        GameEngine.leftHeld = false;
        GameEngine.upHeld = false;
        GameEngine.firePressed = false;
    }

    /**
     * The first switch handles raw codes for the number pad and '#'. The second handles the
     * translated codes for the directions and the center key.
     */
    public static void onKeyReleased( int idx1 ) {
        int idx2 = translateKey( idx1 );

        switch ( idx1 ) {
            case 35:    // '#'
                GameEngine.tickFlag = true;
                break;

            // The attack is queued when '0' is released, not when it is pressed.
            case 48:    // '0'
                GameEngine.attackQueued = true;
                break;

            case 50:    // '2'
                GameEngine.upPressed = false;
                break;

            case 52:    // '4'
                GameEngine.leftPressed = false;
                break;

            case 53:    // '5'
                GameEngine.fireHeld = false;
                break;

            case 54:    // '6'
                GameEngine.rightPressed = false;
                break;

            case 56:    // '8'
                GameEngine.downPressed = false;
                break;

            case 57:    // '9'
                GameEngine.useHeld = false;
                break;
            default:
                break;
        }

        switch ( idx2 ) {
            case 1:     // '\001'
                GameEngine.upHeld = false;
                break;

            case 2:     // '\002'
                GameEngine.leftHeld = false;
                break;

            case 5:     // '\005'
                GameEngine.rightHeld = false;
                break;

            case 6:     // '\006'
                GameEngine.downHeld = false;
                break;

            case 8:     // '\b'
                GameEngine.firePressed = false;
                break;
        }
    }

    /**
     * Maps soft directions -1, -2, -3, -4, -5 to 1 (up), 6 (down), 2 (left), 5 (right) and 8
     * (center). Other codes pass through, and the number keys (48 to 57) do not clash with these.
     */
    private static int translateKey( int idx ) {
        switch ( idx ) {
            case -5:    // '\uFFFB'
                return 8;

            case -4:    // '\uFFFC'
                return 5;

            case -3:    // '\uFFFD'
                return 2;

            case -2:    // '\uFFFE'
                return 6;

            case -1:    // '\uFFFF'
                return 1;
        }
        return idx;
    }

    /**
     * The Repeat, Tapped and usePressed flags set here are not cleared on release; only clearKeys
     * resets them.
     */
    public static void onKeyPressed( int idx1 ) {
        int idx2 = translateKey( idx1 );

        switch ( idx1 ) {
            // up
            case '2':
                GameEngine.upPressed = true;
                GameEngine.upRepeat = true;
                break;

            // left
            case '4':
                GameEngine.leftPressed = true;
                GameEngine.leftRepeat = true;
                break;

            // fire
            case '5':
                GameEngine.fireHeld = true;
                break;

            // right
            case '6':
                GameEngine.rightPressed = true;
                GameEngine.rightRepeat = true;
                break;

            // down
            case '8':
                GameEngine.downPressed = true;
                GameEngine.downRepeat = true;
                break;

            // use
            case '9':
                GameEngine.useHeld = true;
                GameEngine.usePressed = true;
                break;
        }

        switch ( idx2 ) {
            // up
            case 1:
                GameEngine.upHeld = true;
                GameEngine.upTapped = true;
                break;

            // left
            case 2:
                GameEngine.leftHeld = true;
                GameEngine.leftTapped = true;
                break;

            // right
            case 5:
                GameEngine.rightHeld = true;
                GameEngine.rightTapped = true;
                break;

            // down
            case 6:
                GameEngine.downHeld = true;
                GameEngine.downTapped = true;
                break;

            // center
            case 8:
                GameEngine.firePressed = true;
                break;
        }
        // The engine receives the raw key code, not the translated one.
        if ( state != null ) {
            state.keyPressed( idx1 );
        }
    }

    /**
     * Stores g so the static draw helpers work. They do nothing until the first paint.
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
     * Draws the shadow first, one pixel down and right in bgColor, then the text on top in
     * fgColor.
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
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            graphics.drawString( str, x + 1, y + 1, 20 );
            graphics.setColor( fgColor );
            graphics.drawString( str, x, y, 20 );
        }
    }

    public static final void drawCenteredShadowText( String str, int y, int fgColor, int bgColor ) {
        if ( graphics != null && font != null ) {
            int strWidth = font.stringWidth( str );
            // Centers on GameEngine.screenWidth, not the canvas width.
            int x = ( GameEngine.screenWidth - strWidth ) >> 1;
            graphics.setColor( bgColor );
            graphics.drawString( str, x + 1, y + 1, 20 );
            graphics.setColor( fgColor );
            graphics.drawString( str, x, y, 20 );
        }
    }

    /**
     * Draws a three-row bar in c1, c2 and c3, scaled so that value == max fills maxRange pixels.
     */
    public static final void drawBar( int x, int y, int maxRange, int value, int max, int c1, int c2, int c3 ) {
        if ( value <= 0 || max <= 0 ) {
            return;
        }
        int scaleFactor = 1000000;
        // Example: maxRange 40, value 30, max 120 gives 40000000 / 120 = 333333, times 30 is
        // 9999990, divided by 1000000 is 9. maxRange must stay below 2148 to keep maxRange *
        // 1000000 within int.
        int pixWidth = ( value * ( maxRange * scaleFactor / max ) ) / scaleFactor;

        // Draws nothing when value exceeds max or the width rounds down to 0.
        if ( pixWidth > 0 && pixWidth <= maxRange ) {
            fillRect( x, y, pixWidth, 1, c1 );
            fillRect( x, y + 1, pixWidth, 1, c2 );
            fillRect( x, y + 2, pixWidth, 1, c3 );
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
