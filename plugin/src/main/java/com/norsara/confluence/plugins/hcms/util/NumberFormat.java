/*
 * Base number format that renders the count at a 1-based level as a decimal string. The
 * one-argument overload uses the level last stored by setLevel.
 */
package com.norsara.confluence.plugins.hcms.util;

public abstract class NumberFormat {
    private int current_level;

    public void setLevel(int level) {
        current_level = level;
    }

    public String generate_head_number(int[] level_counts) {
        return generate_head_number(level_counts, current_level);
    }

    /**
     * The parameter hides the field, and index current_level - 1 is read.
     */
    public String generate_head_number(int[] level_counts, int current_level) {
        return Integer.toString(level_counts[current_level-1]);
    }
}
