package unnamed;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's Headless mode and presses keys through the canvas f.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CENTRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static boolean booted;

    private Phone() {
    }

    static GameEngine game() {
        return GameEngine2.state;
    }

    /** Starts the MIDlet (again, in the same emulator and record store) and waits for its engine. */
    static void start() {
        GameEngine old = game();
        if (!booted) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "renmetro.wwMain"});
            booted = true;
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        while (game() == old) {
            sleep(20);
        }
    }

    /** Ends the running MIDlet, as the platform does on exit, starts it again and waits for the sound prompt. */
    static void restart() {
        game().canvas.app.destroyApp(false);
        start();
        waitFor(0);
    }

    /**
     * Comes to the main menu with its cursor on the first row: answers the sound prompt with 否 where
     * it shows, and restarts the MIDlet from any other screen.
     */
    static void mainMenu() {
        if (!booted) {
            start();
            waitFor(0);
        } else if (game().screenState != 0 && game().screenState != 4) {
            restart();
        }
        if (game().screenState == 0) {
            press(CENTRE);
        }
        waitFor(4);
        while (game().menuSelection != 1) {
            press(UP);
        }
    }

    /** Moves the cursor to a 1-based row with up and down, then selects it with the centre key. */
    static void choose(int row) {
        while (game().menuSelection < row) {
            press(DOWN);
        }
        while (game().menuSelection > row) {
            press(UP);
        }
        press(CENTRE);
    }

    /** A short press, sent once the engine takes keys again. */
    static void press(int key) {
        while (System.currentTimeMillis() <= game().nextInputTime) {
            sleep(20);
        }
        hold(key, 0);
    }

    static void hold(int key, int millis) {
        f canvas = (f) GameEngine2.canvas;
        canvas.keyPressed(key);
        sleep(millis);
        canvas.keyReleased(key);
    }

    static void waitFor(int screenState) {
        long end = System.currentTimeMillis() + 30000;
        while (game() == null || game().screenState != screenState) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + screenState + " never came; showing " + game().screenState);
            }
            sleep(20);
        }
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
