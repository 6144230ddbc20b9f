/*
 * Saves and restores game progress and settings in one MIDP record store, with an open, read or
 * write, close cycle per public call. Record 1 holds 15 bytes of difficulty, particle setting and
 * best scores for three difficulties; record 2 holds 21 bytes of level, score and eight inventory
 * pairs. Values come from and go back to static GameEngine fields and the GameEngine given to the
 * constructor. Writers and readers create missing records first, so record 2 is never added before
 * record 1, and a RecordStoreException while opening or writing shows a warning alert on the
 * MIDlet display.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import renmetro.wwMain;

public final class OptionsStore {

    private Alert         alert;
    private RecordStore store;
    private GameEngine state = null;

    public OptionsStore( GameEngine state ) {
        this.state = state;
        alert = new Alert( "Warning" );
    }

    public final void saveOptions( int settingsOnly ) {        
        openStore();
        writeOptionsRecord( settingsOnly );
        closeStore();
    }

    public final void loadOptions() {
        openStore();
        readOptionsRecord();
        closeStore();
    }

    public final void saveSettings() {
        openStore();
        writeSettingsRecord();
        closeStore();
    }

    public final void loadSettings() {
        openStore();
        readSettingsRecord();
        closeStore();
    }

    private void openStore() {
        try {
            // Passing true creates the store if it does not exist yet; on failure store becomes
            // null, which turns every later private step of this call into a no-op.
            store = RecordStore.openRecordStore( "RenmeTro", true );
        }
        catch ( RecordStoreException ex ) {
            alert.setString( "Could not access options storage" );
            wwMain.display.setCurrent( alert );
            store = null;
        }
    }

    private void writeOptionsRecord( int settingsOnly ) {
        if ( store != null ) {
            // Layout: [0] level, or 0 when settingsOnly is 1; [1..4] score big-endian; [5..20]
            // eight inventorySave pairs.
            byte[] optionsChunk = new byte[21];

            // With settingsOnly equal to 1 the level byte is written as 0 instead of the current
            // level; only the low 8 bits of the level fit in this byte.
            if ( settingsOnly == 1 ) {
                optionsChunk[0] = 0; 
            }
            else {
                optionsChunk[0] = (byte) GameEngine.currentLevel;
            }

            // Score is stored big-endian, most significant byte first; 70000 is 0x00011170 and is
            // stored as 00 01 11 70.
            optionsChunk[1] = (byte) ( ( GameEngine.score >> 24 ) & 0xff );
            optionsChunk[2] = (byte) ( ( GameEngine.score >> 16 ) & 0xff );
            optionsChunk[3] = (byte) ( ( GameEngine.score >> 8 ) & 0xff );
            optionsChunk[4] = (byte) ( ( GameEngine.score >> 0 ) & 0xff );

            int destIndex = 5;
            for( byte i = 0; i < 8; i++ ) {
                optionsChunk[destIndex++] = state.inventorySave[ i ][0];
                optionsChunk[destIndex++] = state.inventorySave[ i ][1];
            }

            try {
                // The record count picks add or overwrite: with none, settings are added first so
                // options get id 2 on a new store; with one, options are added as id 2; with more,
                // record 2 is overwritten.
                if ( store.getNumRecords() == 0 ) {
                    writeSettingsRecord();
                    store.addRecord( optionsChunk, 0, optionsChunk.length );
                }
                else if ( store.getNumRecords() == 1 ) {
                    store.addRecord( optionsChunk, 0, optionsChunk.length );
                }
                else {
                    store.setRecord( 2, optionsChunk, 0, optionsChunk.length );
                }
            }
            catch ( RecordStoreException ex ) {
                alert.setString( "Could not save options" );
                wwMain.display.setCurrent( alert );
            }
        }
    }

    private void readOptionsRecord() {
        if ( store != null ) {
            try {
                if ( store.getNumRecords() == 0 ) {
                    writeSettingsRecord();
                }

                // Missing records are first filled from the values now in memory, so getRecord(2)
                // below finds a record.
                if ( store.getNumRecords() == 1 ) {
                    writeOptionsRecord( 0 );
                }

                byte[] optionsChunk = store.getRecord( 2 );

                // A record of any other length leaves level, score and inventory unchanged.
                if ( optionsChunk.length == 21 ) {
                    GameEngine.savedLevel = optionsChunk[0];
                    
                    GameEngine.currentLevel = GameEngine.savedLevel;

                    // Masking each byte with 0xFF stops sign extension; without it a byte 0x90
                    // would become -112 and set all high bits of the score.
                    GameEngine.score = ( ( optionsChunk[1] & 0xFF ) << 24 ) | ( ( optionsChunk[2] & 0xFF ) << 16 ) | 
                            ( ( optionsChunk[3] & 0xFF ) << 8 ) | ( optionsChunk[4] & 0xFF );

                    int sourceIndex = 5;
                    for ( byte i = 0; i < 8; i++ ) {
                        state.inventorySave[ i ][0] = optionsChunk[sourceIndex++];
                        state.inventorySave[ i ][1] = optionsChunk[sourceIndex++];
                    }
                }
            }
            catch ( RecordStoreException ex ) {
            } 
        }
    }

    private void writeSettingsRecord() {
        if ( store != null ) {
            byte[] bestScoresChunk = new byte[15];
            bestScoresChunk[0] = (byte) GameEngine.difficulty;
            // Byte 1 is never written, stays 0, and is not read back.
            bestScoresChunk[2] = (byte) GameEngine.particlesOn;

            bestScoresChunk[3] = (byte) ( ( state.bestScoreEasy >> 24 ) & 0xFF );
            bestScoresChunk[4] = (byte) ( ( state.bestScoreEasy >> 16 ) & 0xFF );
            bestScoresChunk[5] = (byte) ( ( state.bestScoreEasy >> 8 ) & 0xFF );
            bestScoresChunk[6] = (byte) ( ( state.bestScoreEasy >> 0 ) & 0xFF );

            bestScoresChunk[7] = (byte) ( ( state.bestScoreNormal >> 24 ) & 0xFF );
            bestScoresChunk[8] = (byte) ( ( state.bestScoreNormal >> 16 ) & 0xFF );
            bestScoresChunk[9] = (byte) ( ( state.bestScoreNormal >> 8 ) & 0xFF );
            bestScoresChunk[10] = (byte) ( ( state.bestScoreNormal >> 0 ) & 0xFF );

            bestScoresChunk[11] = (byte) ( ( state.bestScoreHard >> 24 ) & 0xFF );
            bestScoresChunk[12] = (byte) ( ( state.bestScoreHard >> 16 ) & 0xFF );
            bestScoresChunk[13] = (byte) ( ( state.bestScoreHard >> 8 ) & 0xFF );
            bestScoresChunk[14] = (byte) ( ( state.bestScoreHard >> 0 ) & 0xFF );

            try {
                if ( store.getNumRecords() == 0 ) {
                    store.addRecord( bestScoresChunk, 0, bestScoresChunk.length );
                }
                else {
                    // Any existing store overwrites record 1, which holds settings by the order
                    // records are added.
                    store.setRecord( 1, bestScoresChunk, 0, bestScoresChunk.length );
                }
            }
            catch ( RecordStoreException ex ) {
                alert.setString( "Could not save options" );
                wwMain.display.setCurrent( alert );
            }
        }
    }

    private void readSettingsRecord() {
        if ( store != null ) {
            try {
                if ( store.getNumRecords() == 0 ) {
                    writeSettingsRecord();
                }

                byte[] bestScoresChunk = store.getRecord( 1 );

                // A record of another length leaves every setting and best score unchanged.
                if ( bestScoresChunk.length != 15 ) {
                    return;
                }

                GameEngine.difficulty = bestScoresChunk[0];
                GameEngine.particlesOn = bestScoresChunk[2];

                state.bestScoreEasy = ( ( bestScoresChunk[3] & 0xFF ) << 24 ) | ( ( bestScoresChunk[4] & 0xFF ) << 16 ) | ( ( bestScoresChunk[5] & 0xFF ) << 8 ) | ( bestScoresChunk[6] & 0xFF );

                state.bestScoreNormal = ( ( bestScoresChunk[7] & 0xFF ) << 24 ) | ( ( bestScoresChunk[8] & 0xFF ) << 16 ) | ( ( bestScoresChunk[9] & 0xFF ) << 8 ) | ( bestScoresChunk[10] & 0xFF );

                state.bestScoreHard = ( ( bestScoresChunk[11] & 0xFF ) << 24 ) | ( ( bestScoresChunk[12] & 0xFF ) << 16 ) | ( ( bestScoresChunk[13] & 0xFF ) << 8 ) | ( bestScoresChunk[14] & 0xFF );
            }
            catch ( RecordStoreException ex ) {
            } 
        }
    }

    private void closeStore() {
        if ( store != null ) {
            try {
                store.closeRecordStore();
                // store is cleared only after a successful close.
                store = null;
            }
            catch ( RecordStoreException ex ) {
                alert.setString( "Could not close options storage" );
            } 
        }
    }
} // end of class OptionsStore
