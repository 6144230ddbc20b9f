/*
 * Swaps the last three characters of an image name for "bin", so "/title.png" loads "/title.bin",
 * and returns null after printing any failure.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageLoader  {

    static {
        new ImageLoader();
    }

    public static Image loadImage( String fileName ) {
        try {
            fileName = fileName.substring( 0, (fileName.length() - 3) ) + "bin";
            return  ResourceLoader.instance.loadImage( fileName );
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        return null;
    }
} // end of class ImageLoader
