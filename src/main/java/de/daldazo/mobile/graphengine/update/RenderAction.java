/*
 * Holds a set of bit flags (X, Y or ALL) that callers combine with set, test with check and remove
 * with clear.
 */
package de.daldazo.mobile.graphengine.update;

public class RenderAction {
    public static int NONE  = 0b0000;
    public static int X     = 0b0001;
    public static int Y     = 0b0010;
    public static int ALL   = 0b1111;

    private int value = NONE;

    public RenderAction(int value) {
        this.value = value;
    }

    public boolean isSet() {
        return value != NONE;
    }

    public void set(int action) {
        value |= action;
    }

    public void clear() {
        value = NONE;
    }

    public void clear(int action) {
        value &= ~action;
    }

    /**
     * True only when every bit of action is set, so check(ALL) needs all four bits, not just X and
     * Y.
     */
    public boolean check(int action) {
        return ((value & action) == action);
    }
}
