/*
 * Holds the settings that drive heading numbering and builds them from a string map of parameters,
 * filling in defaults for missing keys. The constructor picks the number format, parses the dotted
 * starting number into six per-level counts, and reads the deepest level to number, the excluded
 * pages and a page-level offset. HeadingNumberAllocator copies the starting counts when it is
 * built and reads the numbering level, page level and format while it numbers headings.
 */
package com.norsara.confluence.plugins.hcms.util;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

public class AutoNumberedHeadingConfiguration {

    private int numbering_level;
    /**
     * One slot per heading level: index i holds the starting count for level i+1.
     */
    private int[] starting_number = new int[6];
    private String number_format;
    private String excluded_pages;
    private NumberFormat decimal_alphabetic;
    /**
     * Added to every heading level that the allocator computes, so nested pages number one level
     * deeper per step.
     */
    private int page_level = 0;
    boolean number_page_titles = false;

    public AutoNumberedHeadingConfiguration() {
    }

    /**
     * Missing keys fall back to "Decimal", no starting number, excluded-pages "" and num-level 4.
     * A num-level that is not an integer also becomes 4, while hv-page-level is parsed with no
     * fallback and leaves page_level at 0 only when the key is absent.
     */
    public AutoNumberedHeadingConfiguration(Map<String, String> params) {
        number_format = params.get("num-format");
        if (number_format == null) {
            number_format = "Decimal";
        }
        // Any value containing "Alpha" selects the alphabetic format; every other value, unknown
        // ones included, gives decimal.
        if (number_format.contains("Alpha")) {
            decimal_alphabetic = new AlphabeticalFormat();
        } else {
            decimal_alphabetic = new DecimalFormat();
        }

        setStartingNumber(params.get("starting-number"));

        String num_level = params.get("num-level");

        excluded_pages = params.get("excluded-pages");
        if (excluded_pages == null) {
            excluded_pages = "";
        }

        if (num_level == null) {
            numbering_level = 4;
        } else {
            try {
                numbering_level = Integer.valueOf(num_level);
            }
            catch (NumberFormatException e) {
                numbering_level = 4;
            }
        }
        String p_level = params.get("hv-page-level");
        if (p_level != null) {
            page_level = Integer.valueOf(p_level);
        }
    }

    /**
     * Zeroes all six slots first, so levels not named in the string start from 0.
     */
    private void setStartingNumber(String start_with) {
        for (int i = 0; i < starting_number.length; i++) {
            starting_number[i] = 0;
        }
        if (start_with != null && !start_with.trim().isEmpty()) {
            start_with = start_with.trim();
            // Part n sets level n: "2.B" gives {2, 2, 0, 0, 0, 0}; parts past the sixth are ignored.
            String[] parts = start_with.split("\\.");
            for (int i = 0; i < Math.min(parts.length, starting_number.length); i++) {
                // Parts neither numeric nor starting with a letter, empty ones too, leave their level at 0.
                if (isInteger(parts[i])) {
                    // isInteger accepts digit strings of any length, so a value too large for an
                    // int throws here and its level stays 0.
                    try {
                        starting_number[i] = Integer.valueOf(parts[i]);
                    }
                    catch (NumberFormatException t) {
                    }
                }
                // letters count by their position in the alphabet (A = 1)
                if (!parts[i].isEmpty() && Character.isLetter(parts[i].charAt(0))) {
                    // Subtracting 64 maps 'A' (65) to 1, so "C" gives 3.
                    int ascii = parts[i].substring(0, 1).toUpperCase(Locale.ENGLISH).charAt(0) - 64;
                    starting_number[i] = ascii;
                    // A second letter adds its own value: "AB" gives 1 + 2 = 3. Characters after
                    // the second are never read.
                    if (parts[i].length() > 1) {
                        if (Character.isLetter(parts[i].charAt(1))) {
                            ascii = parts[i].substring(1, 2).toUpperCase(Locale.ENGLISH).charAt(0) - 64;
                            starting_number[i] += ascii;
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts an optional leading '-' followed by digits. "" and "-" give false, and "-3" gives
     * true, so a negative start count can pass through.
     */
    public boolean isInteger(String str) {
        if (str.isEmpty()) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            if (i == 0 && str.charAt(i) == '-') {
                if (str.length() == 1) {
                    return false;
                }
                else {
                    continue;
                }
            }
            if (Character.digit(str.charAt(i), 10) < 0) {
                return false;
            }
        }
        return true;
    }

    public void setNumberingLevel(int maxLevel) {
        numbering_level = maxLevel;
    }

    public int getNumberingLevel() {
        return numbering_level;
    }

    public int[] getStartingNumber() {
        return Arrays.copyOf(starting_number, starting_number.length);
    }

    public void setNumberingFormat(NumberFormat format) {
        decimal_alphabetic = format;
    }

    public NumberFormat getNumberingFormat() {
        return decimal_alphabetic;
    }

    public void setExcludedPages(String page_titles) {
        excluded_pages = page_titles;
    }

    public String getExcludedPages() {
        return excluded_pages;
    }

    public void setCurrentPageLevel(int pageLevel) {
        page_level = pageLevel;
    }

    public int getCurrentPageLevel() {
        return page_level;
    }

    public void setNumberPageTitles(boolean number) {
        number_page_titles = number;
    }

    public boolean getNumberPageTitles() {
        return number_page_titles;
    }
}
