import javax.microedition.lcdui.Graphics;

// Draws left/right softkey labels at the bottom of the screen, sliding them in or out
// according to a fade level that changes with the frame time.
//
// fadeLevel range: [0, 4194304] (= [0, 256<<14]). Fade-in accumulates upward to 4194304;
// fade-out accumulates downward to 0, and then the pending result is returned.
public final class SoftkeyBar {
    private int fadeLevel = 0;  // Fade progress [0, 4194304]. 0=hidden, 4194304=fully visible.
    // Adds the fire key to the keys that highlight the left label.
    private boolean fireAsLeft = true;
    private boolean fadeIn = true;
    private String leftLabel;
    private String rightLabel;
    private int pendingResult;
    private FontSet font;
    private SpriteSheet[] softkeyImages;

    public SoftkeyBar(FontSet font) {
        this.font = font;
        softkeyImages = new SpriteSheet[2];
        softkeyImages[0] = SpriteSheet.getOrLoad("/softkey.bin", 0, null);
        softkeyImages[1] = SpriteSheet.getOrLoad("/softkey.bin", 1, null);
    }

    public final int renderSoftkeys(Graphics g, int unscaledTime) {
        int bh = softkeyImages[0].height;

        int drawY = GameCanvas.screenHeight - bh;
        // The +5 lets the softkey image overhang the bottom edge by 5 pixels.
        drawY += 5;

        int leftW = 0;
        int rightW = 0;
        int out = -1;

        if (leftLabel != null) {
            leftW = font.measureWidth(leftLabel);
        }

        if (rightLabel != null) {
            rightW = font.measureWidth(rightLabel);
        }

        // Both keys share the wider label's width plus 16, so they slide and size together.
        int maxW = Math.max(leftW, rightW) + 16;

        if (fadeIn) {
            // 256 per time unit reaches 4194304 after 16384 units, one second of GameCanvas frame
            // time.
            fadeLevel += 256 * unscaledTime;

            if (fadeLevel >> 14 > 256) {
                fadeLevel = 4194304;
                // Completing a fade-in clears any pending result.
                pendingResult = -1;
            }
        } else {
            fadeLevel -= 256 * unscaledTime;

            if (fadeLevel < 0) {
                fadeLevel = 0;

                // pendingResult is not cleared here, so every later frame at level 0 returns it
                // again until setFade changes it.
                if (pendingResult >= 0) {
                    out = pendingResult;
                }
            }
        }

        int fraction = fadeLevel >> 14;

        // Horizontal slide offset of both softkeys.
        int offset = 100 - MenuScreen.sine(fraction);

        if (leftLabel != null) {
            int leftX = maxW - softkeyImages[0].width;
            leftX -= offset;

            softkeyImages[0].draw(g, 0, leftX, drawY);

            // The label is centred in the shared width, 4 pixels toward the screen edge.
            int textX = (maxW - leftW >> 1) - 4;
            textX -= offset;

            int yOff = drawY + 2;
            // 32 is the left softkey mask. Fire (1) is added only when fireAsLeft is set.
            font.drawText(g, leftLabel, textX, yOff, GameCanvas.isHeld(32 | (fireAsLeft ? 1 : 0)));
        }

        if (rightLabel != null) {
            int rightX = GameCanvas.screenWidth - maxW;
            rightX += offset;

            softkeyImages[1].draw(g, 0, rightX, drawY);

            int textX = rightX + ((maxW - rightW >> 1) + 4);
            int yOff = drawY + 2;
            // 64 is the right softkey mask.
            font.drawText(g, rightLabel, textX, yOff, GameCanvas.isHeld(64));
        }

        return out;
    }

    public final void setLabels(String left, String right) {
        leftLabel = left;

        rightLabel = right;
    }

    public final void setFireAsLeft(boolean fireAsLeft) {
        this.fireAsLeft = fireAsLeft;
    }

    /**
     * result is returned once a fade-out reaches 0; a negative value returns nothing.
     */
    public final void setFade(boolean fadeIn, int result) {
        this.fadeIn = fadeIn;

        pendingResult = result;
    }
}
