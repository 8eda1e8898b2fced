package com.norsara.confluence.plugins.hcms.util;

/**
 * Level 1 is a capital letter (1 gives A, 2 gives B); deeper levels are decimal, so level 3 of
 * {2, 1, 3} reads B, 1 and 3.
 */
public class AlphabeticalFormat extends NumberFormat {

    @Override
    public String generate_head_number(int[] level_counts, int curr_level) {
        if (curr_level == 1) {
            return String.valueOf((char) ('A' + level_counts[0] - 1));
        }
        return super.generate_head_number(level_counts, curr_level);
    }

}
