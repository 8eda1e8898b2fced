/*
 * Exercises a REST service that renders a page subtree as JSON, copies a page with chosen children
 * into a new space or under a titled page of another space, deletes chosen pages, and stores a
 * setting that can limit copying to space admins. Each test builds pages in the static in-memory
 * host imported from StandInHost, calls one service method, then checks that host's pages and
 * spaces. Copy and delete requests report by mail: each such check calls mails() once before the
 * action and then reads the first mail returned. Chosen children travel as page ids joined by
 * underscores.
 */
package com.norsara.confluence.plugins.hcms.rest;

import static com.norsara.confluence.plugins.hcms.StandInHost.APPLICATION;
import static com.norsara.confluence.plugins.hcms.StandInHost.ATTACHMENTS;
import static com.norsara.confluence.plugins.hcms.StandInHost.CONTENT_PERMISSIONS;
import static com.norsara.confluence.plugins.hcms.StandInHost.LABELS;
import static com.norsara.confluence.plugins.hcms.StandInHost.PAGES;
import static com.norsara.confluence.plugins.hcms.StandInHost.PAID;
import static com.norsara.confluence.plugins.hcms.StandInHost.PERMISSIONS;
import static com.norsara.confluence.plugins.hcms.StandInHost.SPACES;
import static com.norsara.confluence.plugins.hcms.StandInHost.TASKS;
import static com.norsara.confluence.plugins.hcms.StandInHost.USERS;
import static com.norsara.confluence.plugins.hcms.StandInHost.mails;
import static com.norsara.confluence.plugins.hcms.StandInHost.page;
import static com.norsara.confluence.plugins.hcms.StandInHost.space;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class CopyPageServiceTest
{
    /**
     * A new store per test instance keeps a setting saved in one test out of the others; the
     * notAdmin service below is handed this same store, so a save it was refused would still show
     * up in Settings().
     */
    private final BandanaManager bandana = new BandanaManager();
    private final CopyPageService service = new CopyPageService(PAGES, PERMISSIONS, SPACES, APPLICATION, TASKS, USERS, PAID, LABELS,
            CONTENT_PERMISSIONS, ATTACHMENTS, bandana);
    /**
     * Built with view and remove permissions, which the copy and delete tests rely on; spaces made
     * by space() with no permissions are what the refusal tests use.
     */
    private final Space source = space(Permission.VIEW, Permission.REMOVE);
    /**
     * The body links to Setup through /display/<source key>/, so the copy tests can check that the
     * space key in links is rewritten.
     */
    private final Page guide = page(source.getHomePage(), "Guide", "<a href=\"/display/" + source.getKey() + "/Setup\">Setup</a>");
    /**
     * Setup is created before Notes, and the tree test expects the children in that order.
     */
    private final Page setup = page(guide, "Setup", "<p>Install</p>");
    private final Page notes = page(guide, "Notes", "<p>Later</p>");

    /**
     * Reduces pages to titles so one assertEquals against List.of checks both the names and their
     * order.
     */
    private static List<String> titles(List<Page> pages)
    {
        return pages.stream().map(Page::getTitle).toList();
    }

    @Test
    void showsThePageTree()
    {
        // The entity is a JSON array string whose first element is the requested root page.
        JSONObject tree = new JSONArray((String) service.GetPageHierarchy(source.getKey(), guide.getIdAsString()).getEntity()).getJSONObject(0);

        assertEquals("Guide", tree.get("title"));
        assertEquals(guide.getId(), tree.getLong("id"));
        assertEquals("Setup", tree.getJSONArray("children").getJSONObject(0).get("title"));
        assertEquals("Notes", tree.getJSONArray("children").getJSONObject(1).get("title"));

        // A space with no permissions; the only grant below is view on Shown, so its child Hidden
        // must be left out of the tree and the home page, with no grant, answers 403 instead of a
        // tree.
        Space other = space();
        Page shown = page(other.getHomePage(), "Shown", "");
        page(shown, "Hidden", "");
        PERMISSIONS.grant("editor", Permission.VIEW, shown);
        JSONObject partial = new JSONArray((String) service.GetPageHierarchy(other.getKey(), shown.getIdAsString()).getEntity()).getJSONObject(0);
        assertEquals(0, partial.getJSONArray("children").length());
        assertEquals(403, service.GetPageHierarchy(other.getKey(), other.getHomePage().getIdAsString()).getStatus());
    }

    @Test
    void copiesAPageAndTheChosenChildrenIntoANewSpace()
    {
        // An attachment on the source Guide, expected to turn up on the copied Guide.
        ATTACHMENTS.saveAttachment(new Attachment(guide, "plan.png", ""));
        String key = source.getKey() + "NEW";
        mails();

        // The requested key ends in "!" but the space is then found under the key without it, so
        // the service is expected to drop that character; only Setup's id is passed, so Notes must
        // not be copied.
        service.CopySpaceRequest(source.getKey(), guide.getIdAsString(), key + "!", setup.getIdAsString() + "_");

        Space copy = SPACES.getSpace(key);
        assertEquals(source.getName() + " Copy", copy.getName());
        Page copied = PAGES.getPage(key, "Guide");
        // The new space's home page holds just the copied Guide, not the source home page.
        assertEquals(List.of("Guide"), titles(copy.getHomePage().getChildren()));
        assertEquals(List.of("Setup"), titles(copied.getSortedChildren()));
        // The link's space key follows the copy: /display/SRC/Setup becomes /display/SRCNEW/Setup
        // for a source key SRC.
        assertEquals("<a href=\"/display/" + key + "/Setup\">Setup</a>", copied.getBodyAsString());
        assertEquals("plan.png", ATTACHMENTS.getLatestVersionsOfAttachments(copied).get(0).getFileName());
        assertEquals("Copy Space [" + source.getKey() + "]", mails().get(0).getSubject());

        // Repeating the copy with the same key, now without "!", must fail with an "already exist"
        // report rather than a second space.
        service.CopySpaceRequest(source.getKey(), guide.getIdAsString(), key, setup.getIdAsString() + "_");
        assertTrue(mails().get(0).getBody().contains("already exist"));
    }

    @Test
    void copiesUnderAPageOfAnotherSpaceWithLabelsAndPermissions()
    {
        // The destination space grants edit, and its home already holds a page titled Guide, so
        // the copy has to take the title "Guide (Copy)".
        Space destination = space(Permission.EDIT);
        Page target = page(destination.getHomePage(), "Target", "");
        page(destination.getHomePage(), "Guide", "");
        LABELS.addLabel(guide, new Label("draft"));
        CONTENT_PERMISSIONS.setContentPermissions(Set.of(new ContentPermission("View", "writers")), guide, "View");

        // The last argument is the title of the destination parent page; only Notes is chosen this
        // time.
        service.CopyHierarchyRequest(source.getKey(), guide.getIdAsString(), destination.getKey(), notes.getIdAsString() + "_", "Target");

        Page copy = target.getChildren().get(0);
        assertEquals("Guide (Copy)", copy.getTitle());
        assertEquals(List.of("Notes"), titles(copy.getChildren()));
        assertEquals("draft", copy.getLabels().get(0).getName());
        assertNotNull(copy.getContentPermissionSet("View"));
        // For a source key SRC and destination DST, every SRC in the body becomes DST.
        assertEquals(guide.getBodyAsString().replace(source.getKey(), destination.getKey()), copy.getBodyAsString());

        mails();
        // The destination title carries HIVE_FSLASH where a slash belongs; the report shows it
        // read as 'Missing/Page', a title that does not exist.
        service.CopyHierarchyRequest(source.getKey(), guide.getIdAsString(), destination.getKey(), "", "MissingHIVE_FSLASHPage");
        String report = mails().get(0).getBody();
        assertTrue(report.contains("retreiving page having title 'Missing/Page'"));
        assertTrue(report.endsWith("try again with correct values."), report);
    }

    @Test
    void copiesNothingTheUserMayNotViewOrEdit()
    {
        Space closed = space();
        Page page = page(closed.getHomePage(), "Closed", "");
        mails();
        // The closed space grants nothing, so the copy must stop before any new space is made.
        service.CopySpaceRequest(closed.getKey(), page.getIdAsString(), closed.getKey() + "NEW", "");
        assertNull(SPACES.getSpace(closed.getKey() + "NEW"));
        assertTrue(mails().get(0).getBody().contains("You do not have permission to view page 'Closed'"));

        // Copying under a page of the closed space needs edit there; the refusal leaves that page
        // with no children.
        service.CopyHierarchyRequest(source.getKey(), guide.getIdAsString(), closed.getKey(), "", "Closed");
        assertEquals(List.of(), page.getChildren());
        assertTrue(mails().get(0).getBody().contains("edit permission on the destination page 'Closed'"));
    }

    @Test
    void deletesTheChosenPagesAndMovesTheirChildrenUp()
    {
        mails();
        // With Setup's id at 12, appending "0" gives 120, which is not Setup, so only Guide and
        // Notes are deleted; Setup then surfaces as a child of the home page.
        service.DeleteHierarchyRequest(source.getKey(), source.getHomePage().getIdAsString(),
                guide.getIdAsString() + "_" + notes.getIdAsString() + "_" + setup.getIdAsString() + "0_");

        assertNull(PAGES.getPage(guide.getId()));
        assertNull(PAGES.getPage(notes.getId()));
        assertEquals(List.of("Setup"), titles(source.getHomePage().getChildren()));
        assertTrue(mails().get(0).getBody().contains("DELETE PAGE SUCCESS"));
    }

    @Test
    void deletesNothingWithoutTheRemovePermission()
    {
        Space locked = space();
        Page page = page(locked.getHomePage(), "Kept", "");
        mails();

        // The locked space lacks remove, so the page survives and the report says why.
        service.DeleteHierarchyRequest(locked.getKey(), locked.getHomePage().getIdAsString(), page.getIdAsString() + "_");

        assertNotNull(PAGES.getPage(page.getId()));
        assertTrue(mails().get(0).getBody().contains("NO DELETE PERMISSION"));
    }

    @Test
    void savesAndFetchesTheSettingsThatLimitCopyingToSpaceAdmins()
    {
        // With nothing saved, Settings() returns view-perm-user as the copy requirement.
        assertEquals("{\"copyspace-perm-user\":\"view-perm-user\"}", service.Settings().getEntity());
        // An empty PermissionManager grants nothing, so this service's save is refused with 403
        // and the stored value stays as it was.
        CopyPageService notAdmin = new CopyPageService(PAGES, new PermissionManager(), SPACES, APPLICATION, TASKS, USERS, PAID, LABELS,
                CONTENT_PERMISSIONS, ATTACHMENTS, bandana);
        assertEquals(403, notAdmin.SettingsSave(null, "admin-perm-user").getStatus());
        assertEquals("{\"copyspace-perm-user\":\"view-perm-user\"}", service.Settings().getEntity());
        service.SettingsSave(null, "admin-perm-user");
        assertEquals("{\"copyspace-perm-user\":\"admin-perm-user\"}", service.Settings().getEntity());

        mails();
        // Under admin-perm-user the source space, which grants only view and remove, is refused
        // and no space appears.
        service.CopySpaceRequest(source.getKey(), guide.getIdAsString(), source.getKey() + "ADM", "");
        assertNull(SPACES.getSpace(source.getKey() + "ADM"));
        assertTrue(mails().get(0).getBody().contains("for existing Space Admins only"));
    }
}
