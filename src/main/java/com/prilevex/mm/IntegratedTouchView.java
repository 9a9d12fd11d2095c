/*
 * Draws an on-screen game controller over the activity and turns touches on it into button, stick
 * and look input for the host activity. configure picks a layout mode and loads its saved
 * placement. layoutControls then rebuilds the control list from the mode, view size, window insets
 * and placement, and publishLayout hands slot anchors back to the host. onDraw polls the host's
 * state bits every animation frame and rebuilds when the low byte changes, while onTouchEvent ties
 * each pointer id to the control it landed on until that finger lifts. Between startEditing and
 * finishEditing, touches instead move, resize and hide controls in the placement, which is saved
 * per mode.
 */
package com.prilevex.mm;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

import java.util.ArrayList;
import java.util.Arrays;

final class IntegratedTouchView extends View {
    /**
     * One on-screen control; layoutControls builds a fresh set every time, so pointer ids and
     * stick offsets never survive a rebuild.
     */
    private static final class Control {
        final String key;
        final String label;
        final int mask;
        /**
         * Index into the host's anchors (three floats per slot) and into the pressed bits of state
         * starting at bit 8; -1 means the control has no slot.
         */
        final int slot;
        final int color;
        /**
         * -1 for a button, 0 for the stick sent through integratedTouchStick, 1 for the one sent
         * through integratedLook.
         */
        final int stick;
        final RectF bounds;
        /**
         * Pointer id currently holding this control, or -1 when free; touch hit tests skip
         * controls that already have a finger.
         */
        int pointer = -1;
        /**
         * Stick rest center, starting at the bounds center; a floating stick moves it to where the
         * finger lands.
         */
        float cx;
        float cy;
        /**
         * Deflection from the center in units of the throw radius; move keeps the vector length at
         * most 1.
         */
        float dx;
        float dy;

        Control(String key, String label, int mask, int slot, int color, int stick, RectF bounds) {
            this.key = key;
            this.label = label;
            this.mask = mask;
            this.slot = slot;
            this.color = color;
            this.stick = stick;
            this.bounds = bounds;
            cx = bounds.centerX();
            cy = bounds.centerY();
        }
    }

    private final MainActivity host;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SharedPreferences preferences;
    private final Drawable modernCross;
    private final Drawable modernCrossItems;
    private final RectF modernDpad = new RectF();
    /**
     * Cached alpha filter for the cross drawable, rebuilt only when the wanted alpha differs from
     * lastDpadOpacity, whose start value of -1 forces the first build.
     */
    private ColorMatrixColorFilter dpadOpacityFilter;
    private float lastDpadOpacity = -1f;
    private final ArrayList<Control> controls = new ArrayList<>();
    /**
     * Maps each active pointer id to the control it pressed, so moves and lifts reach the right
     * control.
     */
    private final SparseArray<Control> fingers = new SparseArray<>();
    /**
     * Save, Reset, Cancel and Hide/Show rectangles; onDraw sets them while editing and editorTouch
     * hit-tests them, so they stay empty until the editor has drawn once.
     */
    private final RectF[] editorButtons = {new RectF(), new RectF(), new RectF(), new RectF()};
    /**
     * Slots 0 to 9 take three floats each in indexes 0 to 29 (x and y as fractions of the view
     * size, size as a fraction of its height), and indexes 30 and 31 hold two bounds computed by
     * publishLayout.
     */
    private final float[] anchors = new float[32];
    /**
     * Live placement for the current mode; saved holds the copy restored when an edit is
     * cancelled.
     */
    private TouchLayout placement = new TouchLayout();
    private TouchLayout saved;
    private int[] bindings;
    private Control dragged;
    private Typeface iconTypeface;
    private float dragX;
    private float dragY;
    private int dragPointer = -1;
    /**
     * 0 disables the controller; 1, 2 and 3 select the three layouts built in layoutControls.
     */
    private int mode;
    private boolean enabled;
    private boolean editing;
    private boolean shown = true;
    private boolean suspended;
    private boolean floatingLeft = true;
    private boolean floatingRight = true;
    private boolean transparentSticks;
    /**
     * Size multiplier clamped to 0.75..1.5 by configure; unit below is the resulting pixels per
     * layout unit.
     */
    private float scale = 1f;
    private float opacity = 0.55f;
    private float unit = 1f;
    /**
     * Pixel margins (base margin plus system bar and cutout insets) that add keeps every control
     * inside.
     */
    private float left;
    private float right;
    private float top;
    private float bottom;
    /**
     * Last host state seen by onDraw; bit 0 limits the controller to settings and eye, and bit
     * slot+8 marks that slot as pressed.
     */
    private int state;
    /**
     * Key of the control selected in the editor, empty when none.
     */
    private String selected = "";
    /**
     * Corner handle being dragged in the editor (bit 0 right, bit 1 bottom), or -1 for a plain
     * move.
     */
    private int resizeCorner = -1;
    private float resizeStartX;
    private float resizeStartY;
    private float resizeWidth;
    private float resizeHeight;
    /**
     * The corner opposite the dragged handle, which stays fixed while resizing.
     */
    private float fixedX;
    private float fixedY;
    /**
     * Placement snapshot taken at ACTION_DOWN in the editor and restored if the gesture is
     * cancelled.
     */
    private TouchLayout gestureStart;
    private float resizeScale;

    IntegratedTouchView(MainActivity host) {
        super(host);
        this.host = host;
        // One encoded placement per mode is stored in this file under the key "preset" plus the
        // mode number.
        preferences = host.getSharedPreferences("2ship-integrated-touch-layouts", Context.MODE_PRIVATE);
        // mutate gives these drawables their own state, so the color filter set in drawModernDpad
        // does not reach other users of the same resource.
        modernCross = host.getDrawable(R.drawable.modern_touch_cross).mutate();
        modernCrossItems = host.getDrawable(R.drawable.modern_touch_cross_items).mutate();
        // createFromAsset throws when the font asset cannot be loaded; labels then fall back to a
        // system condensed bold face.
        try {
            paint.setTypeface(Typeface.createFromAsset(host.getAssets(), "fonts/FiraSansCondensed-Bold.ttf"));
        } catch (RuntimeException ignored) {
            paint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        }
        // With no icon font, onDraw draws plain symbol characters for the fairy and map buttons
        // instead.
        try {
            iconTypeface = Typeface.createFromAsset(host.getAssets(), "fonts/MaterialSymbolsRounded-Regular.ttf");
        } catch (RuntimeException ignored) {
            iconTypeface = null;
        }
        setFocusable(false);
        setContentDescription("Integrated touch controller");
        // Stays hidden until configure enables a mode.
        setVisibility(GONE);
    }

    void configure(int nextMode, boolean singleHanded, boolean leftFloating, boolean rightFloating,
                   float sizePercent, float opacityPercent, boolean noStickVisualFeedback) {
        // A mode switch drops held fingers and any open edit without saving, and loads that mode's
        // saved placement, passing an empty string when none is stored.
        if (mode != nextMode) {
            cancelInputs();
            editing = false;
            mode = nextMode;
            placement = TouchLayout.decode(preferences.getString("preset" + mode, ""));
            shown = true;
        }
        // The controller only runs with the single-handed flag set and a nonzero mode.
        enabled = singleHanded && mode > 0;
        bindings = host.integratedTouchBindings(mode);
        floatingLeft = leftFloating;
        floatingRight = rightFloating;
        transparentSticks = noStickVisualFeedback;
        // Both values are clamped as fractions: a size of 2 becomes 1.5 and an opacity of 0.1
        // becomes 0.15.
        scale = Math.max(0.75f, Math.min(1.5f, sizePercent));
        opacity = Math.max(0.15f, Math.min(1f, opacityPercent));
        setVisibility(enabled ? VISIBLE : GONE);
        // Held fingers are released before rebuilding because layoutControls replaces the Control
        // objects the fingers map points to.
        cancelInputs();
        layoutControls();
        invalidate();
    }

    void resume() {
        // onDraw returns early while suspended and so stops scheduling frames; this invalidate
        // restarts the per-frame loop.
        suspended = false;
        invalidate();
    }

    void suspend() {
        suspended = true;
        // An open edit is discarded here, not saved.
        if (editing)
            finishEditing(false);
        cancelInputs();
        host.integratedTouchReset();
        // onDraw stops while suspended, so the hidden anchors are published here.
        publishLayout();
    }

    boolean isEditingLayout() {
        return editing;
    }

    void setFloatingLeft(boolean floating) {
        // No-op when unchanged; otherwise held sticks are released, since hit testing and drawing
        // differ for floating sticks.
        if (floatingLeft == floating)
            return;
        cancelInputs();
        floatingLeft = floating;
        layoutControls();
        invalidate();
    }

    /**
     * Lets the host forward a tap in view coordinates; returns true only when a visible settings
     * or eye control contains it. Settings triggers the host's back action, and eye toggles
     * whether the other controls are built at all.
     */
    boolean tapMenuUtility(float x, float y) {
        if (!enabled || suspended || !isShown())
            return false;
        for (String key : new String[] {"settings", "eye"}) {
            Control control = find(key);
            if (control == null || !controlVisible(key) || !control.bounds.contains(x, y))
                continue;
            cancelInputs();
            if (key.equals("settings"))
                host.nativeGamepadBackPressed();
            else {
                shown = !shown;
                layoutControls();
                invalidate();
            }
            return true;
        }
        return false;
    }

    boolean cancelEditing() {
        // Returns whether an edit was open; the edit is discarded, restoring the placement copied
        // at startEditing.
        if (!editing)
            return false;
        finishEditing(false);
        return true;
    }

    void startEditing()
    {
        if (!enabled || editing)
            return;

        cancelInputs();
        // The copy lets Cancel restore the placement; relayout while editing also brings back
        // controls bound to no action, which add drops outside the editor.
        saved = placement.copy();
        editing = true;
        selected = "";
        layoutControls();
        invalidate();
        announceForAccessibility("Drag controls to move them. Select a control and drag a corner handle to resize. Save, Reset, Cancel and Hide or Show are at the top.");
    }

    private void finishEditing(boolean commit) {
        // Commit writes the encoded placement under this mode's key; otherwise the startEditing
        // copy replaces the edited one. Both paths clear drag and resize state and rebuild.
        if (commit)
            preferences.edit().putString("preset" + mode, placement.encode()).apply();
        else
            placement = saved;
        editing = false;
        dragged = null;
        dragPointer = -1;
        resizeCorner = -1;
        gestureStart = null;
        cancelInputs();
        layoutControls();
        invalidate();
    }

    /**
     * Builds one control: applies the host's action bindings, then the saved placement, then
     * clamps size and center inside the margins. x and y are fractions of the view size; width and
     * height are layout units, multiplied by unit and by the placed size factor.
     */
    private void add(String key, String label, int mask, int slot, int color, float x, float y,
                     float width, float height, int stick)
    {
        int actionIndex = TouchBindings.index(key);
        // With a binding table of the expected length, the bound action replaces the default mask
        // and slot; a control bound to action 0 is left out except while editing, and map always
        // keeps its defaults.
        if (!key.equals("map") && actionIndex >= 0 && bindings != null
            && bindings.length == TouchBindings.KEYS.length) {
            int action = bindings[actionIndex];
            if (action == 0 && !editing)
                return;
            if (key.equals("fairy") && action != TouchBindings.FAIRY)
                label = "Item";
            // The mask and slot for an action also depend on state bits 2 and 6.
            mask = TouchBindings.mask(action, (state & 4) != 0, (state & 64) != 0);
            slot = TouchBindings.slot(action, (state & 4) != 0);
        }
        // Mode 3 D-pad directions ignore saved placement because layoutControls positions them
        // from the pad's cells.
        float[] placed = mode == 3 && isDpadDirection(key) ? null : placement.get(key);
        // A placed entry holds x and y fractions and a size factor, in that order.
        float sizeFactor = placed == null ? 1f : placed[2];
        boolean footer = TouchLayout.isFooter(mode, key);
        // In mode 3 footer controls may reach 4 units past the margins on every side except the
        // bottom, which is reset below.
        float footerInset = footer && mode == 3 ? unit * 4f : 0f;
        float leftEdge = left - footerInset;
        float rightEdge = right - footerInset;
        float topEdge = top - footerInset;
        float bottomEdge = bottom - footerInset;
        if (footer) {
            // Footer controls get a fixed height and, unless placed, sit at the bottom edge.
            bottomEdge = Math.max(0f,
                                  bottom - (mode == 3 ? 16f : 12f) * unit) + 2f * unit;
            height = 24f;
            if (placed == null)
                y = 1f;
        }
        // Size is capped by the span between the edges, so an oversized control fills that span
        // instead of spilling out.
        width = Math.min(unit * width * sizeFactor, getWidth() - leftEdge - rightEdge);
        height = Math.min(unit * height * sizeFactor, getHeight() - topEdge - bottomEdge);
        float cx = placed == null ? x * getWidth() : placed[0] * getWidth();
        float cy = placed == null ? y * getHeight() : placed[1] * getHeight();
        // The center is clamped so the whole rectangle stays inside: in a 1000 px view with
        // rightEdge 30 and a 100 px control, cx can be at most 920.
        cx = Math.max(leftEdge + width / 2f,
                      Math.min(getWidth() - rightEdge - width / 2f, cx));
        cy = Math.max(topEdge + height / 2f,
                      Math.min(getHeight() - bottomEdge - height / 2f, cy));
        controls.add(new Control(key, label, mask, slot, color, stick,
                                 new RectF(cx - width / 2f, cy - height / 2f,
                                           cx + width / 2f, cy + height / 2f)));
    }

    private void face(String key, String label, int mask, int slot, int color,
                      float x, float y, float radius) {
        // A square control whose side is radius layout units.
        add(key, label, mask, slot, color, x, y, radius, radius, -1);
    }

    private void dockedFace(String key, String label, int mask, int slot, int color,
                            float rightInset, float bottomInset, float radius) {
        // Converts insets from the right and bottom edges, in layout units, to the fractional
        // center add expects: width 1000, unit 2, rightInset 62 and radius 74 give (1000 -
        // 99*2)/1000 = 0.802, leaving the right edge 62 units from the view edge.
        float rightX = (getWidth() - (rightInset + radius / 2f) * unit) / getWidth();
        float bottomY = (getHeight() - (bottomInset + radius / 2f) * unit) / getHeight();
        face(key, label, mask, slot, color, rightX, bottomY, radius);
    }

    private void layoutControls() {
        controls.clear();
        // With no size yet or when disabled, the host gets all-zero anchors and both flags false.
        if (getWidth() <= 0 || getHeight() <= 0 || !enabled) {
            Arrays.fill(anchors, 0f);
            host.integratedTouchLayout(anchors, false, false);
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        // Density times the size scale, times the view height against 390 dp clamped to
        // 0.82..1.35. At density 2, scale 1 and 780 px tall the ratio is 1 and unit is 2; at 1200
        // px it clamps to 1.35 and unit is 2.7.
        unit = scale * density * Math.max(0.82f, Math.min(1.35f, getHeight() / (density * 390f)));
        left = right = top = bottom = (mode == 3 ? 16f : 12f) * unit;
        WindowInsets insets = getRootWindowInsets();
        // Querying insets by type needs API 30; older systems keep only the base margin.
        if (insets != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets bar = insets.getInsets(WindowInsets.Type.systemBars() |
                                          WindowInsets.Type.displayCutout());
            left += bar.left;
            right += bar.right;
            top += bar.top;
            bottom += bar.bottom;
        }
        // While the eye has hidden the controller, only the eye itself is built, unless editing.
        if (shown || editing) {
            if (mode == 1) {
                face("a", "A", 0x8000, 9, 0xff346bcc, 0.79f, 0.80f, 52f);
                face("b", "B", 0x4000, 0, 0xff38a05f, 0.70f, 0.69f, 44f);
                face("cl", "\u25c0", 0x0002, 1, 0xffdfb52b, 0.84f, 0.54f, 36f);
                face("cd", "\u25bc", 0x0004, 2, 0xffdfb52b, 0.90f, 0.66f, 36f);
                face("cr", "\u25b6", 0x0001, 3, 0xffdfb52b, 0.96f, 0.54f, 36f);
                face("cu", "\u25b2", 0x0008, 8, 0xffdfb52b, 0.90f, 0.42f, 36f);
                add("z", "Z", 0x2000, -1, 0xff626b78, 0.10f, 0.13f, 64f, 32f, -1);
                add("l", "L", 0x0020, -1, 0xff626b78, 0.10f, 0.25f, 64f, 30f, -1);
                add("r", "R", 0x0010, -1, 0xff626b78, 0.90f, 0.13f, 64f, 32f, -1);
            } else if (mode == 2) {
                dockedFace("a", "A", 0x8000, 9, 0xff22707b, 62f, 64f, 74f);
                dockedFace("b", "B", 0x4000, 0, 0xffa13d42, 158f, 48f, 58f);
                dockedFace("cl", "Y", 0x0002, 1, 0xff715b96, 124f, 138f, 58f);
                dockedFace("cr", "X", 0x0001, 3, 0xff537397, 28f, 144f, 58f);
                // Z and R are centered 63 units from the right edge, and L the same distance from
                // the left edge.
                float centerX = (getWidth() - 63f * unit) / getWidth();
                add("cd", "Z", 0x0004, 2, 0xff764f9e, centerX, 95f * unit / getHeight(), 78f, 46f, -1);
                face("cu", "C\u2191", 0x0008, 8, 0xffdfb52b, 0.69f, 0.47f, 28f);
                add("z", "L", 0x2000, -1, 0xff626b78, 63f * unit / getWidth(), 41f * unit / getHeight(), 78f, 46f, -1);
                add("r", "R", 0x0010, -1, 0xff626b78, centerX, 41f * unit / getHeight(), 78f, 46f, -1);
                add("l", "Extra", 0x0020, -1, 0xff626b78, 0.10f, 0.25f, 52f, 27f, -1);
            } else {
                // The four face centers come back as pixel x,y pairs and are turned into fractions
                // here.
                float[] faces = TouchLayout.modernFaceCenters(
                    getWidth(), getHeight(), right, bottom, unit);
                face("a", "A", 0x8000, 9, 0xff426e54, faces[0] / getWidth(),
                     faces[1] / getHeight(), 44f);
                face("b", "B", 0x4000, 0, 0xff85535b, faces[2] / getWidth(),
                     faces[3] / getHeight(), 44f);
                face("cl", "X", 0x0002, 1, 0xff4d6d91, faces[4] / getWidth(),
                     faces[5] / getHeight(), 44f);
                face("cd", "Y", 0x0004, 2, 0xff918157, faces[6] / getWidth(),
                     faces[7] / getHeight(), 44f);
                // Shoulders are 63 by 34.5 units; centering them half a size from the margin puts
                // their outer edges on it, and 61.75 leaves a 10-unit gap between the two rows.
                float shoulderLeft = (left + unit * 31.5f) / getWidth();
                float shoulderRight = (getWidth() - right - unit * 31.5f) / getWidth();
                float shoulderTopY = (top + unit * 17.25f) / getHeight();
                float shoulderBottomY = (top + unit * 61.75f) / getHeight();
                add("z", "ZL", 0x2000, -1, 0xff626b78, shoulderLeft, shoulderTopY, 63f, 34.5f, -1);
                add("l", "L", 0x0020, -1, 0xff626b78, shoulderLeft, shoulderBottomY, 63f, 34.5f, -1);
                add("cr", "ZR", 0x0001, 3, 0xff626b78, shoulderRight, shoulderTopY, 63f, 34.5f, -1);
                add("r", "R", 0x0010, -1, 0xff626b78, shoulderRight, shoulderBottomY, 63f, 34.5f, -1);
            }
            if (mode == 3) {
                float modernDpadTop = TouchLayout.modernDpadTop(getHeight(), top, bottom, unit);
                add("pad", "D-pad", 0, -1, 0xff626b78, (left + 48f * unit) / getWidth(),
                    (modernDpadTop + 48f * unit) / getHeight(), 96f, 96f, -1);
                // The pad's laid-out rectangle also positions the cross drawn by drawModernDpad,
                // and is split into a 3 by 3 grid whose edge cells become the four directions.
                modernDpad.set(find("pad").bounds);
                float cell = modernDpad.width() / 3f;
                // step turns a cell back into layout units so face gives exactly one cell: a
                // 96-unit pad yields 32-unit direction buttons.
                float step = cell / unit;
                float middleX = modernDpad.centerX() / getWidth();
                float upY = (modernDpad.top + cell / 2f) / getHeight();
                float downY = (modernDpad.bottom - cell / 2f) / getHeight();
                face("du", "\u25b2", 0x0800, 4, 0xff626b78, middleX, upY, step);
                face("dd", "\u25bc", 0x0400, 5, 0xff626b78, middleX, downY, step);
                float leftX = (modernDpad.left + cell / 2f) / getWidth();
                float rightX = (modernDpad.right - cell / 2f) / getWidth();
                float middleY = modernDpad.centerY() / getHeight();
                face("dl", "\u25c0", 0x0200, 6, 0xff626b78, leftX, middleY, step);
                face("dr", "\u25b6", 0x0100, 7, 0xff626b78, rightX, middleY, step);
            } else {
                face("du", "\u25b2", 0x0800, 4, 0xff626b78, 0.12f, 0.43f, 28f);
                face("dd", "\u25bc", 0x0400, 5, 0xff626b78, 0.12f, 0.59f, 28f);
                face("dl", "\u25c0", 0x0200, 6, 0xff626b78, 0.075f, 0.51f, 28f);
                face("dr", "\u25b6", 0x0100, 7, 0xff626b78, 0.165f, 0.51f, 28f);
            }
            float startX = 0.02f + unit * 1.5f / getWidth();
            add("start", "Start", 0x1000, -1, 0xff626b78, startX + 0.54f, 0.91f, 66f, 28f, -1);
            add("settings", "Settings", 0, -1, 0xff626b78, startX + 0.42f, 0.91f, 72f, 28f, -1);
            // Map and fairy appear in modes 2 and 3, and in mode 1 only while state bit 5 is set.
            if (mode == 2 || mode == 3 || (mode == 1 && (state & 32) != 0)) {
                // They sit one gap outside Start and Settings, reusing the gap between those two
                // but at least 8 units; 18 units is half their 36-unit width. Without Start or
                // Settings they fall back to fixed fractions.
                float menuGap = 8f * unit;
                Control settings = find("settings");
                Control start = find("start");
                if (start != null && settings != null)
                    menuGap = Math.max(8f * unit, start.bounds.left - settings.bounds.right);
                add("map", "Map", 0x10000, -1, 0xff626b78,
                    start == null ? 0.63f : (start.bounds.right + menuGap + 18f * unit) / getWidth(),
                    start == null ? 0.91f : start.bounds.centerY() / getHeight(),
                    36f, 28f, -1);
                // In mode 3 this button takes the cu key, which that layout gives to no other
                // control.
                add(mode == 3 ? "cu" : "fairy", "Fairy", 8, 8, 0xff626b78,
                    settings == null ? 0.28f : (settings.bounds.left - menuGap - 18f * unit) / getWidth(),
                    settings == null ? 0.91f : settings.bounds.centerY() / getHeight(),
                    36f, 28f, -1);
            }
            // In mode 3 the 150-unit move stick is centered 75 units from the left and bottom
            // margins, so it touches both.
            float moveX = mode == 3 ? (left + unit * 75f) / getWidth() : 0.15f;
            float moveY = mode == 3 ? (getHeight() - bottom - unit * 75f) / getHeight() : 0.80f;
            add("move", "Move", 0, -1, 0xff626b78, moveX, moveY, mode == 3 ? 150f : 132f, mode == 3 ? 150f : 132f, 0);
            // In mode 1 the look stick is built only while editing or when state bit 4 is set.
            if (mode != 1 || editing || (state & 16) != 0)
                add("look", "Look", 0, -1, 0xff626b78, mode == 3 ? 0.62f : 0.59f, mode == 3 ? 0.62f : 0.69f, mode == 3 ? 150f : 120f, mode == 3 ? 150f : 120f, 1);
        }
        // The eye is built even when everything else is hidden, so it can bring the controls back.
        face("eye", "\u25c9", 0, -1, 0xff626b78,
             mode == 3 ? (getWidth() - right - unit * 15f) / getWidth() : 0.95f,
             mode == 3 ? (getHeight() - bottom - unit * 15f) / getHeight() : 0.92f,
             mode == 3 ? 30f : 28f);
        publishLayout();
    }

    private void publishLayout() {
        Arrays.fill(anchors, 0f);
        boolean floatingCopy = false;
        for (Control control : controls) {
            // Only visible controls with a slot fill anchors; slot s writes indexes 3s to 3s+2.
            if (control.slot < 0 || !placement.isVisible(control.key))
                continue;
            anchors[control.slot * 3] = control.bounds.centerX() / getWidth();
            anchors[control.slot * 3 + 1] = control.bounds.centerY() / getHeight();
            // Size is 0.76 of the smaller side, divided by the view height like y: a 100 px button
            // in an 800 px tall view gives 0.095.
            anchors[control.slot * 3 + 2] = Math.min(control.bounds.width(),
                                                     control.bounds.height()) * 0.76f / getHeight();
            // floatingCopy follows whichever control wrote slot 8 last, true when that is fairy,
            // map or mode 3's cu.
            if (control.slot == 8)
                floatingCopy = control.key.equals("fairy") || control.key.equals("map") ||
                               (mode == 3 && control.key.equals("cu"));
        }
        if (mode > 0 && getWidth() > 0 && getHeight() > 0) {
            Control mapButton = find("map");
            float requiredRight = mapButton != null ? mapButton.bounds.right / getWidth() : 0.68f;
            float requiredBottom = 0f;
            for (Control control : controls) {
                if (!placement.isVisible(control.key))
                    continue;
                // cr counts only outside mode 3, where it is a shoulder button instead of a face.
                if (control.key.equals("a") || control.key.equals("b") ||
                    control.key.equals("cl") || control.key.equals("cd") ||
                    (mode != 3 && control.key.equals("cr")))
                    requiredBottom = Math.max(requiredBottom, control.bounds.bottom / getHeight());
            }
            // Written as a negated test so a NaN result also falls back to 0.89.
            if (!(requiredBottom > 0f))
                requiredBottom = 0.89f;
            // Each bound is averaged with 1: a map button ending at 0.7 of the width gives 0.85.
            anchors[30] = (requiredRight + 1f) * 0.5f;
            anchors[31] = (requiredBottom + 1f) * 0.5f;
        }
        // The host's visible flag also requires state bit 0 to be clear.
        host.integratedTouchLayout(anchors,
                                   enabled && shown && !editing && !suspended &&
                                       (state & 1) == 0,
                                   floatingCopy);
    }

    private void release(Control control) {
        // Zeroes whatever this control drives; buttons with mask 0, such as settings, eye and pad,
        // send nothing, but the control is marked free either way.
        if (control.stick == 0)
            host.integratedTouchStick(0, 0);
        else if (control.stick == 1)
            host.integratedLook(0f, 0f, false);
        else if (control.mask != 0)
            host.integratedTouchButton(control.mask, false);
        control.pointer = -1;
        control.dx = control.dy = 0f;
    }

    private void cancelInputs() {
        // Releases every held control and resets the host; callers run it before layoutControls so
        // no input stays pressed on a discarded control.
        for (int i = 0; i < fingers.size(); i++)
            release(fingers.valueAt(i));
        fingers.clear();
        host.integratedTouchReset();
    }

    private void move(Control control, float x, float y) {
        // Throw radius is 0.34 of the smaller side. For a 300 px stick it is 102 px; a finger 204
        // px right of center gives dx 2, clamped to 1 and sent as 85. The y axis is flipped for
        // integratedTouchStick so up is positive, while the look stick gets the raw fractions.
        float max = Math.min(control.bounds.width(), control.bounds.height()) * 0.34f;
        control.dx = (x - control.cx) / max;
        control.dy = (y - control.cy) / max;
        float magnitude = (float) Math.hypot(control.dx, control.dy);
        if (magnitude > 1f) {
            control.dx /= magnitude;
            control.dy /= magnitude;
        }
        if (control.stick == 0)
            host.integratedTouchStick(Math.round(control.dx * 85f), Math.round(-control.dy * 85f));
        else
            host.integratedLook(control.dx, control.dy, true);
    }

    private boolean isFloating(Control control) {
        // Only sticks can float; stick 0 follows the left setting, stick 1 the right, buttons
        // never float.
        return control.stick == 0 ? floatingLeft :
               control.stick == 1 && floatingRight;
    }

    private static boolean isDpadDirection(String key) {
        return key.equals("du") || key.equals("dd") || key.equals("dl") || key.equals("dr");
    }

    private boolean controlVisible(String key) {
        // The pad's visibility is kept in a separate flag from the per-key ones.
        return key.equals("pad") ?
            placement.isDpadVisible() : placement.isVisible(key);
    }

    private void drawModernDpad(Canvas canvas) {
        // Skipped outside mode 3, while controls are hidden, and outside editing when bit 0 is set
        // or the pad is hidden.
        if (mode != 3 || !(shown || editing) || !(editing || ((state & 1) == 0 &&
                                                placement.isDpadVisible())))
            return;
        // Editing shows the pad at 0.75 or 0.25 by its visibility; otherwise the user opacity
        // applies.
        float alpha = editing ? (placement.isDpadVisible() ? 0.75f : 0.25f) : opacity;
        if (alpha != lastDpadOpacity) {
            lastDpadOpacity = alpha;
            // Scales only the alpha channel by alpha / 0.28, so 0.28 leaves the drawable's alpha
            // as is and 0.55 nearly doubles it.
            dpadOpacityFilter = new ColorMatrixColorFilter(new ColorMatrix(new float[] {
                1f, 0f, 0f, 0f, 0f,
                0f, 1f, 0f, 0f, 0f,
                0f, 0f, 1f, 0f, 0f,
                0f, 0f, 0f, alpha / 0.28f, 0f}));
        }
        // Any visible direction with its pressed bit set swaps in the second drawable.
        boolean pressed = false;
        for (Control control : controls)
            if (isDpadDirection(control.key) && control.slot >= 0 &&
                placement.isVisible(control.key) && (state & (1 << (control.slot + 8))) != 0)
                pressed = true;
        Drawable drawable = editing || !pressed ? modernCross : modernCrossItems;
        drawable.setBounds(Math.round(modernDpad.left), Math.round(modernDpad.top),
                           Math.round(modernDpad.right), Math.round(modernDpad.bottom));
        drawable.setColorFilter(dpadOpacityFilter);
        int save = canvas.save();
        // Outside editing, hidden directions are cut out of the cross by clipping their cell;
        // clipOutRect needs API 26, so older systems use the DIFFERENCE op, and restoreToCount
        // removes the clip.
        if (!editing) {
            for (Control control : controls) {
                if (!isDpadDirection(control.key) || placement.isVisible(control.key))
                    continue;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    canvas.clipOutRect(control.bounds);
                else
                    canvas.clipRect(control.bounds, Region.Op.DIFFERENCE);
            }
        }
        drawable.draw(canvas);
        canvas.restoreToCount(save);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Positions are fractions of the size and unit depends on the height, so any size change
        // releases fingers and rebuilds.
        cancelInputs();
        layoutControls();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!enabled || suspended)
            return;
        // Host state is polled here each frame rather than pushed to the view.
        int live = host.integratedTouchState();
        if (live != state) {
            // Any change in the low byte rebuilds the layout; bits 3, 6 and 7 (mask 0xc8) also
            // refetch bindings first so add sees the new actions.
            boolean relayout = ((live ^ state) & 0xff) != 0;
            boolean bindingChanged = ((live ^ state) & 0xc8) != 0;
            if (bindingChanged)
                bindings = host.integratedTouchBindings(mode);
            state = live;
            if (relayout) {
                cancelInputs();
                layoutControls();
            }
        }
        if (editing) {
            // Dims everything behind the controls while editing.
            paint.setColor(0xee080b12);
            canvas.drawRect(0f, 0f, getWidth(), getHeight(), paint);
        }
        drawModernDpad(canvas);
        for (Control control : controls) {
            // Mode 3 pad and directions are drawn by drawModernDpad instead.
            if (mode == 3 && (control.key.equals("pad") || isDpadDirection(control.key)))
                continue;
            boolean visible = controlVisible(control.key);
            // Outside editing this skips hidden controls, the mode 1 look stick, and everything
            // but settings and eye while bit 0 is set.
            if ((!editing && !visible) ||
                (!editing && mode == 1 && control.stick == 1) ||
                (!editing && (state & 1) != 0 &&
                 !control.key.equals("settings") && !control.key.equals("eye")))
                continue;
            boolean active = control.pointer >= 0;
            // A floating stick is drawn only while a finger holds it.
            if (control.stick >= 0 && !editing && isFloating(control) && !active)
                continue;
            paint.setStyle(Paint.Style.FILL);
            boolean pressed = !editing && control.slot >= 0 &&
                              (state & (1 << (control.slot + 8))) != 0;
            // Pressed buttons are drawn fainter: at opacity 0.55 the fill alpha is
            // round(0.55*255*0.70) = 98, and pressed it is round(0.55*255*0.12) = 17.
            int fillAlpha = editing ? (visible ? 190 : 45)
                                    : Math.round(opacity * 255f * (pressed ? 0.12f : 0.70f));
            // Sticks with visual feedback off, or floating, get no visible base or ring, only the
            // knob.
            boolean invisibleBase = control.stick >= 0 &&
                                    (transparentSticks || isFloating(control)) &&
                                    !editing;
            if (invisibleBase)
                fillAlpha = 0;
            paint.setColor((fillAlpha << 24) | (control.color & 0xffffff));
            // Sticks and square controls are ovals; other shapes get rounded rectangles.
            if (control.stick >= 0 || Math.abs(control.bounds.width() - control.bounds.height()) < 0.5f)
                canvas.drawOval(control.bounds, paint);
            else
                canvas.drawRoundRect(control.bounds, 12f * unit, 12f * unit, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(unit * (selected.equals(control.key) ? 3f : 1.5f));
            paint.setColor(editing && selected.equals(control.key) ? 0xffffcf64 :
                           (editing && !visible ? 0xff777777 :
                            ((Math.round(opacity * 255f) << 24) | (control.color & 0xffffff))));
            if (invisibleBase)
                paint.setColor(0);
            if (control.stick >= 0 || Math.abs(control.bounds.width() - control.bounds.height()) < 0.5f)
                canvas.drawOval(control.bounds, paint);
            else
                canvas.drawRoundRect(control.bounds, 12f * unit, 12f * unit, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xffffffff);
            // Labels scale with the smaller side against 58 units (74 for mode 2's larger A), so
            // resized controls grow their text.
            float labelSize = Math.min(control.bounds.width(), control.bounds.height());
            float labelBase = control.key.equals("a") && mode == 2 ? 74f : 58f;
            float labelScale = labelSize / (labelBase * unit);
            boolean labelled = control.slot >= 0 || control.mask == 0x1000000;
            boolean faceLabel = labelled && control.label.length() == 1;
            // A pressed single-letter label shrinks to 13 units and moves, right aligned, into the
            // bottom-right corner.
            paint.setTextAlign(pressed ? Paint.Align.RIGHT : Paint.Align.CENTER);
            paint.setTextSize((faceLabel ?
                (pressed ? 13f : (control.key.equals("a") && mode == 2 ? 31f : 24f)) *
                labelScale : 13f) * unit);
            if (control.stick >= 0 && !editing) {
                // The knob uses the same 0.34 throw radius as move, so it tracks the finger up to
                // the clamp.
                canvas.drawCircle(control.cx + control.dx * control.bounds.width() * 0.34f,
                                  control.cy + control.dy * control.bounds.height() * 0.34f,
                                  12f * unit, paint);
            } else if (((control.key.equals("fairy") || control.key.equals("map") ||
                         (mode == 3 && control.key.equals("cu"))) &&
                        (control.slot == 8 || control.mask == 0x10000))) {
                // Fairy, map and mode 3's cu draw an icon glyph, or a plain symbol without the
                // icon font, centered vertically by ascent and descent; the label typeface is
                // restored afterwards.
                Typeface previous = paint.getTypeface();
                if (iconTypeface != null)
                    paint.setTypeface(iconTypeface);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(Math.min(control.bounds.width(), control.bounds.height()) *
                                  0.72f);
                paint.setColor(control.slot == 8 && pressed ? 0xffffdf79 : 0xffffffff);
                String icon = iconTypeface == null ? (control.slot == 8 ? "\u2726" : "\u25a7")
                                                    : (control.slot == 8 ? "\ue65f" : "\ue55b");
                canvas.drawText(icon, control.bounds.centerX(), control.bounds.centerY() -
                                (paint.ascent() + paint.descent()) / 2f, paint);
                paint.setTypeface(previous);
            } else if (!pressed || !control.key.equals("fairy")) {
                // A pressed fairy that did not take the icon branch draws no label; other pressed
                // labels sit 6 scaled units in from the bottom-right corner.
                float textY = pressed ? control.bounds.bottom - 6f * unit * labelScale - paint.descent()
                                      : control.bounds.centerY() -
                                            (paint.ascent() + paint.descent()) / 2f;
                float textX = pressed ? control.bounds.right - 6f * unit * labelScale
                                      : control.bounds.centerX();
                // Hidden controls stay visible in the editor, marked with " (off)".
                canvas.drawText(control.label + (editing && !visible ? " (off)" : ""),
                                textX, textY, paint);
            }
        }
        if (editing) {
            paint.setTextAlign(Paint.Align.CENTER);
            Control selectedControl = find(selected);
            if (selectedControl != null) {
                RectF bounds = new RectF(selectedControl.bounds);
                bounds.inset(-4f * unit, -4f * unit);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.5f * unit);
                paint.setColor(0xffffcf64);
                canvas.drawRect(bounds, paint);
                paint.setStyle(Paint.Style.FILL);
                // Handle i uses bit 0 for right and bit 1 for bottom, the same numbering
                // editorTouch hit-tests.
                for (int i = 0; i < 4; i++) {
                    float x = (i & 1) == 0 ? bounds.left : bounds.right;
                    float y = (i & 2) == 0 ? bounds.top : bounds.bottom;
                    paint.setColor(0xff273340);
                    canvas.drawCircle(x, y, 8f * unit, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(0xffffcf64);
                    canvas.drawCircle(x, y, 8f * unit, paint);
                    paint.setStyle(Paint.Style.FILL);
                }
            }
            // Settings and eye cannot be hidden, so the fourth button is greyed when one of them
            // or nothing is selected.
            boolean canToggle = !selected.isEmpty() && !selected.equals("settings") &&
                                !selected.equals("eye");
            String[] labels = {"Save", "Reset", "Cancel",
                               canToggle && !controlVisible(selected) ? "Show" : "Hide"};
            // buttonScale is capped at width / 500 so narrow screens shrink the row; four buttons
            // and three gaps are centered horizontally.
            float buttonScale = Math.min(unit, getWidth() / 500f);
            float gap = 8f * buttonScale;
            float available = getWidth() - left - right;
            // With width 1000 and unit 2, buttonScale is 2, gap 16 and each button at most 180 px,
            // less if the margins leave too little room.
            float buttonWidth = Math.min(90f * buttonScale, (available - gap * 3f) / 4f);
            float rowLeft = (getWidth() - 4f * buttonWidth - gap * 3f) / 2f;
            float rowTop = top + 32f * buttonScale;
            for (int i = 0; i < 4; i++) {
                RectF button = editorButtons[i];
                button.set(rowLeft + i * (buttonWidth + gap), rowTop,
                           rowLeft + i * (buttonWidth + gap) + buttonWidth,
                           rowTop + 40f * buttonScale);
                paint.setColor(i == 0 ? 0xff66572c : (i == 3 && !canToggle ? 0xff20252d : 0xff2b3a4b));
                canvas.drawRoundRect(button, 5f * unit, 5f * unit, paint);
                paint.setColor(i == 3 && !canToggle ? 0xff888888 : 0xffffffff);
                paint.setTextSize(14f * buttonScale);
                float width = paint.measureText(labels[i]);
                // Text wider than the button less 10 scaled units of padding is shrunk in
                // proportion.
                if (width > buttonWidth - 10f * buttonScale)
                    paint.setTextSize(paint.getTextSize() *
                                      (buttonWidth - 10f * buttonScale) / width);
                canvas.drawText(labels[i], button.centerX(),
                                button.centerY() - (paint.ascent() + paint.descent()) / 2f, paint);
            }
            paint.setColor(0xffffffff);
            paint.setTextSize(12f * buttonScale);
            canvas.drawText(selectedControl == null ? "Select a control · Drag to move · Drag corner handles to resize" :
                            "Selected: " + controlName(selectedControl) + " · " +
                            (controlVisible(selected) ? "On" : "Off"),
                            getWidth() / 2, rowTop - 12f * buttonScale, paint);
        }
        // Publishing and rescheduling every frame keeps the host's anchors current and keeps state
        // polling alive while enabled and not suspended.
        publishLayout();
        postInvalidateOnAnimation();
    }

    private boolean editorTouch(MotionEvent event) {
        // Handles every touch while editing and always consumes it.
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            float y = event.getY();
            // Editor buttons take priority; Reset clears the placement but stays in the editor.
            for (int i = 0; i < 4; i++) {
                if (editorButtons[i].contains(x, y)) {
                    if (i == 0)
                        finishEditing(true);
                    else if (i == 1) {
                        placement.clear();
                        selected = "";
                        layoutControls();
                    } else if (i == 2)
                        finishEditing(false);
                    else if (i == 3)
                        toggleSelectedVisibility();
                    invalidate();
                    return true;
                }
            }
            dragged = null;
            resizeCorner = -1;
            // Snapshot so a cancelled gesture can undo only its own change.
            gestureStart = placement.copy();
            Control selectedControl = find(selected);
            if (selectedControl != null) {
                // A touch within 16 units of a handle, which sits on a rectangle 4 units outside
                // the selected control, starts a resize; ACTION_DOWN has a single pointer, so
                // index 0 is that finger.
                RectF handleBounds = new RectF(selectedControl.bounds);
                handleBounds.inset(-4f * unit, -4f * unit);
                for (int i = 0; i < 4; i++) {
                    float cornerX = (i & 1) == 0 ? handleBounds.left : handleBounds.right;
                    float cornerY = (i & 2) == 0 ? handleBounds.top : handleBounds.bottom;
                    if (Math.hypot(x - cornerX, y - cornerY) <= 16f * unit) {
                        dragged = selectedControl;
                        resizeCorner = i;
                        dragPointer = event.getPointerId(0);
                        resizeStartX = x;
                        resizeStartY = y;
                        resizeWidth = selectedControl.bounds.width();
                        resizeHeight = selectedControl.bounds.height();
                        float[] placed = placement.get(selected);
                        resizeScale = placed == null ? 1f : placed[2];
                        // The corner opposite the handle stays fixed during the resize.
                        fixedX = (i & 1) == 0 ? selectedControl.bounds.right : selectedControl.bounds.left;
                        fixedY = (i & 2) == 0 ? selectedControl.bounds.bottom : selectedControl.bounds.top;
                        return true;
                    }
                }
            }
            // Buttons are searched before sticks, so a button lying over a stick's area gets
            // picked.
            for (Control control : controls) {
                if (control.stick >= 0 || !control.bounds.contains(x, y))
                    continue;
                dragged = control;
                break;
            }
            if (dragged == null)
                for (Control control : controls)
                    if (control.bounds.contains(x, y)) {
                        dragged = control;
                        break;
                    }
            if (dragged != null) {
                selected = dragged.key;
                dragPointer = event.getPointerId(0);
                // Offset from the center so the control keeps its grip point instead of jumping
                // under the finger.
                dragX = x - dragged.bounds.centerX();
                dragY = y - dragged.bounds.centerY();
            }
        } else if (action == MotionEvent.ACTION_MOVE && dragged != null) {
            int index = event.findPointerIndex(dragPointer);
            if (index >= 0) {
                if (resizeCorner >= 0) {
                    // Dragging a left or top handle grows the control as the finger moves left or
                    // up, hence the negative sign.
                    float signX = (resizeCorner & 1) == 0 ? -1f : 1f;
                    float signY = (resizeCorner & 2) == 0 ? -1f : 1f;
                    float width = resizeWidth + (event.getX(index) - resizeStartX) * signX;
                    float height = resizeHeight + (event.getY(index) - resizeStartY) * signY;
                    float scale = TouchLayout.resizedScale(resizeScale, resizeWidth,
                                                           resizeHeight, width, height);
                    float factor = scale / resizeScale;
                    // The center keeps the fixed corner in place: fixedX 200, a right-hand handle,
                    // width 100 and factor 1.5 give cx 275, so the new 150 px box still starts at
                    // 200, before add clamps it.
                    float cx = fixedX + signX * resizeWidth * factor / 2f;
                    float cy = fixedY + signY * resizeHeight * factor / 2f;
                    placement.set(selected, cx / getWidth(), cy / getHeight(), scale);
                } else {
                    float[] placed = placement.get(selected);
                    placement.set(selected, (event.getX(index) - dragX) / getWidth(),
                                  (event.getY(index) - dragY) / getHeight(),
                                  placed == null ? 1f : placed[2]);
                }
                // Rebuilding from the placement on each move applies the same size and edge
                // clamping as normal layout.
                layoutControls();
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ||
                   (action == MotionEvent.ACTION_POINTER_UP &&
                    event.getPointerId(event.getActionIndex()) == dragPointer)) {
            // A cancelled gesture reverts to the snapshot from its ACTION_DOWN; other ends keep
            // the change.
            if (action == MotionEvent.ACTION_CANCEL && gestureStart != null) {
                placement = gestureStart;
                layoutControls();
            }
            dragged = null;
            dragPointer = -1;
            resizeCorner = -1;
            gestureStart = null;
        }
        invalidate();
        return true;
    }

    private String controlName(Control control) {
        // Modes 2 and 3 use the labels as names; mode 1 spells out C and D buttons whose labels
        // are only arrows.
        if (mode == 2 || mode == 3)
            return control.label;
        switch (control.key) {
            case "cu": return "C-up / Tatl";
            case "cd": return "C-down";
            case "cl": return "C-left";
            case "cr": return "C-right";
            case "du": return "D-pad up";
            case "dd": return "D-pad down";
            case "dl": return "D-pad left";
            case "dr": return "D-pad right";
            default: return control.label;
        }
    }

    private void toggleSelectedVisibility() {
        String key = selected;
        Control control = find(key);
        // Only works while editing, on an existing control other than settings and eye.
        if (!editing || control == null || key.equals("settings") || key.equals("eye"))
            return;
        boolean show = !controlVisible(key);
        if (key.equals("pad"))
            placement.setDpadVisible(show);
        else
            placement.setVisible(key, show);
        layoutControls();
        invalidate();
        announceForAccessibility((show ? "Shown " : "Hidden ") +
                                  controlName(control));
    }

    private Control find(String key) {
        // Returns the first control with the key, or null when none is built.
        for (Control control : controls)
            if (control.key.equals(key))
                return control;
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Ignored entirely when disabled or suspended, so touches pass to views below.
        if (!enabled || suspended)
            return false;
        if (editing)
            return editorTouch(event);
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        int id = event.getPointerId(index);
        // A new finger tries buttons first, then fixed sticks, then floating sticks matched by
        // TouchLayout.floatingStickContains on fractional coordinates; controls already held are
        // skipped.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            float x = event.getX(index);
            float y = event.getY(index);
            Control hit = null;
            for (Control control : controls) {
                if (control.key.equals("pad") || !placement.isVisible(control.key) ||
                    control.stick >= 0 || control.pointer >= 0)
                    continue;
                if (control.bounds.contains(x, y)) {
                    // While bit 0 is set only settings and eye accept touches, and the stick
                    // passes below are skipped.
                    if ((state & 1) != 0 &&
                        !control.key.equals("settings") && !control.key.equals("eye"))
                        continue;
                    hit = control;
                    break;
                }
            }
            if (hit == null && (state & 1) == 0)
                for (Control control : controls) {
                    if (!placement.isVisible(control.key) || control.stick < 0 ||
                        isFloating(control) || control.pointer >= 0)
                        continue;
                    if (control.bounds.contains(x, y)) {
                        hit = control;
                        break;
                    }
                }
            if (hit == null && (state & 1) == 0)
                for (Control control : controls) {
                    if (!placement.isVisible(control.key) || control.stick < 0 ||
                        !isFloating(control) || control.pointer >= 0)
                        continue;
                    if (TouchLayout.floatingStickContains(control.stick,
                                                          x / getWidth(), y / getHeight())) {
                        hit = control;
                        break;
                    }
                }
            // A miss is consumed only while other fingers are down, so the ongoing gesture keeps
            // reaching this view.
            if (hit == null)
                return fingers.size() > 0;
            // Eye and settings act at once and are never held.
            if (hit.key.equals("eye")) {
                cancelInputs();
                shown = !shown;
                layoutControls();
                return true;
            }
            if (hit.key.equals("settings")) {
                cancelInputs();
                host.nativeGamepadBackPressed();
                return true;
            }
            hit.pointer = id;
            fingers.put(id, hit);
            // Sticks start moving at once; buttons press integratedMenuButton while bit 0 is set
            // and integratedTouchButton otherwise.
            if (hit.stick >= 0) {
                // A floating stick centers where the finger lands.
                if (isFloating(hit)) {
                    hit.cx = x;
                    hit.cy = y;
                }
                move(hit, x, y);
            } else if ((state & 1) != 0)
                host.integratedMenuButton(hit.mask, true);
            else
                host.integratedTouchButton(hit.mask, true);
            invalidate();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // Move events carry every pointer, so each held stick is updated; held buttons ignore
            // movement.
            for (int i = 0; i < event.getPointerCount(); i++) {
                Control control = fingers.get(event.getPointerId(i));
                if (control != null && control.stick >= 0)
                    move(control, event.getX(i), event.getY(i));
            }
            invalidate();
            return fingers.size() > 0;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            // A lift sends a menu-button release for the mask, then release sends the game-button
            // release, ending a press begun in either state.
            Control released = fingers.get(id);
            if (released != null) {
                host.integratedMenuButton(released.mask, false);
                release(released);
                fingers.remove(id);
                invalidate();
                return true;
            }
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            // A cancelled gesture releases everything and rebuilds, which also resets floating
            // stick centers.
            cancelInputs();
            layoutControls();
            return true;
        }
        // Other actions stay consumed only while a finger is still held.
        return fingers.size() > 0;
    }
}
