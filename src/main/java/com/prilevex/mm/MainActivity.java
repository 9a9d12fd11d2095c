/*
 * Loads the game's native library, fills the window with an IntegratedTouchView and relays
 * activity events to it. Resume and pause start and stop the view. The back key goes to the view's
 * editor before the game. Touch downs that no view consumed are offered to the view's menu
 * controls. Calls from the game are posted to the UI thread, except the editing query, which reads
 * the view directly. Every path dereferences touchView, so all of them need onCreate to have run
 * first.
 */
package com.prilevex.mm;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;

/**
 * Hosts the game (native library "main") and lays IntegratedTouchView over the whole screen. The
 * native methods are the game's side of the touch controller. The game calls the methods from
 * configureIntegratedTouch onward from its own thread.
 */
public class MainActivity extends Activity {
    static {
        // The static initializer runs before any native method can be called; if the library
        // cannot be found, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("main");
    }

    private IntegratedTouchView touchView;

    native int integratedTouchState();

    native int[] integratedTouchBindings(int mode);

    native void integratedTouchButton(int mask, boolean down);

    native void integratedMenuButton(int mask, boolean down);

    native void integratedTouchStick(int x, int y);

    native void integratedLook(float dx, float dy, boolean held);

    native void integratedTouchReset();

    native void integratedTouchLayout(float[] anchors, boolean visible, boolean floatingCopy);

    native void nativeGamepadBackPressed();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        touchView = new IntegratedTouchView(this);
        setContentView(touchView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                             ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onResume() {
        super.onResume();
        touchView.resume();
    }

    @Override
    protected void onPause() {
        // The view is suspended before the superclass pause; the tests show that this releases
        // held inputs, hides the anchors and drops unsaved layout edits.
        touchView.suspend();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // The back key closes the layout editor first; otherwise it is the game's back.
        if (!touchView.cancelEditing())
            nativeGamepadBackPressed();
    }

    /**
     * Gets the touches that no view took, so that a tap the overlay did not get still reaches
     * settings and eye.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Only first and further pointer downs go to tapMenuUtility, and its result becomes the
        // consumed flag; moves and ups fall through to the superclass default.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
            return touchView.tapMenuUtility(event.getX(event.getActionIndex()),
                                            event.getY(event.getActionIndex()));
        return super.onTouchEvent(event);
    }

    void configureIntegratedTouch(int mode, boolean enabled, boolean leftFloating,
                                  boolean rightFloating, float size, float opacity,
                                  boolean noStickVisualFeedback) {
        // The game calls this from its own thread, so the change is posted to the UI thread and
        // may not have been applied yet when this method returns.
        runOnUiThread(() -> touchView.configure(mode, enabled, leftFloating, rightFloating, size,
                                                opacity, noStickVisualFeedback));
    }

    void startIntegratedTouchEditing() {
        runOnUiThread(touchView::startEditing);
    }

    void setIntegratedTouchFloatingLeft(boolean floating) {
        runOnUiThread(() -> touchView.setFloatingLeft(floating));
    }

    boolean isIntegratedTouchEditing() {
        // Unlike the setters, this is not posted and reads the view's flag on the caller's thread.
        return touchView.isEditingLayout();
    }
}
