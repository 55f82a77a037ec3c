import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules that text.txt, sinus.bin and the sprite sheets rest on.
public class ResourceRulesTest {
    @BeforeClass
    public static void startPhone() {
        Phone.start(false);
    }

    static int[] row(SpriteSheet sheet, int frame, int y) {
        int w = sheet.frames[frame].getWidth();
        int[] rgb = new int[w];
        sheet.frames[frame].getRGB(rgb, 0, w, 0, y, w, 1);
        return rgb;
    }

    @Test
    public void linesSplitAtBarsAndWrapBetweenWords() {
        assertArrayEquals(new String[] {"YES", "NO"}, GameUtils.loadSplitText(6));
        assertEquals(1000, GameUtils.loadIntRecords(21)[9]);
        BitmapFont font = new FontSet(0).outlineFont;
        String[] lines = BitmapFont.wrapText("ONE TWO THREE FOUR|FIVE", 40, true, font);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], font.drawText(null, lines[i], 0, 0) <= 40);
        }
        assertTrue(lines.length > 2);
        assertEquals("ONE TWO THREE FOUR FIVE", String.join(" ", lines));
        assertEquals("FIVE", lines[lines.length - 1]);
    }

    @Test
    public void sineTableIsALengthPrefixedQuarterWave() {
        assertEquals(256, GameUtils.loadLengthPrefixedResource("/sinus.bin", 0).length);
        assertEquals(0, MenuScreen.sine(0));
        assertEquals(100, MenuScreen.sine(256));
        assertEquals(71, MenuScreen.sine(128));
        assertEquals(-100, MenuScreen.sine(768));
        assertEquals(100, MenuScreen.cosine(0));
    }

    @Test
    public void sheetDecodesMirroredAndWithASwappedPalette() {
        int[] plain = row(SpriteSheet.getOrLoad("/softkey.bin", 0, null), 0, 8);
        int[] mirrored = row(SpriteSheet.getOrLoad("/softkey.bin", 1, null), 0, 8);
        assertTrue(plain[0] != plain[plain.length - 1]);
        for (int x = 0; x < plain.length; x++) {
            assertEquals(plain[x], mirrored[plain.length - 1 - x]);
        }
        int[] outline = row(SpriteSheet.getOrLoad("/font_outline.bin", 0, null), 0, 4);
        int[] white = row(SpriteSheet.getOrLoad("/font_outline.bin", 128, null), 0, 4);
        boolean opaque = false;
        for (int x = 0; x < outline.length; x++) {
            if (outline[x] >>> 24 == 0) {
                assertEquals(0, white[x] >>> 24);
            } else {
                opaque = true;
                assertEquals(0xff380300, outline[x]);
                assertEquals(0xffffffff, white[x]);
            }
        }
        assertTrue(opaque);
    }
}
