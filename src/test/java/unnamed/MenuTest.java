/*
 * Drives the real MIDlet through Phone's key presses and checks each main-menu row, the splash and
 * sound prompt, and the settings the menus change. Every test begins on the main menu with the
 * cursor on row 1. The emulator and its in-memory record store stay up between tests, so static
 * GameEngine fields and saved options carry over. Tests that restart can therefore only read
 * values back from the record store.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static unnamed.Phone.*;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

    /**
     * Runs before every test, bringing the MIDlet back to the main menu from whatever screen the
     * last test left.
     */
    @Before
    public void atMainMenu() {
        mainMenu();
    }

    @Test
    public void startShowsSplashesLoadingThenSoundPrompt() {
        // Ending the running engine first makes start() wait for a fresh one, so the splash
        // sequence is watched from its beginning.
        game().gameLoop.app.destroyApp(false);
        start();
        // logo splash, second splash, loading text (splashStage above 1), sound prompt
        String seen = "";
        String last = "";
        int state;
        // Collects each distinct label once until the sound prompt (state 0) appears; polling
        // every 10 ms repeats labels, and comparing with the last one collapses them.
        while ((state = game().screenState) != 0) {
            String now = state + (game().splashStage > 1 ? " loading" : "");
            if (!now.equals(last)) {
                seen += now + ", ";
                last = now;
            }
            sleep(10);
        }
        // State 0 never joins the string, because the loop ends on it.
        assertEquals("13, 12, 12 loading, ", seen);
        assertNotNull(game().logoImage);
        assertNotNull(game().titleImage);
        assertNotNull(game().cursorImage);
        assertNotNull(game().hudRight);
        assertNotNull(game().spriteImages[10][1]);
        assertNotNull(game().mapStrip);
        // Shows the text table was read during loading.
        assertEquals("载入中...", TextTable.getLine(95));
    }

    @Test
    public void soundPromptSetsSoundOffOrOnAndTheThemeStarts() {
        restart();
        // The prompt's first row leaves sound off (0); moving down one row first turns it on (1),
        // and both answers lead to the main menu (4).
        press(CENTRE);
        waitFor(4);
        assertEquals(0, GameEngine.soundOption);

        restart();
        press(DOWN);
        press(CENTRE);
        waitFor(4);
        assertEquals(1, GameEngine.soundOption);
        // Gives the theme time to start before its Player state is read.
        sleep(300);
        assertEquals(Player.STARTED, GameEngine.soundPlayer.player.getState());
        // a player that could not be made is made again on the next frame
        GameEngine.soundPlayer.player = null;
        waitUntil("theme made again", 2000, () -> GameEngine.soundPlayer.player != null
                && GameEngine.soundPlayer.player.getState() == Player.STARTED);
    }

    @Test
    public void upAndDownWrapAroundTheMainMenu() {
        // From row 1, up wraps to the last row, 7, and down from there wraps back to 1.
        press(UP);
        assertEquals(7, game().menuSelection);
        press(DOWN);
        assertEquals(1, game().menuSelection);
        press(DOWN);
        assertEquals(2, game().menuSelection);
    }

    @Test
    public void continueOpensTheIntroOfTheSavedLevel() {
        // Saving with level 2 current stores it as the saved level, which the restart reads back
        // for Continue (row 1).
        GameEngine.currentLevel = 2;
        game().recordStore.saveOptions(0);
        restart();
        mainMenu();
        assertEquals(2, GameEngine.savedLevel);
        choose(1);
        waitFor(5);
        assertEquals(2, GameEngine.currentLevel);
    }

    @Test
    public void newGameOpensTheFirstLevelIntro() {
        choose(2);
        waitFor(5);
        assertEquals(0, GameEngine.currentLevel);
        assertEquals(0, GameEngine.score);
    }

    @Test
    public void scoresShowAndRightSoftKeyReturns() {
        // Row 3 opens screen 9, and the right soft key goes back to the menu (4).
        choose(3);
        waitFor(9);
        press(RIGHT_SOFT);
        waitFor(4);
    }

    @Test
    public void optionsCycleDifficultyAndToggleSettings() {
        // Saves level 3 as the start point, so the final check shows that changing difficulty
        // reset it.
        GameEngine.currentLevel = 3;
        game().recordStore.saveOptions(0);
        int difficulty = GameEngine.difficulty;
        int sound = GameEngine.soundOption;
        int particles = GameEngine.particlesOn;
        byte hints = GameEngine.hintsOn;
        choose(4);
        waitFor(15);
        // Each centre press on row 1 steps difficulty through 1, 2, 3 and back: from 3, 3 % 3 + 1
        // = 1.
        for (int i = 1; i <= 3; i++) {
            press(CENTRE);
            assertEquals(difficulty % 3 + 1, GameEngine.difficulty);
            difficulty = GameEngine.difficulty;
        }
        // Rows 2 to 4 each flip a 0/1 setting, so the new value is 1 minus the old one.
        choose(2);
        assertEquals(1 - sound, GameEngine.soundOption);
        choose(3);
        assertEquals(1 - particles, GameEngine.particlesOn);
        choose(4);
        assertEquals(1 - hints, GameEngine.hintsOn);
        choose(5);
        waitFor(4);
        // a new difficulty starts over from the first level
        assertEquals(0, GameEngine.savedLevel);
    }

    @Test
    public void helpScrollsWithUpAndDown() {
        // On the help screen (8), menuSelection is the scroll position: two downs from 1 reach 3,
        // and three ups stop at 1 instead of wrapping.
        choose(5);
        waitFor(8);
        press(DOWN);
        press(DOWN);
        assertEquals(3, game().menuSelection);
        press(UP);
        press(UP);
        press(UP);
        assertEquals(1, game().menuSelection);
        press(RIGHT_SOFT);
        waitFor(4);
    }

    @Test
    public void aboutShowsAndRightSoftKeyReturns() {
        choose(6);
        waitFor(6);
        assertEquals("-客服邮箱-", TextTable.getLine(92));
        press(RIGHT_SOFT);
        waitFor(4);
    }

    @Test
    public void quitAsksFirstAndYesEndsTheMidlet() {
        // The right soft key opens the quit prompt (16), and centre there returns to the menu. Row
        // 7 opens the same prompt, and its row 2 ends the MIDlet.
        press(RIGHT_SOFT);
        waitFor(16);
        press(CENTRE);
        waitFor(4);
        choose(7);
        waitFor(16);
        GameEngine ended = game();
        choose(2);
        sleep(300);
        // A frameCount that stays the same over 500 ms shows the ended engine's loop has stopped.
        // start() then boots a new one for the tests that follow.
        int frame = ended.frameCount;
        sleep(500);
        assertEquals(frame, ended.frameCount);
        start();
        waitFor(0);
    }

    @Test
    public void settingsAndBestScoresSurviveARestart() {
        // Flips particles on options row 3, then climbs to row 1 to cycle difficulty.
        choose(4);
        waitFor(15);
        choose(3);
        int particles = GameEngine.particlesOn;
        press(UP);
        press(UP);
        press(CENTRE);
        int difficulty = GameEngine.difficulty;
        game().bestScoreNormal = 150;
        choose(5);
        waitFor(4);

        // Changing the static fields before the restart means the asserted values can only come
        // back from the record store.
        GameEngine.particlesOn = 1 - particles;
        GameEngine.difficulty = difficulty % 3 + 1;
        restart();
        assertEquals(particles, GameEngine.particlesOn);
        assertEquals(difficulty, GameEngine.difficulty);
        assertEquals(150, game().bestScoreNormal);
    }
}
