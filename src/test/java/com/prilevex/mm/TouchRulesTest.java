/*
 * Plain JUnit tests with no Android runtime. They call TouchLayout's and TouchBindings' static
 * helpers, plus one TouchLayout instance, directly. The inputs are chosen so that each expected
 * value can be worked out by hand from the formulas.
 */
package com.prilevex.mm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules that TouchLayout and TouchBindings give the view.
 */
public class TouchRulesTest {
    @Test
    public void layoutTextKeepsPlacementsAndHiddenFlagsAndUnreadableTextIsEmpty() {
        TouchLayout layout = new TouchLayout();
        layout.set("a", 0.25f, 0.75f, 1.5f);
        layout.setVisible("b", false);
        layout.setDpadVisible(false);
        // A round trip through the text form.
        TouchLayout read = TouchLayout.decode(layout.encode());
        assertArrayEquals(new float[] {0.25f, 0.75f, 1.5f}, read.get("a"), 0f);
        assertFalse(read.isVisible("b"));
        assertTrue(read.isVisible("a"));
        assertFalse(read.isDpadVisible());
        // setDpadVisible(false) also hides the direction keys.
        assertFalse(read.isVisible("du"));
        // The first text fails on the number "x" and the second on a one-word line, and in both
        // cases the valid "b hidden" line is lost as well.
        for (String text : new String[] {"b hidden\na 0.1 x 1", "b hidden\ngarbage"}) {
            TouchLayout empty = TouchLayout.decode(text);
            assertNull(empty.get("a"));
            assertTrue(empty.isVisible("b"));
        }
    }

    @Test
    public void resizedScaleFollowsTheDragWithinItsBounds() {
        // 1 × (150 + 90) / (100 + 60) = 1.5.
        assertEquals(1.5f, TouchLayout.resizedScale(1f, 100f, 60f, 150f, 90f), 1e-6f);
        assertEquals(2f, TouchLayout.resizedScale(1.5f, 100f, 60f, 1000f, 600f), 0f);
        // (−50 + 10) / 160 = −0.25, which is clamped to 0.5.
        assertEquals(0.5f, TouchLayout.resizedScale(1f, 100f, 60f, -50f, 10f), 0f);
    }

    @Test
    public void eachFloatingZoneAdmitsItsOwnSide() {
        // The y value does not matter; only the side of 0.5 does.
        assertTrue(TouchLayout.floatingStickContains(0, 0.2f, 0.5f));
        assertFalse(TouchLayout.floatingStickContains(0, 0.8f, 0.5f));
        assertTrue(TouchLayout.floatingStickContains(1, 0.8f, 0.5f));
        assertFalse(TouchLayout.floatingStickContains(1, 0.2f, 0.5f));
    }

    @Test
    public void footerKeysIncludeCUpInModeThreeOnly() {
        for (String key : new String[] {"start", "settings", "map", "fairy"})
            assertTrue(TouchLayout.isFooter(1, key));
        assertFalse(TouchLayout.isFooter(3, "a"));
        assertFalse(TouchLayout.isFooter(2, "cu"));
        assertTrue(TouchLayout.isFooter(3, "cu"));
    }

    @Test
    public void modernGeometryFitsInsideTheMargins() {
        float unit = 2f;
        float margin = 32f;
        // cx = 1444, cy = 564 and the step is 80, so A sits at (1444, 644) and its bottom edge is
        // 688, exactly 720 − 32.
        float[] faces = TouchLayout.modernFaceCenters(1600f, 720f, margin, margin, unit);
        for (int i = 0; i < faces.length; i += 2) {
            assertTrue(faces[i] + 22f * unit <= 1600f - margin);
            assertTrue(faces[i + 1] + 22f * unit <= 720f - margin);
        }
        // The top is 193 here, and 193 + 192 = 385, which fits above 688.
        float top = TouchLayout.modernDpadTop(720f, margin, margin, unit);
        assertTrue(top >= margin && top + 96f * unit <= 720f - margin);
        // A 200-pixel view gives a midpoint of −67, which the top margin clamps to 32.
        assertEquals(margin, TouchLayout.modernDpadTop(200f, margin, margin, unit), 0f);
    }

    @Test
    public void maskAndSlotFollowTheStateBits() {
        int fairy = 5;
        int cUp = 7;
        int map = 16;
        assertEquals(0, TouchBindings.mask(0, false, false));
        assertEquals(-1, TouchBindings.slot(0, false));
        // mapOnL does not change the fairy, which keeps mask 0x0008 and slot 8 while bit 4 is
        // clear.
        assertEquals(0x0008, TouchBindings.mask(fairy, false, true));
        assertEquals(8, TouchBindings.slot(fairy, false));
        // Bit 4: C-up holds an item and the fairy gets its own, slotless action.
        assertEquals(0x1000000, TouchBindings.mask(fairy, true, false));
        assertEquals(-1, TouchBindings.slot(fairy, true));
        // Bit 4 changes only the FAIRY action, so action 7 keeps the same mask and slot.
        assertEquals(0x0008, TouchBindings.mask(cUp, true, false));
        assertEquals(8, TouchBindings.slot(cUp, true));
        // Bit 64: the map opens with L.
        assertEquals(0x10000, TouchBindings.mask(map, true, false));
        assertEquals(0x0020, TouchBindings.mask(map, false, true));
        assertEquals(-1, TouchBindings.slot(map, false));
    }
}
