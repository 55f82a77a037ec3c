/*
 * Plays through the table jobs on one running game, in name order. The a_ to f_ prefixes put job12
 * before job09. The tests share the static table taken once the table mode starts. pause() freezes
 * play, letting a test set the ball's position and speed directly, and a key press then resumes
 * it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 7-12 at the table, one after the other as a player goes through them.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TableJobsTest {
    static PinballTable table;

    @BeforeClass
    public static void startPhone() {
        Phone.start(true);
    }

    static Object menuField(String name) throws Exception {
        return Phone.get(GameMIDlet.canvas.game, name);
    }

    // Freezes the table (as the phone hiding it does), so that a test can place the ball.
    static void pause() {
        // hideNotify pauses the game, as the phone hiding the screen would.
        GameMIDlet.canvas.hideNotify();
        Phone.sleep(100);
    }

    @Test
    public void a_job02NoToMusicThenCheatInTheMenu() throws Exception {
        Phone.waitFor("the music prompt", 15, () -> GameMIDlet.canvas != null && GameMIDlet.canvas.game != null
                && Phone.menu("mode") == 3 && Phone.menu("state") == 1 && Phone.menu("phase") == 2);
        // RSK answers no to music.
        Phone.press(Phone.RSK);
        assertTrue(!MidiPlayer.enabled);
        assertEquals(0, MenuScreen.musicEnabled);
        Phone.waitFor("the menu", 10, () -> Phone.menu("state") == 3);
        // The cheat turns on debugDraw at the table, which c_ checks.
        int[] cheat = {Canvas.KEY_NUM2, Canvas.KEY_NUM4, Canvas.KEY_NUM3, Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM4};
        for (int i = 0; i < cheat.length; i++) {
            Phone.press(cheat[i]);
        }
        assertTrue(MenuScreen.cheatUnlocked);
    }

    @Test
    public void b_job07NewGameLevelsCharactersThenTable() throws Exception {
        Phone.waitFor("the menu", 10, () -> Phone.menu("phase") == 2);
        Phone.press(Phone.LSK);
        Phone.waitFor("the level menu", 10, () -> Phone.menu("state") == 9 && Phone.menu("phase") == 2);
        // RSK from the level menu goes back; the second LSK enters it again.
        Phone.press(Phone.RSK);
        Phone.waitFor("the menu again", 10, () -> Phone.menu("state") == 3 && Phone.menu("phase") == 2);
        Phone.press(Phone.LSK);
        Phone.waitFor("the level menu", 10, () -> Phone.menu("state") == 9 && Phone.menu("phase") == 2);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LSK);
        Phone.waitFor("the character screen", 10, () -> Phone.menu("mode") == 6);
        // DOWN chose the second level entry, which allows two levels, 0 and 1.
        assertEquals(1, MenuScreen.maxLevel);
        int[] choice = {Phone.RIGHT, Phone.LEFT};
        for (int level = 0; level < 2; level++) {
            final int current = level;
            // The cells bounce as they come in (and pass 0 on the way): wait until the last has settled.
            Phone.waitFor("the cells", 10, () -> Phone.menu("levelIndex") == current
                    && ((ScrollingBackground[]) menuField("bands"))[2].reverse
                    && ((ScrollingBackground[]) menuField("bands"))[2].fade == 13107);
            // RIGHT for the first level and LEFT for the second give characters 1 then 0.
            Phone.press(choice[level]);
            Phone.press(Phone.LSK);
        }
        Phone.waitFor("the table", 15, () -> Phone.menu("mode") == 7);
        table = PinballTable.instance;
        assertEquals(1, MenuScreen.levelSequence[0]);
        assertEquals(0, MenuScreen.levelSequence[1]);
    }

    @Test
    public void c_job08FireLaunchesFlippersMoveCameraFollows() throws Exception {
        assertTrue(table.debugDraw);
        int camera = table.cameraY;
        Phone.press(Phone.FIRE);
        // As the ball rises, its screen y falls, so cameraY grows.
        Phone.waitFor("the ball up the lane, the camera after it", 5, () -> table.ballPosY < 100L << 20 && table.cameraY > camera);
        int tip = table.flippers[0].segIndex[1];
        long down = table.segmentYs[tip];
        GameMIDlet.canvas.keyPressed(Canvas.KEY_NUM1);
        Phone.waitFor("the left flipper up", 2, () -> table.segmentYs[tip] < down);
        GameMIDlet.canvas.keyReleased(Canvas.KEY_NUM1);
        // On release the tip must return to exactly its resting y.
        Phone.waitFor("the left flipper down", 2, () -> table.segmentYs[tip] == down);
    }

    @Test
    public void d_job12HidingPausesUntilFire() throws Exception {
        pause();
        long y = table.ballPosY;
        Phone.sleep(300);
        assertEquals(y, table.ballPosY);
        // With no chase, PAUSED is written in the strip at the top of the screen.
        Phone.waitFor("PAUSED", 2, () -> Phone.pixel(64, 15) != 0);
        int tip = table.flippers[1].segIndex[1];
        long down = table.segmentYs[tip];
        GameMIDlet.canvas.keyPressed(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertTrue(!GameMIDlet.paused);
        // RIGHT is held across the FIRE that resumes play, and the right flipper must already be
        // up right after it.
        assertTrue(table.segmentYs[tip] < down);
        GameMIDlet.canvas.keyReleased(Phone.RIGHT);
    }

    @Test
    public void e_job09ChaseHoleStartsCarChasePaysDriveTime() throws Exception {
        GameMIDlet.midlet.pauseApp();
        Phone.sleep(100);
        int score = table.score;
        // Indices 28 and 29 are the x and y of the eighth object, the chase hole here.
        table.ballOriginX = table.ballPosX = table.objectData[28];
        table.ballOriginY = table.ballPosY = table.objectData[29];
        table.ballDeltaX = table.ballDeltaY = 0;
        // LSK resumes play here, as FIRE does in d_, and the next step finds the ball in the hole.
        Phone.press(Phone.LSK);
        Phone.waitFor("the chase", 2, () -> table.road != null);
        RoadScene road = table.road;
        assertEquals(3, table.message);
        Phone.waitFor("GO!", 5, () -> road.minigameState == 1);
        assertEquals(2, table.message);
        // Steer into the car that comes nearest, until it crashes.
        while (road.minigameState == 1) {
            int next = road.carIndex;
            for (int k = 0; k < 3; k++) {
                // Chooses, among cars already on the road (delay below 0), the one furthest along.
                if (road.carDelay[k] < 0 && road.carPosition[k] > road.carPosition[next]) {
                    next = k;
                }
            }
            if (road.playerLane != road.laneIndex[next]) {
                int lane = road.playerLane;
                Phone.press(road.playerLane < road.laneIndex[next] ? Phone.RIGHT : Phone.LEFT);
                // Each press must change lanes, unless the chase has just ended.
                assertTrue(road.playerLane != lane || road.minigameState != 1);
            }
            Phone.sleep(20);
        }
        Phone.waitFor("CRASH!", 2, () -> table.message == 6);
        // The crash pays once while its message shows, also across a pause.
        pause();
        Phone.sleep(600);
        Phone.press(Phone.FIRE);
        Phone.sleep(1500);
        // The crash paid 99 once, not again when its message went on after the pause.
        assertEquals(score + 99, table.score);
        Phone.waitFor("the end of the chase", 5, () -> table.road == null);
        assertEquals(4, table.message);
        assertEquals(score + 99 + (int) (road.driveTime * 100L >> 14), table.score);
        // The ball left the chase below the hole's centre.
        assertTrue(table.ballPosY > table.objectData[29]);
    }

    @Test
    public void f_job10GameOverNameEntrySavedAndShown() throws Exception {
        pause();
        table.score = 12345;
        table.level = 1;
        // One ball left and a ball below the drain: the first step ends the game with message 5.
        table.ballsLeft = 1;
        table.ballOriginY = table.ballPosY = 300L << 20;
        Phone.press(Phone.FIRE);
        Phone.waitFor("GAME OVER", 2, () -> table.gameOver && table.message == 5);
        Phone.waitFor("the hi-score entry", 10, () -> Phone.menu("mode") == 3 && Phone.menu("state") == 5 && Phone.menu("phase") == 2);
        // The entry screen shows level + 1.
        assertEquals("LEVEL 2", ((String[]) menuField("displayLines"))[0]);
        Phone.press(Canvas.KEY_NUM2);
        Phone.press(Canvas.KEY_NUM2);
        Phone.sleep(500);
        // RSK drops the pending M; a key within its 400 ms then starts a new letter.
        GameMIDlet.canvas.keyPressed(Canvas.KEY_NUM6);
        GameMIDlet.canvas.keyReleased(Canvas.KEY_NUM6);
        Phone.press(Phone.RSK);
        Phone.press(Canvas.KEY_NUM8);
        Phone.press(Phone.LSK);
        Phone.waitFor("the hi-score table", 10, () -> Phone.menu("state") == 4);
        String[] lines = (String[]) menuField("displayLines");
        assertTrue(lines[5].contains("Bt") && lines[5].endsWith("12345"));
        SortedNameTable saved = new SortedNameTable(GameUtils.loadRecordBytes("HISCORES"));
        assertEquals("Bt", saved.names[4]);
        assertEquals(12345, saved.scores[4]);
    }
}
