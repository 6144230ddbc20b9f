/*
 * Full-screen canvas that forwards key events and painting to GameEngine2's static handlers, also
 * keeping GameEngine.resumeRequested true while key code -6 is held.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class f extends Canvas {

    public f() {

        setFullScreenMode( true );
    }

    public void keyReleased( int keyCode ) {
        if ( keyCode == -6 ) {
            GameEngine.resumeRequested = false;
        }
        GameEngine2.onKeyReleased( keyCode );
    }

    public void keyPressed( int keyCode ) {
        if ( keyCode == -6 ) {
            GameEngine.resumeRequested = true;
        }

        GameEngine2.onKeyPressed( keyCode );
    }

    /**
     * Repeats are handled as fresh presses, so held keys set their flags and reach the state
     * again.
     */
    public void keyRepeated( int keyCode ) {
        GameEngine2.onKeyPressed( keyCode );
    }

    public void paint( Graphics g ) {

        try {
            GameEngine2.render( g );
        }
        catch ( RuntimeException e ) {
            e.printStackTrace();
        }
    }

} // end of Class f
