/*
 * Checks resource loading without a running MIDlet: text splitting and wrapping, the sine table,
 * and sprite sheets decoded mirrored or with a replacement palette. Phone.start(false) sets the
 * screen size and starts no render thread, so the tests call the game's classes directly.
 * writeWideSheet builds a small sheet by hand to cover two-byte sizes, which the shipped sheets do
 * not exercise.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules that text.txt, sinus.bin and the sprite sheets rest on.
public class ResourceRulesTest {
    @BeforeClass
    public static void startPhone() {
        Phone.start(false);
    }

    /**
     * One row of a frame as ARGB ints.
     */
    static int[] row(SpriteSheet sheet, int frame, int y) {
        int w = sheet.frames[frame].getWidth();
        int[] rgb = new int[w];
        sheet.frames[frame].getRGB(rgb, 0, w, 0, y, w, 1);
        return rgb;
    }

    @Test
    public void linesSplitAtBarsAndWrapBetweenWords() {
        assertArrayEquals(new String[] {"YES", "NO"}, GameUtils.loadSplitText(6));
        // Matches the lowest default hi-score, 1000.
        assertEquals(1000, GameUtils.loadIntRecords(21)[9]);
        BitmapFont font = new FontSet(0).outlineFont;
        // 40 pixels is narrower than the text, so the words must wrap; the bar forces a break
        // before FIVE.
        String[] lines = BitmapFont.wrapText("ONE TWO THREE FOUR|FIVE", 40, true, font);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], font.drawText(null, lines[i], 0, 0) <= 40);
        }
        assertTrue(lines.length > 2);
        // Wrapping keeps every word in order and drops none.
        assertEquals("ONE TWO THREE FOUR FIVE", String.join(" ", lines));
        assertEquals("FIVE", lines[lines.length - 1]);
    }

    @Test
    public void sineTableIsALengthPrefixedQuarterWave() {
        assertEquals(256, GameUtils.loadLengthPrefixedResource("/sinus.bin", 0).length);
        // A full turn is 1024 steps, with values scaled to ±100: 128 is an eighth of a turn, and
        // 100 × sin 45° rounds to 71.
        assertEquals(0, MenuScreen.sine(0));
        assertEquals(100, MenuScreen.sine(256));
        assertEquals(71, MenuScreen.sine(128));
        assertEquals(-100, MenuScreen.sine(768));
        assertEquals(100, MenuScreen.cosine(0));
    }

    // Writes a sheet with two-byte sizes, 200 pixels wide, whose embedded palette has 256
    // colours (count byte 0): one 20x2 frame at x 10, all of colour 1, the same mirrored.
    static void writeWideSheet(String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("JIP");
        out.writeByte(1 | 64);
        out.writeByte(0);
        out.writeInt(768);
        out.writeBytes("PLTE");
        out.write(new byte[768 + 4]);
        out.writeShort(200);
        out.writeShort(10);
        out.writeByte(1);
        out.writeShort(10);
        out.writeShort(0);
        out.writeShort(20);
        out.writeShort(2);
        out.writeShort(0);
        // Two rows of 21 bytes: a 0 byte, then 20 bytes of colour 1.
        byte[] rows = new byte[2 * 21];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = (byte) (i % 21 == 0 ? 0 : 1);
        }
        out.write(rows);
        // Adler32 covers the rows; the CRC covers the fixed prefix, the rows, then the Adler
        // value's four bytes, high byte first.
        Adler32 adler = new Adler32();
        adler.update(rows);
        CRC32 crc = new CRC32();
        crc.update(new byte[] {'I', 'D', 'A', 'T', 120, (byte) 218, 1, 42, 0, (byte) 213, (byte) 255});
        crc.update(rows);
        for (int k = 24; k >= 0; k -= 8) {
            crc.update((int) (adler.getValue() >> k));
        }
        // The same checksum pair is written after each of the two variants.
        for (int variant = 0; variant < 2; variant++) {
            out.writeInt((int) adler.getValue());
            out.writeInt((int) crc.getValue());
        }
        // Written under target/sheets; the test then loads it by the same name.
        new java.io.File("target/sheets").mkdirs();
        FileOutputStream file = new FileOutputStream("target/sheets" + name);
        file.write(bytes.toByteArray());
        file.close();
    }

    @Test
    public void sheetDecodesMirroredAndWithASwappedPalette() throws Exception {
        int[] plain = row(SpriteSheet.getOrLoad("/softkey.bin", 0, null), 0, 8);
        int[] mirrored = row(SpriteSheet.getOrLoad("/softkey.bin", 1, null), 0, 8);
        // The row's ends differ, so a frame that was not mirrored cannot pass the check below.
        assertTrue(plain[0] != plain[plain.length - 1]);
        for (int x = 0; x < plain.length; x++) {
            assertEquals(plain[x], mirrored[plain.length - 1 - x]);
        }
        int[] outline = row(SpriteSheet.getOrLoad("/font_outline.bin", 0, null), 0, 4);
        int[] white = row(SpriteSheet.getOrLoad("/font_outline.bin", 128, null), 0, 4);
        boolean opaque = false;
        for (int x = 0; x < outline.length; x++) {
            // The replacement palette must keep transparency and turn only opaque pixels white.
            if (outline[x] >>> 24 == 0) {
                assertEquals(0, white[x] >>> 24);
            } else {
                opaque = true;
                assertEquals(0xff380300, outline[x]);
                assertEquals(0xffffffff, white[x]);
            }
        }
        assertTrue(opaque);
        // A replacement palette skips all 256 embedded colours; a mirrored offset keeps 170.
        writeWideSheet("/wide.bin");
        SpriteSheet wide = SpriteSheet.getOrLoad("/wide.bin", 128 | 1, null);
        assertEquals(200, wide.width);
        assertEquals(200 - 10 - 20, wide.offsetX[0]);
        assertEquals(0xffffffff, row(wide, 0, 1)[19]);
    }
}
