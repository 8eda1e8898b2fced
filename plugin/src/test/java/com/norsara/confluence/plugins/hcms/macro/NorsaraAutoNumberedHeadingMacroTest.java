/*
 * Runs the auto-numbered heading macro on fixed bodies and checks the number spans it adds to h1
 * to h3. It covers decimal and alphabetical formats, a starting number, a page level and a
 * numbering depth, and the cases where the body must come back unchanged.
 */
package com.norsara.confluence.plugins.hcms.macro;

import static com.norsara.confluence.plugins.hcms.StandInHost.PAID;
import static com.norsara.confluence.plugins.hcms.StandInHost.licence;
import static com.norsara.confluence.plugins.hcms.StandInHost.page;
import static com.norsara.confluence.plugins.hcms.StandInHost.rendering;
import static com.norsara.confluence.plugins.hcms.StandInHost.space;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;

import java.util.Map;

import org.junit.jupiter.api.Test;

class NorsaraAutoNumberedHeadingMacroTest
{
    /**
     * Two h1 sections show level-one numbers advancing, 1. then 2., and deeper levels nested under
     * the first.
     */
    private static final String BODY = "<h1>Overview</h1><h2>Scope</h2><h3>Terms</h3><h1>Usage</h1>";

    private final Page page = page(space().getHomePage(), "Guide", "");

    private String number(Map<String, String> parameters, String body) throws Exception
    {
        licence(PAID);
        return new NorsaraAutoNumberedHeadingMacro().execute(parameters, body, rendering(page));
    }

    private static String heading(int level, String number, String text)
    {
        // The number and one trailing space sit in a span before the heading text; level-one
        // numbers end in a dot ("1."), deeper ones do not ("1.1").
        return "<h" + level + "><span class=\"hv-head-number\">" + number + " </span>" + text + "</h" + level + ">";
    }

    @Test
    void numbersTheHeadingsOfItsBody() throws Exception
    {
        assertEquals(heading(1, "1.", "Overview") + heading(2, "1.1", "Scope") + heading(3, "1.1.1", "Terms") + heading(1, "2.", "Usage"),
                number(Map.of(), BODY));
    }

    @Test
    void numbersAlphabeticallyAtLevelOne() throws Exception
    {
        assertEquals(heading(1, "A.", "Overview") + heading(2, "A.1", "Scope") + heading(3, "A.1.1", "Terms") + heading(1, "B.", "Usage"),
                number(Map.of("num-format", "Alphabetical"), BODY));
    }

    @Test
    void startsFromTheStartingNumberAtThePageLevel() throws Exception
    {
        // No h1 in the body, so h2 is level 1, and page level 1 makes it level 2.
        assertEquals(heading(2, "3.1", "Setup") + heading(3, "3.1.1", "Disk"),
                number(Map.of("starting-number", "3", "hv-page-level", "1"), "<h2>Setup</h2><h3>Disk</h3>"));
        // Letters count by their place in the alphabet.
        assertEquals(heading(2, "B.3", "Setup"),
                number(Map.of("num-format", "Alphabetical", "starting-number", "b.2", "hv-page-level", "1"), "<h2>Setup</h2>"));
    }

    @Test
    void leavesHeadingsPastTheNumberingLevelAlone() throws Exception
    {
        // num-level 2 numbers h1 and h2 only: the h3 stays plain while the second h1 still becomes
        // 2.
        assertEquals(heading(1, "1.", "Overview") + heading(2, "1.1", "Scope") + "<h3>Terms</h3>" + heading(1, "2.", "Usage"),
                number(Map.of("num-level", "2"), BODY));
    }

    @Test
    void leavesTheBodyAsItIsWhenDisabledOrIncluded() throws Exception
    {
        // Both a false hv-autonum-enable and a context for page wrapping the including page's
        // context return BODY as given.
        assertEquals(BODY, number(Map.of("hv-autonum-enable", "false"), BODY));
        Page including = page(page, "Including", "");
        PageContext included = new PageContext(page, including.toPageContext());
        assertEquals(BODY, new NorsaraAutoNumberedHeadingMacro().execute(Map.of(), BODY, new DefaultConversionContext(included)));
    }

    @Test
    void rendersTheBodyUnnumberedWhenTheSettingsCannotBeRead() throws Exception
    {
        // A page level that is not a number makes the macro return the body unnumbered instead of
        // throwing.
        assertEquals(BODY, number(Map.of("hv-page-level", "first"), BODY));
    }
}
