/*
 * Exercises the pinball table's rules by calling a PinballTable directly, frame by frame, with no
 * game loop running. One offscreen image and its Graphics are made once for the class, and each
 * test gets a fresh table and reset statics. Tests set the ball's fixed-point position and
 * velocity, run frames, then check fields, returned codes or drawn pixel colours.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The rules the table rests on, called directly with the host's device and no game running.
public class TableRulesTest {
    static Image image;
    static Graphics g;
    PinballTable table;

    @BeforeClass
    public static void startPhone() {
        // The phone is started once, before the shared image is created.
        Phone.start(false);
        image = Image.createImage(128, 176);
        g = image.getGraphics();
    }

    @Before
    public void newTable() throws Exception {
        // These statics outlive each test, so they are reset before building the table to keep
        // keys and level choices from leaking between tests.
        MenuScreen.maxLevel = 1;
        MenuScreen.levelSequence = new byte[] {1, 2};
        GameCanvas.keysPressed = 0;
        table = new PinballTable();
    }

    /**
     * Origin and current position are set to the same point, with 20 fraction bits: x=8 becomes
     * 8<<20. Deltas use the same units.
     */
    void place(int x, int y, long dx, long dy) {
        table.ballOriginX = table.ballPosX = (long) x << 20;
        table.ballOriginY = table.ballPosY = (long) y << 20;
        table.ballDeltaX = dx;
        table.ballDeltaY = dy;
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so the result compares as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void wallBounceKeepsTheBallInsideAndLosesAQuarterAcross() {
        place(8, 120, -(2L << 20), 0);
        for (int i = 0; i < 10; i++) {
            table.runFrameTicks(g, 64);
            // 1L<<17 is an eighth of a unit, so x may not go below 4.875.
            assertTrue(table.ballPosX >= (5L << 20) - (1L << 17));
        }
        // Between 0.875 and 1.625 units: the leftward 2 rebounds to about 1.5.
        assertTrue(table.ballDeltaX > (14L << 16) && table.ballDeltaX < (26L << 16));
    }

    @Test
    public void pressedFlipperKicksTheBallUpAndRises() {
        int tip = table.flippers[0].segIndex[1];
        long down = table.segmentYs[tip];
        place(47, 246, 0, 0);
        // Key value 2 presses flipper 0 even with zero ticks run.
        GameCanvas.keysPressed = 2;
        table.runFrameTicks(g, 0);
        assertTrue(table.segmentYs[tip] < down);
        // Upward faster than half a unit.
        assertTrue(table.ballDeltaY < -(1L << 19));
        assertTrue(table.ballOriginY < 246L << 20);
    }

    @Test
    public void drainedBallIsLostThenTheLastOneEndsTheGame() {
        long startX = table.ballPosX;
        table.ballsLeft = 2;
        place(60, 274, 0, 1L << 20);
        table.runFrameTicks(g, 64);
        assertEquals(1, table.ballsLeft);
        assertEquals(0, table.message);
        // A lost ball goes back to where the table started it.
        assertEquals(startX, table.ballPosX);
        assertTrue(!table.gameOver);
        place(60, 274, 0, 1L << 20);
        table.runFrameTicks(g, 64);
        assertTrue(table.gameOver);
        assertEquals(5, table.message);
    }

    @Test
    public void levelRisesWithTheScoreInTheNextCharactersColours() {
        table.runFrameTicks(g, 0);
        assertEquals(0x400030, pixel(64, 60));  // pink, character 1
        // 4999 stays below the next level, and event 6 adding 1 reaches it.
        table.onEventPair(4, 4999);
        assertEquals(0, table.level);
        table.onEventPair(6, 1);
        assertEquals(1, table.level);
        assertEquals(1, table.message);
        table.runFrameTicks(g, 0);
        assertEquals(0x402000, pixel(64, 60));  // orange, character 2
        table.onEventPair(4, 20000);
        // maxLevel 1 caps the level however high the score goes.
        assertEquals(1, table.level);  // at most the levels chosen
    }

    int endGame(int score) {
        table.score = score;
        table.ballsLeft = 1;
        place(60, 274, 0, 1L << 20);
        for (int i = 0; i < 100; i++) {
            // Returns the first nonzero code from up to 100 frames, or 0 if none comes.
            int next = table.runFrameTicks(g, 1638);
            if (next != 0) {
                return next;
            }
        }
        return 0;
    }

    @Test
    public void endOpensTheEntryForAQualifyingScoreElseTheTable() throws Exception {
        // A canvas with a menu is installed before ending a game.
        GameMIDlet.canvas = new GameCanvas();
        GameMIDlet.canvas.game = new MenuScreen(2);
        assertEquals(5, endGame(60000));
        newTable();
        assertEquals(4, endGame(10));
    }

    @Test
    public void aRepeatedMessagePaysOnceWhileItShows() {
        table.onEventPair(6, 99);
        // The same message while it still shows adds nothing, so the score stays 99.
        table.onEventPair(6, 99);
        assertEquals(99, table.score);
        for (int i = 0; i < 40; i++) {
            table.runFrameTicks(g, 1638);
        }
        assertEquals(-1, table.message);
        table.onEventPair(6, 99);
        assertEquals(198, table.score);
    }
}
