/*
 * Holds one MIDI Player and keeps a looping background track playing while the sound option is on.
 * The constructor fills a table of track paths by index and prepares an unstarted player for track
 * 0; play forwards to playLoop, which acts only for track 6 and rebuilds and starts the player
 * whenever it is not in the STARTED state. stop halts the player without closing it, so the next
 * play with the option on closes and rebuilds it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer {

    public InputStream   stream;
    public Player        player;

    private String[] trackPaths = null;

    public SoundPlayer( GameEngine state ) {
        // The table has 25 slots; indexes 0 to 21 are filled, some with empty strings, and 22 to
        // 24 stay null.
        trackPaths = new String[25];
        trackPaths[0] = "/sounds/theme.mid";
        trackPaths[1] = "/sounds/door_open.mid";
        trackPaths[2] = "/sounds/flame_thrower.mid";
        trackPaths[3] = "/sounds/grenade.mid";
        trackPaths[4] = "/sounds/inventory_roll.mid";
        trackPaths[5] = "/sounds/plasma_rifle.mid";
        trackPaths[6] = "/sounds/theme.mid";

        trackPaths[7] = "/sounds/alienhurt.mid";
        trackPaths[8] = "/sounds/explode.mid";
        trackPaths[9] = "";
        trackPaths[10] = "/sounds/aliendeath.mid";
        trackPaths[11] = "/sounds/alienspit.mid";

        trackPaths[12] = "/sounds/chaingun.mid";
        trackPaths[13] = "";
        trackPaths[14] = "/sounds/endlevel.mid";

        trackPaths[15] = "";
        trackPaths[16] = "/sounds/hit.mid";

        trackPaths[17] = "/sounds/drink.mid";
        trackPaths[18] = "";
        trackPaths[19] = "/sounds/denied.mid";
        trackPaths[20] = "/sounds/death.mid";
        trackPaths[21] = "/sounds/missiontext.mid";

        try {
            stream = getClass().getResourceAsStream( trackPaths[0] );
            // This player is neither realized nor started, so the first play(6) finds it not
            // STARTED, closes it and builds a new one from trackPaths[6].
            player = Manager.createPlayer( stream, "audio/midi" );
        }
        catch ( MediaException e ) {

            System.out.println( "trying to play " + e );
        }
        catch ( IOException ex ) {
            System.out.println( "trying to play " + ex );
        }
    }

    private void playLoop( int track ) {
        // Every other index returns here; GameEngine2.render calls play(6) on each paint, so this
        // check runs once per frame.
        if( track != 6 ) {
            return;
        }

        try {
            if ( GameEngine.soundOption == 1 ) {
                // A running player is left alone and is not rebuilt every frame. A player that could
                // not be made is tried again.
                if ( player == null || player.getState() != Player.STARTED ) {
                    stream = null;
                    if ( player != null ) {
                        player.close();
                    }
                    player = null;
                    stream = getClass().getResourceAsStream( trackPaths[ track ] );
                    player = Manager.createPlayer( stream, "audio/midi" );

                    //  play
                    player.realize();
                    player.prefetch();
                    // A loop count of -1 repeats the track without end.
                    player.setLoopCount( -1 );
                    player.start();
                }
            }
        }
        catch ( MediaException e ) {
            System.out.println( "trying to play " + e );
        }
        catch ( IOException ex ) {
            System.out.println( "trying to play " + ex );
        }
    }

    public final void stop() {
        try {
            if ( player != null ) {
                player.stop();
            }
        }
        catch ( MediaException e ) {
        }
    }

    public final void play( int track ) {
        playLoop( track );
    }
} // end of Class  SoundPlayer
