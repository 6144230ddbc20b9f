/*
 * Loads up to 160 lines of /text.txt into a shared static array the first time getLine is called
 * and serves them by index.
 */
package unnamed;

public final class TextTable {

    public static String[] lines = null;
    public static boolean loaded = false;

    public TextTable() {
        lines = new String[160];
    }

    private static void loadLines() {
        if ( lines == null ) {
            lines = new String[160];
        }

        TextFileReader reader =  new TextFileReader( "/text.txt" );

        if ( reader.ready ) {
            int i = 0;
            String str = null;
            while ( (str = reader.readLine()) != null ) {
                // Lines past the 160th are still read to the end but dropped.
                if ( i < 160 ) {
                    lines[i++] = str;
                }
            }

            reader.close();
            // loaded is set only when the file opened, so a failed open is retried on the next
            // getLine.
            loaded = true;
        }
    }

    public static final String getLine( int texId ) {
        if ( ! loaded ) {
            loadLines();
        }

        // Ids past the array end give "Dummy"; slots the file did not fill give null.
        if ( texId < lines.length ) {
            return lines[texId];
        }
        return "Dummy";
    }
} // end of  Class TextTable
