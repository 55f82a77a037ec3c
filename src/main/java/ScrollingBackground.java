import javax.microedition.lcdui.Graphics;

public final class ScrollingBackground {
    // Number of tiles pre-rendered into each strip image.
    public static final int TILE_COUNT = 10;

    public int scrollRow; // Extra vertical spacing in pixels, derived from scrollFp.
    // Two alternating fill colours of the pattern.
    public int colorA;
    public int colorB;
    public boolean reverse; // Direction flag used by blendValue.
    public long scrollFp;  // scrollRow in 1/16384 units.
    public long velocityFp;  // Speed used by accelerate().
    public int fade;  // Blend progress; negative means not started, capped at 13107.
    public int acceleration = 0;  // Current drift speed of offset.
    public int offset = 20971520;  // Pattern scroll position.
    public int targetOffset = 22282240;  // Position the drift moves toward; re-randomised when reached.
    public int clipHeight;
    public int lastColor;  // Last band colour the drawing loop reached.
    public SpriteSheet tileSet;
    public SpriteSheet bottomImage;
    public SpriteSheet topImage;
    public int amplitude;  // Blend amplitude (setup's parameter >> 2).
    public int carry = 0;  // Accumulated correction that keeps the pattern phase steady.
    public int leftOffset;  // Horizontal phase of the pattern.
    public int patternOffset;  // Vertical phase of the pattern.
    public int clipWidth;

    public ScrollingBackground(String prefix, SpriteSheet seed, int clipW, int clipH, int colorA_, int colorB_) {
        scrollRow = 0;
        scrollFp = 0L;
        velocityFp = 0L;
        fade = 0;
        amplitude = 0;

        tileSet = seed;
        clipWidth = clipW;
        clipHeight = clipH;
        colorA = colorA_;

        colorB = colorB_;

        // Example: 16x24 tiles give 160x104 strips. TH minus the tile height is always TILE_COUNT
        // * 8 = 80.
        int TW = TILE_COUNT * tileSet.width;

        int TH = tileSet.height + TILE_COUNT * 8;

        if (topImage == null || bottomImage == null) {
            topImage = SpriteSheet.createBlank(prefix + "top", TW, TH);

            bottomImage = SpriteSheet.createBlank(prefix + "bottom", TW, TH);
            topImage.initFrameGraphics();
            bottomImage.initFrameGraphics();
        }

        Graphics tg = topImage.getFrameGraphics();
        Graphics bg = bottomImage.getFrameGraphics();
        tg.setColor(colorA);

        tg.fillRect(0, 0, TW, TH);
        bg.setColor(colorB);

        bg.fillRect(0, 0, TW, TH);
        // After the background fill the colours swap, so the area under each tile takes the other
        // colour.
        tg.setColor(colorB);

        bg.setColor(colorA);

        // Each tile is drawn 8 pixels lower than the previous one, with the colour below it filled in.
        for (int c = 0; c < TILE_COUNT; ++c) {
            int x = c * tileSet.width;

            int y = c * 8;

            // The top strip uses frame 1 and the bottom strip frame 0.
            tileSet.draw(tg, 1, x, y);

            tileSet.draw(bg, 0, x, y);

            int filly = y + tileSet.height;

            // The fill runs from under the tile to the strip bottom, forming an 8-pixel staircase.
            tg.fillRect(x, filly, tileSet.width, TH - filly);

            bg.fillRect(x, filly, tileSet.width, TH - filly);
        }
    }

    public final void updatePattern(boolean adjustCarry) {
        int scale = 80 + scrollRow;
        int oldP = patternOffset;
        // Pattern period: (sprite height + spacing) doubled.
        int pPeriod = scale + tileSet.height << 1;
        // Example: the initial offset 20971520 >> 11 gives 10240.
        int pxOff = offset >> 11;

        // Example: pxOff 10245 gives tileRow 1280, leadMod 5 (0..7) and carryVal 20485 before
        // carry.
        int tileRow = pxOff / 8;
        int leadMod = pxOff - tileRow * 8;
        int carryVal = pxOff + tileRow * 8;
        carryVal += carry;
        carryVal %= pPeriod;
        // Inverted so a larger offset starts the pattern higher.
        carryVal = pPeriod - 1 - carryVal;

        if (adjustCarry) {
            // Only accelerate and decelerate pass true; drawing never moves carry.
            carry += carryVal - oldP;
        }

        leftOffset = leadMod;

        patternOffset = carryVal;
    }

    // Shrinks the spacing over time; returns true once it reaches 0.
    public final boolean decelerate(int unscaledTime) {
        // Example: 1638 time units remove 163800, about 9 pixels of spacing.
        scrollFp -= 100 * unscaledTime;

        if (scrollFp < 0L) {
            scrollFp = 0L;
        }
        scrollRow = (int) (scrollFp >> 14);
        updatePattern(true);

        return scrollRow == 0;
    }

    public final int blendValue(int unscaledTime) {
        fade += unscaledTime;

        // During the delay the value at the end of the blend is returned: amplitude << 2 if
        // reverse, else 0.
        if (fade < 0) {
            return reverse ? amplitude << 2 : 0;
        }
        // With frame time in 1/16384 s, 13107 is about 0.8 s.
        if (fade > 13107) {
            fade = 13107;
        }

        // Normalised to 0..16384. Example: fade 6553 gives 8191.
        int t = (fade << 14) / 13107;

        if (!reverse) {
            t = 16384 - t;
        }

        int a = 16384 - t;

        // Sweeps 0..768 as t runs 0..16384.
        int curveAngle = (t * 256) * 3 >> 14;
        int amp = a * amplitude;
        amp *= 3;

        int baseOut = amplitude * a;
        baseOut += MenuScreen.cosine(curveAngle) * amp / 100;
        baseOut >>= 14;

        return baseOut;
    }

    public final void accelerate(int unscaledTime) {
        // Speed grows linearly with time, so the spacing grows quadratically. The shift below
        // applies to the product.
        velocityFp += 400 * unscaledTime;

        scrollFp += (velocityFp * unscaledTime >> 14);

        scrollRow = (int) (scrollFp >> 14);
        updatePattern(true);
    }

    // Drifts the pattern and draws it (a null Graphics only runs the layout).
    // Returns true when no tile image is within the clip area.
    public final boolean drawScrolling(Graphics g, int unscaledTime) {
        int TW = topImage.width;
        int TH = topImage.height;

        int vSlide = scrollRow + 80;
        int pPeriod = vSlide + tileSet.height << 1;
        // This works out to bandHeight == scrollRow, because TH minus tile height is 80. At
        // scrollRow 0 the colour bands vanish.
        int bandHeight = vSlide - (topImage.height - tileSet.height);
        if (unscaledTime > 0) {
            // The drift speed changes by 163840 per 16384 time units, capped at ±655360, and each
            // new target lies upward from 20971520.
            if (targetOffset < offset) {
                if (acceleration > -655360) {
                    acceleration -= 163840 * unscaledTime >> 14;
                }
                offset += acceleration * unscaledTime >> 14;

                if (targetOffset >= offset) {
                    targetOffset = 20971520 + MenuScreen.randomInt(1310720);
                }
            } else {
                if (acceleration < 655360) {
                    acceleration += 163840 * unscaledTime >> 14;
                }

                offset += acceleration * unscaledTime >> 14;

                if (targetOffset <= offset) {
                    targetOffset = 20971520 + MenuScreen.randomInt(1310720);
                }
            }
        }
        // Passing false means drawing never shifts the phase correction.
        updatePattern(false);

        int x = 0 - leftOffset;
        int y = 0 - patternOffset;

        boolean anyVisible = false;

        while (x < clipWidth) {
            int next;
            // Each step: top strip, colorB band, bottom strip, colorA band.
            for (; y < clipHeight; y = next + bandHeight) {
                if (y + TH > 0 && y < clipHeight) {
                    anyVisible = true;

                    if (g != null) {
                        topImage.draw(g, 0, x, y);
                    }
                }
                int bandB = y + TH;

                if (bandB + bandHeight > 0 && bandB < clipHeight) {
                    lastColor = colorB;
                    if (g != null) {
                        g.setColor(colorB);
                        g.fillRect(x, bandB, TW, bandHeight);
                    }
                }
                int bottomY = bandB + bandHeight;
                if (bottomY + TH > 0 && bottomY < clipHeight) {
                    anyVisible = true;
                    if (g != null) {
                        bottomImage.draw(g, 0, x, bottomY);
                    }
                }
                next = bottomY + TH;

                if (next + bandHeight > 0 && next < clipHeight) {
                    lastColor = colorA;
                    if (g != null) {
                        g.setColor(colorA);
                        g.fillRect(x, next, TW, bandHeight);
                    }
                }
            }
            x += TW;

            // Each column is shifted by 80 - pPeriod, then wrapped to start at or above the top
            // edge.
            y += TILE_COUNT * 8 - pPeriod;

            while (y > 0) {
                y -= pPeriod;
            }
        }
        return !anyVisible;
    }

    public final void setup(int delay, int width, boolean reverse) {
        fade = 0 - delay;

        // Example: a width of 130 gives amplitude 32.
        amplitude = width >> 2;
        this.reverse = reverse;
    }

    // Spreads the pattern over the screen and moves it until it is off-screen
    // with colorB as the last band reached.
    public final void settle() {
        // Bands larger than the whole screen, so one band can cover the display.
        scrollRow = GameCanvas.screenHeight + GameCanvas.screenWidth;
        scrollFp = scrollRow << 14;

        // 2048 is one pixel of offset (>> 11).
        while (!drawScrolling(null, 0) || lastColor != colorB) {
            offset += 2048;
        }
    }
}
