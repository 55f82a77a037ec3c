/*
 * Runs the game's frame loop and keyboard state on a full-screen canvas. The first paint fixes a
 * 128x176 game area centred on the display, creates MenuScreen(0) and starts a thread that
 * repaints until renderThread is no longer that thread, then exits through GameMIDlet. Key events
 * set and clear bits in keysDown; each paint derives keysPressed, keysReleased and keysHeld from
 * it, then calls updateAndDraw with the capped elapsed time. The value it returns picks the next
 * scene, or at -1 ends the loop.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int offsetX = 0;
    public static int offsetY = 0;
    /**
     * Bits of keys down now, changed by key events outside paint; other classes read the static
     * key fields through isHeld, wasPressed and wasReleased.
     */
    public static int keysDown = 0;
    public static int keysPressed = 0;
    public static int keysHeld = 0;
    public MenuScreen game;
    public static int keysReleased = 0;
    /**
     * Result of the previous updateAndDraw: a positive value builds that scene on the next paint,
     * and -1 stops the game.
     */
    private int nextScene = 0;
    private long lastTime;
    private volatile Thread renderThread = null;

    public GameCanvas() {
        lastTime = 0L;
        nextScene = 0;
        setFullScreenMode(true);
    }

    public final void run() {
        Thread thread = Thread.currentThread();
        try {
            // Loops until paint clears renderThread; an exception also ends the loop, and either
            // way the MIDlet is destroyed.
            while (thread == renderThread) {
                repaint();
                serviceRepaints();
                Thread.yield();
                Thread.sleep(1L);
            }
        } catch (Exception e) {
        }
        GameMIDlet.exitGame();
    }

    public static final boolean isHeld(int keyMask) {
        return (keysHeld & keyMask) != 0;
    }

    public static final boolean wasPressed(int keyMask) {
        return (keysPressed & keyMask) != 0;
    }

    public static final boolean wasReleased(int keyMask) {
        return (keysReleased & keyMask) != 0;
    }

    private int keyToMask(int keyCode) {
        int mask = 0;
        switch (keyCode) {
            // These two codes return at once, so no game-action bit is ever added for them.
            case -4:
                return mask | 0x0040;
            case -1:
                return mask | 0x0020;
            case Canvas.KEY_STAR:
                mask |= 0x0080;
                break;
            case Canvas.KEY_POUND:
                mask |= 0x0100;
                break;
            case Canvas.KEY_NUM0:
                mask |= 0x0200;
                break;
            case Canvas.KEY_NUM1:
                mask |= 0x0400;
                break;
            case Canvas.KEY_NUM2:
                mask |= 0x0800;
                break;
            case Canvas.KEY_NUM3:
                mask |= 0x1000;
                break;
            case Canvas.KEY_NUM4:
                mask |= 0x2000;
                break;
            case Canvas.KEY_NUM5:
                mask |= 0x4000;
                break;
            case Canvas.KEY_NUM6:
                mask |= 0x8000;
                break;
            case Canvas.KEY_NUM7:
                mask |= 0x10000;
                break;
            case Canvas.KEY_NUM8:
                mask |= 0x20000;
                break;
            case Canvas.KEY_NUM9:
                mask |= 0x40000;
                break;
        }
        // Game-action bits are added on top of any key bit, so a digit key that the device also
        // maps to a direction sets two bits.
        int action = getGameAction(keyCode);
        switch (action) {
            case Canvas.UP:
                mask |= 0x0008;
                break;
            case Canvas.LEFT:
                mask |= 0x0002;
                break;
            case Canvas.RIGHT:
                mask |= 0x0004;
                break;
            case Canvas.DOWN:
                mask |= 0x0010;
                break;
            case Canvas.FIRE:
                mask |= 0x0001;
                break;
        }
        return mask;
    }

    protected final void keyPressed(int keyCode) {
        keysDown |= keyToMask(keyCode);
        if (game != null) {
            game.onKeyPressed(keyCode);
        }
    }

    protected final void keyReleased(int keyCode) {
        // Releasing clears every bit the key mapped to, including its game-action bit.
        keysDown &= ~keyToMask(keyCode);
        if (game != null) {
            game.onKeyReleased(keyCode);
        }
    }

    protected final void hideNotify() {
        GameMIDlet.paused = true;
    }

    protected final void paint(Graphics g) {
        // Only the first paint finds the sizes unset; it builds the first scene and starts the
        // render thread, which then keeps calling repaint.
        if (screenWidth == 0 || screenHeight == 0) {
            screenWidth = 128;
            screenHeight = 176;
            if (screenWidth <= 0 || screenHeight <= 0) {
                screenWidth = getWidth();

                screenHeight = getHeight();
            }
            // Centre the game area on the display.
            offsetX = (getWidth() - screenWidth) >> 1;
            offsetY = (getHeight() - screenHeight) >> 1;
            game = new MenuScreen(0);
            lastTime = System.currentTimeMillis();

            renderThread = new Thread(this);

            renderThread.start();

            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        // keysPressed: down now but not held last frame.
        // keysReleased: held last frame but not down now.
        keysPressed = keysDown & (keysDown ^ keysHeld);
        keysReleased = keysHeld & (keysHeld ^ keysDown);

        keysHeld = keysDown;
        if (game == null) {
            return;
        }
        long now;
        // A positive result from the last frame requests a new scene.
        if (nextScene > 0) {
            // The old scene is dropped and a collection requested before the new one is built, so
            // both need not be in memory together.
            game = null;

            System.gc();

            game = new MenuScreen(nextScene);
            now = System.currentTimeMillis();

            // Backdating by 1 ms gives the new scene a small first step (1 ms is 16 units) instead
            // of the time spent loading.
            lastTime = now - 1L;
        } else {
            now = System.currentTimeMillis();
        }
        // Elapsed time in 1/16384 s, capped at 1638 (about 100 ms).
        int elapsed = (int) ((now - lastTime << 14) / 1000);
        g.translate(offsetX, offsetY);
        g.setClip(0, 0, screenWidth, screenHeight);

        nextScene = game.updateAndDraw(g, elapsed < 1638 ? elapsed : 1638);
        lastTime = now;

        // Clearing renderThread makes run() leave its loop after this paint.
        if (nextScene == -1) {
            game = null;

            renderThread = null;
        }
        // Undoes the translation so the next paint starts from the display origin.
        g.translate(-offsetX, -offsetY);
    }
}
