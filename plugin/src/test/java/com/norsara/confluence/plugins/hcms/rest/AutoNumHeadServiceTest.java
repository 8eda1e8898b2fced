/*
 * Exercises AutoNumHeadService, which stores a space's heading numbering settings and applies them
 * to the space's pages as title prefixes and as bodies wrapped in hvautonumheadmacro. save and
 * update take the page id, format, level, number titles, only titles, excluded page titles and
 * remove, in that order. Each test gets a new space with EDIT and ADMINISTER, holding Intro, Legal
 * and Setup under its home page and Disk under Setup. PAID is passed directly, so the service sees
 * a valid licence.
 */
package com.norsara.confluence.plugins.hcms.rest;

import static com.norsara.confluence.plugins.hcms.StandInHost.APPLICATION;
import static com.norsara.confluence.plugins.hcms.StandInHost.BANDANA;
import static com.norsara.confluence.plugins.hcms.StandInHost.PAGES;
import static com.norsara.confluence.plugins.hcms.StandInHost.PAID;
import static com.norsara.confluence.plugins.hcms.StandInHost.PERMISSIONS;
import static com.norsara.confluence.plugins.hcms.StandInHost.SPACES;
import static com.norsara.confluence.plugins.hcms.StandInHost.TASKS;
import static com.norsara.confluence.plugins.hcms.StandInHost.USERS;
import static com.norsara.confluence.plugins.hcms.StandInHost.XHTML;
import static com.norsara.confluence.plugins.hcms.StandInHost.licence;
import static com.norsara.confluence.plugins.hcms.StandInHost.page;
import static com.norsara.confluence.plugins.hcms.StandInHost.rendering;
import static com.norsara.confluence.plugins.hcms.StandInHost.space;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.Space;

import javax.ws.rs.core.Response;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AutoNumHeadServiceTest
{
    private final AutoNumHeadService service = new AutoNumHeadService(PAGES, BANDANA, SPACES, APPLICATION, TASKS, USERS, PAID, XHTML, PERMISSIONS);
    private final Space space = space(Permission.EDIT, Permission.ADMINISTER);
    private final Page intro = page(space.getHomePage(), "Intro", "<h1>Overview</h1>");
    private final Page legal = page(space.getHomePage(), "Legal", "<h1>Terms</h1>");
    private final Page setup = page(space.getHomePage(), "Setup", "<h1>Install</h1>");
    private final Page disk = page(setup, "Disk", "<h2>Partitions</h2>");

    @Test
    void savesAndFetchesTheSpaceSettings()
    {
        // Per the fetch below, "on" is stored as "true" and null as "false"; license reads "true"
        // under PAID.
        assertEquals(200, service.save(intro.getIdAsString(), "Alphabetical", "3", "on", null, "Setup", null).getStatus());

        JSONObject config = new JSONObject((String) service.FetchRequest(space.getKey()).getEntity());
        assertEquals("Alphabetical", config.get("num-format"));
        assertEquals("3", config.get("num-level"));
        assertEquals("true", config.get("num-titles"));
        assertEquals("false", config.get("num-onlytitles"));
        assertEquals("Setup", config.get("exclude-pages"));
        assertEquals("false", config.get("remove-auto-numhead"));
        assertEquals("true", config.get("license"));
    }

    @Test
    void numbersEveryPageOfTheSpaceAndCarriesTheNumbersAcrossPages() throws Exception
    {
        // Registers the descriptor's macros with XHTML, so the wrapper in Disk's body can be
        // rendered at the end.
        licence(PAID);
        // A second run leaves "A. Intro" as it is rather than prefixing it again.
        for (int run = 0; run < 2; run++)
        {
            service.update(intro.getIdAsString(), "Alphabetical", "4", "on", null, "Legal", null);

            // Legal is excluded, keeps its title and takes no letter, so Setup is B. Disk, Setup's
            // child, is B.2 and its h2 is B.2.1, so numbering carries on across pages.
            assertEquals("A. Intro", intro.getTitle());
            assertEquals("Legal", legal.getTitle());
            assertEquals("B. Setup", setup.getTitle());
            assertEquals("B.2 Disk", disk.getTitle());
        }
        assertTrue(disk.getBodyAsString().startsWith("<ac:structured-macro ac:name=\"hvautonumheadmacro\">"));
        assertEquals("<h2><span class=\"hv-head-number\">B.2.1 </span>Partitions</h2>", XHTML.convertStorageToView(disk.getBodyAsString(), rendering(disk)));
    }

    @Test
    void skipsExcludedPagesAndRemovesTheNumbering()
    {
        // Disk is excluded: its title stays and its body is not wrapped.
        service.update(intro.getIdAsString(), "Decimal", "4", "on", null, "Disk", null);
        assertEquals("1. Intro", intro.getTitle());
        assertEquals("Disk", disk.getTitle());
        assertEquals("<h2>Partitions</h2>", disk.getBodyAsString());

        // Remove "on" with nothing excluded strips Intro's prefix and unwraps its body back to the
        // plain h1.
        service.update(intro.getIdAsString(), "Decimal", "4", "on", null, "", "on");
        assertEquals("Intro", intro.getTitle());
        assertEquals("<h1>Overview</h1>", intro.getBodyAsString());
    }

    @Test
    void changesNothingInASpaceTheUserMayNotEditOrAdminister()
    {
        Space other = space();
        Page foreign = page(other.getHomePage(), "Foreign", "<h1>Kept</h1>");

        // With no grants on the space, save and update both return 403. The fetch still gives the
        // default format "Default", and the page title is untouched.
        assertEquals(403, service.save(foreign.getIdAsString(), "Alphabetical", "3", "on", null, "", null).getStatus());
        assertEquals(403, service.update(foreign.getIdAsString(), "Decimal", "4", "on", null, "", null).getStatus());
        assertEquals("Default", new JSONObject((String) service.FetchRequest(other.getKey()).getEntity()).get("num-format"));
        assertEquals("Foreign", foreign.getTitle());
    }

    @Test
    void handsOutADifferentHexIdEachTime()
    {
        Response first = service.getUniqueId();
        Response second = service.getUniqueId();

        assertEquals(200, first.getStatus());
        String id = ((UniqueId) first.getEntity()).getId();
        // Ids are 32 lowercase hex characters, and two calls give different ones.
        assertTrue(id.matches("[0-9a-f]{32}"), id);
        assertNotEquals(id, ((UniqueId) second.getEntity()).getId());
    }
}
