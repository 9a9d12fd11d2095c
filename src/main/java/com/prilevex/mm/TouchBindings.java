/*
 * Turns the game's binding table into what the overlay sends. index finds a key's position in
 * KEYS. mask and slot use an action number to index two parallel tables, and two state bits can
 * override the result. Action numbers must lie in 0 to 16, because MASKS and SLOTS have 17
 * entries.
 */
package com.prilevex.mm;

/**
 * The game's button bindings. integratedTouchBindings returns one action per key of KEYS, in that
 * order; mask and slot turn an action into the button mask sent to the game and its HUD slot.
 */
final class TouchBindings {
    static final String[] KEYS = {
        "a", "b", "cl", "cd", "cr", "cu", "z", "l", "r", "start",
        "du", "dd", "dl", "dr", "fairy", "map"};

    /**
     * An action number, not a position in KEYS.
     */
    static final int FAIRY = 5;

    /**
     * Indexed by action; 0 is unbound. Action 5 is the fairy's, which calls it on C-up.
     */
    private static final int[] MASKS = {
        0, 0x8000, 0x4000, 0x0002, 0x0004, 0x0008, 0x0001, 0x0008, 0x2000, 0x0020, 0x0010,
        0x1000, 0x0800, 0x0400, 0x0200, 0x0100, 0x10000};
    /**
     * Runs parallel to MASKS, and -1 means no HUD slot; for example, action 1 gives mask 0x8000
     * and slot 9.
     */
    private static final int[] SLOTS = {
        -1, 9, 0, 1, 2, 8, 3, 8, -1, -1, -1, -1, 4, 5, 6, 7, -1};

    private TouchBindings() {
    }

    static int index(String key) {
        for (int i = 0; i < KEYS.length; i++)
            if (KEYS[i].equals(key))
                return i;
        // An unknown key, or null, gives -1.
        return -1;
    }

    /**
     * fairyButton (state bit 4): C-up holds an item, and the fairy moves to its own action
     * 0x1000000. mapOnL (state bit 64): the map action opens the map with L.
     */
    static int mask(int action, boolean fairyButton, boolean mapOnL) {
        if (action == FAIRY && fairyButton)
            return 0x1000000;
        // This matches on the mask value rather than the action number, and the result equals
        // action 9's mask.
        if (MASKS[action] == 0x10000 && mapOnL)
            return 0x0020;
        return MASKS[action];
    }

    /**
     * The HUD slot, or -1. With its own action (state bit 4) the fairy has no slot.
     */
    static int slot(int action, boolean fairyButton) {
        if (action == FAIRY && fairyButton)
            return -1;
        return SLOTS[action];
    }
}
