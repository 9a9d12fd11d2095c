/*
 * Button calls OR in or clear bits of running masks, stick and look calls overwrite the last
 * values, layout calls keep a copy of the anchors, and reset zeroes all input fields.
 */
package com.prilevex.mm;

import android.util.SparseArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the game (native library "main"), which cannot run here: a Robolectric shadow of
 * MainActivity's native methods. It keeps what the game would receive and returns the state bits
 * and per-mode bindings that a run sets.
 */
@Implements(MainActivity.class)
public class GameStandIn extends ShadowActivity {
    public int state;
    public final SparseArray<int[]> bindings = new SparseArray<>();
    public int buttons;
    public int menuButtons;
    public int stickX;
    public int stickY;
    public float lookX;
    public float lookY;
    public boolean lookHeld;
    public float[] anchors;
    public boolean anchorsVisible;
    public boolean floatingCopy;

    @Implementation
    protected int integratedTouchState() {
        return state;
    }

    @Implementation
    protected int[] integratedTouchBindings(int mode) {
        return bindings.get(mode);
    }

    @Implementation
    protected void integratedTouchButton(int mask, boolean down) {
        buttons = down ? buttons | mask : buttons & ~mask;
    }

    @Implementation
    protected void integratedMenuButton(int mask, boolean down) {
        menuButtons = down ? menuButtons | mask : menuButtons & ~mask;
    }

    @Implementation
    protected void integratedTouchStick(int x, int y) {
        stickX = x;
        stickY = y;
    }

    @Implementation
    protected void integratedLook(float dx, float dy, boolean held) {
        lookX = dx;
        lookY = dy;
        lookHeld = held;
    }

    @Implementation
    protected void integratedTouchReset() {
        buttons = menuButtons = stickX = stickY = 0;
        lookX = lookY = 0f;
        lookHeld = false;
    }

    @Implementation
    protected void integratedTouchLayout(float[] anchors, boolean visible, boolean floatingCopy) {
        this.anchors = anchors.clone();
        anchorsVisible = visible;
        this.floatingCopy = floatingCopy;
    }

    /**
     * The game's back opens its menu, or closes it when open.
     */
    @Implementation
    protected void nativeGamepadBackPressed() {
        state ^= 1;
    }
}
