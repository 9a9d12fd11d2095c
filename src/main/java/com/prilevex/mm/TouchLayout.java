/*
 * Holds one mode's layout as a map from key to an (x, y, size) array plus a set of hidden keys.
 * encode writes the layout as text, decode reads that text back, and copy takes an independent
 * snapshot. The static helpers need no layout and give the view its geometry rules: clamping a
 * resize, deciding which keys share the footer, placing mode 3's face buttons and D-pad, and
 * splitting the screen between the floating sticks.
 */
package com.prilevex.mm;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * One mode's saved placements: per control key an (x, y, size) entry, x and y as fractions of the
 * view and size as a factor, plus the keys hidden in play. The D-pad's shown flag is kept under
 * its control key, "pad". Stored as text, one line per entry.
 */
final class TouchLayout {
    /**
     * Lower and upper bounds that resizedScale applies to the size factor.
     */
    private static final float MIN_SCALE = 0.5f;
    private static final float MAX_SCALE = 2f;

    /**
     * Once stored, a value array is never written again: set always puts a new array.
     */
    private final Map<String, float[]> placed = new HashMap<>();
    private final Set<String> hidden = new HashSet<>();

    /**
     * Reads what encode wrote. Empty or unreadable text gives an empty layout.
     */
    static TouchLayout decode(String text) {
        TouchLayout layout = new TouchLayout();
        try {
            // Empty text splits into one empty line, which every branch skips, so the result is an
            // empty layout.
            for (String line : text.split("\n")) {
                String[] parts = line.split(" ");
                // Any other line, including a two-word line whose second word is not "hidden",
                // discards the whole layout, even the lines already read.
                if (parts.length == 2 && parts[1].equals("hidden"))
                    layout.hidden.add(parts[0]);
                else if (parts.length == 4)
                    layout.set(parts[0], Float.parseFloat(parts[1]), Float.parseFloat(parts[2]),
                               Float.parseFloat(parts[3]));
                else if (!line.isEmpty())
                    return new TouchLayout();
            }
        } catch (NumberFormatException e) {
            return new TouchLayout();
        }
        return layout;
    }

    String encode() {
        StringBuilder text = new StringBuilder();
        // HashMap order is unspecified, so the line order can change between calls; decode does
        // not depend on it. Float.toString output reads back exactly through Float.parseFloat.
        for (Map.Entry<String, float[]> entry : placed.entrySet()) {
            float[] value = entry.getValue();
            text.append(entry.getKey()).append(' ').append(value[0]).append(' ').append(value[1])
                .append(' ').append(value[2]).append('\n');
        }
        for (String key : hidden)
            text.append(key).append(" hidden\n");
        return text.toString();
    }

    TouchLayout copy() {
        TouchLayout copy = new TouchLayout();
        // Entries are replaced, never changed in place, so the arrays can be shared.
        copy.placed.putAll(placed);
        copy.hidden.addAll(hidden);
        return copy;
    }

    /**
     * The (x, y, size) entry, or null when the key was never placed.
     */
    float[] get(String key) {
        return placed.get(key);
    }

    void set(String key, float x, float y, float size) {
        // A new array is stored on every call, which keeps arrays shared with a copy unchanged.
        placed.put(key, new float[] {x, y, size});
    }

    void clear() {
        placed.clear();
        hidden.clear();
    }

    boolean isVisible(String key) {
        return !hidden.contains(key);
    }

    void setVisible(String key, boolean visible) {
        if (visible)
            hidden.remove(key);
        else
            hidden.add(key);
    }

    boolean isDpadVisible() {
        return isVisible("pad");
    }

    /**
     * The direction buttons go with the pad, so a hidden pad takes no presses.
     */
    void setDpadVisible(boolean visible) {
        // Hiding the pad also hides its four direction keys, and showing it shows all five.
        for (String key : new String[] {"pad", "du", "dd", "dl", "dr"})
            setVisible(key, visible);
    }

    /**
     * Footer controls share the bottom row. In mode 3, "cu" is the footer fairy button.
     */
    static boolean isFooter(int mode, String key) {
        return key.equals("start") || key.equals("settings") || key.equals("map") ||
               key.equals("fairy") || (mode == 3 && key.equals("cu"));
    }

    /**
     * The size factor after a corner drag from width × height to newWidth × newHeight, kept within
     * 0.5–2.
     */
    static float resizedScale(float scale, float width, float height, float newWidth,
                              float newHeight) {
        // The factor grows with the sum of the sides. For example, scale 1 dragged from 100×60 to
        // 150×90 gives 1 × 240 / 160 = 1.5. A drag to 1000×600 from scale 1.5 gives 15, which is
        // clamped to 2.
        return Math.max(MIN_SCALE, Math.min(MAX_SCALE,
                                            scale * (newWidth + newHeight) / (width + height)));
    }

    /**
     * Mode 3 face-button centers in pixels, as A, B, X, Y (x, y) pairs: a diamond of 44-unit
     * buttons 40 units from its center, A at the bottom and B on the right, both touching the
     * right and bottom margins.
     */
    static float[] modernFaceCenters(float width, float height, float right, float bottom,
                                     float unit) {
        // 62 units is half a button (22) plus the 40-unit step, so A's bottom edge and B's right
        // edge fall exactly on the margins. For example, with width 1600, margin 32 and unit 2, cx
        // = 1444 and B's right edge is 1524 + 44 = 1568 = 1600 − 32.
        float cx = width - right - 62f * unit;
        float cy = height - bottom - 62f * unit;
        float step = 40f * unit;
        return new float[] {cx, cy + step, cx + step, cy, cx - step, cy, cx, cy - step};
    }

    /**
     * Top of the 96-unit mode 3 D-pad: centered between the L shoulder (its bottom 79 units below
     * the top margin) and the 150-unit move stick above the bottom margin, kept inside the margins.
     */
    static float modernDpadTop(float height, float top, float bottom, float unit) {
        // This is the midpoint of the gap between the L shoulder's bottom and the stick's top,
        // less half the pad. For height 720, margins 32 and unit 2: (190 + 388 − 192) / 2 = 193.
        // The max is applied last, so in a view too short for the pad the top margin wins. For
        // example, height 200 gives −67, which becomes 32.
        float between = (top + 79f * unit + height - bottom - 150f * unit - 96f * unit) / 2f;
        return Math.max(top, Math.min(height - bottom - 96f * unit, between));
    }

    /**
     * Floating sticks take touches on their own half of the view: the move stick (0) the left half,
     * the look stick (1) the right half. x and y are fractions of the view.
     */
    static boolean floatingStickContains(int stick, float x, float y) {
        // y is ignored, x equal to exactly 0.5 belongs to the look stick, and any stick number
        // other than 0 is treated as the look stick.
        return stick == 0 ? x < 0.5f : x >= 0.5f;
    }
}
