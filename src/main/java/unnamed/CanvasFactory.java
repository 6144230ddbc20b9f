/*
 * Creates the game canvas by loading class unnamed.f by name and instantiating it, returning null
 * if loading or construction throws anything.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class CanvasFactory {

    public static Canvas create() {
        Canvas canvas = null;

        String className =  "unnamed.f" ;

        try {
            Class canvasType = Class.forName( className );

            canvas = (Canvas) canvasType.newInstance();
        }
        catch ( Throwable t ) {
            return null;
        }

        return canvas;
    }
} // end of CanvasFactory
