/**
 * Holds mutable input fields; the shown code only gives defaults and four pressed-key flags.
 */
public final class InputState {
    public int mode = 0;
    public boolean[] pressedKeys = new boolean[4];
    public int counter;
    public boolean active;
    public boolean selected;
    public boolean enabled;
    public int index = 0;
    public int count = 0;
    public boolean locked;
}
