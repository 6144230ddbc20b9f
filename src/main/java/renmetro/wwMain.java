/*
 * MIDlet entry point that builds the shared display, engine and canvas in its constructor and
 * starts the engine thread there, before startApp runs. startApp shows the canvas, and destroyApp
 * clears the screen, asks the engine loop to stop and reports the MIDlet as destroyed.
 */
package renmetro;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.CanvasFactory;
import unnamed.GameEngine2;

public class wwMain extends MIDlet {

    public static Display display;
    public static GameEngine2 engine;
    public static CanvasFactory canvasFactory;
    public static int playMode = 0;
    public static int menuMode = 1;
    public static int playState = 99;

    public wwMain() {
        display = Display.getDisplay( this );
        engine = new GameEngine2();
        canvasFactory = new CanvasFactory();
        Canvas app = canvasFactory.create();
        engine.start( this, app );
    }

    public void startApp() {
        display.setCurrent( engine.canvas );
    }

    public void pauseApp() {
    }

    public void destroyApp( boolean unconditional ) {
        display.setCurrent( null );
        engine.stop();
        notifyDestroyed();
    }
}
