/*
 * Runs the pinball table and returns 0 while play goes on, or 4 or 5 once the game is over. The
 * constructor reads /table.bin into fixed-point arrays and Limb flippers. Each frame,
 * runFrameTicks handles pause, moves the flippers, launches the ball, and runs step() once for
 * every 64 ticks of accumulated time. It then draws the art, the ball, the flippers, the chase
 * (RoadScene) and the strip. step() and bounce() share the public ball fields with the tests, and
 * bounce() reads reflectX/Y only after drawReflection() has set them.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// The table game (MenuScreen mode 7): the ball among walls, round objects and flippers,
// the display strip, the car chase and the end of the game.
// World coordinates are in units of 1<<20 per pixel; the ball moves in steps of 1/256 s.
public final class PinballTable {
    /**
     * Set by the constructor, so it points at the most recently built table.
     */
    public static PinballTable instance;
    public static long nudgeStrength = 2;  // Flipper strength: pixels per step at the tip.
    /**
     * Ticks of dt per physics step; leftover ticks carry over in stepTime.
     */
    private static final int STEP = 64;
    /**
     * Added to ballDeltaY every step: about 0.0057 pixel per step per step.
     */
    private static final long GRAVITY = 6000L;
    /**
     * 2.5 pixels per step; step() scales faster velocities down to this length.
     */
    private static final long MAX_SPEED = 5L << 19;
    /**
     * 1.875 pixels per step, upward.
     */
    private static final long LAUNCH_SPEED = 15L << 17;
    /**
     * 1 pixel per step; it is the outward bumper push and the downward speed on leaving a chase
     * hole.
     */
    private static final long KICK = 1L << 20;
    /**
     * 3 pixels; segments are hit within this distance, and objects within it plus their own
     * radius.
     */
    private static final long BALL_RADIUS = 3L << 20;
    /**
     * Also the highest cameraY, so the table never slides under the strip.
     */
    private static final int STRIP_HEIGHT = 22;

    /**
     * Flippers are drawn from entries of these arrays (Limb.segIndex), so moving a flipper means
     * changing them.
     */
    public long[] segmentXs;  // Wall segments: points 2k and 2k+1.
    public long[] segmentYs;
    /**
     * Four longs per object; x, y and radius are in world units but kind is a plain number.
     */
    public long[] objectData;  // Round objects: x, y, radius, kind (0 post, 1 bumper, 2 chase hole).
    public Limb[] flippers;
    public long ballPosX;
    public long ballPosY;
    public long ballDeltaX;  // Movement per step.
    public long ballDeltaY;
    /**
     * Each step sets ballPos to this plus ballDelta, then copies the settled position back here.
     */
    public long ballOriginX;  // Where this step's movement starts.
    public long ballOriginY;
    /**
     * Output of drawReflection, read by bounce straight after the call.
     */
    public long reflectX;
    public long reflectY;
    /**
     * Even index of the segment's first point, or -1.
     */
    public int lastSegmentIndex = -1;  // Skipped in the next step after a hit.
    /**
     * objectData index of the object hit last step, skipped in the next step like
     * lastSegmentIndex.
     */
    public int excludedIndex = -1;
    public boolean gameOver;
    public boolean debugDraw;
    public int shakeX;
    public int cameraY;
    public int score;
    public int level;
    public int ballsLeft;
    /**
     * Index into messages, or -1 for none; message 1 is shown with level + 1 after it.
     */
    public int message = -1;
    public RoadScene road;
    private long startX;
    private long startY;
    private long drainY;
    private int pointsPerLevel;
    private int holeIndex;
    private int messageTimer;
    private int shakeTimer;
    private int stepTime;
    private int artCharacter = -1;
    private String[] messages;
    private FontSet font;
    private SpriteSheet art;
    private SpriteSheet ballSprite;
    private SpriteSheet miniFont;

    public PinballTable() throws IOException {
        instance = this;
        // table.bin order: point count and points, object count and objects, flipper count and
        // flippers, then start x and y, drain y, balls and points per level.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameUtils.loadResourceBytes("/table.bin")));
        int count = in.readInt();
        segmentXs = new long[count];
        segmentYs = new long[count];
        for (int i = 0; i < count; i++) {
            segmentXs[i] = (long) in.readInt() << 20;
            segmentYs[i] = (long) in.readInt() << 20;
        }
        objectData = new long[in.readInt() * 4];
        for (int i = 0; i < objectData.length; i += 4) {
            objectData[i] = (long) in.readInt() << 20;
            objectData[i + 1] = (long) in.readInt() << 20;
            objectData[i + 2] = (long) in.readInt() << 20;
            objectData[i + 3] = in.readInt();
        }
        flippers = new Limb[in.readInt()];
        for (int i = 0; i < flippers.length; i++) {
            // Limb reads its own record from the same stream, so the read position must stay in
            // step with the flipper records.
            flippers[i] = new Limb(in, this);
        }
        startX = (long) in.readInt() << 20;
        startY = (long) in.readInt() << 20;
        drainY = (long) in.readInt() << 20;
        ballsLeft = in.readInt();
        pointsPerLevel = in.readInt();
        in.close();
        messages = GameUtils.loadSplitText(31);
        font = new FontSet(1);
        ballSprite = SpriteSheet.getOrLoad("/ball.bin", 0, null);
        miniFont = SpriteSheet.getOrLoad("/mini_font.bin", 0, null);
        newBall();
    }

    public final int runFrameTicks(Graphics g, int dt) {
        debugDraw = MenuScreen.cheatUnlocked;
        int character = MenuScreen.levelSequence[level];
        // The art is reloaded only when the current level's character changes.
        if (character != artCharacter) {
            // Character 0 is green, 1 the art's own pink, 2 orange.
            art = SpriteSheet.getOrLoad("/tiles_sub_game.bin", character == 0 ? 0x800 : character == 2 ? 0x1000 : 0, null);
            artCharacter = character;
        }
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        for (int i = 0; i < art.frameCount; i++) {
            art.draw(g, i, shakeX, cameraY);
        }
        if (debugDraw) {
            for (int i = 0; i < segmentXs.length; i += 2) {
                drawDebugSegment(g, segmentXs[i], segmentYs[i], segmentXs[i + 1], segmentYs[i + 1], 0xffffff);
            }
            for (int i = 0; i < objectData.length; i += 4) {
                drawDebugCircle(g, objectData[i], objectData[i + 1], objectData[i + 2] >> 20, 0x00ffff);
            }
            // Yellow line: 16 steps of the current velocity.
            drawDebugSegment(g, ballPosX, ballPosY, ballPosX + (ballDeltaX << 4), ballPosY + (ballDeltaY << 4), 0xffff00);
        }

        // While paused, PAUSED covers the message, which keeps its time (a crash pays once a message).
        if (GameMIDlet.paused) {
            if (GameCanvas.wasPressed(33)) {
                GameMIDlet.paused = false;
                resetFlippers();
            }
        } else if (road == null) {
            // Flippers move once a frame, not once a step, and keep moving after the game is over.
            for (int i = 0; i < flippers.length; i++) {
                flippers[i].collide(g, 1L << 20);
            }
            if (!gameOver) {
                // Launch only near the start: for example, with startY at 200 px the ball must be
                // within 4 px sideways and below y 192.
                if (GameCanvas.wasPressed(1) && Math.abs(ballPosX - startX) < 4L << 20 && ballPosY > startY - (8L << 20)) {
                    ballDeltaY = -LAUNCH_SPEED;
                }
                // With dt 150 and nothing carried over, two steps run and 22 ticks carry over; the
                // loop stops as soon as a chase starts or the game ends.
                for (stepTime += dt; stepTime >= STEP && road == null && !gameOver; stepTime -= STEP) {
                    step(g);
                }
            }
        }
        if (shakeTimer > 0) {
            shakeTimer -= dt;
            // Bit 10 of the timer flips every 1024 ticks, so the table jumps between 2 and -2
            // pixels until the timer runs out.
            shakeX = (shakeTimer >> 10 & 1) == 0 ? 2 : -2;
        } else {
            shakeX = 0;
        }
        // Puts the ball in the middle of the area below the strip: on a 176-pixel screen, 22 + 77
        // = 99 minus the ball's screen y, so a ball at y 300 gives -201.
        cameraY = STRIP_HEIGHT + (GameCanvas.screenHeight - STRIP_HEIGHT >> 1) - toScreen(ballPosY);
        // The clamp stops the view at the art's bottom edge and at the strip; an art shorter than
        // the area below the strip is pinned to its bottom.
        cameraY = Math.max(GameCanvas.screenHeight - art.height, Math.min(STRIP_HEIGHT, cameraY));

        ballSprite.draw(g, 0, toScreen(ballPosX - BALL_RADIUS) + shakeX, toScreen(ballPosY - BALL_RADIUS) + cameraY);
        g.setColor(0xffffff);
        for (int i = 0; i < flippers.length; i++) {
            int[] s = flippers[i].segIndex;
            int x0 = toScreen(segmentXs[s[0]]) + shakeX;
            int y0 = toScreen(segmentYs[s[0]]) + cameraY;
            int x2 = toScreen(segmentXs[s[2]]) + shakeX;
            int y2 = toScreen(segmentYs[s[2]]) + cameraY;
            // Points 0-1-2 and 0-2-3 fill the four-point flipper outline.
            g.fillTriangle(x0, y0, toScreen(segmentXs[s[1]]) + shakeX, toScreen(segmentYs[s[1]]) + cameraY, x2, y2);
            g.fillTriangle(x0, y0, x2, y2, toScreen(segmentXs[s[3]]) + shakeX, toScreen(segmentYs[s[3]]) + cameraY);
        }

        // The display strip, below the car chase while it runs.
        int top = 0;
        if (road != null) {
            g.setClip(0, 0, GameCanvas.screenWidth, road.miniRoad.height);
            // A dt of 0 while paused freezes the chase, but it is still drawn.
            boolean driving = road.update(g, GameMIDlet.paused ? 0 : dt);
            top = road.miniRoad.height;
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (!driving) {
                // driveTime * 100 >> 14 points, paid with message 4 unless 4 is already showing.
                onEventPair(4, (int) (road.driveTime * 100L >> 14));
                road = null;
                ballOriginX = ballPosX = objectData[holeIndex];
                // The ball is placed just below the hole, so the next step does not find it inside
                // the hole again.
                ballOriginY = ballPosY = objectData[holeIndex + 1] + objectData[holeIndex + 2] + BALL_RADIUS;
                // A random sideways speed of randomLong(KICK) minus half a KICK, and a KICK
                // downward.
                ballDeltaX = MenuScreen.randomLong(KICK) - (KICK >> 1);
                ballDeltaY = KICK;
                resetFlippers();
            }
        }
        g.setColor(0);
        g.fillRect(0, top, GameCanvas.screenWidth, STRIP_HEIGHT);
        // Seven places from the millions; zeros before the first nonzero digit are blank but keep
        // their width, and minPlace 1 still draws a score of 0.
        drawNumber(g, score, 1000000, 2, top + 2, miniFont, false, 0, 6, 1);
        drawNumber(g, ballsLeft, 1, GameCanvas.screenWidth - 8, top + 2, miniFont, false, 0, 6, 1);
        if (GameMIDlet.paused) {
            font.drawCentered(g, messages[7], top + 11);
        } else if (message >= 0) {
            font.drawCentered(g, message == 1 ? messages[1] + " " + (level + 1) : messages[message], top + 11);
        }
        // The timer stops while paused, which is why a message outlasts a pause.
        messageTimer -= GameMIDlet.paused ? 0 : dt;
        if (messageTimer <= 0) {
            if (gameOver) {
                // Returns 5 when the game reports the score qualifies, otherwise 4, once the
                // game-over message has run out.
                return GameMIDlet.canvas.game.isScoreQualified(score, level) ? 5 : 4;
            }
            message = -1;
        }
        return 0;
    }

    // One step: gravity, the move from ballOrigin, then walls, objects and the drain.
    private void step(Graphics g) {
        ballDeltaY += GRAVITY;
        // Integer square root on values shifted down 20 bits, then shifted back: a velocity of (0,
        // 3 px) gives 9<<20, root 3<<10, so 3<<20 again.
        long speed = GameUtils.sqrt((ballDeltaX * ballDeltaX + ballDeltaY * ballDeltaY) >> 20) << 10;
        if (speed > MAX_SPEED) {
            ballDeltaX = ballDeltaX * MAX_SPEED / speed;
            ballDeltaY = ballDeltaY * MAX_SPEED / speed;
        }
        ballPosX = ballOriginX + ballDeltaX;
        ballPosY = ballOriginY + ballDeltaY;
        // The segment and object hit in the previous step are not tested in this one; the hit
        // markers start again from -1.
        int skipSegment = lastSegmentIndex;
        int skipObject = excludedIndex;
        lastSegmentIndex = -1;
        excludedIndex = -1;
        for (int i = 0; i < segmentXs.length; i += 2) {
            long ax = segmentXs[i];
            long ay = segmentYs[i];
            long abx = segmentXs[i + 1] - ax;
            long aby = segmentYs[i + 1] - ay;
            // Nearest point of the segment, t in 1/1024 of its length.
            long t = (((ballPosX - ax) * abx + (ballPosY - ay) * aby) >> 10) / Math.max(1L, (abx * abx + aby * aby) >> 20);
            // Clamped to the ends, so segment endpoints act as round corners.
            t = Math.max(0L, Math.min(1024L, t));
            // A hit moves the ball, so the segments after it are tested against the new position;
            // the last segment hit is the one skipped next step.
            if (i != skipSegment && bounce(g, ax + (abx * t >> 10), ay + (aby * t >> 10), BALL_RADIUS)) {
                lastSegmentIndex = i;
            }
        }
        for (int i = 0; i < objectData.length; i += 4) {
            long x = objectData[i];
            long y = objectData[i + 1];
            if (objectData[i + 3] == 2) {
                // A chase hole is caught by a square test: both offsets must be under its radius.
                if (Math.abs(ballPosX - x) < objectData[i + 2] && Math.abs(ballPosY - y) < objectData[i + 2]) {
                    holeIndex = i;
                    ballOriginX = ballPosX = x;
                    ballOriginY = ballPosY = y;
                    ballDeltaX = ballDeltaY = 0;
                    // The return skips the remaining objects and the drain, and the frame loop
                    // stops stepping while road is set.
                    road = new RoadScene();
                    return;
                }
            } else if (i != skipObject && bounce(g, x, y, BALL_RADIUS + objectData[i + 2])) {
                excludedIndex = i;
                if (objectData[i + 3] == 1) {
                    long reach = BALL_RADIUS + objectData[i + 2];
                    // After bounce the ball sits at distance reach, so this adds about one KICK
                    // pointing away from the bumper's centre.
                    ballDeltaX += (ballPosX - x) * KICK / reach;
                    ballDeltaY += (ballPosY - y) * KICK / reach;
                    shakeTimer = 4096;
                    addPoints(100);
                }
            }
        }
        ballOriginX = ballPosX;
        ballOriginY = ballPosY;
        if (ballPosY > drainY) {
            // The last ball takes ballsLeft to 0 and ends the game; otherwise message 0 shows and
            // a new ball starts.
            if (--ballsLeft > 0) {
                onEvent(0);
                newBall();
            } else {
                gameOver = true;
                onEvent(5);
            }
        }
    }

    // Reflects the ball off a point it comes nearer than reach to and moves it out; the bounce
    // keeps 3/4 of the speed across the wall and all of the speed along it.
    private boolean bounce(Graphics g, long x, long y, long reach) {
        long nx = ballPosX - x;
        long ny = ballPosY - y;
        long dist = GameUtils.sqrt((nx * nx + ny * ny) >> 20) << 10;
        // No hit when out of reach, when exactly on the point (dist would be divided by), or when
        // already moving away.
        if (dist >= reach || dist == 0L || nx * ballDeltaX + ny * ballDeltaY >= 0L) {
            return false;
        }
        drawReflection(g, ballPosX, ballPosY, ballPosX + ballDeltaX, ballPosY + ballDeltaY, -ny, nx);
        // A ball moving (0, 8) onto a floor below it mirrors to (0, -8), and (8 - 56) / 8 gives
        // -6.
        ballDeltaX = (ballDeltaX + 7 * (reflectX - ballPosX)) / 8;
        ballDeltaY = (ballDeltaY + 7 * (reflectY - ballPosY)) / 8;
        // Moves the ball out along the normal to exactly reach.
        ballPosX = x + nx * reach / dist;
        ballPosY = y + ny * reach / dist;
        return true;
    }

    private void newBall() {
        ballOriginX = ballPosX = startX;
        ballOriginY = ballPosY = startY;
        ballDeltaX = ballDeltaY = 0;
    }

    private void resetFlippers() {
        for (int i = 0; i < flippers.length; i++) {
            flippers[i].reset();
        }
    }

    private void addPoints(int points) {
        score += points;
        // Level only rises and is capped at maxLevel; with 1000 points per level, a score of 2100
        // reaches level 2 and shows message 1.
        int reached = Math.min(score / pointsPerLevel, MenuScreen.maxLevel);
        if (reached > level) {
            level = reached;
            onEvent(1);
        }
    }

    // Shows the message and pays the points, unless that message is already showing.
    public final void onEventPair(int msg, int points) {
        if (msg != message) {
            message = msg;
            // 49152 ticks, which is 768 steps of STEP.
            messageTimer = 49152;
            addPoints(points);
        }
    }

    public final void onEvent(int msg) {
        onEventPair(msg, 0);
    }

    public final int toScreen(long v) {
        return (int) (v >> 20);
    }

    // Sets reflectX/Y to (x2, y2) mirrored across the line through (x1, y1) along (dx, dy).
    public final void drawReflection(Graphics g, long x1, long y1, long x2, long y2, long dx, long dy) {
        // len falls back to 1 for a zero direction, which then gives a zero unit vector.
        long len = GameUtils.sqrt((dx * dx + dy * dy) >> 20) << 10;
        if (len == 0L) {
            len = 1L;
        }
        long ux = (dx << 20) / len;
        long uy = (dy << 20) / len;
        long dot = ((x2 - x1) * ux + (y2 - y1) * uy) >> 20;
        // Mirror of v = p2 - p1: twice its projection on the unit vector (>> 19 doubles it) minus
        // v, added to p1.
        reflectX = x1 + ((ux * dot) >> 19) - (x2 - x1);
        reflectY = y1 + ((uy * dot) >> 19) - (y2 - y1);
        drawDebugSegment(g, x1 - (ux << 3), y1 - (uy << 3), x1 + (ux << 3), y1 + (uy << 3), 0x808080);
    }

    public final void drawDebugSegment(Graphics g, long x1, long y1, long x2, long y2, int rgb) {
        if (debugDraw) {
            g.setColor(rgb);
            g.drawLine(toScreen(x1) + shakeX, toScreen(y1) + cameraY, toScreen(x2) + shakeX, toScreen(y2) + cameraY);
        }
    }

    public final void drawDebugCircle(Graphics g, long x, long y, long radius, int rgb) {
        if (debugDraw) {
            // The radius is already in pixels; callers shift it.
            int r = (int) radius;
            g.setColor(rgb);
            g.drawArc(toScreen(x) + shakeX - r, toScreen(y) + cameraY - r, r << 1, r << 1, 0, 360);
        }
    }

    // Draws value's digits from place divisor down to 1 as frames firstFrame + digit, advance pixels apart.
    public static final void drawNumber(Graphics g, int value, int divisor, int x, int y, SpriteSheet font, boolean leadingZeros, int firstFrame, int advance, int minPlace) {
        // Value 205, divisor 1000, minPlace 1: the thousands place is skipped but x advances, then
        // 2, 0 and 5 are drawn.
        for (; divisor > 0; divisor /= 10, x += advance) {
            int digit = value / divisor % 10;
            leadingZeros |= digit != 0 || divisor <= minPlace;
            if (leadingZeros) {
                font.draw(g, firstFrame + digit, x, y);
            }
        }
    }
}
