/*
 * Tests that each licensed part refuses its work both without a licence (UNPAID) and with a
 * licence that reports an error (EXPIRED). macros runs all four macros on one page and joins their
 * output in a fixed order. find calls FindRequest and parses the first JSON element. Both helpers
 * take the licence manager under test. Before the mailing calls, mails() is called once and its
 * result dropped; the next call's list is then asserted to hold their mails in order.
 */
package com.norsara.confluence.plugins.hcms;

import static com.norsara.confluence.plugins.hcms.StandInHost.APPLICATION;
import static com.norsara.confluence.plugins.hcms.StandInHost.ATTACHMENTS;
import static com.norsara.confluence.plugins.hcms.StandInHost.BANDANA;
import static com.norsara.confluence.plugins.hcms.StandInHost.CONTENT_PERMISSIONS;
import static com.norsara.confluence.plugins.hcms.StandInHost.EXPIRED;
import static com.norsara.confluence.plugins.hcms.StandInHost.LABELS;
import static com.norsara.confluence.plugins.hcms.StandInHost.PAGES;
import static com.norsara.confluence.plugins.hcms.StandInHost.PERMISSIONS;
import static com.norsara.confluence.plugins.hcms.StandInHost.SPACES;
import static com.norsara.confluence.plugins.hcms.StandInHost.TASKS;
import static com.norsara.confluence.plugins.hcms.StandInHost.UNPAID;
import static com.norsara.confluence.plugins.hcms.StandInHost.USERS;
import static com.norsara.confluence.plugins.hcms.StandInHost.XHTML;
import static com.norsara.confluence.plugins.hcms.StandInHost.licence;
import static com.norsara.confluence.plugins.hcms.StandInHost.mails;
import static com.norsara.confluence.plugins.hcms.StandInHost.page;
import static com.norsara.confluence.plugins.hcms.StandInHost.rendering;
import static com.norsara.confluence.plugins.hcms.StandInHost.settings;
import static com.norsara.confluence.plugins.hcms.StandInHost.space;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.mail.template.ConfluenceMailQueueItem;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.norsara.confluence.plugins.hcms.macro.CaptionMacro;
import com.norsara.confluence.plugins.hcms.macro.ConditionalMultiExcerptIncludeMacro;
import com.norsara.confluence.plugins.hcms.macro.ConditionalMultiExcerptMacro;
import com.norsara.confluence.plugins.hcms.macro.NorsaraAutoNumberedHeadingMacro;
import com.norsara.confluence.plugins.hcms.rest.AttachmentService;
import com.norsara.confluence.plugins.hcms.rest.AutoNumHeadService;
import com.norsara.confluence.plugins.hcms.rest.CopyPageService;
import com.norsara.confluence.plugins.hcms.rest.FindReplaceService;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Each licensed part answers without a licence, or with one that reports an error, and does none
 * of its work.
 */
class LicenceTest
{
    private static final String OPTIONS = "{\"option-ic\":true,\"option-ew\":false,\"option-sf\":false,\"option-po\":false}";
    /**
     * Exact text each of the two conditional excerpt macros returns without a valid licence,
     * compared character for character.
     */
    private static final String NO_CME_LICENCE = "You does not have valid license for 'Conditional MultiExcerpt' plugin. Please purchase or renew your license.<br />";

    /**
     * These are instance fields, so under JUnit's per-method lifecycle each test gets its own
     * space with every permission and its own Chapter page.
     */
    private final Space space = space(Permission.values());
    private final Page page = page(space.getHomePage(), "Chapter", "<h1>Figure</h1>");

    private String macros(PluginLicenseManager licenceManager, String body) throws Exception
    {
        // The macros are built with no arguments, so licence() must install the manager before any
        // of them runs.
        licence(licenceManager);
        Map<String, String> parameters = Map.of("captionOf", "Figure", "uniqueId", "f", "conname", "c", "source", "Chapter");
        // Output order is caption, heading, excerpt, include; the expected strings below rely on
        // it.
        return new CaptionMacro().execute(parameters, body, rendering(page))
                + new NorsaraAutoNumberedHeadingMacro().execute(parameters, body, rendering(page))
                + new ConditionalMultiExcerptMacro().execute(parameters, body, rendering(page))
                + new ConditionalMultiExcerptIncludeMacro().execute(parameters, body, rendering(page));
    }

    private JSONObject find(PluginLicenseManager licenceManager)
    {
        FindReplaceService service = new FindReplaceService(PAGES, PERMISSIONS, SPACES, APPLICATION, TASKS, USERS, licenceManager, BANDANA, settings());
        // Element 0 carries the licence answer: id 0000 without a licence, and a title ending in
        // Error:EXPIRED when the licence reports an error.
        return new JSONArray((String) service.FindRequest(space.getKey(), "Figure", OPTIONS, page.getIdAsString()).getEntity()).getJSONObject(0);
    }

    @Test
    void withoutALicenceEachPartGivesItsLicenceAnswer() throws Exception
    {
        // The caption and heading macros return the body unchanged, while both excerpt macros
        // return the licence message instead of their content.
        assertEquals("<p>x</p><p>x</p>" + NO_CME_LICENCE + NO_CME_LICENCE, macros(UNPAID, "<p>x</p>"));
        assertEquals("0000", find(UNPAID).get("id"));

        mails();
        FindReplaceService findReplace = new FindReplaceService(PAGES, PERMISSIONS, SPACES, APPLICATION, TASKS, USERS, UNPAID, BANDANA, settings());
        // Replacing without a licence reports a total of zero.
        assertEquals("{\"totalcount\":0}", findReplace.ReplaceRequest(space.getKey(), "Figure", "Table", page.getIdAsString(), OPTIONS).getEntity());
        // The results of these calls are not asserted; their effect is checked below through the
        // page, the missing space and the mail subjects.
        new AutoNumHeadService(PAGES, BANDANA, SPACES, APPLICATION, TASKS, USERS, UNPAID, XHTML, PERMISSIONS).update(page.getIdAsString(), "Decimal", "4", "on", null, null, null);
        new CopyPageService(PAGES, PERMISSIONS, SPACES, APPLICATION, TASKS, USERS, UNPAID, LABELS, CONTENT_PERMISSIONS, ATTACHMENTS, BANDANA)
                .CopySpaceRequest(space.getKey(), page.getIdAsString(), space.getKey() + "X", "");
        AttachmentService attachments = new AttachmentService(PAGES, PERMISSIONS, SPACES, APPLICATION, TASKS, USERS, UNPAID, ATTACHMENTS);
        assertEquals("1234", new JSONArray((String) attachments.GetPageAttachments(space.getKey(), page.getIdAsString()).getEntity()).getJSONObject(0).get("id"));

        // Nothing changed: the body and title are as created, and no space exists under the copy's
        // key.
        assertEquals("<h1>Figure</h1>", page.getBodyAsString());
        assertEquals("Chapter", page.getTitle());
        assertNull(SPACES.getSpace(space.getKey() + "X"));
        List<String> subjects = mails().stream().map(ConfluenceMailQueueItem::getSubject).toList();
        // Exactly one mail per call made after the first mails(), in call order.
        assertEquals(List.of("Find and Replace Summary [" + space.getKey() + "]", "Auto Numbered Heading for Space",
                "Copy Page Hierarchy [" + space.getKey() + "]", "Delete Unused Attachments [" + space.getKey() + "]"), subjects);
    }

    @Test
    void aLicenceThatReportsAnErrorIsTreatedAsNone() throws Exception
    {
        // Each conditional macro follows its licence message with the error text, so the pair
        // appears twice.
        assertEquals("<p>x</p><p>x</p>" + (NO_CME_LICENCE + "Error:EXPIRED").repeat(2), macros(EXPIRED, "<p>x</p>"));
        assertTrue(find(EXPIRED).getString("title").endsWith("Error:EXPIRED"));
        JSONObject config = new JSONObject((String) new AutoNumHeadService(PAGES, BANDANA, SPACES, APPLICATION, TASKS, USERS, EXPIRED, XHTML, PERMISSIONS)
                .FetchRequest(space.getKey()).getEntity());
        // The fetched configuration reports license as the string false.
        assertEquals("false", config.get("license"));

        mails();
        new AttachmentService(PAGES, PERMISSIONS, SPACES, APPLICATION, TASKS, USERS, EXPIRED, ATTACHMENTS)
                .DeleteAttachmentRequest(space.getKey(), page.getIdAsString(), "");
        List<ConfluenceMailQueueItem> sent = mails();
        // The summary mail ends with the licence error and contains no DELETE, showing that the
        // request deleted nothing.
        assertTrue(sent.get(0).getBody().endsWith("Error:EXPIRED"));
        assertFalse(sent.get(0).getBody().contains("DELETE"));
    }
}
