/*
 * Exercises a find-and-replace REST service over a page tree: FindRequest counts a term per page
 * and returns the counts as a JSON tree, ReplaceRequest rewrites page bodies in chosen chapters
 * and mails a summary, and the settings calls pick the permission replacing needs and a notify
 * flag. Search options travel as a JSON object built by options(), whose four flags are ignore
 * case, exact word, skip text inside tags and title only. The fixture pages hold known numbers of
 * matches, so each expected count below can be traced by hand.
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
import static com.norsara.confluence.plugins.hcms.StandInHost.mails;
import static com.norsara.confluence.plugins.hcms.StandInHost.page;
import static com.norsara.confluence.plugins.hcms.StandInHost.settings;
import static com.norsara.confluence.plugins.hcms.StandInHost.space;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.mail.template.ConfluenceMailQueueItem;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class FindReplaceServiceTest
{
    /**
     * Made per test instance and given both to the service and to the notAdmin service, so both
     * read and write the same settings.
     */
    private final PluginSettingsFactory settings = settings();
    private final FindReplaceService service = new FindReplaceService(PAGES, PERMISSIONS, SPACES, APPLICATION, TASKS, USERS, PAID, BANDANA, settings);
    /**
     * View and edit are enough to find and replace under the default edit-perm-user setting.
     */
    private final Space space = space(Permission.VIEW, Permission.EDIT);
    private final Page home = space.getHomePage();
    /**
     * Ignoring case this body matches three times (Figure, figure, figurehead); case-sensitive it
     * matches twice, and as an exact word twice (Figure, figure).
     */
    private final Page chapter = page(home, "Figures", "<p>Figure one, figure two and a figurehead.</p>");
    /**
     * One match sits in the href attribute and one in the link text, so skipping text inside tags
     * leaves one.
     */
    private final Page section = page(chapter, "More", "<p><a href=\"figure.png\">figure</a></p>");
    /**
     * Upper case only, so it matches just when case is ignored.
     */
    private final Page other = page(home, "Other", "<p>FIGURE</p>");

    private static String options(boolean ignoreCase, boolean exactWord, boolean skipMarkup, boolean titleOnly)
    {
        return new JSONObject().put("option-ic", ignoreCase).put("option-ew", exactWord).put("option-sf", skipMarkup).put("option-po", titleOnly).toString();
    }

    private JSONObject find(String term, String options)
    {
        // Always searches from the home page; the first array element is that root node.
        return new JSONArray((String) service.FindRequest(space.getKey(), term, options, home.getIdAsString()).getEntity()).getJSONObject(0);
    }

    private int replace(String chapters, String options)
    {
        // Always replaces figure with diagram in the main space and returns only the totalcount
        // field of the JSON reply.
        return new JSONObject((String) service.ReplaceRequest(space.getKey(), "figure", "diagram", chapters, options).getEntity()).getInt("totalcount");
    }

    @Test
    void countsATermPerPageAsATree()
    {
        JSONObject tree = find("figure", options(true, false, false, false));

        // The root's count is a string with a "(Home Page) " prefix, not a number.
        assertEquals("(Home Page) 0", tree.get("count"));
        JSONArray chapters = tree.getJSONArray("children");
        assertEquals("Figures", chapters.getJSONObject(0).get("title"));
        // Counts are per page: Figures gives 3 and does not include the 2 of its child More.
        assertEquals(3, chapters.getJSONObject(0).get("count"));
        assertEquals(2, chapters.getJSONObject(0).getJSONArray("children").getJSONObject(0).get("count"));
        assertEquals(1, chapters.getJSONObject(1).get("count"));
    }

    @Test
    void findsByCaseWordTitleAndTextOutsideTags()
    {
        assertEquals(2, find("figure", options(false, false, false, false)).getJSONArray("children").getJSONObject(0).get("count"));
        assertEquals(2, find("figure", options(true, true, false, false)).getJSONArray("children").getJSONObject(0).get("count"));
        // Title only: "Figures" contains the term once when case is ignored, and the body is not
        // counted.
        assertEquals(1, find("figure", options(true, false, false, true)).getJSONArray("children").getJSONObject(0).get("count"));
        // Skipping tags drops More's href match, leaving the link text alone.
        JSONObject more = find("figure", options(true, false, true, false)).getJSONArray("children").getJSONObject(0).getJSONArray("children").getJSONObject(0);
        assertEquals(1, more.get("count"));
    }

    @Test
    void replacesInChosenChaptersAndMailsASummary()
    {
        mails();
        // Case-sensitive over Figures and Other: 2 in Figures plus 0 in Other gives 2.
        assertEquals(2, replace(chapter.getIdAsString() + "_" + other.getIdAsString(), options(false, false, false, false)));

        assertEquals("<p>Figure one, diagram two and a diagramhead.</p>", chapter.getBodyAsString());
        assertEquals("<p>FIGURE</p>", other.getBodyAsString());
        // More is a child of Figures yet stays unchanged: naming a chapter without replaceall does
        // not reach its children.
        assertEquals("<p><a href=\"figure.png\">figure</a></p>", section.getBodyAsString());
        List<ConfluenceMailQueueItem> sent = mails();
        // One summary mail for the whole request, not one per page.
        assertEquals(1, sent.size());
        assertEquals("Confluence Find and Replace Summary [" + space.getKey() + "]", sent.get(0).getSubject());
        assertTrue(sent.get(0).getBody().contains("Total Replacements : 2"));
    }

    @Test
    void replacesInTheWholeTreeFromTheHomePageSkippingMatchesInsideTags()
    {
        // From the home page down, ignoring case and skipping tags: 3 in Figures, 1 in More, 1 in
        // Other gives 5.
        assertEquals(5, replace("replaceall_" + home.getIdAsString(), options(true, false, true, false)));
        // The replacement is inserted as given, so the capitalised Figure also becomes lower-case
        // diagram.
        assertEquals("<p>diagram one, diagram two and a diagramhead.</p>", chapter.getBodyAsString());
        assertEquals("<p><a href=\"figure.png\">diagram</a></p>", section.getBodyAsString());
        assertEquals("<p>diagram</p>", other.getBodyAsString());
    }

    @Test
    void replacesNothingWithoutTheRequiredPermission()
    {
        Space locked = space();
        Page page = page(locked.getHomePage(), "Locked", "<p>figure</p>");
        mails();
        // Calls the service directly because the replace helper is fixed to the main space; the
        // locked space grants nothing.
        assertEquals(0, new JSONObject((String) service.ReplaceRequest(locked.getKey(), "figure", "diagram", page.getIdAsString(), options(true, false, false, false)).getEntity()).getInt("totalcount"));
        assertTrue(mails().get(0).getBody().contains("NO EDIT PERMISSION"));

        // Requiring admin permission makes the main space, which grants only view and edit, refuse
        // the next replace.
        service.SettingsSave(null, "admin-perm-user", null, "false");
        assertEquals(0, replace(chapter.getIdAsString(), options(true, false, false, false)));
        assertTrue(mails().get(0).getBody().contains("NO ADMIN PERMISSION"));
        assertEquals("<p>figure</p>", page.getBodyAsString());
    }

    @Test
    void keepsToThePagesTheUserMayViewAndEdit()
    {
        Space restricted = space();
        Page top = restricted.getHomePage();
        Page open = page(top, "Open", "<p>figure</p>");
        Page closed = page(open, "Closed", "<p>figure</p>");
        // Editor gets view on the top and view plus edit on Open, and nothing on Closed.
        PERMISSIONS.grant("editor", Permission.VIEW, top);
        PERMISSIONS.grant("editor", Permission.VIEW, open);
        PERMISSIONS.grant("editor", Permission.EDIT, open);
        String options = options(true, false, false, false);

        JSONObject tree = new JSONArray((String) service.FindRequest(restricted.getKey(), "figure", options, top.getIdAsString()).getEntity()).getJSONObject(0);
        // Open is listed under the top, but its child Closed is hidden.
        assertEquals(0, tree.getJSONArray("children").getJSONObject(0).getJSONArray("children").length());
        assertEquals(403, service.FindRequest(restricted.getKey(), "figure", options, closed.getIdAsString()).getStatus());

        // Replacing everything from Open counts 1, because Closed is left out.
        String replaced = (String) service.ReplaceRequest(restricted.getKey(), "figure", "diagram", "replaceall_" + open.getIdAsString(), options).getEntity();
        assertEquals(1, new JSONObject(replaced).getInt("totalcount"));
        assertEquals("<p>diagram</p>", open.getBodyAsString());
        assertEquals("<p>figure</p>", closed.getBodyAsString());
    }

    @Test
    void savesAndFetchesTheSettings()
    {
        assertEquals("{\"replace-perm-user\":\"edit-perm-user\",\"option-notify\":\"false\"}", service.Settings().getEntity());

        service.SettingsSave(null, "edit-perm-user", null, "true");
        // An empty PermissionManager grants nothing, so this service's save is refused with 403
        // and the saved values below stay as the main service wrote them.
        FindReplaceService notAdmin = new FindReplaceService(PAGES, new PermissionManager(), SPACES, APPLICATION, TASKS, USERS, PAID, BANDANA, settings);
        assertEquals(403, notAdmin.SettingsSave(null, "admin-perm-user", null, "false").getStatus());
        JSONObject saved = new JSONObject((String) service.Settings().getEntity());
        assertEquals("edit-perm-user", saved.get("replace-perm-user"));
        assertEquals("true", saved.get("option-notify"));
        mails();
        replace(chapter.getIdAsString(), options(true, false, false, false));
        // With option-notify saved as "true" the replace sends no mail, whereas under the default
        // "false" the other tests receive a summary.
        assertTrue(mails().isEmpty());
    }
}
