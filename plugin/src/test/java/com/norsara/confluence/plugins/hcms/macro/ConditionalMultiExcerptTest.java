/*
 * Exercises the conditional multi-excerpt macros and ConditionMapService, which stores each page's
 * condition map: a space map plus "$name:value" variable lines. A section body holds one
 * KEY_<key>_ST … KEY_<key>_END block per space key, plus ADMIN and WEB blocks. The excerpt macro
 * shows its own space's block and the blocks mapped to it. The include macro shows the block for
 * the including page's space. Each fills variables from its own page's map. Each test instance
 * makes two new spaces, so keys and Bandana records stay apart between tests.
 */
package com.norsara.confluence.plugins.hcms.macro;

import static com.norsara.confluence.plugins.hcms.StandInHost.APPLICATION;
import static com.norsara.confluence.plugins.hcms.StandInHost.BANDANA;
import static com.norsara.confluence.plugins.hcms.StandInHost.NOTIFICATIONS;
import static com.norsara.confluence.plugins.hcms.StandInHost.PAGES;
import static com.norsara.confluence.plugins.hcms.StandInHost.PAID;
import static com.norsara.confluence.plugins.hcms.StandInHost.PERMISSIONS;
import static com.norsara.confluence.plugins.hcms.StandInHost.SPACES;
import static com.norsara.confluence.plugins.hcms.StandInHost.TASKS;
import static com.norsara.confluence.plugins.hcms.StandInHost.USERS;
import static com.norsara.confluence.plugins.hcms.StandInHost.licence;
import static com.norsara.confluence.plugins.hcms.StandInHost.macro;
import static com.norsara.confluence.plugins.hcms.StandInHost.page;
import static com.norsara.confluence.plugins.hcms.StandInHost.rendering;
import static com.norsara.confluence.plugins.hcms.StandInHost.space;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.norsara.confluence.plugins.hcms.rest.ConditionMapService;

import java.util.Map;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

/**
 * A source space whose page holds the "setup" section, and a second space that includes it.
 */
class ConditionalMultiExcerptTest
{
    /**
     * PAID is given directly, so the service does not depend on which licence was last registered
     * through licence.
     */
    private final ConditionMapService conditions = new ConditionMapService(PAGES, BANDANA, SPACES, APPLICATION, TASKS, USERS, PAID, PERMISSIONS);
    private final Space source = space(Permission.VIEW, Permission.EDIT);
    private final Space reader = space(Permission.VIEW, Permission.EDIT);
    /**
     * Declared after source and reader so their keys are known; show passes this same string as
     * the body it renders.
     */
    private final String sections = "<p>KEY_" + source.getKey() + "_ST source $product v$ver KEY_" + source.getKey() + "_END"
            + " KEY_" + reader.getKey() + "_ST reader $product KEY_" + reader.getKey() + "_END"
            + " KEY_ADMIN_ST admin KEY_ADMIN_END KEY_WEB_ST web KEY_WEB_END</p>";
    /**
     * The include's result holds no "Unnamed" text, so the unnamed excerpt ahead of the "setup"
     * one is skipped.
     */
    private final Page sourcePage = page(source.getHomePage(), "Setup", "<p>Intro</p>" + macro("conditionalmultiexcerptmacro", "<p>Unnamed</p>")
            + macro("conditionalmultiexcerptmacro", sections, "conname", "setup", "whereused", "True"));
    private final Page readerPage = page(reader.getHomePage(), "Reading", macro("conditionalmultiexcerptincludemacro", "",
            "source", source.getKey() + ":Setup", "conname", "setup"));

    ConditionalMultiExcerptTest()
    {
        // Maps the source space to ADMIN and defines three variables; the reader page gets only
        // $product and a null space map.
        conditions.save(sourcePage.getIdAsString(), source.getKey() + ":ADMIN", "$prod:Short\n$product:Norsara Suite\n$ver:2");
        conditions.save(readerPage.getIdAsString(), null, "$product:Reader Edition");
    }

    private String show(String whereUsed) throws Exception
    {
        licence(PAID);
        return new ConditionalMultiExcerptMacro().execute(Map.of("conname", "setup", "whereused", whereUsed), sections, rendering(sourcePage));
    }

    private String include(Space from) throws Exception
    {
        licence(PAID);
        return new ConditionalMultiExcerptIncludeMacro().execute(Map.of("source", from.getKey() + ":Setup", "conname", "setup"), "", rendering(readerPage));
    }

    @Test
    void showsThisSpacesAndMappedSectionsWithVariablesFilled() throws Exception
    {
        // The source block "source $product v$ver" is filled to the $product value and "v2", and
        // the mapped ADMIN block adds "admin"; the reader and WEB blocks are dropped. $product
        // takes its own value, not $prod's followed by "uct".
        assertEquals("<p> source Norsara Suite v2 admin </p>", show("False").replaceAll("\\s+", " "));
    }

    @Test
    void includesTheSectionForTheReadingSpaceAndRecordsWhereItIsUsed() throws Exception
    {
        assertEquals("<p> reader Reader Edition </p>", include(source).replaceAll("\\s+", " "));

        // The include records its use in the source space's Bandana context under "setup@@<source
        // key>:Setup" as "<user>@@<reader key>:<title>", and makes the editor watch the source
        // page.
        assertEquals("editor@@" + reader.getKey() + ":Reading",
                BANDANA.getValue(new ConfluenceBandanaContext(source), "setup@@" + source.getKey() + ":Setup"));
        assertTrue(NOTIFICATIONS.isWatchingContent(USERS.resolve("editor"), sourcePage));
        // With whereused True the source lists that record as a link to the page, followed by
        // [space key] and [user].
        assertTrue(show("True").endsWith("<ul><li><a href=\"/display/" + reader.getKey() + "/Reading\">Reading</a> ["
                + reader.getKey() + "] [editor]</li></ul></div>"));

        // Once the reader page no longer holds the include, the next show drops the item and
        // leaves the record as an empty string.
        readerPage.setBodyAsString("<p>No longer included</p>");
        assertTrue(show("True").endsWith("<ul></ul></div>"));
        assertEquals("", BANDANA.getValue(new ConfluenceBandanaContext(source), "setup@@" + source.getKey() + ":Setup"));
    }

    @Test
    void fillsVariableValuesThatHoldColonsAndDollarSigns() throws Exception
    {
        // A save with a null space map keeps the ADMIN mapping, since "admin" still shows, but
        // replaces the variables, so $ver stays literal.
        conditions.save(sourcePage.getIdAsString(), null, "$product:Suite at https://example.com for $5");
        conditions.save(readerPage.getIdAsString(), null, "$product:Reader 10:30 $1");

        assertEquals("<p> source Suite at https://example.com for $5 v$ver admin </p>", show("False").replaceAll("\\s+", " "));
        // Values split at the first colon only, and "$5" and "$1" come through literally.
        assertEquals("<p> reader Reader 10:30 $1 </p>", include(source).replaceAll("\\s+", " "));
    }

    @Test
    void includesNothingFromAPageTheReaderMayNotView() throws Exception
    {
        // The editor has no grant on hidden, and the application ADMINISTER grant does not make
        // the page viewable, so nothing is included or recorded.
        Space hidden = space();
        page(hidden.getHomePage(), "Setup", macro("conditionalmultiexcerptmacro", sections, "conname", "setup"));

        assertEquals("", include(hidden));
        assertNull(BANDANA.getValue(new ConfluenceBandanaContext(hidden), "setup@@" + hidden.getKey() + ":Setup"));
    }

    @Test
    void savesAndFetchesTheConditionMap()
    {
        // fetch returns a JSON array string: index 0 holds the space map, index 1 the variable
        // lines as saved.
        JSONArray saved = new JSONArray((String) conditions.fetch(sourcePage.getIdAsString()).getEntity());

        assertEquals(source.getKey() + ":ADMIN", saved.getJSONObject(0).get("norsara-cond-spacemap"));
        assertEquals("$prod:Short\n$product:Norsara Suite\n$ver:2", saved.getJSONObject(1).get("norsara-cond-variable"));

        Space closed = space(Permission.VIEW);
        // VIEW alone does not allow a save: it returns 403 and stores no space map there; fetch on
        // a space with no grants is 403 too.
        assertEquals(403, conditions.save(closed.getHomePage().getIdAsString(), "X:Y", null).getStatus());
        assertNull(BANDANA.getValue(new ConfluenceBandanaContext(closed), "norsara-cond-spacemap"));
        assertEquals(403, conditions.fetch(space().getHomePage().getIdAsString()).getStatus());
    }
}
