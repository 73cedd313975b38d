package com.syderix.sdk.core.decoding.symbols;

/**
 * The element widths of a stacked DataBar symbol and how many data characters they hold, read
 * through a cursor a character or finder at a time.
 */
public class DecodedSymbol {
    private final int[] widths;
    private final int characterCount;
    /**
     * Index of the next width to read; read only moves it forward and nothing moves it back.
     */
    private int position = 0;

    public DecodedSymbol(int[] widths, int characterCount) {
        this.widths = widths;
        this.characterCount = characterCount;
    }

    public int getCharacterCount() {
        return characterCount;
    }

    /**
     * Returns the array itself, not a copy, so a change to it also shows through read.
     */
    public int[] getWidths() {
        return widths;
    }

    /**
     * Returns the next count widths and moves past them.
     */
    public int[] read(int count) {
        int[] next = new int[count];
        // With fewer than count widths left this throws IndexOutOfBoundsException, and position
        // stays where it was.
        System.arraycopy(widths, position, next, 0, count);
        position += count;
        return next;
    }
}
