/*
 * Exposes REST endpoints under page_hier that read a page tree as JSON, copy chosen pages of a
 * tree into another space (creating that space first for copy_space), delete chosen pages, and
 * read or store one permission setting. Each copy or delete call first checks the plugin licence,
 * then walks the source tree recursively, checking view or remove permission page by page, and
 * builds an HTML report that is queued as mail to the calling user; the HTTP reply on those paths
 * carries only an empty JSON object. During a copy, addChildrenPages records in two instance
 * collections which new pages hold numeric ids of other selected pages, and CorrectPageReferences
 * must run afterwards to rewrite those ids and empty the collections. The two copy endpoints are
 * synchronized, so one copy at a time on this instance fills and drains these collections.
 */
package com.norsara.confluence.plugins.hcms.rest;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.importexport.ImportExportManager;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.mail.template.ConfluenceMailQueueItem;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.security.GateKeeper;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpaceType;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.core.task.Task;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The fields below are instance state, so any requests served by the same instance share them.
 */
@Component
@Path("/page_hier")
public class CopyPageService {

    private static final Logger LOG = Logger.getLogger(CopyPageService.class);
    /**
     * Maps an original page id, as text, to that page's source title; addChildrenPages fills it
     * and CorrectPageReferences reads and then clears it.
     */
    private final HashMap<String, String> id_title = new HashMap<>();
    /**
     * Destination-space titles of new pages whose bodies mention a selected page id;
     * CorrectPageReferences reloads each page by this title, so any " (Copy)" suffix is already
     * part of the stored value.
     */
    private final List<String> page_with_id = new ArrayList<>();

    private PageManager pageManager;
    private PermissionManager permissionManager;
    private SpaceManager spaceManager;
    private ApplicationProperties applicationProperties;
    /**
     * Report mails are added to its "mail" queue as tasks rather than sent inline.
     */
    private final MultiQueueTaskManager taskManager;
    private UserManager userManager;
    private PluginLicenseManager pluginLicenseManager;
    private LabelManager labelManager;
    private ContentPermissionManager contentPermissionManager;
    private AttachmentManager attachmentManager;
    private BandanaManager bandanaManager;
    private ImportExportManager importExportManager;
    private GateKeeper gateKeeper;

    /**
     * Fills every collaborator except importExportManager and gateKeeper, which stay null unless
     * their setters are called.
     */
    @Autowired
    public CopyPageService(
            @ComponentImport PageManager pageManager, @ComponentImport PermissionManager permissionManager,
            @ComponentImport SpaceManager spaceManager, @ComponentImport ApplicationProperties applicationProperties,
            @ComponentImport MultiQueueTaskManager taskManager, @ComponentImport UserManager userManager,
            @ComponentImport PluginLicenseManager pluginLicenseManager, @ComponentImport LabelManager labelManager,
            @ComponentImport ContentPermissionManager contentPermissionManager,
            @ComponentImport AttachmentManager attachmentManager,
            @ComponentImport BandanaManager bandanaManager)
        {
            this.pageManager = pageManager;
            this.permissionManager = permissionManager;
            this.spaceManager = spaceManager;
            this.applicationProperties = applicationProperties;
            this.taskManager = taskManager;
            this.userManager = userManager;
            this.pluginLicenseManager = pluginLicenseManager;
            this.labelManager = labelManager;
            this.contentPermissionManager = contentPermissionManager;
            this.attachmentManager = attachmentManager;
            this.bandanaManager = bandanaManager;
        }

    /**
     * Returns a one-element JSON array whose object holds the root page's title, id and a
     * recursive children array; pages the caller cannot view are left out together with their
     * whole subtree. Example: root R with viewable children A and B, where B has child C, gives R
     * with children A (empty children) and B (children holding C).
     */
    @GET
    @Path("/get_hier/{spacekey}/{pageid}")
    @Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
    public Response GetPageHierarchy(        
            @PathParam("spacekey") String spaceKey,
            @PathParam("pageid") String pageId) {
        LOG.debug("Got the get_hier request. spacekey:pageid " + spaceKey + ":" + pageId);
        JSONObject tree = new JSONObject();
        JSONArray pageArray = new JSONArray();
        JSONArray hierArray = new JSONArray();
        JSONObject childObject = new JSONObject();
		
        try {
            // A non-numeric pageId throws NumberFormatException, which the JSON catch below does
            // not cover, so it leaves the method.
            Page rootPage = pageManager.getPage(Long.parseLong(pageId));
            // Viewing the root is required; otherwise the reply is 403 with no body.
            if (!canView(rootPage)) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }
            // Sorted children keep the order of the source tree in the JSON output.
            List<Page> pageList = rootPage.getSortedChildren();
            tree.put("title", rootPage.getTitle());
            tree.put("id", rootPage.getId());
		
            int count = 0;
            // Each child the caller may view, in sorted order, becomes one nested object built by
            // getChildren; hidden children are skipped before count advances, so count numbers
            // only the visible ones.
            for (Page page : pageList) {
                if (!canView(page)) continue;
                int page_pos = count;
                if (page_pos == count) {
                    childObject = getChildren(page);
                    pageArray.put(childObject);
                } else {
                    for (Page spage : pageList) {
                        int spage_pos = spage.getPosition();
                        if (spage_pos == count) {
                            childObject = getChildren(spage);
                            pageArray.put(childObject);
                        }
                    }
                }
                count += 1;
            }
            // The children key is always present, as an empty array when nothing is visible.
            tree.put("children", pageArray);
            hierArray.put(tree);
        } catch (JSONException e) {
			LOG.error("ERROR:get_hier:", e);
        }
        LOG.debug("get_hier request complete . Sending page list");

        return Response.ok(hierArray.toString()).build();
    }

    /**
     * Builds the object for one page and recurses into its sorted children with the same
     * visibility filter as GetPageHierarchy. JSON errors are swallowed, so the returned object may
     * lack keys.
     */
    public JSONObject getChildren(Page page) {
        JSONArray pageArray = new JSONArray();
        JSONObject tree = new JSONObject();
        JSONObject childObject = new JSONObject();
        try {
            tree.put("title", page.getTitle());
            tree.put("id", page.getId());

            // Leaves skip loading a child list; their children entry stays an empty array.
            if (page.hasChildren()) {
                List<Page> pageList = page.getSortedChildren();

                int count = 0;
                for (Page cpage : pageList) {
                    if (!canView(cpage)) continue;
                    int page_pos = count;
                    if (page_pos == count) {
                        childObject = getChildren(cpage);
                        pageArray.put(childObject);
                    } else {
                        for (Page spage : pageList) {
                            int spage_pos = spage.getPosition();
                            if (spage_pos == count) {
                                childObject = getChildren(spage);
                                pageArray.put(childObject);
                            }
                        }
                    }
                    count += 1;
                }
            }
            tree.put("children", pageArray);
        } catch (JSONException e) {
        }
        return tree;
    }

    /**
     * Form-encoded variant of copy_space; it forwards the four fields, so both routes share the
     * same checks and locking.
     */
    @POST
    @Path("/post_copy_space")
    @Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    public Response PostCopySpaceRequest(        
            @FormParam("spacekey") String spaceKey,
            @FormParam("pageid") String pageId,
            @FormParam("dspacekey") String destSpaceKey,
            @FormParam("spageids") String spageIdList ) {
        LOG.debug("Got the post copy space request. Getting status spacekey:pageid:dspacekey:spageids " + spaceKey + ":" + pageId + ":" + destSpaceKey + ":" + spageIdList);
        return CopySpaceRequest(spaceKey, pageId, destSpaceKey, spageIdList);
    }

    /**
     * Copies a page tree into a newly created space. dspacekey is stripped of every
     * non-alphanumeric character, e.g. "new-key 1" becomes "newkey1", and the copy only goes ahead
     * when no space with that key exists and the caller passes the permission check; all outcomes
     * are reported by mail and the reply is an empty JSON object.
     */
    @POST
    @Path("/copy_space/{spacekey}/{pageid}/{dspacekey}/{spageids}")
    @Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
    public synchronized Response CopySpaceRequest(        
            @PathParam("spacekey") String spaceKey,
            @PathParam("pageid") String pageId,
            @PathParam("dspacekey") String destSpaceKey,
            @PathParam("spageids") String spageIdList ) {

        LOG.debug("Got the copy space request. Getting status spacekey:pageid:dspacekey:spageids " + spaceKey + ":" + pageId + ":" + destSpaceKey + ":" + spageIdList);
        JSONObject obj = new JSONObject();
        String username = userManager.getRemoteUsername();
        UserProfile user = userManager.getUserProfile(username);

        Space source_space = spaceManager.getSpace(spaceKey);
        // The lookup and dSpaceKey use the same stripped key, so the existence check matches the
        // key the new space would get.
        Space dest_space = spaceManager.getSpace(destSpaceKey.replaceAll("[^A-Za-z0-9]", ""));
        Page srootPage = pageManager.getPage(Long.parseLong(pageId));
        String dSpaceKey = destSpaceKey.replaceAll("[^A-Za-z0-9]", "");

        boolean user_allowed = true;

        // getLicense() returns an option: absent means no licence (handled in the final else),
        // present with an error means an invalid one; both cases mail the user and answer 200
        // without doing any work.
        if(pluginLicenseManager.getLicense().isDefined()){
            PluginLicense license = pluginLicenseManager.getLicense().get();
            if (license.getError().isDefined()){
                String err = "You does not have valid license for 'Copy Page Hierarchy' plugin. Please purchase or renew your license.";
				err += "Error:" + license.getError().get().toString();
				licenseError(err, user, spaceKey);
                return Response.status(Response.Status.OK).build();
            } else{

                NorsaraCopySpaceBandanaContext bandanaContext = new NorsaraCopySpaceBandanaContext();
                String key = "__perm_level";
                // Site-wide setting written by SettingsSave; when unset it defaults to
                // view-perm-user, which contains no "admin-perm", so only view permission on the
                // source page is then needed.
                String perm_level  = (String) this.bandanaManager.getValue(bandanaContext, key);
                if (perm_level == null)
                    perm_level = "view-perm-user";

                StringBuilder msg = new StringBuilder();
                String result = "";

                // msg collects the HTML mail body; result holds the per-page report lines and is
                // appended after the status messages.
                msg.append( "<style>  .text{padding:5px 5px 5px 10px;margin-bottom:4px;color:rgb(72,156,223);}  </style>");
                msg.append("<h3 style=\"text-align:center;\">Confluence Wiki</h3><br/>");
                msg.append("<h3 style=\"text-align:center;\">Copy Space</h3><br/>");
                msg.append("Source Space Page : <a href=\"" +  this.applicationProperties.getBaseUrl() + srootPage.getUrlPath() +"\">" + srootPage.getTitle() + "</a><br/><br/><br/>");

                // Check if user may view the source page and, where asked, has Admin permission for Source Space.
                if (!canView(srootPage) || perm_level.contains("admin-perm") && !this.permissionManager.hasPermission((ConfluenceUserImpl)this.userManager.resolve(username), Permission.ADMINISTER, source_space)) {
                    // The caller is refused if they cannot view the source page, or if the stored
                    // level contains "admin-perm" and they lack ADMINISTER on the source space; &&
                    // binds tighter than ||, so the admin check applies only in that second case.
                    user_allowed = false;
                }

                // The else branch below tells an existing key apart from a refused user when
                // choosing its message.
                if(dest_space == null && user_allowed) {
                    // New space: same type as the source, named as the source plus " Copy", with
                    // the caller as creator.
                    Space d_space = new Space(dSpaceKey);
                    d_space.setName(source_space.getName() + " Copy");
                    d_space.setCreator((ConfluenceUserImpl)this.userManager.resolve(username));
                    SpaceType space_type = (SpaceType)source_space.getSpaceType();
                    d_space.setSpaceType(space_type);

                    // Each source space permission is copied into a new SpacePermission and added
                    // before the space is created.
                    List<SpacePermission> prev_space_perm = source_space.getPermissions();
                    for(SpacePermission perm: prev_space_perm) {
                        SpacePermission perm_copy = new SpacePermission(perm);
                        d_space.addPermission(perm_copy);
                    }

                    SpaceDescription space_desc = new SpaceDescription(d_space);
                    d_space.setDescription(space_desc);

                    // A null return is treated as creation failure and reported in the else
                    // branch.
                    Space new_d_space = this.spaceManager.createSpace(d_space);

                    if (new_d_space != null) {

                        msg.append("<br/> New Space <a href=\"" + this.applicationProperties.getBaseUrl() + new_d_space.getUrlPath() + "\">" + new_d_space.getName() + "</a> created.<br/><br/><br/>");
                        // The source root becomes a child of the new space's home page; its body
                        // gets the same key rewriting as every other copied page.
                        Page child = new Page();
                        try {
                            child.setTitle(srootPage.getTitle());
                            child.setSpace(new_d_space);
                            child.setParentPage(new_d_space.getHomePage());
                            String body = srootPage.getBodyAsString();

                            // spaceKey is used as a regex pattern and replaced only where these
                            // delimiters surround it. Example with SRC to DST: "SRC" in quotes,
                            // /SRC/, >SRC,, ,SRC,, ,SRC< and >SRC< all become DST, while SRC next
                            // to other text stays.
                            body = body.replaceAll("\"" + spaceKey + "\"", "\"" + dSpaceKey + "\"");
                            body = body.replaceAll("/" + spaceKey + "/", "/" + dSpaceKey + "/");

                            body = body.replaceAll(">" + spaceKey + ",", ">" + dSpaceKey + ",");
                            body = body.replaceAll("," + spaceKey + ",", "," + dSpaceKey + ",");

                            body = body.replaceAll("," + spaceKey + "<", "," + dSpaceKey + "<");
                            body = body.replaceAll(">" + spaceKey + "<", ">" + dSpaceKey + "<");

                            child.setBodyAsString(body);
                            // New pages start at version 1 with the caller as creator and last
                            // modifier and the current date for both timestamps.
                            child.setVersion(1);
                            child.setCreator((ConfluenceUserImpl)this.userManager.resolve(username));
                            child.setLastModifier((ConfluenceUserImpl)this.userManager.resolve(username));
                            child.setCreationDate(child.getCurrentDate());
                            child.setLastModificationDate(child.getCurrentDate());
                            // The report link is built from the destination key and raw title, not
                            // from the saved page's own URL path.
                            result = "<a href=\"" + this.applicationProperties.getBaseUrl() + "/display/" + dSpaceKey + "/" + srootPage.getTitle() + "\">" + srootPage.getTitle() + "</a>";
                            // First save persists the page before it is linked, gets attachments
                            // and is saved a second time below.
                            this.pageManager.saveContentEntity(child, new DefaultSaveContext(true, false, true));
                            new_d_space.getHomePage().addChild(child);
                            // When the source root is its space's home page, the copy becomes the
                            // new space's home page as well.
                            if (srootPage.isHomePage())
                                new_d_space.setHomePage(child);
                            result += "    <font color=\"#00ff00\">&nbsp;&nbsp;&nbsp;&nbsp;COPY PAGE SUCCESS</font> ";

                            this.attachmentManager.getLatestVersionsOfAttachments(srootPage);
                            // Attachment errors are caught on their own, so a failed attachment
                            // copy still counts the page as copied and its children are still
                            // processed.
                            try {
                                this.attachmentManager.copyAttachments(srootPage, child);

                            }
                            catch(Exception e){
                                // The exception message is appended to this page's report line.
                                result += " Attachment copy issue." + e.getMessage();
                            }

                            // Saved again with a clone of itself passed as the previous version.
                            Page originalPage = (Page) child.clone();
                            this.pageManager.saveContentEntity(child, originalPage, new DefaultSaveContext(true, false, true));
                            result += "<br/>";

                            // Only children whose ids appear in spageIdList are copied, placed
                            // under the new root copy one indent level deeper.
                            result += addChildrenPages(srootPage.getSortedChildren(), spaceKey, dSpaceKey, child, spageIdList, "&nbsp;&nbsp;&nbsp;&nbsp;");
                        }
                        catch(Exception e) {
                            // Any failure from setting the title to copying children ends this
                            // subtree; the error text follows whatever was already reported.
                            result += "    <font color=\"ff0000\">&nbsp;&nbsp;&nbsp;&nbsp;ERROR IN COPY PAGE</font> " + e.getMessage() + "<br/>";
                        }
                    }
                    else{
                        // result is emptied so nothing but the error follows the header.
                        result = "";
                        msg.append("ERROR:: Creation of Space with provided spacekey '" + dSpaceKey + "' failed. Please re-submit your Copy Space request with unique spacekey.");
                    }

                }
                else {
                    result = "";
                    // Message choice: an allowed user means the key already exists; otherwise a
                    // failed view check is reported before the admin-only rule.
                    if (user_allowed)
                        msg.append("ERROR:: Space with provided spacekey '" + dSpaceKey + "' already exist. Please re-submit your Copy Space request with unique spacekey.");
                    else if (!canView(srootPage))
                        msg.append("ERROR:: You do not have permission to view page '" + srootPage.getTitle() + "' of space '" + spaceKey + "'.");
                    else
                        msg.append("ERROR:: Your site Admin allowed Copy Space function for existing Space Admins only. Please contact your site Admin or Admin of space '" + spaceKey + "' to copy space.");
                }

                msg.append(result);

                // Runs even when nothing was copied, in which case it only clears the shared
                // collections; it must follow addChildrenPages so the recorded ids are rewritten
                // in the new space's pages.
                CorrectPageReferences(dSpaceKey);

                // Mail Sending to user starts.
                String smtp_from = user.getEmail();
                // From address: the part from the @ sign onward is prefixed with noreply; without
                // an @ the user's own address string is used unchanged. The other mail blocks
                // derive it the same way.
                if (smtp_from.contains("@")) {
                    smtp_from = smtp_from.substring(smtp_from.indexOf("@"));
                    smtp_from = "noreply" + smtp_from;
                }
                try {
                    // The subject names the source space key.
                    ConfluenceMailQueueItem copyreportmail = new ConfluenceMailQueueItem(user.getEmail(), "Copy Space [" + spaceKey + "]", msg.toString(), "text/html");
                    copyreportmail.setFromName("Confluence Wiki");
                    copyreportmail.setFromAddress(smtp_from);
                    // The intersection cast makes the lambda both a Task and Serializable; the
                    // catch covers building and queuing the mail, while the send itself runs later
                    // as a queued task.
                    this.taskManager.addTask("mail", (Task & Serializable) () -> copyreportmail.send());
                } catch (Exception e) {
                    LOG.error("ERROR:Copy page hierarchy report:Error in sending mail", e);
                }
                LOG.debug("Copy space operation complete.");
            }
        }
        else {
            String err = "You does not have valid license for 'Copy Page Hierarchy' plugin. Please purchase or renew your license.";
			licenseError(err, user, spaceKey);
            return Response.status(Response.Status.OK).build();
        }
        // Every outcome that passes the licence check, success or not, answers with an empty JSON
        // object; details are only in the mail.
        return Response.ok(obj.toString()).build();
    }

    /**
     * Form-encoded variant of copy_hier forwarding all five fields.
     */
    @POST
    @Path("/post_copy_hier")
    @Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    public Response PostCopyHierarchyRequest(        
            @FormParam("spacekey") String spaceKey,
            @FormParam("pageid") String pageId,
            @FormParam("dspacekey") String destSpaceKey,
            @FormParam("spageids") String spageIdList ,
            @FormParam("dpagetitle") String destPageTitle) {
        LOG.debug("Got the copy hierarchy post request. Getting status spacekey:pageid:dspacekey:spageids:dpagetitle " + spaceKey + ":" + pageId + ":" + destSpaceKey + ":" + spageIdList + ":" + destPageTitle);
        return CopyHierarchyRequest(spaceKey, pageId, destSpaceKey, spageIdList, destPageTitle);
    }

    /**
     * Copies selected pages of a source tree under an existing page, found by destination space
     * key and title. The source root is copied as a new child of that page unless it is its
     * space's home page, in which case its selected children go directly under the destination
     * page.
     */
    @POST
    @Path("/copy_hier/{spacekey}/{pageid}/{dspacekey}/{spageids}/{dpagetitle}")
    @Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
    public synchronized Response CopyHierarchyRequest(        
            @PathParam("spacekey") String spaceKey,
            @PathParam("pageid") String pageId,
            @PathParam("dspacekey") String destSpaceKey,
            @PathParam("spageids") String spageIdList, 
            @PathParam("dpagetitle") String destPageTitle) {
        LOG.debug("Got the copy hierarchy request. Getting status spacekey:pageid:dspacekey:spageids:dpagetitle " + spaceKey + ":" + pageId + ":" + destSpaceKey + ":" + spageIdList + ":" + destPageTitle);
        // Titles arrive with placeholder tokens for characters that cannot sit in a path segment;
        // e.g. "Q HIVE_AND A" becomes "Q & A".
        destPageTitle = destPageTitle.replaceAll("HIVE_FSLASH", "/");
        destPageTitle = destPageTitle.replaceAll("HIVE_QUEST", "?");
        destPageTitle = destPageTitle.replaceAll("HIVE_AND", "&");
        destPageTitle = destPageTitle.replaceAll("HIVE_HASH", "#");
        // replace treats the backslash literally, so each token becomes one backslash.
        destPageTitle = destPageTitle.replace("HIVE_BSLASH", "\\");
        destPageTitle = destPageTitle.replaceAll("HIVE_BSLASH", "\\");
		
        JSONObject obj = new JSONObject();
        String username = userManager.getRemoteUsername();
        UserProfile user = userManager.getUserProfile(username);
        Space dest_space = spaceManager.getSpace(destSpaceKey);
        Page srootPage = pageManager.getPage(Long.parseLong(pageId));
        // Null when no page with that title exists in that space; this selects the error message
        // at the end.
        Page drootPage = pageManager.getPage(destSpaceKey, destPageTitle);
        
		if(pluginLicenseManager.getLicense().isDefined()){
            PluginLicense license = pluginLicenseManager.getLicense().get();	
            if (license.getError().isDefined()){
                String err = "You does not have valid license for 'Copy Page Hierarchy' plugin. Please purchase or renew your license.";
				err += "Error:" + license.getError().get().toString();
				licenseError(err, user, spaceKey);
                return Response.status(Response.Status.OK).build();
            }
            else{
                StringBuilder msg = new StringBuilder();
                String result = "";
				
                msg.append( "<style>  .text{padding:5px 5px 5px 10px;margin-bottom:4px;color:rgb(72,156,223);}  </style>");
                msg.append("<h3 style=\"text-align:center;\">Confluence CMS</h3><br/>");
                msg.append("<h3 style=\"text-align:center;\">Copy Page Hierarchy</h3><br/>");
                msg.append("Source Page : <a href=\"" +  this.applicationProperties.getBaseUrl() + srootPage.getUrlPath() +"\">" + srootPage.getTitle() + "</a><br/>");

                // The copy proceeds only if the caller can view the source and may edit the
                // destination page; the stored permission level is not consulted here.
                if (drootPage != null && !(canView(srootPage) && this.permissionManager.hasPermission((ConfluenceUserImpl)this.userManager.resolve(username), Permission.EDIT, drootPage))) {
                    msg.append("You need view permission on the source page and edit permission on the destination page '" + drootPage.getTitle() + "'.");
                }
                else if (drootPage != null) {
                    msg.append("Destination Page : <a href=\"" +  this.applicationProperties.getBaseUrl() + drootPage.getUrlPath() +"\">" + drootPage.getTitle() + "</a><br/><br/><br/>");
                    String body = srootPage.getBodyAsString();
					String pageTitle = srootPage.getTitle();
					 // A title already used in the destination space gets " (Copy)" appended once.
					 Page dup_page = pageManager.getPage(destSpaceKey, srootPage.getTitle());
					if( dup_page != null ) {
						pageTitle += " (Copy)";
					}
		       
					Page child = new Page();
					try {
						child.setTitle(pageTitle);
						child.setSpace(dest_space);
						child.setParentPage(drootPage);
						child.setLastModificationDate(child.getCurrentDate());

						body = body.replaceAll("\"" + spaceKey + "\"", "\"" + destSpaceKey + "\"");
						body = body.replaceAll("/" + spaceKey + "/", "/" + destSpaceKey + "/");

						body = body.replaceAll(">" + spaceKey + ",", ">" + destSpaceKey + ",");
						body = body.replaceAll("," + spaceKey + ",", "," + destSpaceKey + ",");

						body = body.replaceAll("," + spaceKey + "<", "," + destSpaceKey + "<");
						body = body.replaceAll(">" + spaceKey + "<", ">" + destSpaceKey + "<");

						child.setBodyAsString(body);
						child.setVersion(1);
						child.setCreator((ConfluenceUserImpl)this.userManager.resolve(username));
						child.setLastModifier((ConfluenceUserImpl)this.userManager.resolve(username));
						child.setCreationDate(child.getCurrentDate());

						// Home-page sources are not duplicated: child is set to the destination
						// page itself so the selected children attach straight to it.
						if(!srootPage.isHomePage()) {
							result = "<a href=\"" + this.applicationProperties.getBaseUrl() + "/display/" + destSpaceKey + "/" + pageTitle + "\">" + pageTitle + "</a>";
							// Labels, content restrictions and attachments are applied after this
							// first save, followed by a second save.
							this.pageManager.saveContentEntity(child, new DefaultSaveContext(true, false, true));
							
							List<Label> labels = srootPage.getLabels();
							for(Label label : labels) {
								this.labelManager.addLabel(child, label);
							} 
		
							// View and Edit restriction sets are copied entry by entry into new
							// ContentPermission objects; a null set leaves the child without
							// restrictions of that kind.
							ContentPermissionSet view_perm = srootPage.getContentPermissionSet("View");
							ContentPermissionSet edit_perm = srootPage.getContentPermissionSet("Edit");
		
							Set<ContentPermission> view_perm_set = new HashSet<ContentPermission>();
							if(view_perm != null) {
								for(ContentPermission perm : view_perm) { 
									ContentPermission perm_copy = new ContentPermission(perm);
									view_perm_set.add(perm_copy);
								}
								this.contentPermissionManager.setContentPermissions(view_perm_set, child, "View");
							}
							
							Set<ContentPermission> edit_perm_set = new HashSet<ContentPermission>();
							if(edit_perm != null) {
								for(ContentPermission perm : edit_perm) {
									ContentPermission perm_copy = new ContentPermission(perm);
									edit_perm_set.add(perm_copy);
								}
								this.contentPermissionManager.setContentPermissions(edit_perm_set, child, "Edit");
							}
		
							drootPage.addChild(child);
							result += "    <font color=\"#00ff00\">&nbsp;&nbsp;&nbsp;&nbsp;COPY PAGE SUCCESS</font> ";

							this.attachmentManager.getLatestVersionsOfAttachments(srootPage);
							try {
								this.attachmentManager.copyAttachments(srootPage, child);
							}
							catch(Exception e){
								result += " &nbsp;&nbsp;&nbsp;&nbsp;Attachment copy issue." + e.getMessage();
							}
					
							Page originalPage = (Page) child.clone();
							this.pageManager.saveContentEntity(child, originalPage, new DefaultSaveContext(true, false, true));
							result += "<br/>";
						}
						else {
							child = drootPage;
						}

						// For home-page sources this walks the home page's children directly under
						// drootPage at the same indent.
						result += addChildrenPages(srootPage.getSortedChildren(), spaceKey, destSpaceKey, child, spageIdList, "&nbsp;&nbsp;&nbsp;&nbsp;");
					}
					catch(Exception e) {
						result += "    <font color=\"ff0000\">&nbsp;&nbsp;&nbsp;&nbsp;ERROR IN COPY PAGE</font> " + e.getMessage() + "<br/>";
					}              
 
                }
		  else
			msg.append("There was problem in retreiving page having title '"+destPageTitle+"' of space having spacekey '"+destSpaceKey + "'. Please check if these values are valid and try again with correct values.");

                msg.append(result);
                // Runs after addChildrenPages so recorded ids are rewritten in the destination
                // space.
                CorrectPageReferences(destSpaceKey);

                // Mail Sending to user starts.
                String smtp_from = user.getEmail();
                if (smtp_from.contains("@")) {
                    smtp_from = smtp_from.substring(smtp_from.indexOf("@"));
                    smtp_from = "noreply" + smtp_from;
                }
                try {
                    // The subject names the source space key.
                    ConfluenceMailQueueItem copyreportmail = new ConfluenceMailQueueItem(user.getEmail(), "Copy Page Hierarchy [" + spaceKey + "]", msg.toString(), "text/html");
                    copyreportmail.setFromName("Confluence Wiki");
                    copyreportmail.setFromAddress(smtp_from);
                    this.taskManager.addTask("mail", (Task & Serializable) () -> copyreportmail.send());
                } catch (Exception e) {
                    LOG.error("ERROR:Copy page hierarchy report:Error in sending mail", e);
                }

                LOG.debug("Copy hierarchy operation complete.");
            }
        }
        else {
            String err = "You does not have valid license for 'Copy Page Hierarchy' plugin. Please purchase or renew your license.";
			licenseError(err, user, spaceKey);
            return Response.status(Response.Status.OK).build();
        }
        return Response.ok(obj.toString()).build();
    }


    /**
     * Recursively copies those pages of childPageList whose id appears in the underscore-separated
     * pageIdList and which the caller may view, each under root in destSpaceKey, and returns HTML
     * report lines. An unselected page is skipped with its whole subtree, since recursion happens
     * only inside the copy. Example: list "101_102" with tree 101 > 103 > 102 copies 101 only.
     */
    public String addChildrenPages(List<Page> childPageList, String spaceKey, String destSpaceKey, Page root, String pageIdList, String indent) {
        String username = this.userManager.getRemoteUsername();
        String result = "";
        // position numbers copied siblings from 1 in copy order; it grows only after a child is
        // attached, so skipped pages and pages failing before attachment leave no gap.
        int position = 1;
        for(Page page: childPageList) {
            String pageId = page.getIdAsString();
            if(Arrays.asList(pageIdList.split("_")).contains(pageId) && canView(page)) {
					
                String body = page.getBodyAsString();
				String pageTitle = page.getTitle();
               
                String[] orig_page_ids = pageIdList.split("_");
				boolean page_need_update = false;
				// Any selected id longer than seven characters found in the body marks this page
				// for later id rewriting and records that id's source title; e.g. "1234567" is
				// never considered, "12345678" is when the body contains it. Each match loads the
				// page by that id.
				for(String orig_page_id : orig_page_ids) {
					if(orig_page_id.length() > 7 && body.contains(orig_page_id)) {
						page_need_update = true;
							
						Page orig_page = pageManager.getPage(Long.parseLong(orig_page_id));
						id_title.put(orig_page_id, orig_page.getTitle());
					}
				}
				
				//Page Name clash Handling
				Page dup_page = pageManager.getPage(destSpaceKey, page.getTitle());
				if( dup_page != null ) {
					pageTitle += " (Copy)";
				}
				
				//Collecting pages with Ids so that can be corrected later.	
				if(page_need_update) {
					// The stored title includes any suffix so CorrectPageReferences can find the
					// copy by it.
					page_with_id.add(pageTitle);					
				}
					
                Page child  = new Page();
                try {
                    child.setTitle(pageTitle);
                    child.setSpace(this.spaceManager.getSpace(destSpaceKey));
                    child.setParentPage(root);

                    body = body.replaceAll("\"" + spaceKey + "\"", "\"" + destSpaceKey + "\"");
                    body = body.replaceAll("/" + spaceKey + "/", "/" + destSpaceKey + "/");

                    body = body.replaceAll(">" + spaceKey + ",", ">" + destSpaceKey + ",");
                    body = body.replaceAll("," + spaceKey + ",", "," + destSpaceKey + ",");

                    body = body.replaceAll("," + spaceKey + "<", "," + destSpaceKey + "<");
                    body = body.replaceAll(">" + spaceKey + "<", ">" + destSpaceKey + "<");

                    child.setBodyAsString(body);
                    child.setVersion(1);
					// An explicit position keeps copies in the source's sorted order among
					// siblings.
					child.setPosition(position);
                    child.setCreator((ConfluenceUserImpl)this.userManager.resolve(username));
                    child.setLastModifier((ConfluenceUserImpl)this.userManager.resolve(username));
                    child.setCreationDate(child.getCurrentDate());
                    child.setLastModificationDate(child.getCurrentDate());

                    result += indent + "<a href=\"" + this.applicationProperties.getBaseUrl() + "/display/" + destSpaceKey + "/" + pageTitle + "\">" + pageTitle + "</a>";
                    // Child pages are saved with a default save context, unlike the root copies.
                    this.pageManager.saveContentEntity(child, DefaultSaveContext.builder().build());

					List<Label> labels = page.getLabels();
					for(Label label : labels) {
						this.labelManager.addLabel(child, label);
					}

					ContentPermissionSet view_perm = page.getContentPermissionSet("View");
					ContentPermissionSet edit_perm = page.getContentPermissionSet("Edit");

					Set<ContentPermission> view_perm_set = new HashSet<ContentPermission>();
					if(view_perm != null) {
						for(ContentPermission perm : view_perm) { 
							ContentPermission perm_copy = new ContentPermission(perm);
							view_perm_set.add(perm_copy);
						}
						this.contentPermissionManager.setContentPermissions(view_perm_set, child, "View");
					}
					
					Set<ContentPermission> edit_perm_set = new HashSet<ContentPermission>();
					if(edit_perm != null) {
						for(ContentPermission perm : edit_perm) {
							ContentPermission perm_copy = new ContentPermission(perm);
							edit_perm_set.add(perm_copy);
						}
						this.contentPermissionManager.setContentPermissions(edit_perm_set, child, "Edit");
					}

					root.addChild(child);
					position++;

                    result += "    <font color=\"#00ff00\">&nbsp;&nbsp;&nbsp;&nbsp;COPY PAGE SUCCESS</font> ";

                    this.attachmentManager.getLatestVersionsOfAttachments(page);
                    try {
                        // Only IOException is caught here; other attachment errors reach the outer
                        // catch, which reports the page as failed after it has already been saved
                        // and attached.
                        this.attachmentManager.copyAttachments(page, child, DefaultSaveContext.builder().build());
                    }
                    catch(IOException e) {
                        result += " &nbsp;&nbsp;&nbsp;&nbsp;Attachment copy issue." + e.getMessage();
                    }

                    Page originalPage = (Page) child.clone();
                    this.pageManager.saveContentEntity(child, originalPage, DefaultSaveContext.builder().build());

					result += "<br/>";
                    // Descendants are processed only after this page is saved so they can use it
                    // as root; the indent grows by four spaces per level.
                    result += addChildrenPages(page.getSortedChildren(), spaceKey, destSpaceKey, child, pageIdList, indent+"&nbsp;&nbsp;&nbsp;&nbsp;");
                }
                catch(Exception e) {
                    // After an error the remaining siblings are still processed; only this page's
                    // subtree is skipped.
                    result += "    <font color=\"ff0000\">&nbsp;&nbsp;&nbsp;&nbsp;ERROR IN COPY PAGE</font> " + e.getMessage() + "<br/>";
                }
            }
        }
        return result;
    }

	/**
	 * Rewrites, in each page recorded in page_with_id, every recorded source id to the id of its
	 * copy found by title in dest_spaceKey, trying the plain title and then the title plus "
	 * (Copy)". Any exception stops the rewrite silently; both collections are cleared afterwards
	 * regardless, and the return value is always empty. Example: a body holding 12345678 for
	 * source page "Intro" gets the id of "Intro" or "Intro (Copy)" in the destination.
	 */
	public String CorrectPageReferences(String dest_spaceKey) {
	  try { 
		for(String page_title : page_with_id) {
				Page page = pageManager.getPage(dest_spaceKey, page_title);
				Page original_page = (Page)page.clone();
				String body = page.getBodyAsString();
				
				for (Map.Entry<String, String> set : id_title.entrySet()) {
					String old_page_id = set.getKey();
					String dest_page_title = set.getValue();

					Page new_page = pageManager.getPage(dest_spaceKey, dest_page_title);
					if(new_page == null)
						new_page = pageManager.getPage(dest_spaceKey, dest_page_title + " (Copy)");

					String new_page_id = new_page.getIdAsString();
					// Every occurrence of the old id text in the body is replaced.
					body = body.replaceAll(old_page_id, new_page_id);
				}

				page.setBodyAsString(body);
				// The clone taken before editing is passed as the previous version, with a null
				// save context.
				this.pageManager.saveContentEntity(page, original_page, null);
			}
		}
		catch(Exception ex) {
		}

		// Clearing here leaves the shared collections empty for the next copy whether or not the
		// rewrite succeeded.
		page_with_id.clear();
		id_title.clear();
		return "";
	}

    /**
     * Form-encoded variant of delete_hier.
     */
    @POST
    @Path("/post_delete_hier")
    @Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    public Response PostDeleteHierarchyRequest(        
            @FormParam("spacekey") String spaceKey,
            @FormParam("pageid") String pageId,
            @FormParam("spageids") String spageIdList ) {
        LOG.debug("Got the post delete hierarchy request. Getting status spacekey:pageid:spageids " + spaceKey + ":" + pageId + ":" + spageIdList);
        return DeleteHierarchyRequest(spaceKey, pageId, spageIdList);
    }

    /**
     * Deletes the selected pages at and below the given root after the licence check and mails an
     * HTML report. It is not synchronized and does not touch the shared copy collections.
     */
    @POST
    @Path("/delete_hier/{spacekey}/{pageid}/{spageids}")
    @Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
    public Response DeleteHierarchyRequest(        
            @PathParam("spacekey") String spaceKey,
            @PathParam("pageid") String pageId,
            @PathParam("spageids") String spageIdList) {
        LOG.debug("Got the delete hierarchy request. Getting status spacekey:pageid:spageids " + spaceKey + ":" + pageId + ":" + spageIdList);
        JSONObject obj = new JSONObject();
        String username = userManager.getRemoteUsername();
        UserProfile user = userManager.getUserProfile(username);
        StringBuilder msg = new StringBuilder();

		if(pluginLicenseManager.getLicense().isDefined()){
			PluginLicense license = pluginLicenseManager.getLicense().get();
			if (license.getError().isDefined()){
				String err = "You does not have valid license for 'Copy Page Hierarchy' plugin. Please purchase or renew your license.";
                err += "Error:" + license.getError().get().toString();
				licenseError(err, user, spaceKey);
				return Response.status(Response.Status.OK).build();
			}
			else{

				msg.append( "<style>  .text{padding:5px 5px 5px 10px;margin-bottom:4px;color:rgb(72,156,223);}  </style>");
				msg.append("<h3 style=\"text-align:center;\">Confluence CMS</h3><br/>");
				msg.append("<h3 style=\"text-align:center;\">Delete Page Hierarchy</h3><br/>");

				Page rootPage = pageManager.getPage(Long.parseLong(pageId));
				msg.append("Source Page : <a href=\"" +  this.applicationProperties.getBaseUrl() + rootPage.getUrlPath() +"\">" + rootPage.getTitle() + "</a><br/><br/><br/>");
                // deletePages receives the root itself, so the root is deleted too when its id is
                // selected.
                msg.append(deletePages(rootPage, spageIdList, username, "&nbsp;&nbsp;"));

                // Mail Sending to user starts.
                String smtp_from = user.getEmail();
                if (smtp_from.contains("@")) {
                    smtp_from = smtp_from.substring(smtp_from.indexOf("@"));
                    smtp_from = "noreply" + smtp_from;
                }
                try {
                    // The subject names the source space key.
                    ConfluenceMailQueueItem copyreportmail = new ConfluenceMailQueueItem(user.getEmail(), "Delete Page Hierarchy [" + spaceKey + "]", msg.toString(), "text/html");
                    copyreportmail.setFromName("Confluence Wiki");
                    copyreportmail.setFromAddress(smtp_from);
                    this.taskManager.addTask("mail", (Task & Serializable) () -> copyreportmail.send());
                } catch (Exception e) {
                    LOG.error("ERROR:Copy page hierarchy report:Error in sending mail", e);
                }
                LOG.debug("Delete hierarchy operation complete.");
            }
        }
        else {
            String err = "You does not have valid license for 'Copy Page Hierarchy' plugin. Please purchase or renew your license.";
			licenseError(err, user, spaceKey);
            return Response.status(Response.Status.OK).build();
        }
        return Response.ok(obj.toString()).build();
    }

    /**
     * Walks the tree depth first: all children are handled before their parent, and a page is
     * deleted only if its id is in the underscore-separated pageIdList and the caller holds REMOVE
     * on it. The parent's line precedes its children's lines in the returned HTML although they
     * were processed first. Example: in A > B > C with only B selected, C is moved under A and B
     * is removed.
     */
    public String deletePages(Page rootPage, String pageIdList, String username, String indent) {
        String result = "";
        String child_result = "";

        if (rootPage.hasChildren()) {
            List<Page> children = rootPage.getSortedChildren();

            // Children go first, so a selected child is already gone before the parent's remaining
            // children are moved up.
            for(Page child: children) {
                child_result += deletePages(child, pageIdList, username, indent + "&nbsp;&nbsp;&nbsp;&nbsp;");
            }

            long id = rootPage.getContentId().asLong();
            if(Arrays.asList(pageIdList.split("_")).contains(String.valueOf(id))) {
                result += indent + "<a href=\"" + this.applicationProperties.getBaseUrl() + rootPage.getUrlPath() + "\">" + rootPage.getTitle() + "</a>";
                try {
                    if (this.permissionManager.hasPermission((ConfluenceUserImpl)this.userManager.resolve(username), Permission.REMOVE, rootPage)) {

                        if(rootPage.hasChildren()) {
                            // Children still present, because they were not selected or could not
                            // be removed, are moved to the deleted page's parent before the page
                            // is trashed, so they survive.
                            List<Page> remain_children = rootPage.getSortedChildren();
                            for(Page rem_child: remain_children) {
                                rem_child.setParent(rootPage.getParent());
                                rootPage.getParent().addChild(rem_child);
                                this.pageManager.movePageAsChild(rem_child, rootPage.getParent());
                            }
                        }
                        rootPage.trash();
                        this.pageManager.removeContentEntity(rootPage);
                        result += "    <font color=\"#00ff00\">&nbsp;&nbsp;&nbsp;&nbsp;DELETE PAGE SUCCESS</font> ";
                    }
                    else {
                        result += "    <font color=\"ff0000\">NO DELETE PERMISSION</font><br/>";
                    }
                }
                catch(Exception e) {
                    result += "    <font color=\"ff0000\">&nbsp;&nbsp;&nbsp;&nbsp;ERROR IN DELETE PAGE</font> " + e.getMessage() + "<br/>";
                }
            }
        }
        else {
            // Leaf pages take the same selection and REMOVE checks.
            long id = rootPage.getContentId().asLong();
            if(Arrays.asList(pageIdList.split("_")).contains(String.valueOf(id))) {
                result += indent + "<a href=\"" + this.applicationProperties.getBaseUrl() + rootPage.getUrlPath() + "\">" + rootPage.getTitle() + "</a>";
                try {
                    if (this.permissionManager.hasPermission((ConfluenceUserImpl)this.userManager.resolve(username), Permission.REMOVE, rootPage)) {
                        if(rootPage.hasChildren()) {
                            List<Page> remain_children = rootPage.getSortedChildren();
                            for(Page rem_child: remain_children) {
                                rem_child.setParent(rootPage.getParent());
                                rootPage.getParent().addChild(rem_child);
                                this.pageManager.movePageAsChild(rem_child, rootPage.getParent());
                            }
                        }

                        rootPage.trash();
                        this.pageManager.removeContentEntity(rootPage);
                        result += "    <font color=\"#00ff00\">DELETE PAGE SUCCESS</font> ";
                    }
                    else {
                        result += "    <font color=\"ff0000\">NO DELETE PERMISSION</font><br/>";
                    }
                }
                catch(Exception e) {
                    result += "    <font color=\"ff0000\">ERROR IN DELETE PAGE</font> " + e.getMessage() + "<br/>";
                }
            }
        }

        // Each page contributes one line break, then its children's lines follow.
        result += "<br/>";
        result += child_result;

        return result;
    }

    /**
     * Returns an empty JSON object and takes no action.
     */
    @GET
    @Path("/copy_delete/status")
    @Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
    public Response Status() {

        JSONObject obj = new JSONObject();
        return Response.ok(obj.toString()).build();
    }

    /**
     * Returns the stored copy-space permission level under copyspace-perm-user, defaulting to
     * view-perm-user when unset.
     */
    @GET
    @Path("/settings/fetch")
    @Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
    public Response Settings() {

        JSONObject obj = new JSONObject();
        NorsaraCopySpaceBandanaContext bandanaContext = new NorsaraCopySpaceBandanaContext();
        String key = "__perm_level";
        String perm_level  = (String) this.bandanaManager.getValue(bandanaContext, key);
        if (perm_level == null)
            perm_level = "view-perm-user";

        try {
            // A JSONException is swallowed, leaving an empty object.
            obj.put("copyspace-perm-user", perm_level);
        } catch(JSONException e) {}

        return Response.ok(obj.toString()).build();
    }

    /**
     * Only site administrators may change the setting; anyone else gets 403. The value stored
     * under __perm_level comes from the user-perm form field.
     */
    @POST
    @Path("/settings/save")
    @Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    public Response SettingsSave(        
            @FormParam("copyspace-perm-user") String permUser,
            @FormParam("user-perm") String user ) {
        if (!this.permissionManager.hasPermission((ConfluenceUserImpl)this.userManager.resolve(this.userManager.getRemoteUsername()), Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        NorsaraCopySpaceBandanaContext bandanaContext = new NorsaraCopySpaceBandanaContext();
        String key = "__perm_level";
        // The value is stored without checking; CopySpaceRequest only tests whether it contains
        // "admin-perm".
        this.bandanaManager.setValue(bandanaContext, key, user);
        JSONObject obj = new JSONObject();
        return Response.ok(obj.toString()).build();
    }
	
    /**
     * Resolves the remote user afresh on each call, so every check applies to the caller of the
     * current request.
     */
    private boolean canView(Page page) {
        return this.permissionManager.hasPermission((ConfluenceUserImpl)this.userManager.resolve(this.userManager.getRemoteUsername()), Permission.VIEW, page);
    }

	/**
	 * Mails a licence problem report; the subject always says Copy Page Hierarchy, whichever
	 * endpoint called it.
	 */
	private void licenseError(String msg, UserProfile user, String spaceKey){
		String smtp_from = user.getEmail();
		if (smtp_from.contains("@")) {
			smtp_from = smtp_from.substring(smtp_from.indexOf("@"));
			smtp_from = "noreply" + smtp_from;
		}
		try {
			ConfluenceMailQueueItem copyreportmail = new ConfluenceMailQueueItem(user.getEmail(), "Copy Page Hierarchy [" + spaceKey + "]", msg.toString(), "text/html");
			copyreportmail.setFromName("Confluence Wiki");
			copyreportmail.setFromAddress(smtp_from);
			this.taskManager.addTask("mail", (Task & Serializable) () -> copyreportmail.send());
			LOG.debug("Copy Page Hierarchy Mail Sending Done");
		} catch (Exception e) {
			LOG.error("ERROR:Copy Page Hierarchy:Error in sending mail", e);
		}
	}

    /**
     * Setters replace collaborators after construction; several log the injected object.
     */
    public void setBandanaManager(BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
        LOG.debug("BandanaManager: " + this.bandanaManager);
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;              
        LOG.debug("PageManager: " + this.pageManager);
    }

	public void setLabelManager(LabelManager labelManager) {
            this.labelManager = labelManager;
        }

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

	public void setContentPermissionManager(ContentPermissionManager contentPermissionManager) {
            this.contentPermissionManager = contentPermissionManager;
        }
        
    public void setAttachmentManager(AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
        LOG.debug("AttachmentManager: " + this.attachmentManager);
    }

    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
        LOG.debug("SpaceManager: " + this.spaceManager);
    }
	
    /**
     * The only place importExportManager is assigned.
     */
    public void setImportExportManager(ImportExportManager importExportManager) {
        this.importExportManager = importExportManager;
        LOG.debug("ImportExportManager: " + this.importExportManager);
    }

    public void setApplicationProperties(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
        LOG.debug("ApplicationProperties: " + this.applicationProperties);
    }

    /**
     * The only place gateKeeper is assigned.
     */
    public void setGateKeeper(GateKeeper gateKeeper) {
        this.gateKeeper = gateKeeper;
        LOG.debug("GateKeeper: " + this.gateKeeper);
    }

    public void setPluginLicenseManager(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
        LOG.debug("PluginLicenseManager: " + this.pluginLicenseManager);
    }

    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
        LOG.debug("UserManager: " + this.userManager);
    }
}
