/*
 * Plays levels of the real MIDlet: each test enters a level with playLevel, moves the player with
 * place or held keys, and then watches actor health, projectiles, tiles and screen states. The
 * engine changes these on its own thread, so checks wait with waitUntil or sleep after input
 * instead of reading once. Pixel checks read the next repainted frame and turn map points into
 * screen points by subtracting cameraX and cameraY.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Test;

/**
 * Play through the real MIDlet. Map points are tile * 16 (+ 4 for an actor's feet, + 8 for a pickup).
 */
public class PlayTest {

    /**
     * True while any live slot (health above 0) of the projectile pool holds the given type.
     */
    private static boolean projectile(int type) {
        for (Actor p : game().projectiles) {
            if (p.health > 0 && p.type == type) {
                return true;
            }
        }
        return false;
    }

    /** Fires the selected weapon once its cooldown is over. */
    private static void fire(int key) {
        // Waiting for fireTimer 0 keeps the press from being lost to the cooldown.
        waitUntil("weapon ready", 5000, () -> player().fireTimer == 0);
        hold(key, 150);
    }

    @Test
    public void newGameShowsTheFirstIntroAndTheLeftSoftKeyStartsIt() {
        // On the first intro (5), the left soft key starts play (99). The player stands at x 68,
        // which is 4 * 16 + 4, the feet of column 4.
        mainMenu();
        choose(2);
        waitFor(5);
        assertEquals(0, GameEngine.currentLevel);
        hold(LEFT_SOFT, 150);
        waitFor(99);
        assertEquals(0, game().screenMode);
        assertEquals(68, player().x);
    }

    @Test
    public void theMapDrawsWithItsActorsAndTheHud() {
        playLevel(1);
        int[] screen = screen();
        // Samples the floor, the player 8 pixels above its feet, the pickup at map point 88,84 and
        // the HUD corner.
        assertEquals(0x606060, pixel(screen, 150, 150));
        assertEquals(0x00e000, pixel(screen, player().x - game().cameraX, player().y - game().cameraY - 8));
        assertEquals(0x00c0c0, pixel(screen, 88 - game().cameraX, 84 - game().cameraY));
        assertEquals(0x303030, pixel(screen, 2, 218));
        // the creatures of markers 72, 84 and 85 draw too
        Actor enemy = actor(3);
        int[] types = {1, 6, 7};
        int[] colours = {0x8060c0, 0xe00000, 0xe00000};
        for (int i = 0; i < types.length; i++) {
            enemy.type = (byte) types[i];
            place(enemy, player().x + 40, player().y);
            screen = screen();
            assertEquals(colours[i], pixel(screen, enemy.x - game().cameraX, enemy.y - game().cameraY - 8));
        }
    }

    @Test
    public void thePlayerWalksAlongWallsAndTheCameraFollows() {
        playLevel(1);
        Actor p = player();
        int y = p.y;
        // Walking right must leave y unchanged; walking down must raise it.
        hold('6', 500);
        sleep(300);
        assertTrue(p.x > 68);
        assertEquals(y, p.y);
        int x = p.x;
        hold(DOWN, 300);
        sleep(300);
        assertTrue(p.y > y);
        // two keys at once: up and right
        ((f) GameEngine2.canvas).keyPressed('2');
        hold(RIGHT, 400);
        ((f) GameEngine2.canvas).keyReleased('2');
        sleep(300);
        assertTrue(p.x > x);
        assertTrue(p.y < y + 20);
        // the wall at column 11 stops the walk; the camera keeps the player in the middle
        hold('6', 3000);
        sleep(300);
        assertEquals(11 * 16 - 10, p.x);
        assertEquals(p.x - 88, game().cameraX, 2);
        // Walking left from 60 ends at 25 = 16 + 9 (within 1), and cameraX stays at 0 at the map's
        // left edge.
        place(p, 60, p.y);
        hold('4', 1500);
        sleep(300);
        assertEquals(16 + 9, p.x, 1);
        assertEquals(0, game().cameraX);
    }

    @Test
    public void aPickupGoesIntoTheInventoryWithItsMessageAndIcon() {
        playLevel(1);
        place(player(), 88, 84);
        hold('8', 300);
        waitUntil("rifle picked up", 2000, () -> player().inventory[0][0] == 95);
        assertEquals(TextTable.getLine(136), game().messageBody);
        assertTrue(game().messageTimer > 0);
        assertEquals(0x00c0c0, pixel(screen(), 18, 208));
    }

    @Test
    public void slotsChangeDropAndEachWeaponFiresItsOwnShot() {
        playLevel(1);
        Actor p = player();
        // Fills all seven slots; shots[i] is the projectile type that weapons[i] makes.
        int[] weapons = {95, 96, 97, 91, 92, 93, 94};
        int[] shots = {10, 11, 12, 13, 14, 15, 16};
        for (int i = 0; i < weapons.length; i++) {
            p.inventory[i][0] = (byte) weapons[i];
        }
        place(p, 68, 100);
        hold('6', 100);
        for (int i = 0; i < weapons.length; i++) {
            final int type = shots[i];
            // Alternates between the two fire keys, '5' and CENTRE. After each shot but the last,
            // '0' moves selectedSlot on by one.
            fire(i % 2 == 0 ? '5' : CENTRE);
            waitUntil("shot " + type, 2000, () -> projectile(type));
            if (i < weapons.length - 1) {
                hold('0', 100);
                final int slot = i + 1;
                waitUntil("slot " + slot, 1000, () -> GameEngine.selectedSlot == slot);
            }
        }
        // '9' drops the bomb in slot 6 as projectile 94 and empties the slot. Two more presses of
        // '0' then end on slot 0.
        hold('9', 150);
        waitUntil("bomb dropped", 1000, () -> projectile(94));
        assertEquals(0, p.inventory[6][0]);
        hold('0', 100);
        hold('0', 100);
        waitUntil("wrapped to slot 0", 1000, () -> GameEngine.selectedSlot == 0);
    }

    @Test
    public void shotsKillEnemiesForScore() {
        playLevel(1);
        Actor p = player();
        // fire with the slot still empty shoots nothing and counts no shot
        fire('5');
        sleep(500);
        assertEquals(0, GameEngine.hitCount);
        p.inventory[0][0] = 95;
        // the one in the lower room, away from the barrels, whose bursts score nothing
        Actor enemy = actorAt(4, 14);
        for (int i = 0; i < 10 && enemy.health > 0; i++) {
            place(p, enemy.x - 30, enemy.y);
            p.direction = 4;
            fire('5');
            sleep(300);
        }
        assertEquals(0, enemy.health);
        assertEquals(30, GameEngine.score);
        assertEquals(1, GameEngine.killCount);
    }

    @Test
    public void aBarrelBurstSetsOffTheNextOne() {
        playLevel(5);
        Actor p = player();
        p.inventory[0][0] = 95;
        // The barrels at columns 18 and 20 lie right of 250,90. If the second one bursts within a
        // second of the first, no separate shot hit it.
        Actor left = actorAt(18, 5);
        Actor next = actorAt(20, 5);
        assertEquals(9, next.type);
        place(p, 250, 90);
        p.direction = 4;
        fire('5');
        waitUntil("both barrels burst", 3000, () -> left.health == 0);
        waitUntil("both barrels burst", 1000, () -> next.health == 0);
    }

    @Test
    public void enemiesComeAfterThePlayerAndShoot() {
        playLevel(1);
        Actor p = player();
        // Records the Manhattan distance to the first type-3 enemy; after it shoots (type 24) and
        // hurts the player, the enemy must be closer or dead.
        place(p, 200, 100);
        Actor enemy = actor(3);
        int distance = Math.abs(enemy.x - p.x) + Math.abs(enemy.y - p.y);
        waitUntil("an enemy shot", 20000, () -> projectile(24));
        waitUntil("the player hurt", 30000, () -> player().health < 100);
        assertTrue(Math.abs(enemy.x - p.x) + Math.abs(enemy.y - p.y) < distance || enemy.health == 0);
    }

    @Test
    public void zeroRidesTheCreatureAndGetsOffAgain() {
        // The creature starts at 13 * 16 + 4. Standing 22 px left of it, '0' makes player() return
        // the creature with possessed 1. Pressing '0' again returns control to a type-2 actor with
        // full health.
        playLevel(2);
        Actor creature = actor(0);
        assertEquals(13 * 16 + 4, creature.x);
        place(player(), creature.x - 22, creature.y);
        hold('0', 100);
        waitUntil("riding", 1000, () -> player() == creature);
        assertEquals(1, creature.possessed);
        hold('0', 100);
        waitUntil("on foot", 1000, () -> player().type == 2);
        assertEquals(0, creature.possessed);
        assertEquals(100, player().health);
    }

    @Test
    public void theMedicHeals() {
        playLevel(2);
        Actor medic = actor(8);
        Actor p = player();
        p.health = 50;
        // Placing the player inside the condition keeps it 5 px below the medic on every poll,
        // even if the medic moves.
        waitUntil("healed", 20000, () -> {
            place(p, medic.x, medic.y + 5);
            return p.health > 50;
        });
    }

    @Test
    public void theLockedDoorOpensOnlyWithTheKeyCard() {
        // Without the card, tile 5,10 stays 46 and the player stays above y 176. The card is a
        // type-98 projectile that is gone once picked up, and after that the same walk passes y
        // 208.
        playLevel(3);
        Actor p = player();
        place(p, 96, 9 * 16 + 10);
        hold('8', 1000);
        sleep(300);
        assertEquals(46, tile(5, 10));
        assertTrue(p.y < 11 * 16);
        place(p, 280, 68);
        hold('8', 500);
        waitUntil("card picked up", 2000, () -> !projectile(98));
        place(p, 96, 9 * 16 + 10);
        hold('8', 2500);
        sleep(300);
        assertTrue(p.y > 13 * 16);
    }

    @Test
    public void aShotAtTheSwitchTogglesItsBarrier() {
        playLevel(3);
        Actor p = player();
        p.inventory[0][0] = 95;
        place(p, 228, 74);
        p.direction = 0;
        assertEquals(28, tile(15, 1));
        // the switch takes a hit only on every tenth frame; a shot from here hits on the frame after it leaves
        for (int i = 0; i < 10 && tile(14, 1) == 52; i++) {
            int phase = (18 - i) % 10;
            waitUntil("weapon ready", 5000, () -> player().fireTimer == 0 && game().frameCount % 10 == phase);
            hold('5', 150);
            sleep(200);
        }
        // The hit turns the switch tile from 52 to 26 and the barrier beside it from 28 to 27.
        assertEquals(26, tile(14, 1));
        assertEquals(27, tile(15, 1));
    }

    @Test
    public void hazardsHurt() {
        // In level 4, 200,80 burns the player, and 192,128 blasts it within five seconds.
        playLevel(4);
        Actor p = player();
        place(p, 200, 80);
        waitUntil("burned", 2000, () -> p.health < 100);
        p.health = 100;
        place(p, 12 * 16, 8 * 16);
        waitUntil("blasted", 5000, () -> p.health < 100);
    }

    @Test
    public void theLeftSoftKeyOpensTheInGameMenu() {
        playLevel(1);
        // On the in-game menu (1), rows 3 and 4 flip particles and hints. Row 2 toggles sound from
        // the 0 left by mainMenu's prompt answer. Row 1 resumes play and row 5 returns to the main
        // menu.
        hold(LEFT_SOFT, 250);
        waitFor(1);
        int particles = GameEngine.particlesOn;
        byte hints = GameEngine.hintsOn;
        choose(3);
        choose(4);
        assertEquals(1 - particles, GameEngine.particlesOn);
        assertEquals(1 - hints, GameEngine.hintsOn);
        choose(2);
        assertEquals(1, GameEngine.soundOption);
        choose(2);
        assertEquals(0, GameEngine.soundOption);
        choose(1);
        waitFor(99);
        assertEquals(0, game().screenMode);
        hold(LEFT_SOFT, 250);
        waitFor(1);
        choose(5);
        waitFor(4);
    }

    @Test
    public void theExitShowsStatsThenTheNextIntroWithTheInventoryButNotTheCard() {
        playLevel(1);
        Actor p = player();
        p.inventory[0][0] = 95;
        p.inventory[1][0] = 98;
        // Walking up from 110,320 reaches level 1's exit. The stats screen (11) leads to level 1's
        // intro, which keeps slot 0 but clears the type-98 card in slot 1.
        place(p, 110, 320);
        hold('8', 1500);
        waitFor(11);
        press(LEFT_SOFT);
        waitFor(5);
        assertEquals(1, GameEngine.currentLevel);
        assertEquals(1, GameEngine.savedLevel);
        press(CENTRE);
        waitFor(99);
        assertEquals(95, player().inventory[0][0]);
        assertEquals(0, player().inventory[1][0]);
    }

    @Test
    public void anExitTouchedAtMidBodyAloneEndsTheLevel() {
        playLevel(1);
        // Writes exit tile 101 at column 3, row 5 (y 80 to 95). With the feet at y 96, walking
        // left touches it only above the feet.
        map()[3][5] = 101;
        place(player(), 75, 6 * 16);
        hold('4', 600);
        waitFor(11);
    }

    @Test
    public void theLastExitShowsTheEndScreen() {
        // After the last level's exit, screen 2 shows with currentLevel 7. Leaving it resets the
        // saved level to 0.
        playLevel(7);
        place(player(), 272, 300);
        hold('8', 1500);
        waitFor(11);
        press(LEFT_SOFT);
        waitFor(2);
        assertEquals(7, GameEngine.currentLevel);
        press(LEFT_SOFT);
        waitFor(4);
        assertEquals(0, GameEngine.savedLevel);
    }

    @Test
    public void dyingOnFootShowsGameOverAndKeepsTheBestScore() {
        // Burning at 3 health brings screen 2, and a currentLevel other than 7 tells game over
        // apart from the end screen. The best score is looked up by difficulty 1 to 3.
        playLevel(4);
        GameEngine.score = 70;
        Actor p = player();
        p.health = 3;
        place(p, 200, 80);
        waitFor(2);
        assertNotEquals(7, GameEngine.currentLevel);
        press(LEFT_SOFT);
        waitFor(4);
        assertEquals(70, new int[] {0, game().bestScoreEasy, game().bestScoreNormal, game().bestScoreHard}[GameEngine.difficulty]);
    }

    @Test
    public void continueAfterARestartStartsTheSavedLevelWithScoreAndInventory() {
        playLevel(1);
        Actor p = player();
        p.inventory[0][0] = 96;
        GameEngine.score = 40;
        place(p, 110, 320);
        hold('8', 1500);
        waitFor(11);
        press(LEFT_SOFT);
        waitFor(5);
        // Score 40 and slot 0's type 96 must come back through the restart and Continue.
        restart();
        mainMenu();
        choose(1);
        waitFor(5);
        assertEquals(1, GameEngine.currentLevel);
        press(CENTRE);
        waitFor(99);
        assertEquals(40, GameEngine.score);
        assertEquals(96, player().inventory[0][0]);
    }
}
