import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Draws text from the frames of a sprite sheet and, with a null Graphics, only measures it.
 */
public final class BitmapFont
{
        public SpriteSheet sheet;
        public int spaceWidth;
        public int gap = 0;
        public int lineHeight;
        
        // Character lookup table.
        // The characters in 'chars' are mapped to 
        // frames by their index in the char array.
        // Only character codes below 256 can be mapped.
        public byte[] glyphIndex;
        
        // Characters from 128 up that appear in altKeys are drawn as the
        // matching altChars character with the altGlyphs glyph on top.
        public char[] altKeys;
        public char[] altChars;
        public char[] altGlyphs;
        
        public BitmapFont (SpriteSheet spriteSheet, char[] chars, int spaceWidth)
        {
                init(spriteSheet, chars, spaceWidth, new char[0], new char[0], new char[0]);
        }
        
        public BitmapFont (SpriteSheet spriteSheet, char[] chars, int spaceWidth, char[] altKeys, char[] altChars, char[] altGlyphs)
        {
                init(spriteSheet, chars, spaceWidth, altKeys, altChars, altGlyphs);
        }

        /**
         * Prefixes the text with a position code so that it ends at the given width; returns "ERROR" if the text is wider.
         */
        public final String padToWidth(int width, String text)
        {
                // Passing null Graphics makes drawText measure without drawing.
                int padding = width - drawText(null, text, 0, 0);
                
                if (padding < 0)
                {
                        return "ERROR";
                }
                else
                {
                        // The code char carries the padding in its low 8 bits, and drawText reads
                        // back only those bits, so padding must stay in 0..255. For width 100 and
                        // text 60 wide this gives char 0xFF28, which moves the pen to 40 from the
                        // start.
                        return "" + (char)(0xFF00 + padding) + text;
                }
        }

        public final void init(SpriteSheet spriteSheet, char[] chars, int spaceWidth, char[] altKeys, char[] altChars, char[] altGlyphs)
        {
                this.sheet = spriteSheet;
                this.spaceWidth = spaceWidth;
                this.lineHeight = spriteSheet.height;
                this.altKeys = altKeys;
                this.altChars = altChars;
                this.altGlyphs = altGlyphs;
                // Codes that are not in chars keep entry 0, so they draw as the first frame.
                this.glyphIndex = new byte[256];
                
                for (int i = 0; i < chars.length; ++i)
                {
                        // A char of 256 or more throws here. Indices above 127 are stored as
                        // negative bytes. If a char repeats, its last position wins.
                        this.glyphIndex[chars[i]] = (byte)i;
                }
        }

        /** If g is non-null, draws the text; in any case returns the width of the text. */
        public final int drawText(Graphics g, String text, int x, int y)
        {
                int origX = x;
                char[] c = text.toCharArray();
                
                for (int j = 0; j < c.length; ++j)
                {
                        byte overlayIndex = 0;
                        char nextChar = c[j];

                        // A space advances by spaceWidth only, with no gap added.
                        if (nextChar == 32)
                        {
                                x += spaceWidth;
                        }
                        else if (nextChar >= 0xFF00)
                        {
                                // This sets the pen to an absolute offset from the start of the
                                // text, so it can also move left over text already drawn.
                                int space = (nextChar & 255) - (x - origX);
                                x += space;
                        }
                        else
                        {
                                // Current char has alternate shape
                                if (nextChar >= 128)
                                {
                                        for (int i = 0; i < altKeys.length; ++i)
                                        {
                                                if (nextChar == altKeys[i])
                                                {
                                                        nextChar = altChars[i];
                                                        // An overlay index of 0 means no overlay, so frame 0
                                                        // can never be used as an overlay glyph.
                                                        overlayIndex = glyphIndex[altGlyphs[i] & 255];
                                                        break;
                                                }
                                        }
                                }

                                // Codes of 128 or more that are not in altKeys are looked up by
                                // their low byte.
                                byte imgIndex = glyphIndex[nextChar & 0xFF];

                                // Draw char and alternate (if any) on top
                                if (g != null)
                                {
                                        sheet.draw(g, imgIndex, x, y);

                                        if (overlayIndex > 0)
                                        {
                                                sheet.draw(g, overlayIndex, x, y);
                                        }
                                }

                                x += sheet.frames[imgIndex].getWidth() + sheet.offsetX[imgIndex] + gap;
                        }
                }

                // The gap after the last glyph is removed. Two glyphs 5 wide with gap 1 give x =
                // 12 and a width of 11. Empty text returns -gap.
                return x - origX - gap;
        }

        /**
         * Splits the text into lines at '|' and newline characters and, when a font is given,
         * wraps lines so that none is wider than maxLineWidth.
         */
        public static final String[] wrapText(String text, int maxLineWidth, boolean stripLeadingSpaces, BitmapFont font)
        {
                // With a null font, this char count is the only limit on line length.
                int maxCharsPerLine = 25;
                int textLength = text.length();
                int i = 0;
                Vector lines = new Vector();
                // '|' is an alternative way to write a line break.
                String checkedText = text.replace('|', '\n');

                do
                {
                        if (stripLeadingSpaces)
                        {
                                while(i < textLength && checkedText.charAt(i) == 32)
                                {
                                        ++i;
                                }
                        }

                        String line = checkedText.substring(i, Math.min(i + maxCharsPerLine, textLength));
                        int lineEnd = 0;
                        int lineEndIndex = line.indexOf("\n");

                        if (lineEndIndex >= 0)
                        {
                                // The newline is consumed with the line but not kept in it.
                                lineEnd = 1;
                                line = line.substring(0, lineEndIndex);
                        }

                        if (font != null)
                        {
                                // Characters are dropped one at a time until the line ends in a
                                // space, has no space after its first char, or is one char long.
                                while(font.drawText(null, line, 0, 0) > maxLineWidth)
                                {
                                        // Cut back to the last space so that words are not split
                                        do
                                        {
                                                // The line now ends before the newline, so the
                                                // newline must not be skipped.
                                                lineEnd = 0;
                                                line = line.substring(0, line.length() - 1);
                                        }
                                        while(line.indexOf(" ") > 0 && line.length() > 1 && !line.endsWith(" "));
                                }
                        }

                        // The index advances by the untrimmed length. Trimming applies only to the
                        // stored copy.
                        i += line.length() + lineEnd;
                        lines.addElement(stripLeadingSpaces ? line.trim() : line);
                }
                while(i < checkedText.length());

                String[] result = new String[lines.size()];

                for (int k = 0; k < result.length; ++k)
                {
                        result[k] = (String)lines.elementAt(k);
                }

                return result;
        }
}
