/*
 * Robolectric tests for a landscape 800×360 dp screen. Each test drives MainActivity with real
 * MotionEvents and KeyEvents, while GameStandIn shadows the native methods and records what the
 * game receives. The view's internals (controls, bounds, labels, editorButtons) are read by
 * reflection. Game-side calls are finished by idling the main looper, and changes to the game's
 * state reach the view only when frame() draws it, because drawing polls integratedTouchState.
 */
package com.prilevex.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

/**
 * Each job of the touch controller, run from MainActivity through the view and the game stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land")
public class IntegratedTouchViewTest {
    /**
     * Kept so that tests can pause and resume the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private GameStandIn game;
    private IntegratedTouchView view;

    @Before
    public void launch() {
        // setup() runs create, start and resume, so the view's resume has already been called.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Returns this activity's GameStandIn shadow, whose public fields hold the last native
        // calls.
        game = Shadow.extract(activity);
        // setContentView made the overlay the only child of the content frame.
        view = (IntegratedTouchView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private void configure(int mode, boolean on, float size, float opacity) {
        activity.configureIntegratedTouch(mode, on, false, false, size, opacity, false);
        // Runs pending main-looper tasks so that the new configuration is in place before bounds
        // are read.
        ShadowLooper.idleMainLooper();
    }

    private void configure(int mode) {
        configure(mode, true, 1f, 0.55f);
    }

    /** Draws one frame, which polls the game's state. */
    private Bitmap frame() {
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        return screen;
    }

    private void touch(int action, float x, float y) {
        // A single-pointer event with zero times, dispatched through the activity so that an
        // unconsumed down ends in MainActivity.onTouchEvent.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    private void tap(RectF bounds) {
        touch(MotionEvent.ACTION_DOWN, bounds.centerX(), bounds.centerY());
        touch(MotionEvent.ACTION_UP, bounds.centerX(), bounds.centerY());
    }

    private void drag(float fromX, float fromY, float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    private void pressBack() {
        // The activity turns a full down/up pair of the back key into onBackPressed.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the runtime class itself, not at its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private Object control(String key) throws ReflectiveOperationException {
        // Controls are matched on their key field, and null means the current mode or visibility
        // has no such control; tests use that null to detect hidden controls.
        for (Object control : (List<?>) field(view, "controls"))
            if (field(control, "key").equals(key))
                return control;
        return null;
    }

    private RectF bounds(String key) throws ReflectiveOperationException {
        Object control = control(key);
        // Copied so that a test keeps the earlier value even if the view later changes its
        // rectangle in place.
        return control == null ? null : new RectF((RectF) field(control, "bounds"));
    }

    private RectF editorButton(int index) throws ReflectiveOperationException {
        // As the tests use them, 0 saves and leaves the editor, 1 resets while staying in it, 2
        // cancels, and 3 hides the control just edited.
        return ((RectF[]) field(view, "editorButtons"))[index];
    }

    @Test
    public void startShowsEachModesControlsAndModeZeroHidesThem() throws Exception {
        // Before any configure call, the overlay is not shown.
        assertEquals(View.GONE, view.getVisibility());
        configure(1);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals("\u25c0", field(control("cl"), "label"));
        assertNull(bounds("map"));
        configure(2);
        assertEquals("Y", field(control("cl"), "label"));
        assertNull(bounds("pad"));
        configure(3);
        assertEquals("X", field(control("cl"), "label"));
        assertNotNull(bounds("pad"));
        float width = bounds("a").width();
        // A size of 9 gives only 1.5 times the width at size 1, so the size factor is limited.
        configure(3, true, 9f, 0.55f);
        assertEquals(width * 1.5f, bounds("a").width(), 0.01f);
        configure(0);
        assertEquals(View.GONE, view.getVisibility());
        assertFalse(game.anchorsVisible);
        // Mode 0 also sends hidden, all-zero anchors.
        for (float anchor : game.anchors)
            assertEquals(0f, anchor, 0f);
    }

    @Test
    public void buttonHoldsItsMaskAndTheGamesBindingsDecideMaskAndSlot() throws Exception {
        configure(1);
        RectF a = bounds("a");
        touch(MotionEvent.ACTION_DOWN, a.centerX(), a.centerY());
        assertEquals(0x8000, game.buttons);
        touch(MotionEvent.ACTION_UP, a.centerX(), a.centerY());
        assertEquals(0, game.buttons);
        // A takes B's action, B is unbound and fairy takes C-up's; bit 8 signals new bindings.
        game.bindings.put(1, new int[] {2, 0, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 7, 16});
        // With bit 32 also set, the fairy control shows the label Item.
        game.state = 8 | 32;
        // The view reads the state bits and fetches new bindings only while drawing.
        frame();
        assertNull(bounds("b"));
        assertEquals("Item", field(control("fairy"), "label"));
        touch(MotionEvent.ACTION_DOWN, a.centerX(), a.centerY());
        assertEquals(0x4000, game.buttons);
        // Anchors are (x, y, size) triples per HUD slot; A now carries action 2, whose slot is 0,
        // so its x lands in anchors[0].
        assertEquals(a.centerX() / view.getWidth(), game.anchors[0], 1e-4f);
        touch(MotionEvent.ACTION_UP, a.centerX(), a.centerY());
        activity.startIntegratedTouchEditing();
        // The editor still shows the unbound B so that it can be placed.
        assertNotNull(bounds("b"));
    }

    @Test
    public void moveStickSendsClampedAxesFixedOrFloating() throws Exception {
        configure(1);
        RectF move = bounds("move");
        touch(MotionEvent.ACTION_DOWN, move.centerX(), move.centerY());
        touch(MotionEvent.ACTION_MOVE, move.centerX() + 500f, move.centerY());
        // A 500-pixel drag is clamped to 85 on one axis, and the other axis stays 0.
        assertEquals(85, game.stickX);
        assertEquals(0, game.stickY);
        touch(MotionEvent.ACTION_MOVE, move.centerX(), move.centerY() - 500f);
        assertEquals(0, game.stickX);
        // Moving the finger up gives a positive y.
        assertEquals(85, game.stickY);
        touch(MotionEvent.ACTION_UP, move.centerX(), move.centerY());
        assertEquals(0, game.stickY);
        activity.setIntegratedTouchFloatingLeft(true);
        // Far from the fixed stick: the floating centre jumps to the finger.
        touch(MotionEvent.ACTION_DOWN, 300f, 150f);
        touch(MotionEvent.ACTION_MOVE, 300f, 100f);
        assertEquals(0, game.stickX);
        assertEquals(85, game.stickY);
        touch(MotionEvent.ACTION_UP, 300f, 100f);
        assertEquals(0, game.stickY);
    }

    @Test
    public void lookStickSendsDeltasWhileHeldAndNeedsBit16InModeOne() throws Exception {
        configure(1);
        // In mode 1, the look stick appears only after state bit 16 is set and a frame polls it.
        assertNull(bounds("look"));
        game.state = 16;
        frame();
        RectF look = bounds("look");
        touch(MotionEvent.ACTION_DOWN, look.centerX(), look.centerY());
        touch(MotionEvent.ACTION_MOVE, look.centerX() + 10f, look.centerY());
        assertTrue(game.lookHeld);
        // A 10-pixel move gives a positive delta below 1, and release sends held false with a zero
        // delta.
        assertTrue(game.lookX > 0f && game.lookX < 1f);
        touch(MotionEvent.ACTION_UP, look.centerX(), look.centerY());
        assertFalse(game.lookHeld);
        assertEquals(0f, game.lookX, 0f);
    }

    @Test
    public void eyeHidesEveryOtherControlAndBringsThemBack() throws Exception {
        configure(1);
        RectF a = bounds("a");
        tap(bounds("eye"));
        // The eye also hides the anchors, and a press where A was reaches the game as no button.
        assertNull(bounds("a"));
        assertFalse(game.anchorsVisible);
        touch(MotionEvent.ACTION_DOWN, a.centerX(), a.centerY());
        assertEquals(0, game.buttons);
        touch(MotionEvent.ACTION_UP, a.centerX(), a.centerY());
        tap(bounds("eye"));
        // Showing the controls again restores exactly the same bounds.
        assertEquals(a, bounds("a"));
    }

    @Test
    public void settingsAndBackReachTheGameWhoseMenuLeavesOnlySettingsAndEye() throws Exception {
        configure(1);
        tap(bounds("settings"));
        // The settings tap reaches the game's back, which in GameStandIn toggles state bit 1, the
        // menu flag.
        assertEquals(1, game.state);
        frame();
        assertFalse(game.anchorsVisible);
        RectF a = bounds("a");
        touch(MotionEvent.ACTION_DOWN, a.centerX(), a.centerY());
        // While the menu is open, a press on A sends neither a game button nor a menu button.
        assertEquals(0, game.buttons | game.menuButtons);
        touch(MotionEvent.ACTION_UP, a.centerX(), a.centerY());
        tap(bounds("eye"));
        assertNull(bounds("a"));
        tap(bounds("eye"));
        pressBack();
        // The back key with the menu open toggles bit 1 off again.
        assertEquals(0, game.state);
        // A tap that went past the overlay reaches the activity.
        RectF settings = bounds("settings");
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, settings.centerX(), settings.centerY(), 0);
        // Called directly, as for a tap that no view consumed; a down on settings returns true and
        // opens the menu again.
        assertTrue(activity.onTouchEvent(event));
        assertEquals(1, game.state);
    }

    @Test
    public void editorMovesResizesHidesAndSavesEachModesLayout() throws Exception {
        configure(2);
        // Mode 2's A is recorded first so that the end of the test can show that editing mode 1
        // left it unchanged.
        RectF modeTwo = bounds("a");
        configure(1);
        activity.startIntegratedTouchEditing();
        assertTrue(activity.isIntegratedTouchEditing());
        frame();
        RectF a = bounds("a");
        drag(a.centerX(), a.centerY(), a.centerX() - 200f, a.centerY() - 100f);
        RectF moved = bounds("a");
        assertEquals(a.centerX() - 200f, moved.centerX(), 0.5f);
        // A drag from the bottom-right corner resizes the control and keeps its left edge.
        drag(moved.right, moved.bottom, moved.right + 40f, moved.bottom + 40f);
        RectF resized = bounds("a");
        assertTrue(resized.width() > moved.width());
        assertEquals(moved.left, resized.left, 0.5f);
        tap(editorButton(3));
        tap(editorButton(0));
        assertFalse(activity.isIntegratedTouchEditing());
        // A new activity and view are built, so the saved layout is read back from storage.
        launch();
        configure(1);
        assertEquals(resized, bounds("a"));
        frame();
        // The hidden A sends zeros in slot 9's anchors and takes no presses.
        assertEquals(0f, game.anchors[27], 0f);
        touch(MotionEvent.ACTION_DOWN, resized.centerX(), resized.centerY());
        assertEquals(0, game.buttons);
        touch(MotionEvent.ACTION_UP, resized.centerX(), resized.centerY());
        configure(2);
        assertEquals(modeTwo, bounds("a"));
    }

    @Test
    public void editorCancelResetAndBackKeyRestore() throws Exception {
        configure(1);
        RectF a = bounds("a");
        // The loop covers Cancel (2), Reset (1), and the back key (-1); each run starts by moving
        // A 200 pixels left.
        for (int button : new int[] {2, 1, -1}) {
            activity.startIntegratedTouchEditing();
            frame();
            drag(a.centerX(), a.centerY(), a.centerX() - 200f, a.centerY());
            assertNotEquals(a, bounds("a"));
            if (button >= 0)
                tap(editorButton(button));
            else
                pressBack();
            assertEquals(a, bounds("a"));
            // Reset keeps editing; Cancel and the back key end it.
            assertEquals(button == 1, activity.isIntegratedTouchEditing());
            if (button == 1)
                pressBack();
        }
        // The back key, used only while editing here, never reached the game.
        assertEquals(0, game.state);
    }

    @Test
    public void anchorsFollowSlottedControlsAndHideOutsidePlay() throws Exception {
        configure(2);
        frame();
        assertTrue(game.anchorsVisible);
        // Mode 2 sends the floating-copy flag.
        assertTrue(game.floatingCopy);
        RectF a = bounds("a");
        assertEquals(a.centerX() / view.getWidth(), game.anchors[27], 1e-4f);
        assertEquals(a.centerY() / view.getHeight(), game.anchors[28], 1e-4f);
        // The size anchor is A's width times 0.76, divided by the view's height.
        assertEquals(a.width() * 0.76f / view.getHeight(), game.anchors[29], 1e-4f);
        float bottom = 0f;
        for (String key : new String[] {"a", "b", "cl", "cd", "cr"})
            bottom = Math.max(bottom, bounds(key).bottom / view.getHeight());
        // After the ten slot triples come two values that are checked here against the map's right
        // edge and the lowest of the face and C buttons.
        assertEquals((bounds("map").right / view.getWidth() + 1f) / 2f, game.anchors[30], 1e-4f);
        assertEquals((bottom + 1f) / 2f, game.anchors[31], 1e-4f);
        activity.startIntegratedTouchEditing();
        assertFalse(game.anchorsVisible);
        pressBack();
        // With the menu bit set, the next frame hides the anchors.
        game.state = 1;
        frame();
        assertFalse(game.anchorsVisible);
    }

    @Test
    public void pauseReleasesInputsAndDropsEditsAndResumeBringsTheOverlayBack() throws Exception {
        configure(1);
        RectF a = bounds("a");
        touch(MotionEvent.ACTION_DOWN, a.centerX(), a.centerY());
        assertEquals(0x8000, game.buttons);
        controller.pause();
        // Pause releases the held A and hides the anchors; resume followed by a frame shows them
        // again.
        assertEquals(0, game.buttons);
        assertFalse(game.anchorsVisible);
        controller.resume();
        frame();
        assertTrue(game.anchorsVisible);
        activity.startIntegratedTouchEditing();
        drag(a.centerX(), a.centerY(), a.centerX() - 200f, a.centerY());
        controller.pause();
        assertFalse(activity.isIntegratedTouchEditing());
        // Pausing during editing ends the editor and discards the move.
        assertEquals(a, bounds("a"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawingShowsControlsPressedStatesAndTheModernDpad() throws Exception {
        // Opacity 0 is clamped to 0.15, so the controls still show.
        configure(3, true, 1f, 0f);
        RectF a = bounds("a");
        RectF pad = bounds("pad");
        // Sample points sit inside A, left of its centre, and near the top of the pad's up arm.
        int ax = Math.round(a.left + a.width() * 0.2f);
        int padY = Math.round(pad.top + pad.height() * 0.05f);
        Bitmap idle = frame();
        // A (slot 9) and D-pad up (slot 4) held in the game.
        game.state = (0x100 << 9) | (0x100 << 4);
        Bitmap held = frame();
        // Writes the held frame to target/integrated-touch.png for viewing; no assertion reads
        // this file.
        try (FileOutputStream out = new FileOutputStream("target/integrated-touch.png")) {
            held.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A held button is drawn more transparent at that point than when idle, but it is still
        // visible.
        assertTrue(Color.alpha(idle.getPixel(ax, Math.round(a.centerY()))) >
                   Color.alpha(held.getPixel(ax, Math.round(a.centerY()))));
        assertNotEquals(0, Color.alpha(held.getPixel(ax, Math.round(a.centerY()))));
        assertNotEquals(0, Color.alpha(idle.getPixel(Math.round(pad.centerX()), padY)));
        // The held up arm differs in colour from the idle one.
        assertNotEquals(idle.getPixel(Math.round(pad.centerX()), padY),
                        held.getPixel(Math.round(pad.centerX()), padY));
    }
}
