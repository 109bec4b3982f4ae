package net.beltaza.billford.lib.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses an inventory layout from config - one string per row, nine symbols
 * per row, at most six rows.
 */
public final class LayoutGrid {

    private final char[] slots;
    private final int rows;

    private LayoutGrid(char[] slots, int rows) {
        this.slots = slots;
        this.rows = rows;
    }

    /**
     * @param lines  one string per row; shorter rows are padded right with
     *               {@code fillerSymbol}, longer rows are cut at 9
     * @param fillerSymbol used for padding and for the single row of an empty layout
     */
    public static LayoutGrid parse(List<String> lines, char fillerSymbol) {
        List<String> normalized = new ArrayList<>();
        for (String raw : lines) {
            // Null rows are skipped and do not count toward the six.
            if (raw == null) continue;
            // With filler '-', "ab" becomes "ab-------" and a 12-character row keeps its first 9.
            String line = raw.length() >= 9
                    ? raw.substring(0, 9)
                    : raw + String.valueOf(fillerSymbol).repeat(9 - raw.length());
            normalized.add(line);
        }
        if (normalized.isEmpty()) {
            normalized.add(String.valueOf(fillerSymbol).repeat(9));
        }
        // Rows beyond the sixth are dropped, so the size is at most 54.
        if (normalized.size() > 6) {
            normalized = normalized.subList(0, 6);
        }

        // Slot index is row * 9 + column: row 2, column 3 is slot 21.
        char[] out = new char[normalized.size() * 9];
        for (int r = 0; r < normalized.size(); r++) {
            String line = normalized.get(r);
            for (int c = 0; c < 9; c++) {
                out[r * 9 + c] = line.charAt(c);
            }
        }
        return new LayoutGrid(out, normalized.size());
    }

    public int rows() {
        return rows;
    }

    public int size() {
        return slots.length;
    }

    public char symbolAt(int slot) {
        // Out-of-range slots give '\0'. MenuConfig never maps '\0', so such slots have no item.
        return (slot >= 0 && slot < slots.length) ? slots[slot] : '\0';
    }

    public List<Integer> slotsOf(char symbol) {
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < slots.length; i++) if (slots[i] == symbol) result.add(i);
        return result;
    }
}
