/*
 * Exposes REST endpoints under /page_attach that find and delete page attachments no longer
 * referenced in a page's content. get_list checks the plugin license and the caller's view
 * permission, then tests each latest attachment against the page's storage body, its
 * HTML-unescaped form, up to eleven earlier page versions and, for attachments whose rendered
 * version comment contains GLIFFY, the bare name, and returns the unreferenced ones as a JSON
 * array. The delete endpoints check the license, the caller's remove-attachment space permission
 * and that the page belongs to the named space, then delete the chosen attachments and, on
 * request, unreferenced ones across descendant pages, queueing an HTML report by mail. License
 * failures are reported to the caller by mail through licenseError, and the HTTP status stays 200.
 */
package com.norsara.confluence.plugins.hcms.rest;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.importexport.ImportExportManager;
import com.atlassian.confluence.mail.template.ConfluenceMailQueueItem;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.GateKeeper;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.core.task.Task;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

@Path("/page_attach")
public class AttachmentService
{
    private static final Logger LOG = Logger.getLogger(AttachmentService.class);

    /**
     * Collaborators are set by the constructor or replaced by the setters below; the constructor
     * injects eight of them, and bandanaManager, importExportManager and gateKeeper are assigned
     * only through their setters.
     */
    private PageManager pageManager;
    private PermissionManager permissionManager;
    private AttachmentManager attachmentManager;
    private SpaceManager spaceManager;
    private ApplicationProperties applicationProperties;
    private MultiQueueTaskManager taskManager;
    private UserManager userManager;
    private PluginLicenseManager pluginLicenseManager;
    private BandanaManager bandanaManager;
    private ImportExportManager importExportManager;
    private GateKeeper gateKeeper;

    @Autowired
    public AttachmentService(@ComponentImport PageManager pageManager, @ComponentImport PermissionManager permissionManager, @ComponentImport SpaceManager spaceManager, @ComponentImport ApplicationProperties applicationProperties,
                           @ComponentImport MultiQueueTaskManager taskManager, @ComponentImport UserManager userManager, @ComponentImport PluginLicenseManager pluginLicenseManager, @ComponentImport AttachmentManager attachmentManager)
    {
        this.pageManager = pageManager;
        this.permissionManager = permissionManager;
        this.spaceManager = spaceManager;
        this.applicationProperties = applicationProperties;
        this.taskManager = taskManager;
        this.userManager = userManager;
        this.pluginLicenseManager = pluginLicenseManager;
        this.attachmentManager = attachmentManager;
    }

    @GET
    @Path("/get_list/{spacekey}/{pageid}")
    @Produces(
    { MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
    public Response GetPageAttachments(@PathParam("spacekey") final String spaceKey, @PathParam("pageid") final String pageId)
    {
        LOG.debug("Got the get_list request. spacekey:pageid " + spaceKey +  ":" + pageId);

        JSONArray attachmentArray = new JSONArray();
        JSONArray errorArray = new JSONArray();

        // The caller's profile is looked up here so that the license branches can mail it the
        // error message.
        String username = userManager.getRemoteUsername();
        UserProfile user = userManager.getUserProfile(username);

        // The license is checked first; with no license, or with a license carrying an error, the
        // response is a one-element array holding a fixed title and id, and the reason goes out by
        // mail.
        if(pluginLicenseManager.getLicense().isDefined())
        {
            JSONObject errObject = new JSONObject();
            try
            {
                errObject.put("title","Invalid License for 'Delete Unused Attachments' plugin");
                errObject.put("id","1234");
                errorArray.put(errObject);
            }
            catch (JSONException e)
            {
            }

            PluginLicense license = pluginLicenseManager.getLicense().get();
            if(license.getError().isDefined())
            {
                String err = "You do not have valid license for 'Delete Unused Attachments' plugin. Please purchase or renew your license.";
                err += "Error:" + license.getError().get().toString();
                licenseError(err, user, spaceKey);
                return Response.ok(errorArray.toString()).build();
            }
            else
            {
                try
                {
                    Page rootPage = pageManager.getPage(Long.parseLong(pageId));
                    // A caller without VIEW permission on the page gets 403 with no body, before
                    // any page content is read.
                    if (!permissionManager.hasPermission((ConfluenceUserImpl)userManager.resolve(username), Permission.VIEW, rootPage))
                        return Response.status(Response.Status.FORBIDDEN).build();

                    String body = rootPage.getBodyAsString();
                    String body_nomarkup = rootPage.getBodyAsStringWithoutMarkup();
                    // body_nomarkup ends up holding the storage body with HTML entities decoded,
                    // so a raw file name such as a&b.png can be matched after &amp; in the body is
                    // turned back into &.
                    body_nomarkup = StringEscapeUtils.unescapeHtml4(body);

                    List<Attachment> attachments = attachmentManager.getLatestVersionsOfAttachments(rootPage);

                    for (Attachment a : attachments)
                    {
                        String attach_file_name = a.getFileName();
                        // Escaping & first keeps the later &gt; and &lt; from being escaped twice;
                        // a&b.png becomes a&amp;b.png, the form it takes inside a quoted attribute
                        // of the storage body.
                        attach_file_name = attach_file_name.replaceAll("&", "&amp;");
                        attach_file_name = attach_file_name.replaceAll(">", "&gt;");
                        attach_file_name = attach_file_name.replaceAll("<", "&lt;");


                        // For an attachment whose rendered version comment contains GLIFFY,
                        // finding the name without .png anywhere in the body counts as use;
                        // diagram.png counts as used if the body contains diagram.
                        boolean isGliffy = a.getRenderedVersionComment().contains("GLIFFY");
                        boolean usedGliffy = false;
                        if(isGliffy)
                        {
                            String file_withoutext = a.getFileName().replace(".png","");
                            if(body.contains(file_withoutext))
                                usedGliffy = true;
                        }

                        //Both the escaped name in the body and the raw name in the unescaped body are checked
                        if (!body.contains("\"" + attach_file_name + "\"") && !body_nomarkup.contains(a.getFileName()) && !checkPageVersions(rootPage,attach_file_name) && !usedGliffy)
                        {
                            JSONObject aObject = new JSONObject();
                            aObject.put("title",a.getFileName());
                            aObject.put("id",String.valueOf(a.getId()));
                            attachmentArray.put(aObject);
                        }
                    }
                }
                catch (JSONException e)
                {
                    LOG.error("ERROR:get_list:", e);
                }

                LOG.debug("get_list request complete . Sending attachment list");
                return Response.ok(attachmentArray.toString()).build();
            }
        }
        else
        {
            JSONObject errObject = new JSONObject();
            try
            {
                errObject.put("title","Invalid License for 'Delete Unused Attachments' plugin");
                errObject.put("id","1234");
                errorArray.put(errObject);
            }
            catch (JSONException e)
            {
            }

            String err = "You do not have valid license for 'Delete Unused Attachments' plugin. Please purchase or renew your license.";
            licenseError(err, user, spaceKey);
            return Response.ok(errorArray.toString()).build();
        }
    }
    @POST
    @Path("/post_delete_attach")
    @Produces(
    { MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response PostDeleteAttachmentRequest(@FormParam("spacekey") final String spaceKey, @FormParam("pageid") final String pageId, @FormParam("attachids") final String attachIdList)
    {
        return DeleteAttachmentRequest(spaceKey, pageId, attachIdList);
    }


    @POST
    @Path("/delete_attach/{spacekey}/{pageid}/{attachids}")
    @Produces(
    { MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
    public Response DeleteAttachmentRequest(@PathParam("spacekey") final String spaceKey, @PathParam("pageid") final String pageId, @PathParam("attachids") final String attachIdList)
    {
        LOG.debug("Got the delete attachment request. spacekey:pageid:spageids " + spaceKey +  ":" + pageId +  ":" + attachIdList);

        JSONObject obj = new JSONObject();
        String username = userManager.getRemoteUsername();
        UserProfile user = userManager.getUserProfile(username);

        final StringBuilder msg = new StringBuilder();
        if(pluginLicenseManager.getLicense().isDefined())
        {
            PluginLicense license = pluginLicenseManager.getLicense().get();
            if(license.getError().isDefined())
            {
                String err = "You does not have valid license for 'Delete Unused Attachments' plugin. Please purchase or renew your license.";
                err += "Error:" + license.getError().get().toString();
                licenseError(err, user, spaceKey);
                return Response.status(Response.Status.OK).build();
            }
            else
            {
                // The remove-attachment right is found by scanning the space's permission entries
                // rather than asking the permission manager; either a group entry containing the
                // caller or a user entry naming the caller grants it.
                List<SpacePermission> listPerm = spaceManager.getSpace(spaceKey).getPermissions();
                boolean attach_del_perm = false;
                //Check whether the user holds the remove-attachment permission in this space, by group or directly
                for (SpacePermission perm : listPerm)
                {
                    if(perm.getType().equals("REMOVEATTACHMENT"))
                    {
                        if (perm.getGroup() != null && userManager.isUserInGroup(username, perm.getGroup()))
                            attach_del_perm = true;

                        if (perm.getUserSubject() != null && perm.getUserSubject().getName().equals(username))
                            attach_del_perm = true;
                    }
                }
                // The report is HTML built up in msg: a style block, two headings, a link to the
                // source page, then either the per-attachment results or a refusal line.
                msg.append("<style>" +
                            "  .text{padding:5px 5px 5px 10px;margin-bottom:4px;color:rgb(72,156,223);}" +
                            "  </style>");
                msg.append("<h3 style=\"text-align:center;\">Example Content Suite</h3><br/>");
                msg.append("<h3 style=\"text-align:center;\">Delete Unused Attachments</h3><br/>");

                Page rootPage = pageManager.getPage(Long.parseLong(pageId));
                msg.append("Source Page of Attachments: <a href=\"" + applicationProperties.getBaseUrl() + rootPage.getUrlPath() + "\">" + rootPage.getTitle() + "</a><br/><br/><br/>");

                // The page must belong to the space named by spacekey, since the permission found
                // above only applies to that space; a page in space 7 with spacekey resolving to
                // space 9 is refused.
                boolean pageInSpace = rootPage.getSpace() != null && rootPage.getSpace().getId() == spaceManager.getSpace(spaceKey).getId();

                // Without both the permission and the matching space, nothing is deleted and the
                // report carries only the refusal text.
                if(attach_del_perm && pageInSpace)
                    msg.append(deleteAttachments(rootPage,attachIdList,"&nbsp;&nbsp;"));
                else
                    msg.append("\nYou do not have permission to delete page attachments of this space. Please contact your space admin.");

                try
                {
                    // The report is addressed to the caller's own e-mail, with the space key in
                    // the subject.
                    final ConfluenceMailQueueItem deletereportmail = new ConfluenceMailQueueItem(user.getEmail(), "Delete Unused Attachments [" + spaceKey + "]", msg.toString(), "text/html");
                    if (deletereportmail.getFromName() == null)
                        deletereportmail.setFromName("Confluence Wiki");

                    if (deletereportmail.getFromAddress() == null)
                        deletereportmail.setFromAddress((user.getEmail()));

                    // The intersection cast makes the method reference serializable, so it can be
                    // queued on the mail queue of the task manager and sent later rather than
                    // inside this request.
                    taskManager.addTask("mail", (Task & Serializable) deletereportmail::send);
                }
                catch (Exception e)
                {
                    LOG.error("ERROR:Delete unused attachments report:Error in sending mail", e);
                }

                LOG.debug("Delete attachments operation complete.");
                return Response.ok(obj.toString()).build();
            }
        }
        else
        {
            String err = "You does not have valid license for 'Delete Unused Attachments' plugin. Please purchase or renew your license.";
            licenseError(err, user, spaceKey);
            return Response.status(Response.Status.OK).build();
        }
    }

    /**
     * Deletes each latest attachment of rootPage whose id appears in the underscore-separated list
     * and returns an HTML fragment with one result line per attempted deletion.
     */
    public String deleteAttachments(Page rootPage, String attachmentIdList, String indent)
    {
        String result = "";

        List<Attachment> attachments = attachmentManager.getLatestVersionsOfAttachments(rootPage);
        for (Attachment a : attachments)
        {
            long id = a.getId();
            // The list is split on underscores and compared as strings; with 0000000_1234_5678 the
            // pieces are 0000000, 1234 and 5678, so attachment 1234 is deleted and 999 is kept.
            if (Arrays.asList(attachmentIdList.split("_")).contains(String.valueOf(id)))
            {
                result += indent + a.getFileName();
                try
                {
                    // After the removal call the attachment is looked up again by id, and if it
                    // can still be found it is moved to the trash as well.
                    attachmentManager.removeAttachmentWithoutNotifications(a);
                    Attachment temp_a = attachmentManager.getAttachment(id);
                    if(temp_a!=null)
                        attachmentManager.trash(temp_a);

                    result += "    <font color=\"#00ff00\">DELETE Attachment SUCCESS</font><br/> ";
                }
                catch (Exception e)
                {
                    result += "    <font color=\"ff0000\">ERROR IN DELETE Attachment</font> " + e.getMessage() + "<br/>";
                }
            }
        }

        //Check Child Pages
        if (attachmentIdList.contains("0000000_") && rootPage.hasChildren()) // Includes Child pages attachments
        {
            List<Page> children = rootPage.getSortedChildren();
            for (Page child : children)
            {
                result += deleteChildPageAttachments(child, attachmentIdList, indent);
            }
        }

        return result;
    }

    /**
     * Deletes every attachment on rootPage that the get_list usage test finds unreferenced, then
     * recurses into each child page with the indent grown by two non-breaking spaces, returning
     * the page link, per-file results and all descendant results as HTML.
     */
    public String deleteChildPageAttachments( Page rootPage, String attachmentIdList, String indent)
    {
        String result = "";
        String child_result = "";

        String body = rootPage.getBodyAsString();

        String body_nomarkup = rootPage.getBodyAsStringWithoutMarkup();
        body_nomarkup = StringEscapeUtils.unescapeHtml4(body);

        List<Attachment> attachments = attachmentManager.getLatestVersionsOfAttachments(rootPage);

        // Each page's section in the report starts with a link to that page, whether or not
        // anything on it is deleted.
        result += "<br/><br/>" + indent + "<a href=\"" + applicationProperties.getBaseUrl() + rootPage.getUrlPath() + "\">" + rootPage.getTitle() + "</a><br/>";

        for (Attachment a : attachments)
        {
            String attach_file_name = a.getFileName();
            attach_file_name = attach_file_name.replaceAll("&", "&amp;");
            attach_file_name = attach_file_name.replaceAll(">", "&gt;");
            attach_file_name = attach_file_name.replaceAll("<", "&lt;");

            boolean isGliffy = a.getRenderedVersionComment().contains("GLIFFY");
            boolean usedGliffy = false;
            if(isGliffy)
            {
                String file_withoutext = a.getFileName().replace(".png","");
                if(body.contains(file_withoutext))
                    usedGliffy = true;
            }

            //Both the escaped name in the body and the raw name in the unescaped body are checked
            if (!body.contains("\"" + attach_file_name + "\"") && !body_nomarkup.contains(a.getFileName()) && !checkPageVersions(rootPage,attach_file_name) && !usedGliffy)
            {
                result += indent + "&nbsp;&nbsp;" + a.getFileName();
                try
                {
                    attachmentManager.removeAttachmentWithoutNotifications(a);
                    // The re-lookup here goes by page and file name, and a still-present
                    // attachment is moved to the trash.
                    Attachment temp_a = attachmentManager.getAttachment(rootPage,a.getFileName());
                    if(temp_a!=null)
                        attachmentManager.trash(temp_a);

                    result += indent + "    <font color=\"#00ff00\">DELETE Attachment SUCCESS</font><br/> ";
                }
                catch (Exception e)
                {
                    result += indent + "    <font color=\"ff0000\">ERROR IN DELETE Attachment</font> " + e.getMessage() + "<br/>";
                }
            }
        }

        //Check Child Pages
        if (rootPage.hasChildren())
        {
            List<Page> children = rootPage.getSortedChildren();
            for (Page child : children)
            {
                child_result += deleteChildPageAttachments(child, attachmentIdList, indent + "&nbsp;&nbsp;");
            }
        }
        result += child_result;
        return result;
    }


    /**
     * Returns true when any of up to eleven earlier versions of the page references the
     * attachment, walking backwards from the version before the current one and stopping at the
     * first match or when no earlier version remains.
     */
    public boolean checkPageVersions(Page latestPage, String attach_file)
    {
        boolean attach_used = false;
        int prev_version_page_count = 0;
        // The name passed in is the HTML-escaped one, and .png is stripped for the second pattern;
        // chart.png matches either "chart.png" in quotes or >chart< in an earlier body.
        String file_withoutext = attach_file.replace(".png","");
        Page prevPage;
        // The counter starts at 0 and the loop runs while it is at most 10, so at most eleven
        // versions are fetched; each next version number comes from the page just read.
        for (int version = latestPage.getPreviousVersion(); version > 0 && !attach_used && prev_version_page_count <= 10; version = prevPage.getPreviousVersion(), prev_version_page_count++ )
        {
            prevPage = (Page) pageManager.getPageByVersion(latestPage, version);
            String body = prevPage.getBodyAsString();

            if (body.contains("\"" + attach_file + "\"")||body.contains(">" + file_withoutext + "<"))
                attach_used = true;
        }

        return attach_used;
    }

    /**
     * Returns an empty JSON object with status 200 and reads no state.
     */
    @GET
    @Path("/delete/status")
    @Produces(
    { MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
    public Response Status()
    {
        JSONObject obj = new JSONObject();
        return Response.ok(obj.toString()).build();
    }

    /**
     * Queues an HTML mail with msg to the given user, sent from and to the user's own address; any
     * failure is logged and not passed on, so callers return normally either way.
     */
    private void licenseError(String msg, UserProfile user, String spaceKey)
    {
        try
        {
            final ConfluenceMailQueueItem copyreportmail = new ConfluenceMailQueueItem(user.getEmail(), "Delete Unused Attachments [" + spaceKey + "]", msg.toString(), "text/html");
            copyreportmail.setFromName("Confluence Wiki");
            copyreportmail.setFromAddress((user.getEmail()));

            taskManager.addTask("mail", (Task & Serializable) copyreportmail::send);
            LOG.debug("Delete Unused Attachments Mail Sending Done");
        }
        catch (Exception e)
        {
            LOG.error("ERROR:Delete Unused Attachments:Error in sending mail", e);
        }
    }


    /**
     * Each setter replaces the reference held in its field and logs the new value at debug level.
     */
    public void setBandanaManager(BandanaManager bandanaManager)
    {
        this.bandanaManager = bandanaManager;
        LOG.debug("BandanaManager: " + this.bandanaManager);
    }

    /**
     * Replaces the page manager used for page lookups by id and by version.
     */
    public void setPageManager(PageManager pageManager)
    {
        this.pageManager = pageManager;
        LOG.debug("PageManager: " + this.pageManager);
    }

    /**
     * Replaces the attachment manager used to list, remove, look up and trash attachments.
     */
    public void setAttachmentManager(AttachmentManager attachmentManager)
    {
        this.attachmentManager = attachmentManager;
        LOG.debug("AttachmentManager: " + this.attachmentManager);
    }

    /**
     * Replaces the space manager used to read space permissions and to match the page's space.
     */
    public void setSpaceManager(SpaceManager spaceManager)
    {
        this.spaceManager = spaceManager;
        LOG.debug("SpaceManager: " + this.spaceManager);
    }

    public void setImportExportManager(ImportExportManager importExportManager)
    {
        this.importExportManager = importExportManager;
        LOG.debug("ImportExportManager: " + this.importExportManager);
    }

    /**
     * Replaces the source of the base URL used in the report's page links.
     */
    public void setApplicationProperties(ApplicationProperties applicationProperties)
    {
        this.applicationProperties = applicationProperties;
        LOG.debug("ApplicationProperties: " + this.applicationProperties);
    }

    public void setGateKeeper(GateKeeper gateKeeper)
    {
        this.gateKeeper = gateKeeper;
        LOG.debug("GateKeeper: " + this.gateKeeper);
    }

    /**
     * Replaces the task manager on whose mail queue the report and license mails are placed.
     */
    public void setMultiQueueTaskManager(MultiQueueTaskManager taskManager)
    {
        this.taskManager = taskManager;
        LOG.debug("TaskManager: " + this.taskManager);
    }

    /**
     * Replaces the license manager consulted at the start of each list and delete request.
     */
    public void setPluginLicenseManager(PluginLicenseManager pluginLicenseManager)
    {
        this.pluginLicenseManager = pluginLicenseManager;
        LOG.debug("PluginLicenseManager: " + this.pluginLicenseManager);
    }

    /**
     * Replaces the user manager used to identify the caller, load its profile and test group
     * membership.
     */
    public void setUserManager(UserManager userManager)
    {
        this.userManager = userManager;
        LOG.debug("UserManager: " + this.userManager);
    }

}
