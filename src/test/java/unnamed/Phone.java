package unnamed;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the real MIDlet in MicroEmulator's Headless mode and presses keys through the canvas f.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, RIGHT = -4, CENTRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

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
        game().gameLoop.app.destroyApp(false);
        start();
        waitFor(0);
    }

    /**
     * Comes to the main menu with its cursor on the first row: answers the sound prompt with 否, leaves
     * play through the in-game menu and game over with the left soft key, and restarts the MIDlet from
     * any other screen.
     */
    static void mainMenu() {
        if (!booted) {
            start();
            waitFor(0);
        } else if (game().screenState == 99) {
            hold(LEFT_SOFT, 250);
            waitFor(1);
            choose(5);
        } else if (game().screenState == 2) {
            press(LEFT_SOFT);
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

    /** Starts a new game, picks the level (1 to 7) on the first intro and starts it with the centre key. */
    static void playLevel(int level) {
        mainMenu();
        choose(2);
        waitFor(5);
        GameEngine.currentLevel = level - 1;
        press(CENTRE);
        waitFor(99);
        sleep(200);
    }

    static Actor player() {
        return game().enemies[GameEngine.playerIndex];
    }

    static void place(Actor actor, int x, int y) {
        actor.x = x;
        actor.y = y;
        actor.velX = actor.velY = 0;
    }

    /** The level's tiles, [column][row]. */
    static byte[][] map() {
        try {
            Field map = GameEngine.class.getDeclaredField("tileMap");
            map.setAccessible(true);
            return (byte[][]) map.get(game());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int tile(int column, int row) {
        return map()[column][row];
    }

    /** The first live actor of a type, in slot order. */
    static Actor actor(int type) {
        for (Actor a : game().enemies) {
            if (a.health > 0 && a.type == type) {
                return a;
            }
        }
        return null;
    }

    /** The live actor standing where the map placed it, at a tile. */
    static Actor actorAt(int column, int row) {
        for (Actor a : game().enemies) {
            if (a.health > 0 && a.x == column * 16 + 4 && a.y == row * 16 + 4) {
                return a;
            }
        }
        return null;
    }

    /** The next frame the emulator shows, as RGB pixels, 176 a row. */
    static int[] screen() {
        final int[][] frame = new int[1][];
        DisplayRepaintListener listener = new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                synchronized (frame) {
                    frame[0] = ((BufferedImage) ((J2SEMutableImage) image).getImage()).getRGB(0, 0, 176, 220, null, 0, 176);
                    frame.notifyAll();
                }
            }
        };
        try {
            Field context = Common.class.getDeclaredField("emulatorContext");
            context.setAccessible(true);
            EmulatorContext emulator = (EmulatorContext) context.get(MIDletBridge.getMicroEmulator());
            emulator.getDisplayComponent().addDisplayRepaintListener(listener);
            synchronized (frame) {
                while (frame[0] == null) {
                    frame.wait(5000);
                }
            }
            emulator.getDisplayComponent().removeDisplayRepaintListener(listener);
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
        return frame[0];
    }

    static int pixel(int[] screen, int x, int y) {
        return screen[y * 176 + x] & 0xffffff;
    }

    static void press(int key) {
        hold(key, 0);
    }

    /** Holds a key down for a while, sent once the engine takes keys again. */
    static void hold(int key, int millis) {
        while (System.currentTimeMillis() <= game().nextInputTime) {
            sleep(20);
        }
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

    static void waitUntil(String what, int millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("never happened: " + what);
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
