/*
 * Inserts hierarchical heading numbers into an HTML body. allocateNumbers matches each h1–h6
 * element and maps its tag to a logical level with getMatchedHeadingLevel. For levels within the
 * configured limit, findNumberOfHeading advances the per-level counters and builds the number,
 * which is wrapped in a span after the opening tag. The counters and previous level stay in the
 * instance between calls, so a single allocator keeps numbering across several bodies.
 */
package com.norsara.confluence.plugins.hcms.util;

import java.util.Arrays;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HeadingNumberAllocator {

    private AutoNumberedHeadingConfiguration config;
    private String last_num = "";
    private int[] heading_count;
    private int previous_level = 0;

    public HeadingNumberAllocator(AutoNumberedHeadingConfiguration config) {
        this.config = config;
        // The allocator works on a copy, so the configuration's starting numbers stay unchanged.
        heading_count = config.getStartingNumber();
        // previous_level becomes the count of non-zero starting slots: "2.B" gives 2.
        for (int i = 0; i < heading_count.length; i++) {
            if (heading_count[i] > 0) {
                previous_level++;
            }
        }
    }

    public String allocateNumbers(String body) {
        // Group 1 is the opening tag plus an optional anchor, and group 4 runs through the closing
        // tag. The number goes between them.
        Pattern pattern = Pattern.compile("(<h[1-6](.*?)?>(<a name=.*?</a>)?)((.)*?</h[1-6]>)",
            Pattern.UNIX_LINES | Pattern.DOTALL);
        Matcher matcher = pattern.matcher(body);

        StringBuffer resultString = new StringBuffer();
        while (matcher.find()) {
            String headingNumber;
            MatchResult matchResult = matcher.toMatchResult();
            int level = getMatchedHeadingLevel(body, matchResult);

            // Deeper headings are neither counted nor replaced, and the next appendReplacement or
            // appendTail copies them unchanged.
            if (level <= config.getNumberingLevel()) {
                headingNumber = findNumberOfHeading(level);
                if (!headingNumber.isEmpty()) {
                    headingNumber = ("<span class=\"hv-head-number\">" + headingNumber + "</span>");
                } else {
                    headingNumber = "";
                }
                matcher.appendReplacement(resultString, "$1" + headingNumber + "$4");
            }
        }
        matcher.appendTail(resultString);
        return resultString.toString();
    }

    public int getMatchedHeadingLevel(String body, MatchResult matchResult) {
        // The character two places past '<' is the digit in "<hN".
        int heading = Character.getNumericValue(body.charAt(matchResult.start() + 2));
        int page_level = config.getCurrentPageLevel();

        // With no h1 anywhere in the body every heading moves up one level. With page level 1, for
        // example, an h3 becomes 3 - 1 + 1 = 3.
        if (!(body.contains("<h1 ") || body.contains("<h1>"))) {
            heading = heading - 1;
        }

        return heading + page_level;
    }

    /**
     * Starting from zeros, levels 1, 2, 3, 2 produce "1. ", "1.1 ", "1.1.1 ", "1.2 ". A jump from
     * level 1 straight to level 3 also bumps level 2, giving "1.1.1" rather than "1.0.1".
     */
    public String findNumberOfHeading(int currentLevel) {
        StringBuffer number = new StringBuffer();

        if (previous_level > currentLevel) {
            resetLevelCounting(currentLevel);
        }

        heading_count[currentLevel-1]++;
        // Calls from allocateNumbers always pass this test. Otherwise only the trailing space is
        // returned.
        if (currentLevel <= config.getNumberingLevel()) {
            for (int i = 0; i < currentLevel; i++) {
                if (i > 1) {
                    number.append(".");
                }
                if ((i+1) > previous_level && (i+1) < currentLevel) {
                    heading_count[i]++;
                }
                number.append(config.getNumberingFormat().generate_head_number(heading_count, i+1));
                // The top level gets a trailing dot ("1."), and deeper parts are joined by dots
                // placed before them ("1.2").
                if (i == 0) {
                    number.append(".");
                }
            }
        }

        number.append(" ");
        // Kept for getLastNumberOfPage.
        last_num = number.toString();
        previous_level = currentLevel;
        return number.toString();
    }

    /**
     * Clears only the levels below currentLevel (indices currentLevel to 5), so that level's own
     * counter keeps counting.
     */
    public void resetLevelCounting(int currentLevel) {
        for (int i = currentLevel; i < heading_count.length; i++) {
            heading_count[i] = 0;
        }
    }

    public String getLastNumberOfPage() {
        return last_num;
    }

    public int getPreviousLevel() {
        return previous_level;
    }

    public int[] getHeadingCount() {
        return Arrays.copyOf(heading_count, heading_count.length);
    }
}
