/*
 * Reads a named class-path resource, reverses a per-byte bit swap on its contents and builds an
 * image from the result. readResource prints any failure and returns null for errors or an empty
 * resource.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader  {

    public static ResourceLoader instance = new ResourceLoader();

    public final  Image loadImage( String fileName ) throws IOException {
        byte[] bin = null;
        try {
            bin = readResource( fileName );
        }
        catch ( Exception e ) {
            System.out.println( "ResourceLoader's load_Image() Exception! " + e );
        }
        return Image.createImage( bin, 0, bin.length );
    }


    private byte[] readResource( String fileName ) {
        byte[] buffer = null;
        int size = 0;
        DataInputStream dis = null;
        try {
            InputStream fis = getClass().getResourceAsStream( fileName );

            dis = new DataInputStream( fis );
            // available() can report 0 for resource streams, so a zero size is found by reading to
            // the end and counting, after which the resource is opened again to read the bytes.
            size = dis.available();

            if ( size == 0 ) {
                while ( dis.read() != -1 ) {
                    size++;
                }
                System.out.println( "len = " + size );
                dis.close();

                fis = getClass().getResourceAsStream( fileName );

                dis = new DataInputStream( fis );
            }
            if ( size > 0 ) {
                buffer = new byte[size];
                dis.readFully( buffer );
                // The bytes are transformed in place and the same array is returned.
                buffer = decodeBytes( buffer );
            }
        }
        catch ( Exception e ) {
            System.out.println( "ResourceLoader's read_Bin() Exception! " + e );
        }
        finally {
            try {
                if ( dis != null ) {
                    dis.close();
                }
            }
            catch ( IOException e ) {
            }
        }

        return buffer;
    }

    // swaps bits 0-2 with bits 3-5 of every byte, keeping the top two bits
    private static byte[] decodeBytes( byte[] bytes ) {
        int shift = 3;
        int mask = 0x07;
        for( int i = 0; i < bytes.length; i++ ) {
            // For example 0x0A (bits 00 001 010) becomes 0x11 (00 010 001); applying the swap
            // twice gives back the input.
            bytes[i] = (byte) ( (bytes[i] & 0xc0) | ((bytes[i] >> shift) & mask) | ((bytes[i] & mask) << shift) );
        }
        return bytes;
    }

} // end of class ResourceLoader
