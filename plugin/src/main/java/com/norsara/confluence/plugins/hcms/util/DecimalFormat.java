/*
 * Renders a heading count as a plain decimal number.
 */
package com.norsara.confluence.plugins.hcms.util;

public class DecimalFormat extends NumberFormat {
    /**
     * A separate field from the superclass's private level, so setLevel is overridden to fill this
     * one.
     */
    private int current_level;

    @Override
    public void setLevel(int curr_level) {
        current_level = curr_level;
    }

    @Override
    public String generate_head_number(int[] level_counts) {
        return generate_head_number(level_counts, current_level);
    }

    @Override
    public String generate_head_number(int[] level_counts, int curr_level) {
        // The level is 1-based: level 2 reads level_counts[1].
        return Integer.toString(level_counts[curr_level-1]);
    }

}
