/*
 * Reads text lines from a class-path resource for callers that loop on readLine until it returns
 * null. Each line skips leading CR and LF, is gathered into a fixed char buffer, then turned back
 * into bytes with the platform encoding and decoded as UTF-8 by decodeUtf8. close releases the
 * reader and makes later readLine calls return null.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;

public final class TextFileReader {

    public boolean ready;
    private char[] buffer;
    private int length;
    private InputStreamReader reader;

    public TextFileReader( String path ) {
        try {
            // Any exception while opening leaves ready false, so readLine returns null at once.
            reader = new InputStreamReader( getClass().getResourceAsStream( path ) );
        }
        catch ( Exception e ) {
            System.out.println( "ERR: Unable to load file  " + path );
            e.printStackTrace();
            return;
        }
        ready = true;
        length = 0;
        buffer = new char[1024];
    }

    private final void clearBuffer() {
        length = 0;
        for( int i = 0; i < 1024; i++ ) {
            buffer[i] = '\0';
        }

    }

    public final String readLine() {
        String text = null;
        if ( ready ) {
            try {
                clearBuffer();

                // skip blank lines
                int c = reader.read();
                while ( c == 13 || c == 10 ) {
                    c = reader.read();
                }

                // read line
                while ( c != -1 && c != 13 && c != 10 ) {
                    buffer[length++] = (char) c;
                    // Stops at 1023 chars; the rest of a longer line is returned by the next call,
                    // which continues with the following character.
                    if ( length == 1023 ) {
                        break;
                    }
                    c = reader.read();
                }
            }
            catch ( IOException e ) {
                System.out.println( "exception!!!!!!!!!" );
            }
            // Length stays 0 only when the input ended before any character, which is how callers
            // detect the end.
            if ( length > 0 ) {
                buffer[length] = '\0';
                String str = new String( buffer, 0, length );
                text = decodeUtf8( str.getBytes() );
            }
        }


        return text;
    }

    private static String decodeUtf8( byte[] b ) {
        char[] chars = new char[b.length];
        int cc = 0;
        for( int i = 0, len = b.length; i < len; i++ ) {
            int v0 = b[i] & 0xff;

            if ( v0 >= 0x80 ) {
                int v1, v2;
                // a sequence cut off at the end of the line is dropped
                if ( i + ( v0 < 0xE0 ? 1 : 2 ) >= len ) {
                    break;
                }
                // A lead byte below 0xE0 starts two bytes: 0xC3 0xA9 gives (0x03 << 6) | 0x29 =
                // 0xE9. Otherwise three bytes: 0xE2 0x82 0xAC gives 0x2000 | 0x80 | 0x2C = 0x20AC.
                if ( v0 < 0xE0 ) {
                    v1 = (v0 & 0x1F) << 6;
                }
                else {
                    v1 = (v0 & 0x0F) << 12;
                    i++;
                    v2 = b[i] & 0x3F;
                    v1 = v1 | (v2 << 6);
                }
                i++;
                v2 = b[i] & 0x3F;
                v0 = v1 | v2;
            }
            // skip byte order mark (0xFEFF) and null characters
            if ( v0 != 65279 && v0 != 0 ) {
                chars[cc++] = (char) v0;
            }
        }
        return new String( chars, 0, cc );
    }

    public final void close() {
        if ( reader != null ) {
            try {
                reader.close();
            }
            catch ( IOException e ) {
            }
            reader = null;
            ready = false;
        }
    }
}
