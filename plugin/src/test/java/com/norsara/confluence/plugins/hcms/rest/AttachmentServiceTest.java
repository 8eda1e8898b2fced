/*
 * Exercises AttachmentService's listing and deletion of attachments a page does not reference,
 * with PAID given directly. The constructor saves a second version of the page so that one
 * attachment is referenced only by the older body. It then adds four attachments to the page and
 * one to its child. Deletions are reported by mail, which mails() drains.
 */
package com.norsara.confluence.plugins.hcms.rest;

import static com.norsara.confluence.plugins.hcms.StandInHost.APPLICATION;
import static com.norsara.confluence.plugins.hcms.StandInHost.ATTACHMENTS;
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
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.mail.template.ConfluenceMailQueueItem;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.spaces.Space;

import java.util.List;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

class AttachmentServiceTest
{
    private final AttachmentService service = new AttachmentService(PAGES, PERMISSIONS, SPACES, APPLICATION, TASKS, USERS, PAID, ATTACHMENTS);
    /**
     * Only VIEW is granted; removing attachments needs a space permission that the test adds
     * itself.
     */
    private final Space space = space(Permission.VIEW);
    private final Page page = page(space.getHomePage(), "Design", "<p><ri:attachment ri:filename=\"old.png\"/></p>");
    private final Page child = page(page, "Detail", "");
    private final Attachment notes;

    AttachmentServiceTest()
    {
        // The clone keeps the first body, which references old.png, as the previous version; the
        // new body references used.png.
        Page original = (Page) page.clone();
        page.setBodyAsString("<p><ri:attachment ri:filename=\"used.png\"/></p><p>flow chart</p>");
        PAGES.saveContentEntity(page, original, null);
        for (String name : List.of("used.png", "old.png", "notes.txt"))
        {
            ATTACHMENTS.saveAttachment(new Attachment(page, name, ""));
        }
        // flow.png, saved with the text "GLIFFY diagram", is not reported as unused though no body
        // references it.
        ATTACHMENTS.saveAttachment(new Attachment(page, "flow.png", "GLIFFY diagram"));
        notes = ATTACHMENTS.getAttachment(page, "notes.txt");
        ATTACHMENTS.saveAttachment(new Attachment(child, "draft.txt", ""));
    }

    private List<String> remaining(Page container)
    {
        return ATTACHMENTS.getLatestVersionsOfAttachments(container).stream().map(Attachment::getFileName).toList();
    }

    @Test
    void listsTheAttachmentsThePageNeverUsed()
    {
        // Only notes.txt is listed: used.png and old.png are referenced by the current and
        // previous bodies, and flow.png is left out as above. Ids come back as strings.
        JSONArray unused = new JSONArray((String) service.GetPageAttachments(space.getKey(), page.getIdAsString()).getEntity());

        assertEquals(1, unused.length());
        assertEquals("notes.txt", unused.getJSONObject(0).get("title"));
        assertEquals(String.valueOf(notes.getId()), unused.getJSONObject(0).get("id"));
        Space hidden = space();
        assertEquals(403, service.GetPageAttachments(hidden.getKey(), hidden.getHomePage().getIdAsString()).getStatus());
    }

    @Test
    void deletesTheChosenAttachmentsAndUnusedOnesOfChildPagesAndMailsAReport()
    {
        // Granted to "writers", the editor's group from StandInHost.
        space.addPermission(new SpacePermission("REMOVEATTACHMENT", "writers", null));
        // This id string deletes nothing; mails() then discards what the call sent.
        service.DeleteAttachmentRequest(space.getKey(), page.getIdAsString(), notes.getId() + "0_");
        assertTrue(remaining(page).contains("notes.txt"));
        mails();

        // Now notes.txt is gone, the other three remain in save order, and the child's draft.txt
        // is removed too. One report mail names the space key in its subject and marks notes.txt a
        // success.
        service.DeleteAttachmentRequest(space.getKey(), page.getIdAsString(), notes.getId() + "_0000000_");

        assertEquals(List.of("used.png", "old.png", "flow.png"), remaining(page));
        assertEquals(List.of(), remaining(child));
        ConfluenceMailQueueItem report = mails().get(0);
        assertEquals("Delete Unused Attachments [" + space.getKey() + "]", report.getSubject());
        assertTrue(report.getBody().contains("notes.txt    <font color=\"#00ff00\">DELETE Attachment SUCCESS"));
    }

    @Test
    void deletesNothingWithoutTheSpacePermission()
    {
        mails();

        // Without REMOVEATTACHMENT for the editor's group nothing is deleted, and the mailed
        // report says so.
        service.DeleteAttachmentRequest(space.getKey(), page.getIdAsString(), notes.getId() + "_");

        assertTrue(remaining(page).contains("notes.txt"));
        assertTrue(mails().get(0).getBody().contains("You do not have permission to delete page attachments"));
    }
}
