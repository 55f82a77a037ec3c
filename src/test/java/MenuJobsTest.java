/*
 * Drives the running game through the menus by key presses and checks scene fields and screen
 * pixels. Tests run in name order on one emulator started once, and each test leaves the game
 * where the next expects it. select() and back() wait for the menu to settle before pressing, so
 * presses are not lost during fades.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 1-6, 11 and 13 of the menus, one after the other as a player goes through them.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    @BeforeClass
    public static void startPhone() {
        Phone.start(true);
    }

    static void select(int option) throws Exception {
        // Waits for menu state 3, phase 2, then moves down until the option is selected.
        Phone.waitFor("the menu", 10, () -> Phone.menu("state") == 3 && Phone.menu("phase") == 2);
        while (Phone.menu("selectedOption") != option) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.LSK);
    }

    static void back() throws Exception {
        // The pause lets the page finish appearing before FIRE leaves it.
        Phone.sleep(500);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", 10, () -> Phone.menu("state") == 3);
    }

    @Test
    public void job01SplashesThenTitleWithMusicPrompt() throws Exception {
        // The first splash returns scene 2 at once and holds the screen for 2 s; the host loads
        // its picture too late for the pixel to show headless. The second one (funkycops.png,
        // a red placeholder) then shows for 2 s, then the title with the music prompt.
        Phone.waitFor("the first splash", 10, () -> GameMIDlet.canvas != null && Phone.menu("mode") == 2);
        long start = System.currentTimeMillis();
        // A time-based wait; the 1800 ms check allows for polling delay under the 2 s hold.
        Phone.waitFor("the second splash", 10, () -> Phone.pixel(64, 88) == 0x802020);
        assertTrue(System.currentTimeMillis() - start > 1800);
        start = System.currentTimeMillis();
        Phone.waitFor("the title", 10, () -> Phone.pixel(64, 88) != 0x802020);
        assertTrue(System.currentTimeMillis() - start > 1800);
        // State 1 is the title with its yes/no music prompt.
        assertEquals(1, Phone.menu("state"));
        assertEquals("MUSIC?", ((String[]) Phone.get(GameMIDlet.canvas.game, "optionLabels"))[0]);
    }

    @Test
    public void job02YesToMusicThenIntroThenMenu() throws Exception {
        Phone.waitFor("the fade-in", 10, () -> Phone.menu("phase") == 2);
        // LSK answers yes, which turns on both the player and the setting.
        Phone.press(Phone.LSK);
        assertTrue(MidiPlayer.enabled);
        assertEquals(1, MenuScreen.musicEnabled);
        Phone.waitFor("the intro", 10, () -> Phone.menu("state") == 2);
        Phone.waitFor("the menu", 10, () -> Phone.menu("state") == 3);
    }

    @Test
    public void job03MenuBrowsesWithUpAndDown() throws Exception {
        String[] items = (String[]) Phone.get(GameMIDlet.canvas.game, "optionLabels");
        assertEquals("NEW GAME|HI-SCORES|HOW TO PLAY|ABOUT|MUSIC", String.join("|", items));
        // Up from the first of five options wraps to 4; two downs then go 4, 0, 1.
        Phone.press(Phone.UP);
        assertEquals(4, Phone.menu("selectedOption"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.menu("selectedOption"));
    }

    @Test
    public void job04HiScoreTableShowsTenDefaultsAndScrolls() throws Exception {
        // A saved table cut short after its first name gives the defaults.
        GameUtils.saveRecord("HISCORES", new byte[] {10, 0, 1, 0, 2, 'A', 'B'});
        select(1);
        Phone.waitFor("the hi-score table", 10, () -> Phone.menu("state") == 4);
        String[] lines = (String[]) Phone.get(GameMIDlet.canvas.game, "displayLines");
        // The heading plus ten entries.
        assertEquals(11, lines.length);
        assertEquals("HI-SCORES", lines[0]);
        // The first and last defaults show the table sorted from 50000 down to 1000.
        assertTrue(lines[1].contains("DISCO") && lines[1].endsWith("50000"));
        assertTrue(lines[10].contains("NIGHT") && lines[10].endsWith("1000"));
        back();
    }

    @Test
    public void job05HowToPlayAndAboutPages() throws Exception {
        select(2);
        Phone.waitFor("how to play", 10, () -> Phone.menu("state") == 6);
        String[] lines = (String[]) Phone.get(GameMIDlet.canvas.game, "displayLines");
        assertEquals("HOW TO PLAY", lines[0]);
        assertTrue(lines.length > 10);
        for (int i = 1; i < lines.length; i++) {
            // Each line must fit the 128-pixel screen less 36 pixels of margin.
            assertTrue(lines[i], GameMIDlet.canvas.game.font.outlineFont.drawText(null, lines[i], 0, 0) <= 128 - 36);
        }
        // Holding DOWN for 600 ms, rather than a single press, must scroll the page.
        GameMIDlet.canvas.keyPressed(Phone.DOWN);
        Phone.sleep(600);
        GameMIDlet.canvas.keyReleased(Phone.DOWN);
        assertTrue(Phone.menu("scrollY") > 0);
        back();
        select(3);
        Phone.waitFor("about", 10, () -> Phone.menu("state") == 7);
        assertEquals("ABOUT", ((String[]) Phone.get(GameMIDlet.canvas.game, "displayLines"))[0]);
        back();
    }

    @Test
    public void job06MusicMenuSwitchesTrackAndTurnsItOff() throws Exception {
        select(4);
        Phone.waitFor("the music menu", 10, () -> Phone.menu("state") == 8);
        Phone.sleep(500);
        Phone.press(Phone.DOWN);
        // DOWN then LSK picks the second option, and musicEnabled becomes 2.
        Phone.press(Phone.LSK);
        // the track's player is made on the render thread, which can take longer than a key press
        Phone.waitFor("the second track", 10, () -> MenuScreen.musicEnabled == 2);
        assertEquals("/pure_disco_theme", Phone.get(GameMIDlet.canvas.game, "currentTrack"));
        select(4);
        Phone.waitFor("the music menu", 10, () -> Phone.menu("state") == 8 && Phone.menu("phase") == 2);
        Phone.sleep(500);
        // Option 0 turns music off; the loop goes up until it is selected.
        while (Phone.menu("selectedOption") != 0) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.LSK);
        assertEquals(0, MenuScreen.musicEnabled);
        assertTrue(!MidiPlayer.enabled);
        Phone.waitFor("the main menu", 10, () -> Phone.menu("state") == 3);
    }

    @Test
    public void job11CheatKeysUnlockTheCheat() throws Exception {
        Phone.sleep(500);
        int[] keys = {Canvas.KEY_NUM2, Canvas.KEY_NUM4, Canvas.KEY_NUM3, Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM4};
        for (int i = 0; i < keys.length; i++) {
            // The flag is checked before each press, so only the full eight-key sequence unlocks
            // the cheat.
            assertTrue(!MenuScreen.cheatUnlocked);
            Phone.press(keys[i]);
        }
        assertTrue(MenuScreen.cheatUnlocked);
    }

    @Test
    public void job13RightSoftkeyExits() throws Exception {
        Phone.press(Phone.RSK);
        // RSK in the main menu ends the MIDlet, which clears GameMIDlet.canvas.
        Phone.waitFor("the MIDlet to end", 10, () -> GameMIDlet.canvas == null);
    }
}
