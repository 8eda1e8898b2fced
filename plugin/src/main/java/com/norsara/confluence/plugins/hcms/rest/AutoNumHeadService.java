/*
 * Serves REST endpoints under /book that read and store a space's heading-numbering settings in
 * Bandana and rewrite every page below the space home page to match them. Saving and updating
 * first check the plugin license; when it is missing or in error they email the caller and return
 * an empty 200. They then check the caller's permission on the space. The update endpoint does one
 * of two things: it strips the numbering macro and title prefixes through removeNumberedHeadings,
 * or it walks the page tree depth-first and wraps or re-parameterises the macro on each page. Each
 * saved body is rendered to view HTML, and its last hv-head-number span becomes the starting
 * number handed to the page's children and next siblings, so the results depend on the sorted
 * order of children.
 */
package com.norsara.confluence.plugins.hcms.rest;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.importexport.ImportExportManager;
import com.atlassian.confluence.mail.template.ConfluenceMailQueueItem;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.GateKeeper;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.core.task.Task;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.norsara.confluence.plugins.hcms.util.AlphabeticalFormat;
import com.norsara.confluence.plugins.hcms.util.DecimalFormat;
import com.norsara.confluence.plugins.hcms.util.NumberFormat;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Every endpoint builds its working state locally. The fields below only hold host services,
 * filled by one of the two constructors or by the setters at the end.
 */
@Path("/book")
public class AutoNumHeadService {
    private static final Logger LOG = LoggerFactory.getLogger(AutoNumHeadService.class);
    // Global Variables
    private PageManager pageManager;
    private SpaceManager spaceManager;
    private ApplicationProperties applicationProperties;
    /**
     * Queue that license mails are added to under the "mail" queue name.
     */
    private MultiQueueTaskManager taskManager;
    /**
     * Supplies the remote username, the profile used for license mails and the principal used in
     * permission checks.
     */
    private UserManager userManager;
    /**
     * Source of the license state that FetchRequest, save and update each read before anything
     * else.
     */
    private PluginLicenseManager pluginLicenseManager;
    /**
     * Stores the per-space settings that save writes and FetchRequest reads. Update does not read
     * them and works only from its form parameters.
     */
    private BandanaManager bandanaManager;
    /**
     * Converts stored page bodies to view HTML so the rendered heading numbers can be read back
     * after each save.
     */
    private XhtmlContent xhtmlUtils;
    /**
     * attachmentManager, importExportManager and gateKeeper are set only through their setters;
     * neither constructor fills them.
     */
    private AttachmentManager attachmentManager;
    private ImportExportManager importExportManager;
    private GateKeeper gateKeeper;
    /**
     * Checked for ADMINISTER before settings are saved, and for EDIT before pages are rewritten.
     */
    private PermissionManager permissionManager;

    /**
     * Constructor for Spring component injection, with every service imported from the host. The
     * three setter-only fields stay null here.
     */
    @Autowired
    public AutoNumHeadService(@ComponentImport PageManager pageManager, @ComponentImport BandanaManager bandanaManager,
                              @ComponentImport SpaceManager spaceManager, @ComponentImport ApplicationProperties ap,
                              @ComponentImport MultiQueueTaskManager taskManager,
                              @ComponentImport UserManager userManager, @ComponentImport PluginLicenseManager plm,
                              @ComponentImport XhtmlContent xhtmlUtils, @ComponentImport PermissionManager permissionManager) {
        this.pageManager = pageManager;
        this.bandanaManager = bandanaManager;
        this.spaceManager = spaceManager;
        this.applicationProperties = ap;
        this.taskManager = taskManager;
        this.userManager = userManager;
        this.pluginLicenseManager = plm;
        this.xhtmlUtils = xhtmlUtils;
        this.permissionManager = permissionManager;
    }

    /**
     * No-arg constructor that looks each service up directly in OSGi instead of through injection.
     * It fills the same nine fields as the injected constructor.
     */
    public AutoNumHeadService() {
        pageManager = OsgiServices.importOsgiService(PageManager.class);
        bandanaManager = OsgiServices.importOsgiService(BandanaManager.class);
        spaceManager = OsgiServices.importOsgiService(SpaceManager.class);
        applicationProperties = OsgiServices.importOsgiService(ApplicationProperties.class);
        taskManager = OsgiServices.importOsgiService(MultiQueueTaskManager.class);
        userManager = OsgiServices.importOsgiService(UserManager.class);
        pluginLicenseManager = OsgiServices.importOsgiService(PluginLicenseManager.class);
        xhtmlUtils = OsgiServices.importOsgiService(XhtmlContent.class);
        permissionManager = OsgiServices.importOsgiService(PermissionManager.class);
    }

    // Get the configuration settings from existing config
    @GET
    @Path("/fetch/config/{spacekey}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response FetchRequest(@PathParam("spacekey") final String spaceKey) {
        // Populate JSON from spaceKey of saved data and send it back
        LOG.debug("Got the fetch config request for space - " + spaceKey);
        // Returns one JSON object with six settings plus a license flag. Each setting falls back
        // to a default when nothing is stored, so a never-configured space reports format Default,
        // level 4, empty exclusions and "false" for the three flags. The license flag is "true"
        // only when a license exists and carries no error, and this endpoint sends no mail.
        String lic = "false";

        if (this.pluginLicenseManager.getLicense().isDefined()) {
            PluginLicense license = this.pluginLicenseManager.getLicense().get();
            if (license.getError().isDefined()) {
                lic = "false";
            } else {
                lic = "true";
            }
        } else {
            lic = "false";
        }

        Space space = spaceManager.getSpace(spaceKey);
        // Settings are scoped per space. The Bandana context built from the space is the key into
        // the storage shared with save.
        ConfluenceBandanaContext cfc = new ConfluenceBandanaContext(space);
        String numFormat = (String) bandanaManager.getValue(cfc, "norsara-auto-num-head-num-format");
        if (numFormat == null) {
            numFormat = "Default";
        }
        String numLevel = (String) bandanaManager.getValue(cfc, "norsara-auto-num-head-num-level");
        if (numLevel == null) {
            numLevel = "4";
        }
        String numTitles = (String) bandanaManager.getValue(cfc, "norsara-auto-num-head-num-titles");
        if (numTitles == null) {
            numTitles = "false";
        }
        String numOnlyTitles = (String) bandanaManager.getValue(cfc, "norsara-auto-num-head-num-onlytitles");
        if (numOnlyTitles == null) {
            numOnlyTitles = "false";
        }
        String excludePages = (String) bandanaManager.getValue(cfc, "norsara-auto-num-head-exclude-pages");
        if (excludePages == null) {
            excludePages = "";
        }
        String removeNum = (String) bandanaManager.getValue(cfc, "norsara-remove-auto-numhead");
        if (removeNum == null) {
            removeNum = "false";
        }
        // Every value is sent as a string, the level and flags included. A JSONException is
        // dropped, and the object built up to that point is returned.
        JSONObject configObject = new JSONObject();
        try {
            configObject.put("num-format", numFormat);
            configObject.put("num-level", numLevel);
            configObject.put("num-titles", numTitles);
            configObject.put("num-onlytitles", numOnlyTitles);
            configObject.put("exclude-pages", excludePages);
            configObject.put("remove-auto-numhead", removeNum);
            configObject.put("license", lic);
        } catch (JSONException e) {
        }

        return Response.ok(configObject.toString()).build();
    }

    // Save the auto numbered heading config into bandana manager
    @POST
    @Path("/config/save")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response save(@FormParam("pageId") final String pageId, @FormParam("num-format") final String numFormat,
                         @FormParam("num-level") final String numLevel, @FormParam("num-titles") final String numTitles,
                         @FormParam("num-onlytitles") final String numOnlyTitles,
                         @FormParam("exclude-pages") final String excludePages,
                         @FormParam("remove-auto-numhead") final String removeNum) {
        // Order matters here: license first, then resolving the page's space, then the ADMINISTER
        // check, and only after that any write. So an unlicensed or non-admin caller changes
        // nothing.
        LOG.debug("Got the Config data. Saving to DB");
        String username = this.userManager.getRemoteUsername();
        UserProfile user = this.userManager.getUserProfile(username);
        // Get the status of licenses
        if (this.pluginLicenseManager.getLicense().isDefined()) {
            // Both license failures mail the caller through licenseError and answer 200 with an
            // empty body rather than an error status.
            PluginLicense license = this.pluginLicenseManager.getLicense().get();
            if (license.getError().isDefined()) {
                // Product does not have a license
                String err =
                        "<br/><br/><font style='color:red;'>You do not have valid license for 'Auto Numbered Headings' plugin. Please purchase or renew your license.</font><br/>";
                // The error branch appends the string form of the license error to the HTML mail
                // text.
                err +=
                        "Error:" + license.getError().get().toString() + "<br/>";
                licenseError(err, user, "");
                return Response.status(Status.OK).build();
            }
        } else {
            // Product does not have a license
            String err =
                    "<br/><br/><font style='color:red'>You do not have valid license for 'Auto Numbered Headings' plugin. Please purchase or renew your license.</font><br/>";
            licenseError(err, user, "");
            // Build a response and send.
            return Response.status(Status.OK).build();
        }

        // Space of the given page
        Space space = pageManager.getPage(Long.parseLong(pageId)).getSpace();
        // pageId must parse as a long and name an existing page. The space found here, not any key
        // from the client, decides where the settings go and whose admin right is required.
        if (!permissionManager.hasPermission((ConfluenceUserImpl) userManager.resolve(username), Permission.ADMINISTER, space)) {
            return Response.status(Status.FORBIDDEN).build();
        }
        ConfluenceBandanaContext cfc = new ConfluenceBandanaContext(space);

        // Store the settings in the bandana storage.
        if (numFormat != null) {
            // Format, level and exclusions are overwritten only when posted, so leaving one out
            // keeps the stored value.
            bandanaManager.setValue(cfc, "norsara-auto-num-head-num-format", numFormat);
        }

        if (numLevel != null) {
            bandanaManager.setValue(cfc, "norsara-auto-num-head-num-level", numLevel);
        }

        // The three flags behave like HTML checkboxes: any posted value, even "false", stores
        // "true", and an absent parameter stores "false".
        if (numTitles != null) {
            bandanaManager.setValue(cfc, "norsara-auto-num-head-num-titles", "true");
        } else {
            bandanaManager.setValue(cfc, "norsara-auto-num-head-num-titles", "false");
        }

        if (numOnlyTitles != null) {
            bandanaManager.setValue(cfc, "norsara-auto-num-head-num-onlytitles", "true");
        } else {
            bandanaManager.setValue(cfc, "norsara-auto-num-head-num-onlytitles", "false");
        }

        if (excludePages != null) {
            bandanaManager.setValue(cfc, "norsara-auto-num-head-exclude-pages", excludePages);
        }

        if (removeNum != null) {
            bandanaManager.setValue(cfc, "norsara-remove-auto-numhead", "true");
        } else {
            bandanaManager.setValue(cfc, "norsara-remove-auto-numhead", "false");
        }

        //Save the modified date and time
        StringWriter dsw = new StringWriter();
        PrintWriter dpw = new PrintWriter(dsw, true);
        StringWriter tsw = new StringWriter();
        PrintWriter tpw = new PrintWriter(tsw, true);
        Date d = new Date();
        // The date comes from a GMT calendar as year-month-day, with the month made 1-based by
        // adding 1 and no zero padding. The time is the epoch milliseconds of the current instant.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        //Save the date
        dpw.printf("%d-%d-%d", c.get(Calendar.YEAR), 1 + c.get(Calendar.MONTH), c.get(Calendar.DATE));
        tpw.printf("%d", d.getTime());

        bandanaManager.setValue(cfc, "norsara-auto-num-head-modified-date", dsw.toString());
        bandanaManager.setValue(cfc, "norsara-auto-num-head-modified-time", tsw.toString());

        LOG.debug("Sending response to caller.");
        // Build a response and send.
        return Response.status(Status.OK).build();

    }

    // Update the space based on configuration
    @POST
    @Path("/autonumhead/update")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response update(@FormParam("pageId") final String pageId, @FormParam("num-format") String numFormat,
                           @FormParam("num-level") String numLevel, @FormParam("num-titles") String numTitles,
                           @FormParam("num-onlytitles") String numOnlyTitles,
                           @FormParam("exclude-pages") String excludePages,
                           @FormParam("remove-auto-numhead") String removeNum) {
        // Rewrites the pages of the page's space from the posted settings, not the stored ones.
        // The same license gate as save applies, but only EDIT permission on the space is
        // required.
        LOG.debug("Got the Config data. Updating space.");
        String username = this.userManager.getRemoteUsername();
        UserProfile user = this.userManager.getUserProfile(username);

        // Get the status of licenses
        if (this.pluginLicenseManager.getLicense().isDefined()) {
            PluginLicense license = this.pluginLicenseManager.getLicense().get();
            if (license.getError().isDefined()) {
                // Product does not have a license
                String err =
                        "<br/><br/><font style='color:red;'>You do not have valid license for 'Auto Numbered Headings' plugin. Please purchase or renew your license.</font><br/>";
                err +=
                        "Error:" + license.getError().get().toString() + "<br/>";
                licenseError(err, user, "");
                return Response.status(Status.OK).build();
            }
        } else {
            // Product does not have a license
            String err =
                    "<br/><br/><font style='color:red'>You do not have valid license for 'Auto Numbered Headings' plugin. Please purchase or renew your license.</font><br/>";
            licenseError(err, user, "");
            // Build a response and send.
            return Response.status(Status.OK).build();
        }

        // Space of the given page
        Space space = pageManager.getPage(Long.parseLong(pageId)).getSpace();
        // Permission is checked against the space of pageId, and the rewrite below then covers
        // that whole space from its home page, not just the given page.
        if (!permissionManager.hasPermission((ConfluenceUserImpl) userManager.resolve(username), Permission.EDIT, space)) {
            return Response.status(Status.FORBIDDEN).build();
        }
        ConfluenceBandanaContext cfc = new ConfluenceBandanaContext(space);

        // A missing or Default format becomes Decimal. The tree walkers only test
        // contains("Alpha"), so any other format string takes the decimal path.
        if (numFormat == null) {
            numFormat = "Decimal";
        }
        if (numFormat.contains("Default")) {
            numFormat = "Decimal";
        }
        if (numLevel == null) {
            numLevel = "4";
        }
        // As in save, presence gives "true" and absence gives "false". Downstream code tests these
        // values with contains.
        if (numTitles == null) {
            numTitles = "false";
        } else {
            numTitles = "true";
        }
        if (numOnlyTitles == null) {
            numOnlyTitles = "false";
        } else {
            numOnlyTitles = "true";
        }
        if (excludePages == null) {
            excludePages = "";
        }
        if (removeNum == null) {
            removeNum = "false";
        } else {
            removeNum = "true";
        }

        // The walkers share this map. Format and level are XML-escaped because they are spliced
        // into macro parameter markup; exclusions stay raw because they are only compared with
        // titles.
        Map<String, String> params = new HashMap<String, String>();
        params.put("num-format", escapeXml(numFormat));
        params.put("num-level", escapeXml(numLevel));
        params.put("excluded_pages", excludePages);
        params.put("remove-auto-numhead", removeNum);
        params.put("num-titles", numTitles);
        params.put("num-onlytitles", numOnlyTitles);

        // Removal and numbering exclude each other. With remove set, the numbering settings only
        // decide which title prefixes get stripped.
        if (removeNum.contains("true")) {
            // Both paths start at the home page's children, so the home page itself is never
            // changed.
            removeNumberedHeadings(space.getHomePage().getSortedChildren(), params);
        } else {
            // updating headers in place.
            updateNumberedHeadingsOfSpace(space, params);
        }

        // Build a response and send.
        return Response.status(Status.OK).build();

    }

    /**
     * Numbers the home page's direct children as chapters 1, 2, 3 and so on at page level 1, then
     * hands each chapter's computed number to updateNumberedHeadingOfChildPages for its subtree.
     * Excluded pages continue before the counter moves, so chapters stay consecutive across
     * exclusions. Each page is saved before it is rendered, and the rendered last heading number
     * feeds that page's children, so the loop depends on page order.
     */
    public void updateNumberedHeadingsOfSpace(Space space, Map<String, String> params) {
        //also look at the updateNumberedHeadingOfChildPages() below
        Page homePage = space.getHomePage();
        // Holds the last rendered heading number of the current page while the numbers below are
        // derived from it. Both strings are reset for each page.
        String nextpage_starting_number = "";
        String nextpage_title_number = "";
        String excludedPages = params.get("excluded_pages");
        // With an empty setting, "," splits to no entries at all, so no title matches. Without the
        // comma, "" would split to one empty entry.
        excludedPages += ","; //Append comma at the end for the search to happen correctly.
        int page_level = 1; //home is assigned as level 1.
        int chapter_count = 1; // Gives the root count of homepage's child pages.
        // Only slot 0 is ever set, to the current chapter, and the title prefix is generated from
        // it.
        int[] chapter_num = new int[6]; //Gives the counter for the level of the element. Level zero specifies the homePage
        String title_prev_regex;
        NumberFormat decimal_alphabetic;
        String title_regex;
        // Alpha mode strips any decimal prefix first and then any letter-led prefix such as "B.2.1
        // ". Decimal mode strips in the opposite order, so switching format removes a prefix of
        // either kind.
        if (params.get("num-format").contains("Alpha")) {
            title_prev_regex = "^[\\d|\\.]+ ";
            decimal_alphabetic = new AlphabeticalFormat();
            title_regex = "^[A-Z]\\.[\\d|\\.]* ";
        } else {
            title_prev_regex = "^[A-Z]\\.[\\d|\\.]* ";
            decimal_alphabetic = new DecimalFormat();
            title_regex = "^[\\d|\\.]+ ";
        }
        for (int i = 0; i < chapter_num.length; i++) {
            chapter_num[i] = 0;
        }
        chapter_num[0] = chapter_count;
        boolean page_is_blank = true;  //set to false when the page shows at least one numbered header
        List<Page> pages = homePage.getSortedChildren();
        for (Page page : pages) {
            String body = page.getBodyAsString();
            String newBody = "";
            String title = page.getTitle();
            // Stripping both prefix kinds before adding one again keeps repeated updates from
            // stacking numbers. For example, "3. Intro" becomes "Intro" and then gets the current
            // chapter prefix.
            String newTitle = title.replaceAll(title_prev_regex, "");
            newTitle = newTitle.replaceAll(title_regex, "");
            page_is_blank = true;

            // Exclusion compares the page's current title, prefix included, with entries split on
            // commas, spaces around each comma removed.
            if (Arrays.asList(excludedPages.split("\\s*,\\s*")).contains(title)) {
                // Excluded page: disable numbering in an existing macro
                if (body.contains(" ac:name=\"hvautonumheadmacro\"")) {
                    // Rewrites the opening tag and parameter list up to the rich-text body with
                    // enable set to false, keeping the body content. A page without the macro
                    // keeps its body, so for excluded pages only the title prefix may change.
                    newBody = "<ac:structured-macro ac:name=\"hvautonumheadmacro\"><ac:parameter ac:name=\"num-format\">";
                    newBody += params.get("num-format") + "</ac:parameter><ac:parameter ac:name=\"starting-number\">";
                    newBody += Integer.toString(chapter_count);
                    newBody += "</ac:parameter><ac:parameter ac:name=\"hv-autonum-enable\">false</ac:parameter><ac:parameter ac:name=\"hv-page-level\">";
                    newBody += Integer.toString(page_level);
                    newBody += "</ac:parameter><ac:parameter ac:name=\"num-level\">";
                    newBody += params.get("num-level");
                    newBody += "</ac:parameter><ac:rich-text-body>";
                    // Matches the macro's opening tag and everything up to the first rich-text
                    // body tag; the negative lookahead stops it there. Since . does not cross
                    // newlines here, the parameter list must sit on one line to match, and
                    // replaceAll rewrites every such opening.
                    String regex = "<ac:structured-macro ac:name=\"hvautonumheadmacro\"(((?!ac:rich-text-body).)+)<ac:rich-text-body>";
                    newBody = body.replaceAll(regex, newBody);
                } else {
                    newBody = body;
                }
                if (!body.equals(newBody) || !title.equals(newTitle)) {
                    try {
                        // The clone is taken before the setters run, so saveContentEntity receives
                        // the prior state alongside the changed page. Any exception from saving is
                        // dropped and the loop goes on.
                        final Page original_page = (Page) page.clone();
                        page.setBodyAsString(newBody);
                        page.setTitle(newTitle);
                        pageManager.saveContentEntity(page, original_page, null);
                    } catch (Exception e) {
                    }
                }
                // Excluded pages skip numbering, the chapter counter and their whole subtree.
                continue;
            }
            // Either title flag puts the chapter number before the title, followed by a dot and a
            // space.
            if ((params.get("num-titles").contains("true")) || (params.get("num-onlytitles").contains("true"))) {
                newTitle = decimal_alphabetic.generate_head_number(chapter_num, 1) + ". " + newTitle;
            }
            if (body.contains(" ac:name=\"hvautonumheadmacro\"")) {
                // When onlytitles is false, heading numbering stays on inside the page. When it is
                // true, only the title is numbered and the macro's enable parameter becomes false.
                if (params.get("num-onlytitles").contains("false")) {
                    // Macro present; enable numbering
                    newBody = "<ac:structured-macro ac:name=\"hvautonumheadmacro\"><ac:parameter ac:name=\"num-format\">";
                    newBody += params.get("num-format") + "</ac:parameter><ac:parameter ac:name=\"starting-number\">";
                    newBody += Integer.toString(chapter_count);
                    newBody += "</ac:parameter><ac:parameter ac:name=\"hv-autonum-enable\">true</ac:parameter><ac:parameter ac:name=\"hv-page-level\">";
                    newBody += Integer.toString(page_level);
                    newBody += "</ac:parameter><ac:parameter ac:name=\"num-level\">";
                    newBody += params.get("num-level");
                    newBody += "</ac:parameter><ac:rich-text-body>";
                    String regex = "<ac:structured-macro ac:name=\"hvautonumheadmacro\"(((?!ac:rich-text-body).)+)<ac:rich-text-body>";
                    newBody = body.replaceAll(regex, newBody);
                } else {    //num-onlytitles is true. This part disables numbering that is enabled.
                    newBody = "<ac:structured-macro ac:name=\"hvautonumheadmacro\"><ac:parameter ac:name=\"num-format\">";
                    newBody += params.get("num-format") + "</ac:parameter><ac:parameter ac:name=\"starting-number\">";
                    newBody += Integer.toString(chapter_count);
                    newBody += "</ac:parameter><ac:parameter ac:name=\"hv-autonum-enable\">false</ac:parameter><ac:parameter ac:name=\"hv-page-level\">";
                    newBody += Integer.toString(page_level);
                    newBody += "</ac:parameter><ac:parameter ac:name=\"num-level\">";
                    newBody += params.get("num-level");
                    newBody += "</ac:parameter><ac:rich-text-body>";
                    String regex = "<ac:structured-macro ac:name=\"hvautonumheadmacro\"(((?!ac:rich-text-body).)+)<ac:rich-text-body>";
                    newBody = body.replaceAll(regex, newBody);
                }
            } else { //macro absent
                // A page without the macro is wrapped whole in a new one, carrying the chapter
                // count as starting number and 1 as page level.
                if (params.get("num-onlytitles").contains("false")) {
                    // Add the macro
                    newBody = "<ac:structured-macro ac:name=\"hvautonumheadmacro\"><ac:parameter ac:name=\"num-format\">";
                    newBody += params.get("num-format") + "</ac:parameter><ac:parameter ac:name=\"starting-number\">";
                    newBody += Integer.toString(chapter_count);
                    newBody += "</ac:parameter><ac:parameter ac:name=\"hv-autonum-enable\">true</ac:parameter><ac:parameter ac:name=\"hv-page-level\">";
                    newBody += Integer.toString(page_level);
                    newBody += "</ac:parameter><ac:parameter ac:name=\"num-level\">";
                    newBody += params.get("num-level");
                    newBody += "</ac:parameter><ac:rich-text-body>";
                    newBody += body;
                    newBody += "</ac:rich-text-body></ac:structured-macro>";
                } else {    //macro absent , num-onlytitles is true
                    // Body stays unchanged.
                    newBody = body;
                }
            }

            // The page is saved only when its body or title changed, so pages already in the
            // target state get no new version.
            if (!body.equals(newBody) || !title.equals(newTitle)) {
                try {
                    final Page original_page = (Page) page.clone();
                    page.setBodyAsString(newBody);
                    page.setTitle(newTitle);
                    pageManager.saveContentEntity(page, original_page, null);
                } catch (Exception e) {
                }
            }

            //get view html not storage html
            // Page page will be the updated page from above
            String html = "";
            // Renders newBody, the intended storage form, rather than reloading the page.
            ConversionContext context = new DefaultConversionContext(page.toPageContext());
            try {
                // If conversion throws, html stays empty, no span is found and the page counts as
                // blank.
                html = xhtmlUtils.convertStorageToView(newBody, context);
            } catch (XMLStreamException e) {
                ;
            } catch (XhtmlException e) {
                ;
            }
            // Each find overwrites the previous value, so only the final match's text is kept, and
            // any match marks the page as not blank.
            Pattern pattern = Pattern.compile("<span class=\"hv-head-number\">(.*?)?</span>", Pattern.DOTALL | Pattern.UNIX_LINES);  //The number in the span appears at the last header on the page.
            Matcher matcher = pattern.matcher(html);

            while (matcher.find()) {
                nextpage_starting_number = matcher.group(1);
                page_is_blank = false;
            }

            // A page with no numbered heading passes its chapter followed by five zero components.
            // Chapter 3, for example, gives "3.0.0.0.0.0", which parses to [3,0,0,0,0,0].
            if (page_is_blank) {
                nextpage_starting_number = Integer.toString(chapter_count) + ".0.0.0.0.0";
            }

            // Records the current chapter and level in the shared params map, which later calls
            // receive as the same object.
            params.put("starting-number", Integer.toString(chapter_count));
            params.put("hv-page-level", Integer.toString(page_level));

            int[] heading_count = assign_heading_count(nextpage_starting_number);
            nextpage_title_number = "";     //this is the starting number of the first header in this page
            nextpage_starting_number = "";  //this is the starting number of the last header in this page

            // The level setting caps how many components are rebuilt. A non-numeric value falls
            // back to 4, and anything above 6 is clipped by the array length.
            int level_of_numbering = 4;
            try {
                level_of_numbering = Integer.valueOf(params.get("num-level"));
            } catch (NumberFormatException e) {
                level_of_numbering = 4;
            }
            for (int i = 0; i < Math.min(level_of_numbering, heading_count.length); i++) {
                if (i > 1) {
                    nextpage_starting_number += ".";
                }
                if (i == page_level) {
                    if (i > 1) {
                        nextpage_title_number += ".";
                    }
                    nextpage_title_number += Integer.toString(heading_count[i] + 1);
                }
                if (i < page_level) {
                    if (i > 1) {
                        nextpage_title_number += ".";
                    }
                    nextpage_title_number += decimal_alphabetic.generate_head_number(heading_count, (i + 1));
                }
                nextpage_starting_number += Integer.toString(heading_count[i]);
                if (i == 0) {
                    nextpage_title_number += ".";
                    nextpage_starting_number += ".";
                }
            }

            // With title numbering, the children start from the title number, the slot after this
            // page's last heading, instead of from the raw last heading.
            if ((params.get("num-titles").contains("true")) || (params.get("num-onlytitles").contains("true"))) {
                nextpage_starting_number = nextpage_title_number;
            }

            // now for child pages
            nextpage_starting_number = updateNumberedHeadingOfChildPages(params, nextpage_starting_number, nextpage_title_number, page.getSortedChildren(), page_level + 1);
            chapter_count++;
            // Keeps slot 0 in step with the counter so the next title prefix uses the new chapter.
            chapter_num[0] = chapter_count;

        }
    }

    /**
     * Recursively numbers one list of siblings at the given page level. It starts from
     * start_num_page, the parent's computed number, with page_title_num as the title number for
     * the first child. It returns the starting number left after the last sibling's subtree, which
     * the caller passes on to the next sibling, so numbering runs on through the tree in sorted
     * order. Changed pages are also saved with a position equal to their index from 1 among
     * non-excluded siblings.
     */
    public String updateNumberedHeadingOfChildPages(Map<String, String> params, String start_num_page, String page_title_num, List<Page> children, int page_level) {
        String nextpage_starting_number = start_num_page;
        String nextpage_title_number = page_title_num; //the number of the next header in the page, if it exists.
        String nextsamelevelpage_title_number = ""; //number where the next page with the same level starts.
        String excludedPages = params.get("excluded_pages");
        excludedPages += ","; //Append comma at the end for the search to happen correctly.
        String title_prev_regex;
        NumberFormat decimal_alphabetic;
        String title_regex;
        if (params.get("num-format").contains("Alpha")) {
            title_prev_regex = "^[\\d|\\.]+ ";
            decimal_alphabetic = new AlphabeticalFormat();
            title_regex = "^[A-Z]\\.[\\d|\\.]* ";
        } else {
            title_prev_regex = "^[A-Z]\\.[\\d|\\.]* ";
            decimal_alphabetic = new DecimalFormat();
            title_regex = "^[\\d|\\.]+ ";
        }
        int page_position = 1;
        boolean page_is_blank = true;
        for (Page page : children) {
            String body = page.getBodyAsString();
            String newBody = "";
            String title = page.getTitle();
            String newTitle = title.replaceAll(title_prev_regex, "");
            newTitle = newTitle.replaceAll(title_regex, "");
            page_is_blank = true;
            if ((params.get("num-titles").contains("true")) || (params.get("num-onlytitles").contains("true"))) {
                // Child titles get the title number and a space, with no dot after it as at the
                // top level. The prefix is built before the exclusion check, but excluded pages
                // are never saved.
                newTitle = nextpage_title_number + " " + newTitle;
            }

            // Excluded children are skipped with their subtrees, and neither the numbers nor
            // page_position advance for them.
            if (Arrays.asList(excludedPages.split("\\s*,\\s*")).contains(title)) {
                // Excluded pages are skipped
                continue;
            }
            // The macro branches mirror the top-level walker, except that the starting-number
            // parameter carries the dotted number string instead of a chapter count.
            if (body.contains(" ac:name=\"hvautonumheadmacro\"")) {
                if (params.get("num-onlytitles").contains("false")) {
                    // Macro present; enable numbering
                    newBody = "<ac:structured-macro ac:name=\"hvautonumheadmacro\"><ac:parameter ac:name=\"num-format\">";
                    newBody += params.get("num-format") + "</ac:parameter><ac:parameter ac:name=\"starting-number\">";
                    newBody += nextpage_starting_number; //the starting number of the last header in this page
                    newBody += "</ac:parameter><ac:parameter ac:name=\"hv-autonum-enable\">true</ac:parameter><ac:parameter ac:name=\"hv-page-level\">";
                    newBody += Integer.toString(page_level);
                    newBody += "</ac:parameter><ac:parameter ac:name=\"num-level\">";
                    newBody += params.get("num-level");
                    newBody += "</ac:parameter><ac:rich-text-body>";
                    String regex = "<ac:structured-macro ac:name=\"hvautonumheadmacro\"(((?!ac:rich-text-body).)+)<ac:rich-text-body>";
                    newBody = body.replaceAll(regex, newBody);
                } else {    //num-onlytitles is true. This part disables numbering that is enabled.
                    newBody = "<ac:structured-macro ac:name=\"hvautonumheadmacro\"><ac:parameter ac:name=\"num-format\">";
                    newBody += params.get("num-format") + "</ac:parameter><ac:parameter ac:name=\"starting-number\">";
                    newBody += nextpage_starting_number; //the starting number of the last header in this page
                    newBody += "</ac:parameter><ac:parameter ac:name=\"hv-autonum-enable\">false</ac:parameter><ac:parameter ac:name=\"hv-page-level\">";
                    newBody += Integer.toString(page_level);
                    newBody += "</ac:parameter><ac:parameter ac:name=\"num-level\">";
                    newBody += params.get("num-level");
                    newBody += "</ac:parameter><ac:rich-text-body>";
                    String regex = "<ac:structured-macro ac:name=\"hvautonumheadmacro\"(((?!ac:rich-text-body).)+)<ac:rich-text-body>";
                    newBody = body.replaceAll(regex, newBody);
                }
            } else { //macro absent
                if (params.get("num-onlytitles").contains("false")) {
                    // Add the macro
                    newBody = "<ac:structured-macro ac:name=\"hvautonumheadmacro\"><ac:parameter ac:name=\"num-format\">";
                    newBody += params.get("num-format") + "</ac:parameter><ac:parameter ac:name=\"starting-number\">";
                    newBody += nextpage_starting_number; //the starting number of the last header in this page
                    newBody += "</ac:parameter><ac:parameter ac:name=\"hv-autonum-enable\">true</ac:parameter><ac:parameter ac:name=\"hv-page-level\">";
                    newBody += Integer.toString(page_level);
                    newBody += "</ac:parameter><ac:parameter ac:name=\"num-level\">";
                    newBody += params.get("num-level");
                    newBody += "</ac:parameter><ac:rich-text-body>";
                    newBody += body;
                    newBody += "</ac:rich-text-body></ac:structured-macro>";
                } else {    //macro absent , num-onlytitles is true
                    // Body stays unchanged.
                    newBody = body;
                }
            }

            if (!body.equals(newBody) || !title.equals(newTitle)) {
                try {
                    final Page original_page = (Page) page.clone();
                    page.setBodyAsString(newBody);
                    page.setTitle(newTitle);
                    // Position is set only when the page is being saved for a body or title
                    // change.
                    page.setPosition(page_position);
                    pageManager.saveContentEntity(page, original_page, null);
                } catch (Exception e) { }
            }

            String html = "";
            // The rendered newBody's last hv-head-number span replaces the incoming start. If no
            // span is found, the value carried in stays: start_num_page for the first sibling, or
            // the previous sibling's result.
            ConversionContext context = new DefaultConversionContext(page.toPageContext());
            try {
                html = xhtmlUtils.convertStorageToView(newBody, context);
            } catch (XMLStreamException e) {
                ;
            } catch (XhtmlException e) {
                ;
            }
            Pattern pattern = Pattern.compile("<span class=\"hv-head-number\">(.*?)?</span>", Pattern.DOTALL | Pattern.UNIX_LINES);  //The number in the span appears at the last header on the page.
            Matcher matcher = pattern.matcher(html);

            while (matcher.find()) {
                nextpage_starting_number = matcher.group(1);
                page_is_blank = false;
            }

            params.put("starting-number", start_num_page);
            params.put("hv-page-level", Integer.toString(page_level));

            int[] heading_count = assign_heading_count(nextpage_starting_number);
            nextpage_title_number = "";     //this is the starting number of the first header in this page.
            nextpage_starting_number = "";  //this is the starting number of the last header in this page that will be used as start_page_number for the child pages.
            nextsamelevelpage_title_number = ""; //this is the starting number of this page in the same level.

            int level_of_numbering = 4;
            try {
                level_of_numbering = Integer.valueOf(params.get("num-level"));
            } catch (NumberFormatException e) {
                level_of_numbering = 4;
            }
            for (int i = 0; i < Math.min(level_of_numbering, heading_count.length); i++) {
                if (i > 1) {
                    nextpage_starting_number += ".";
                }
                if (i == page_level) {  //current page level
                    if (i > 1) {
                        nextpage_title_number += ".";
                    }
                    nextpage_title_number += Integer.toString(heading_count[i] + 1);    //this will be used if at start of the page and this page has a header with the same level.
                }
                if (i < page_level) {
                    if (i > 1) {
                        nextpage_title_number += ".";
                        nextsamelevelpage_title_number += ".";
                    }
                    nextpage_title_number += decimal_alphabetic.generate_head_number(heading_count, (i + 1));       //this is used if at start of page and this page has a header with a higher level.
                    if (i == (page_level - 1)) { //use the + 1 part if at the start of next page on the same level
                        nextsamelevelpage_title_number += Integer.toString(heading_count[i] + 1);
                    } else {
                        nextsamelevelpage_title_number += decimal_alphabetic.generate_head_number(heading_count, (i + 1));
                    }
                }
                nextpage_starting_number += Integer.toString(heading_count[i]);
                if (i == 0) {
                    nextpage_title_number += ".";
                    nextpage_starting_number += ".";
                    nextsamelevelpage_title_number += ".";
                }
            }
            // now for child pages
            if ((params.get("num-titles").contains("true")) || (params.get("num-onlytitles").contains("true"))) {
                nextpage_starting_number = nextpage_title_number;
            }

            // Recursion goes depth-first into this page's children one level deeper. The number
            // they return becomes the start for the next sibling.
            nextpage_starting_number = updateNumberedHeadingOfChildPages(params, nextpage_starting_number, nextpage_title_number, page.getSortedChildren(), page_level + 1);
            // The next sibling's title uses the same-level number. So after a page whose last
            // level-2 heading was 4, the next sibling is titled with 5 in that slot.
            nextpage_title_number = nextsamelevelpage_title_number;
            // With title numbering, the next sibling also starts its headings from that title
            // number instead of from the subtree's result.
            if ((params.get("num-titles").contains("true")) || (params.get("num-onlytitles").contains("true"))) {
                nextpage_starting_number = nextpage_title_number;
            }
            page_position++;
        }
        // Returns the start left after the final sibling, or start_num_page unchanged when the
        // list is empty or every child is excluded.
        return nextpage_starting_number;
    }

    /**
     * Undoes numbering for a list of siblings and their subtrees. Titles lose their number prefix
     * only when a title flag is set. Each body holding the numbering macro either loses the macro
     * wrapper or gets its enable parameter set to false. Excluded pages and their subtrees are
     * left untouched.
     */
    public void removeNumberedHeadings(List<Page> pages, Map<String, String> params) {
        String excludedPages = params.get("excluded_pages");
        excludedPages += ","; //Append comma at the end for the search to happen correctly.
        String title_prev_regex;
        String title_regex;
        if (params.get("num-format").contains("Alpha")) {
            title_prev_regex = "^[\\d|\\.]+ ";
            title_regex = "^[A-Z]\\.[\\d|\\.]* ";
        } else {
            title_prev_regex = "^[A-Z]\\.[\\d|\\.]* ";
            title_regex = "^[\\d|\\.]+ ";
        }
        int page_position = 1;
        for (Page page : pages) {
            String body = page.getBodyAsString();
            String newBody = "";
            String title = page.getTitle();
            String newTitle = title;
            // Both prefix forms are stripped, as in the numbering walkers, but only when the
            // posted flags say titles were numbered.
            if ((params.get("num-titles").contains("true")) || (params.get("num-onlytitles").contains("true"))) {
                newTitle = newTitle.replaceAll(title_prev_regex, "");
                newTitle = newTitle.replaceAll(title_regex, "");
            }

            // Checked after the new title is computed but before any save, so excluded pages keep
            // their prefix.
            if (Arrays.asList(excludedPages.split("\\s*,\\s*")).contains(title)) {
                continue;
            }
            if (body.contains("ac:name=\"hvautonumheadmacro\"")) {
                String regex;
                int lastIndex = body.lastIndexOf("</ac:rich-text-body></ac:structured-macro>");
                // Case 1: the macro wraps the whole body. Its opening through the first rich-text
                // body tag and the last closing pair are cut, leaving the inner content.
                if (body.startsWith("<ac:structured-macro ac:name=\"hvautonumheadmacro\"") &&
                        body.endsWith("</ac:rich-text-body></ac:structured-macro>") && lastIndex > 0
                        ) { //Remove the macro
                    regex = "<ac:structured-macro ac:name=\"hvautonumheadmacro\"(((?!ac:rich-text-body).)+)<ac:rich-text-body>";
                    newBody = body.replaceFirst(regex, "");
                    lastIndex = newBody.lastIndexOf("</ac:rich-text-body></ac:structured-macro>");
                    // lastIndex is found again on the shortened body because replaceFirst shifted
                    // the text.
                    newBody = newBody.substring(0, lastIndex);
                } else if (body.indexOf("<ac:rich-text-body>") > body.indexOf("ac:name=\"hvautonumheadmacro\"")) {                                 //No need for searching the rich text body if it is not in the structured macro
                    //Find out if the macro has the rich text body. If yes, disable autonum in the macro.
                    int richTextIndex = body.indexOf("<ac:rich-text-body>");
                    // Case 2 pairs nested rich-text bodies. Each search resumes 20 characters on,
                    // past the 19-character opening tag or the 20-character closing tag. Both
                    // pointers step forward while another opening comes before the current
                    // closing.
                    int nextRichTextIndex = body.indexOf("<ac:rich-text-body>", richTextIndex + 20);
                    int richTextEndIndex = body.indexOf("</ac:rich-text-body>", richTextIndex + 20);
                    while (nextRichTextIndex != -1 && richTextEndIndex > nextRichTextIndex) {
                        // the autonum-macro is a contained inside the rich text body of another macro
                        nextRichTextIndex = body.indexOf("<ac:rich-text-body>", nextRichTextIndex + 20);
                        richTextEndIndex = body.indexOf("</ac:rich-text-body>", richTextEndIndex + 20);
                    }

                    // The macro is unwrapped only when the paired closing tag is the one in the
                    // final closing pair and no further rich-text body opens. Otherwise the macro
                    // is kept and disabled.
                    if (richTextEndIndex == body.lastIndexOf("</ac:rich-text-body></ac:structured-macro>") && nextRichTextIndex == -1) {
                        //need to check if the body has ended. Bracket imbalance will cause some wrong deletions.
                        //gives the case when macro is the only one or when last element
                        regex = "<ac:structured-macro ac:name=\"hvautonumheadmacro\"(((?!ac:rich-text-body).)+)<ac:rich-text-body>";
                        newBody = body.replaceFirst(regex, "");
                        lastIndex = newBody.lastIndexOf("</ac:rich-text-body></ac:structured-macro>");
                        String textAfterMacro = "";
                        // 42 is the length of the closing pair: 20 for the rich-text end tag plus
                        // 22 for the macro end tag. So the substring starts right after the pair.
                        if (newBody.length() > (lastIndex + 42)) {
                            // there are elements after autonum.
                            textAfterMacro = newBody.substring(lastIndex + 42);
                        }
                        // Content before the macro survives because replaceFirst removes only the
                        // opening part. The closing pair is cut here and any content after it is
                        // added back.
                        newBody = newBody.substring(0, lastIndex);
                        newBody += textAfterMacro;
                    } else {
                        // Disabling turns every true enable value into false. When that parameter
                        // is absent, it is inserted before each hv-page-level parameter, so a
                        // macro lacking both is left unchanged.
                        if (body.contains("\"hv-autonum-enable\">")) {
                            //enable-auto-numhead = true
                            newBody = body.replace("hv-autonum-enable\">true", "hv-autonum-enable\">false");
                        } else {
                            // Unable to find paramter in order
                            newBody = body.replace("<ac:parameter ac:name=\"hv-page-level\"", "<ac:parameter ac:name=\"hv-autonum-enable\">false</ac:parameter><ac:parameter ac:name=\"hv-page-level\"");
                        }
                    }

                } else if (body.contains("\"hv-autonum-enable\">")) {
                    //enable-auto-numhead = true
                    newBody = body.replace("hv-autonum-enable\">true", "hv-autonum-enable\">false");
                } else {
                    // Unable to find paramter in order
                    newBody = body.replace("<ac:parameter ac:name=\"hv-page-level\"", "<ac:parameter ac:name=\"hv-autonum-enable\">false</ac:parameter><ac:parameter ac:name=\"hv-page-level\"");
                }
            } else {
                newBody = body;
            }

            if (!body.equals(newBody) || !title.equals(newTitle)) {
                try {
                    final Page original_page = (Page) page.clone();
                    page.setBodyAsString(newBody);
                    page.setTitle(newTitle);
                    page.setPosition(page_position);
                    pageManager.saveContentEntity(page, original_page, null);
                } catch (Exception e) { }
            }

            //send child pages
            removeNumberedHeadings(page.getSortedChildren(), params);
            // Position counts only non-excluded siblings, as in the child numbering walker.
            page_position++;
        }
    }

    /**
     * Parses a dotted number such as "B.3.1" into six counters, [2,3,1,0,0,0] here; null or blank
     * input gives all zeros. A digit part is read as an integer, a leading minus allowed. A part
     * starting with a letter maps A to 1, B to 2 and so on, and a second letter adds its own
     * position, so "AB" gives 1 + 2 = 3. A part like "3a" stays 0, and parts past the sixth are
     * ignored.
     */
    public int[] assign_heading_count(String start_with) {
        int[] starting_number = new int[6];
        for (int i = 0; i < starting_number.length; i++) {
            starting_number[i] = 0;
        }
        if (start_with == null || start_with.trim().isEmpty()) {
            //return zeros
        } else {
            start_with = start_with.trim();
            String[] parts = start_with.split("\\.");
            for (int i = 0; i < Math.min(parts.length, starting_number.length); i++) {
                if (isInteger(parts[i])) {
                    try {
                        // A digit string too large for int passes isInteger, fails here and leaves
                        // its slot at 0.
                        starting_number[i] = Integer.valueOf(parts[i]);
                    } catch (NumberFormatException e) {
                    }
                }
                if (!parts[i].isEmpty() && Character.isLetter(parts[i].charAt(0))) {
                    // Uppercasing with the English locale keeps the letter mapping independent of
                    // the server's default locale.
                    char character = parts[i].substring(0, 1).toUpperCase(Locale.ENGLISH).charAt(0);
                    int ascii = character;
                    starting_number[i] = ascii - 64;    //'A' maps to 1, 'B' to 2 and so on
                    if (parts[i].length() > 1 && Character.isLetter(parts[i].charAt(1))) {
                        // A second letter adds its own position to the count.
                        character = parts[i].substring(1, 2).toUpperCase(Locale.ENGLISH).charAt(0);
                        ascii = character;
                        starting_number[i] += (ascii - 64 );
                    }
                }
            }
        }
        return Arrays.copyOf(starting_number, starting_number.length);
    }

    /**
     * Escapes the five XML special characters so a value can go into macro parameter text; "A<B"
     * becomes "A&lt;B". value must not be null.
     */
    private static String escapeXml(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Accepts an optional leading minus followed by characters that Character.digit reads as
     * base-10 digits. "" and "-" are rejected, and length is not limited, so overflow is left to
     * the caller's parse.
     */
    public boolean isInteger(String str) {
        if (str.isEmpty()) return false;
        for (int i = 0; i < str.length(); i++) {
            if (i == 0 && str.charAt(i) == '-') {
                if (str.length() == 1) return false;
                else continue;
            }
            if (Character.digit(str.charAt(i), 10) < 0) return false;
        }
        return true;
    }

    /**
     * Runs storage markup through an XSL stylesheet loaded from the classpath. It wraps the
     * content in an html root and renames the structured-macro tags and the hvautonumheadmacro
     * name attribute from ac: to ac_. It parses the result with AutoNumEntityResolver as entity
     * resolver and transforms it, then strips the wrapper and restores the names. Other ac: markup
     * passes through unrenamed.
     */
    private String transform(String htmlContent, String xslResource) {
        StringWriter outWriter = new StringWriter();
        // A single root lets fragments with several top-level elements parse as one document.
        htmlContent = "<html xmlns:html=\"http://www.w3.org/1999/xhtml\">" + htmlContent + "</html>";

        htmlContent = htmlContent.replaceAll("<ac:structured-macro ", "<ac_structured-macro ");
        htmlContent = htmlContent.replaceAll("</ac:structured-macro>", "</ac_structured-macro>");
        htmlContent = htmlContent.replaceAll("ac:name=\"hvautonumheadmacro\"", "ac_name=\"hvautonumheadmacro\"");

        try {

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbFactory.newDocumentBuilder();
            db.setEntityResolver(new AutoNumEntityResolver());


            StringReader xhtmlSR = new StringReader(htmlContent);
            // Parse or transform failures are logged, and the method then returns whatever was
            // written, which is an empty string when parsing fails.
            Document doc = db.parse(new InputSource(xhtmlSR));

            // The transform is given the root element rather than the Document node.
            Source xmlSource = new DOMSource(doc.getDocumentElement());
            InputStream xsl_is = getClass().getResourceAsStream(xslResource);
            Source xsltSource = new StreamSource(xsl_is);
            Result result = new StreamResult(outWriter);

            TransformerFactory transFact = TransformerFactory.newInstance();
            Transformer trans = transFact.newTransformer(xsltSource);


            trans.transform(xmlSource, result);

        } catch (TransformerConfigurationException e) {
            LOG.error("transform()", e);
        } catch (TransformerException e) {
            LOG.error("transform()", e);
        } catch (FileNotFoundException e) {
            LOG.error("transform()", e);
        } catch (IOException e) {
            LOG.error("transform()", e);
        } catch (ParserConfigurationException e) {
            LOG.error("transform()", e);
        } catch (SAXException e) {
            LOG.error("transform()", e);
        } finally {
            LOG.debug("XSL File is: " + xslResource);
        }

        htmlContent = outWriter.toString();
        htmlContent = htmlContent.replaceAll("<html xmlns:html=\"http://www.w3.org/1999/xhtml\">", "");
        htmlContent = htmlContent.replaceAll("</html>", "");
        // Renaming back must mirror the three replacements made before parsing.
        htmlContent = htmlContent.replaceAll("<ac_structured-macro ", "<ac:structured-macro ");
        htmlContent = htmlContent.replaceAll("</ac_structured-macro>", "</ac:structured-macro>");
        htmlContent = htmlContent.replaceAll("ac_name=\"hvautonumheadmacro\"", "ac:name=\"hvautonumheadmacro\"");

        return htmlContent;
    }

    /**
     * Returns an empty JSON object, "{}", whatever the state.
     */
    @GET
    @Path("/autonumconfig/status")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response Status() {
        JSONObject obj = new JSONObject();

        return Response.ok(obj.toString()).build();
    }

    /**
     * Hands out a random identifier: a UUID's 36-character text with its four dashes removed,
     * leaving 32 hex digits.
     */
    @GET
    @Path("/unique")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Response getUniqueId() {
        return Response.ok(new UniqueId(this.generateUniqueId())).build();
    }

    private String generateUniqueId() {
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * Mails the given HTML message to the caller and logs, rather than throws, any failure to
     * queue it. The sender becomes "no-reply" followed by the user's email from the "@" on, and is
     * used only when the mail item has no from address of its own. user and its email must be
     * non-null.
     */
    private void licenseError(final String msg, UserProfile user, String spaceKey) {
        String smtp_from = user.getEmail();
        if (smtp_from.contains("@")) {
            smtp_from = smtp_from.substring(smtp_from.indexOf("@"));
            smtp_from = "no-reply" + smtp_from;
        }

        try {
            ConfluenceMailQueueItem autonumheadmail =
                    new ConfluenceMailQueueItem(user.getEmail(), "Auto Numbered Heading for Space", msg.toString(),
                            "text/html");
            autonumheadmail.setFromName("Confluence Wiki");
            if (autonumheadmail.getFromAddress() == null || autonumheadmail.getFromAddress().isEmpty()) {
                autonumheadmail.setFromAddress(smtp_from);
            }

            // The intersection cast makes the lambda Serializable as well as a Task. Sending
            // happens when the task manager runs the "mail" queue, not during this request.
            this.taskManager.addTask("mail", (Task & Serializable) () -> autonumheadmail.send());
            LOG.debug("Auto numbered heading Mail Sending Done");
        } catch (Exception e) {
            LOG.error("ERROR:Auto Numbered Heading:Error in sending mail", e);

        }

    }


    /**
     * These setters let services be wired after construction. Three of them fill fields that no
     * constructor sets.
     */
    public void setBandanaManager(BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
        LOG.debug("BandanaManager: " + this.bandanaManager);
    }

    public void setxhtmlContent(XhtmlContent xhtmlcontent) {
        this.xhtmlUtils = xhtmlcontent;
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
        LOG.debug("PageManager: " + this.pageManager);
    }

    public void setAttachmentManager(AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
        LOG.debug("AttachmentManager: " + this.attachmentManager);
    }

    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
        LOG.debug("SpaceManager: " + this.spaceManager);
    }

    public void setPluginLicenseManager(PluginLicenseManager plm) {
        this.pluginLicenseManager = plm;
        LOG.debug("PluginLicenseManager: " + this.pluginLicenseManager);
    }

    public void setImportExportManager(ImportExportManager iem) {
        this.importExportManager = iem;
        LOG.debug("ImportExportManager: " + this.importExportManager);
    }

    public void setApplicationProperties(ApplicationProperties ap) {
        this.applicationProperties = ap;
        LOG.debug("ApplicationProperties: " + this.applicationProperties);
    }

    public void setGateKeeper(GateKeeper gateKeeper) {
        this.gateKeeper = gateKeeper;
        LOG.debug("GateKeeper: " + this.gateKeeper);
    }

    public void setMultiQueueTaskManager(MultiQueueTaskManager taskManager) {
        this.taskManager = taskManager;
        LOG.debug("TaskManager: " + this.taskManager);
    }

    public void setUserManager(UserManager um) {
        this.userManager = um;
        LOG.debug("UserManager: " + this.userManager);
    }
}
