import javax.microedition.lcdui.Graphics;

// Combines a base font with an outline font and, for variant 0, an effect font
// that can be drawn in place of the outline layer.
public final class FontSet {
    public BitmapFont plainFont;   // Base fill, always drawn last.
    public BitmapFont effectFont;  // Effect layer used instead of the outline when requested. Null unless variant 0.
    public BitmapFont outlineFont;  // Outline layer, also used for measuring.
    public int lineHeight;  // Line height taken from the outline font.

    /**
     * Variant 0 gets the effect layer; variant 1 gets a different image flag on the outline sheet.
     * Any other variant leaves all four character maps null and passes them to BitmapFont that
     * way.
     */
    public FontSet(int variant) {
        String fontPath = "/font.bin";
        String outlinePath = "/font_outline.bin";
        char[] charMap = null;
        char[] effectMap1 = null;
        char[] effectMap2 = null;
        char[] effectMap3 = null;
        int gapIndex = 2;
        int outlineFlag = 0;
        int effectFlag = 0;
        // Variants 0 and 1 read their character maps; only variant 0 gets an effect layer.
        switch (variant) {
            case 0:
            case 1:
                charMap = GameUtils.readTextLine(0).toCharArray();
                effectMap1 = GameUtils.readTextLine(1).toCharArray();
                effectMap2 = GameUtils.readTextLine(2).toCharArray();
                effectMap3 = GameUtils.readTextLine(3).toCharArray();
                if (variant == 0) {
                    effectFlag |= 128;
                }
                if (variant == 1) {
                    outlineFlag |= 16384;
                }
                break;
            default:
                break;
        }

        plainFont = new BitmapFont(SpriteSheet.getOrLoad(fontPath, 0, null), charMap, 4);
        outlineFont = new BitmapFont(SpriteSheet.getOrLoad(outlinePath, outlineFlag, null), charMap, 4);

        // Inter-character gaps for the plain and outline fonts.
        plainFont.gap = GameUtils.loadIntRecords(4)[gapIndex];
        // The outline gap is the record-4 entry just after the plain gap.
        outlineFont.gap = GameUtils.loadIntRecords(4)[gapIndex + 1];

        // The effect font shares the outline spritesheet with its own image flag.
        if (effectFlag != 0) {
            effectFont = new BitmapFont(SpriteSheet.getOrLoad(outlinePath, effectFlag, null), charMap, 4, effectMap1, effectMap2, effectMap3);
            // The effect layer takes the outline gap so both layers space characters the same way.
            effectFont.gap = outlineFont.gap;
        }

        lineHeight = outlineFont.lineHeight;
    }

    // Measures the string with the outline font (a null Graphics only measures).
    public final int measureWidth(String str) {
        return outlineFont.drawText(null, str, 0, 0);
    }

    // Draws str horizontally centred on the screen at y, without the effect layer.
    public final void drawCentered(Graphics g, String str, int y) {
        // Example: screenWidth 128 and a 40-pixel string give x = 44.
        int w = outlineFont.drawText(null, str, 0, 0);
        drawText(g, str, (GameCanvas.screenWidth - w) >> 1, y, false);
    }

    // Renders str at (x, y): first the effect layer (if colourWave) or the outline layer,
    // then the base fill. Returns the width reported by the first layer.
    public final int drawText(Graphics g, String str, int x, int y, boolean colourWave) {
        // Only variant 0 creates effectFont, so colourWave must be false for any other variant.
        BitmapFont fontToDraw = colourWave ? effectFont : outlineFont;
        int width = fontToDraw.drawText(g, str, x, y);
        // The fill is drawn second so it lies on top of the outline or effect layer.
        plainFont.drawText(g, str, x, y);
        return width;
    }

    public final int drawText(Graphics g, String str, int x, int y) {
        return drawText(g, str, x, y, false);
    }
}
