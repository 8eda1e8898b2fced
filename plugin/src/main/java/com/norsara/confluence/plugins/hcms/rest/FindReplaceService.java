/*
 * Exposes REST endpoints that search the pages under a chosen Confluence page for a literal term
 * and replace it there. A find request checks the plugin license, then walks the page tree from a
 * root page depth first, building a nested JSON tree of titles, ids and match counts. A replace
 * request rewrites matching page bodies or titles, saves each changed page, gathers an HTML
 * summary with a snippet per replacement and queues it as mail to the caller. The replace step
 * reports counts only as text in that summary, so the caller re-parses the text to total them. Two
 * settings, permission level and notify flag, are read from global plugin settings, then from
 * Bandana, then from defaults.
 */
package com.norsara.confluence.plugins.hcms.rest;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.importexport.ImportExportManager;
import com.atlassian.confluence.mail.template.ConfluenceMailQueueItem;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.GateKeeper;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.core.task.Task;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.Serializable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component and JAX-RS resource rooted at "/book"; every endpoint path below is relative to
 * it.
 */
@Component
@Path ("/book")
public class FindReplaceService
{
    // Shared by every endpoint; most failures are logged here and never reach the HTTP client.
    private static final Logger LOG = LoggerFactory.getLogger (FindReplaceService.class);
    // Page lookup and saving of rewritten content both go through this manager.
    private PageManager pageManager;
    private PermissionManager permissionManager;
    private SpaceManager spaceManager;
    private ApplicationProperties applicationProperties;
    // Summary and license mails are queued on its "mail" queue, not sent inline, so a mail failure
    // cannot undo page saves.
    private MultiQueueTaskManager taskManager;
    private UserManager userManager;
    private PluginLicenseManager pluginLicenseManager;
    private PluginSettingsFactory pluginSettingsFactory;
    // Fallback store for the two settings when the global plugin settings hold no value.
    private BandanaManager bandanaManager;
    private AttachmentManager attachmentManager;
    private ImportExportManager importExportManager;
    private GateKeeper gateKeeper;

    // Used for Spring wiring with nine imported services; the attachment, import/export and
    // gatekeeper fields stay null unless their setters are called.
    @Autowired
    public FindReplaceService(
            @ComponentImport PageManager pageManager,
            @ComponentImport PermissionManager permissionManager,
            @ComponentImport SpaceManager spaceManager,
            @ComponentImport ApplicationProperties applicationProperties,
            @ComponentImport MultiQueueTaskManager taskManager,
            @ComponentImport UserManager userManager,
            @ComponentImport PluginLicenseManager pluginLicenseManager,
            @ComponentImport BandanaManager bandanaManager,
            @ComponentImport PluginSettingsFactory pluginSettingsFactory)
    {
        // Each argument is stored as-is, and no null check is made on any of them.
        this.pageManager = pageManager;
        this.permissionManager=permissionManager;
        this.spaceManager=spaceManager;
        this.applicationProperties=applicationProperties;
        this.taskManager=taskManager;
        this.userManager=userManager;
        this.pluginLicenseManager=pluginLicenseManager;          
        this.pluginSettingsFactory=pluginSettingsFactory;
        this.bandanaManager=bandanaManager;

    }

    // No-arg form that looks up the same nine services through OsgiServices, for when the
    // framework builds the resource itself.
    public FindReplaceService()
    {
        this.pageManager = OsgiServices.importOsgiService (PageManager.class);
        this.permissionManager= OsgiServices.importOsgiService (PermissionManager.class);
        this.spaceManager= OsgiServices.importOsgiService (SpaceManager.class);
        this.applicationProperties= OsgiServices.importOsgiService (ApplicationProperties.class);
        this.taskManager= OsgiServices.importOsgiService (MultiQueueTaskManager.class);
        this.userManager= OsgiServices.importOsgiService (UserManager.class);
        this.pluginLicenseManager= OsgiServices.importOsgiService(PluginLicenseManager.class);        
        this.pluginSettingsFactory=OsgiServices.importOsgiService (PluginSettingsFactory.class);
        this.bandanaManager=OsgiServices.importOsgiService (BandanaManager.class);        
    }


    /** 
     * Post find request
     */

    @POST
    @Path ("/findrequest/post-for-spacekey-searchterm-options/")
    @Produces ({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)    
    public Response PostFindRequest (@FormParam("spacekey") String spaceKey,
            @FormParam("searchterm") String searchterm,
            @FormParam("options") String options,
            @FormParam("pageid") String pageId)
    {
        // Form-encoded variant; it delegates so the placeholder decoding, license check and tree
        // building stay in one place.
        LOG.debug ("Got the post find request. Getting status spacekey:searchterm:options " + spaceKey + ":" + searchterm+ ":" + options);    		    		
        return FindRequest (spaceKey, searchterm, options, pageId);
    }

    /*
     * Find the numer of occurrences in space and returns list of pages along with count 
     */
    @GET
    @Path ("/findrequest/for-spacekey-searchterm-options/{spacekey}/{searchterm}/{options}/{pageid}")
    @Produces ({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response FindRequest (@PathParam("spacekey") String spaceKey,
            @PathParam("searchterm") String searchterm,
            @PathParam("options") String options,
            @PathParam("pageid") String pageId)
    {
        // Builds the result tree for pageId and returns it as a JSON array holding one root node,
        // or a 400 on any thrown exception.
        LOG.debug ("Got the find request. Getting status spacekey:searchterm:options " + spaceKey + ":" + searchterm+ ":" + options);    		    		

        // Path segments cannot carry these characters, so the client sends placeholder words that
        // are turned back here; the replacement "\\\\" yields a single backslash.
        searchterm=searchterm.replaceAll("HIVE_FSLASH","/");
        searchterm=searchterm.replaceAll("HIVE_BSLASH","\\\\");
        searchterm=searchterm.replaceAll("HIVE_HASH","#");  
        searchterm=searchterm.replaceAll("HIVE_QMARK","?");
        searchterm=searchterm.replaceAll("HIVE_AMP","&");

        // Extract pageList starting pageId provided
        String pagelist="";
        // Stays empty on every error path; only the success path adds the root node.
        JSONArray hierArray=new JSONArray();
        try {
            // An unknown space key gives a null space and a NullPointerException, which the outer
            // catch turns into a 400.
            Space space =spaceManager.getSpace(spaceKey);
            Page homePage = space.getHomePage();
            // A non-numeric pageId throws NumberFormatException here, also ending as a 400.
            Page rootPage = pageManager.getPage(Long.parseLong(pageId));
            // Only direct children are read here; deeper levels are fetched recursively by
            // getChildren.
            List<Page> pageList=rootPage.getSortedChildren();
            JSONObject tree = new JSONObject();
            JSONArray pageArray = new JSONArray();
            JSONObject childObject=new JSONObject();
            // Without any license the request still returns 200, with a single node whose title
            // carries the message and whose id is "0000", so the tree UI shows it.
            if (!pluginLicenseManager.getLicense().isDefined())
            {
                String err="You does not have valid license for 'Find and Replace Utility' plugin. Please purchase or renew your license.";
                JSONObject treeObject = new JSONObject();
                treeObject.put("title", err);
                treeObject.put("id", "0000");
                treeObject.put("count", 0);
                treeObject.put("children", childObject);
                pageArray.put(treeObject);     
                pagelist=pageArray.toString();   
                return Response.ok (pagelist).build ();
            }                        
            // Safe to call get() only because isDefined() was checked just above.
            PluginLicense license = pluginLicenseManager.getLicense().get();
            // A license that exists but has an error gets the same pseudo node, id "00000", with
            // the error text appended to the title.
            if (license.getError().isDefined())
            {
                String err="You do not have valid license for 'Find and Replace Utility' plugin. Please purchase or renew your license.";
                err=err+"Error:"+license.getError().get().toString();
                JSONObject treeObject = new JSONObject();
                treeObject.put("title", err);
                treeObject.put("id", "00000");
                treeObject.put("count", 0);
                treeObject.put("children", childObject);
                pageArray.put(treeObject);     
                pagelist=pageArray.toString();
                return Response.ok (pagelist).build ();
            }
            // License checks come first, so an unlicensed caller sees the license message even for
            // a page they cannot view.
            if (!canView(rootPage)) return Response.status(Response.Status.FORBIDDEN).build();

            // All four boolean keys must be present; getBoolean throws JSONException on a missing
            // key, which is caught below and answered with 400.
            JSONObject optionObj=new JSONObject(options);
            boolean isCase=optionObj.getBoolean("option-ic");
            boolean isExactWord=optionObj.getBoolean("option-ew");
            boolean ishtmlContent=optionObj.getBoolean("option-sf");
            boolean isPageTitleOnly=optionObj.getBoolean("option-po");

            // Quoting first makes every character of the term literal, so the word boundaries and
            // flag added next stay real regex. Example: "a.b" with both options becomes
            // "(?i)\b\Qa.b\E\b".
            searchterm=Pattern.quote(searchterm);
            if (isExactWord) searchterm="\\b"+searchterm+"\\b";
            // The "option-ic" flag adds the inline (?i), making the match ignore case.
            if (isCase) searchterm="(?i)"+searchterm;

            // The root count is a string, prefixed "(Home Page) " for the space home page; child
            // counts below are plain integers.
            String homePageCount="";
            if (rootPage.isHomePage()) homePageCount="(Home Page) ";

            //Get page tree structure and add it to JSON array.
            tree.put("title", rootPage.getTitle());
            tree.put("id", rootPage.getId());
            // Counts matches in the root page itself using the same compiled term as every child.
            int pageCount=findResult(rootPage,searchterm,ishtmlContent,isPageTitleOnly);
            homePageCount=homePageCount+String.valueOf(pageCount);
            tree.put("count", homePageCount);                

            int count=0;
            // Children the caller cannot view are skipped, so neither they nor their subtrees
            // appear in the result.
            for (Page page : pageList)
            {
                if (!canView(page)) continue;
                int page_pos=count;
                if (page_pos==count) {
                    // Each visible child becomes a full subtree node built recursively.
                    childObject=getChildren(page,searchterm,ishtmlContent,isPageTitleOnly);
                    pageArray.put(childObject);
                }
                else {   
                    for (Page spage : pageList)
                    {
                        int spage_pos=spage.getPosition();
                        if (spage_pos==count) {
                            childObject=getChildren(spage,searchterm,ishtmlContent,isPageTitleOnly);
                            pageArray.put(childObject);
                        }
                    }    
                }  
                count=count+1;
            }                
            // Children go in document order of the sorted list under the root's "children" key.
            tree.put("children", pageArray);
            hierArray.put(tree);                
            LOG.debug("Find Result :" + pagelist);        
        } catch (JSONException e) {
            LOG.error("Find : Could not create pagelist JSON",e);
            return Response.status(Response.Status.BAD_REQUEST).build();
        } catch (Exception e1)
        {
            LOG.error("ERROR:FindRequest:", e1);
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        LOG.debug ("Find request complete . Sending page list");
        // Success sends the array built above, holding the single root node.
        return Response.ok (hierArray.toString()).build ();
    }	

    public JSONObject getChildren(Page page,String searchterm,boolean ishtmlContent,boolean isPageTitleOnly)
    {
        // Builds one node {title, id, count, children} for page and recurses into its visible
        // sorted children, depth first.
        JSONArray pageArray = new JSONArray();
        JSONObject tree = new JSONObject();        
        JSONObject childObject=new JSONObject();
        try {
            tree.put("title", page.getTitle());
            tree.put("id", page.getId());
            // Count of matches on this page alone; subtree totals are not summed here.
            int pageCount=findResult(page,searchterm,ishtmlContent,isPageTitleOnly);
            tree.put("count", pageCount);
            // Leaf pages still get an empty "children" array, set after this block.
            if (page.hasChildren())
            {
                List<Page> pageList=page.getSortedChildren();          
                int count=0;
                for (Page cpage : pageList)
                {
                    // Same view filter as the top level, applied at every depth.
                    if (!canView(cpage)) continue;
                    int page_pos=count;
                    if (page_pos==count) {
                        childObject=getChildren(cpage,searchterm,ishtmlContent,isPageTitleOnly);
                        pageArray.put(childObject);
                    }
                    else {   
                        for (Page spage : pageList)
                        {
                            int spage_pos=spage.getPosition();
                            if (spage_pos==count) {
                                childObject=getChildren(spage,searchterm,ishtmlContent,isPageTitleOnly);
                                pageArray.put(childObject);
                            }
                        }    
                    } 
                    count=count+1;
                }  
            }
            tree.put("children", pageArray);
        }
        catch (JSONException e)
        {
        }
        // A JSONException is swallowed, so a node may come back with only the keys set before the
        // failure.
        return tree;
    }

    /** 
     * Post request for replacement of search term 
     */

    @POST
    @Path ("/replacerequest/post-for-spacekey-searchterm-replaceterm-chapterids-options/")
    @Produces ({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response PostReplaceRequest (@FormParam("spacekey") String spaceKey,
            @FormParam("searchterm") String searchterm,
            @FormParam("replaceterm") String replaceterm,
            @FormParam("chapterids") String chapterList, 
            @FormParam("options") String options)
    {
        // Form-encoded variant of the replace request; it delegates to keep decoding and checks in
        // one place.
        LOG.debug ("Got the replace POST request. Getting status spacekey:searchterm:replaceterm:chapterids:options " + spaceKey + ":" + searchterm+":"+replaceterm+":"+chapterList+":"+options);    		    		
        return ReplaceRequest (spaceKey, searchterm, replaceterm, chapterList, options);
    }

    /*
     * Find the numer of occurrences in space and replace them with replace search term 
     */
    @POST
    @Path ("/replacerequest/for-spacekey-searchterm-replaceterm-chapterids-options/{spacekey}/{searchterm}/{replaceterm}/{chapterids}/{options}")
    @Produces ({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response ReplaceRequest (@PathParam("spacekey") String spaceKey,
            @PathParam("searchterm") String searchterm,
            @PathParam("replaceterm") String replaceterm,
            @PathParam("chapterids") String chapterList,
            @PathParam("options") String options)

    {
        // Runs the replacement for the selected pages and returns {"totalcount": n} with status
        // 200 in every handled case, including license failure.
        LOG.debug ("Got the replace request. Getting status spacekey:searchterm:replaceterm:chapterids:options " + spaceKey + ":" + searchterm+":"+replaceterm+":"+chapterList+":"+options);    		    		
        // Same placeholder decoding as the find request, applied to the search term.
        searchterm=searchterm.replaceAll("HIVE_FSLASH","/");
        searchterm=searchterm.replaceAll("HIVE_BSLASH","\\\\");
        searchterm=searchterm.replaceAll("HIVE_HASH","#");  
        searchterm=searchterm.replaceAll("HIVE_QMARK","?");
        searchterm=searchterm.replaceAll("HIVE_AMP","&");

        // The replacement text is decoded the same way; it is later passed through
        // quoteReplacement so "$" and "\" stay literal.
        replaceterm=replaceterm.replaceAll("HIVE_FSLASH","/");
        replaceterm=replaceterm.replaceAll("HIVE_BSLASH","\\\\");
        replaceterm=replaceterm.replaceAll("HIVE_HASH","#");  
        replaceterm=replaceterm.replaceAll("HIVE_QMARK","?");
        replaceterm=replaceterm.replaceAll("HIVE_AMP","&");
        JSONObject obj = new JSONObject ();
        // Resolves the calling user; the profile is needed for the summary mail address.
        String username = userManager.getRemoteUser().getUsername();
        UserProfile user = userManager.getUserProfile(username);

        // With no license the else branch at the end mails the message and returns a zero total.
        if (pluginLicenseManager.getLicense().isDefined())
        {

            PluginLicense license = pluginLicenseManager.getLicense().get();
            // A license with an error mails the error to the user and returns totalcount 0 without
            // touching any page.
            if (license.getError().isDefined())
            {
                String err="You do not have valid license for 'Find and Replace Utility' plugin. Please purchase or renew your license.";
                err=err+"Error:"+license.getError().get().toString();
                licenseError(err,user,spaceKey);
                try {
                    obj.put("totalcount",0);
                } catch (JSONException e) { }            	   
                return Response.ok (obj.toString()).build ();
            }

            try {
                // Sum over all processed pages of the counts parsed from each replaceResult
                // summary.
                int totalReplacement=0;             
                StringBuilder msg=new StringBuilder();
                // The ".text" class styles the snippet blocks that replaceResult emits, so this
                // style must stay in the mail body.
                msg.append("<style>"+
                        "  .text{"+
                        "padding:5px 5px 5px 10px;margin-bottom:4px;color:rgb(72,156,223);"+
                        "}"+
                        "  </style>");
                // Header shows the decoded search and replace terms before any regex quoting.
                msg.append("<h3 style=\"text-align:center;\">Find & Replace Summary</h3><br/>");
                msg.append("Spacekey : "+spaceKey+"<br/>Search Text : "+searchterm+"<br/>Replace Text : "+replaceterm);  
                // Plugin's own Bandana context, used only for fallback reads of the two settings.
                NorsaraFindReplaceBandanaContext bandanaContext = new NorsaraFindReplaceBandanaContext();
                PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();                
                String permLevelKey="__perm_level";
                String optionNotifyKey="__option_notify";          
                // Global plugin settings win; Bandana is consulted only when the global key is
                // absent.
                String perm_level=(String) globalSettings.get("com.norsara.findreplace:"+permLevelKey);              
                String option_notify=(String) globalSettings.get("com.norsara.findreplace:"+optionNotifyKey);
                if (option_notify==null) {
                    option_notify=(String)bandanaManager.getValue(bandanaContext,optionNotifyKey);
                    if (option_notify==null) option_notify="false";
                }

                // Defaults to "edit-perm-user", meaning edit rights alone allow replacement; any
                // value containing "admin-perm" also demands space admin rights.
                if (perm_level==null) {                   
                    perm_level=(String)bandanaManager.getValue(bandanaContext,permLevelKey);
                    if (perm_level==null) perm_level="edit-perm-user";
                }

                // Options are parsed as in the find request; a missing key throws and is logged by
                // the outer catch.
                JSONObject optionObj=new JSONObject(options);
                boolean isCase=optionObj.getBoolean("option-ic");
                boolean isExactWord=optionObj.getBoolean("option-ew");
                boolean ishtmlContent=optionObj.getBoolean("option-sf");
                boolean isPageTitleOnly=optionObj.getBoolean("option-po");

                // Same regex build order as the find request: quote, word boundaries, then the
                // case flag.
                searchterm=Pattern.quote(searchterm);       
                if (isExactWord) searchterm="\\b"+searchterm+"\\b";
                if (isCase) searchterm="(?i)"+searchterm;

                // When true, replaceResult recurses into every child of each processed page.
                boolean replace_for_all_subpages=false;
                Space space =spaceManager.getSpace(spaceKey);
                int index=0; 
                // Two chapter list formats: "replaceall_<pageId>" for a page and its subtree, or
                // page ids joined by "_".
                if (chapterList.contains("replaceall"))
                {
                    replace_for_all_subpages=true;
                    // Example: "replaceall_123" becomes "123" and then page id 123.
                    String page_id=chapterList.replace("replaceall_","");
                    long pageid=Long.parseLong(page_id.trim());
                    Page current_page=pageManager.getPage(pageid);
                    // For the home page the loop below runs over its direct children, each with
                    // its whole subtree; the home page itself is not rewritten.
                    if (current_page.isHomePage())
                    {                       
                        Page homePage = space.getHomePage();
                        // The summary index counts every child, including ones skipped for lack of
                        // permission.
                        for (Page page : homePage.getChildren()) {
                            index=index+1;                       
                            // Pages without edit rights get a zero line in the summary and are not
                            // touched.
                            if (!permissionManager.hasPermission((ConfluenceUserImpl)userManager.resolve (username),Permission.EDIT,page))
                            {
                                String p_url="<a href=\""+applicationProperties.getBaseUrl()+ page.getUrlPath() + "\">" + page.getTitle() + "</a>";
                                msg.append("<h4>"+index+". "+p_url+" : Total Replacements : 0  NO EDIT PERMISSION</h4>");
                                continue;
                            }
                            // With an admin-level setting the caller must also administer the
                            // space, checked per page.
                            if (perm_level.contains("admin-perm") && !permissionManager.hasPermission((ConfluenceUserImpl)userManager.resolve(username),Permission.ADMINISTER,space))
                            {
                                String p_url="<a href=\""+applicationProperties.getBaseUrl()+ page.getUrlPath() + "\">" + page.getTitle() + "</a>";
                                msg.append("<h4>"+index+". "+p_url+" : Total Replacements : 0  NO ADMIN PERMISSION (Site admin allowed replace only for space admins)</h4>");
                                continue;   
                            }
                            // Returns an HTML fragment whose "ReplacementCount : N<ol>" markers
                            // carry the counts for this page and each rewritten subpage.
                            String occurences=replaceResult(page,searchterm,replaceterm,ishtmlContent,isPageTitleOnly,replace_for_all_subpages);
                            int chapterReplaceCount=0;
                            // Counts exist only as text, so they are summed by regex. Example:
                            // markers 3 and 2 in one fragment give chapterReplaceCount 5. Entries
                            // for failed saves say "OccurencesCount" and are not counted.
                            if (occurences!=null && occurences.length()>0 && occurences.contains("ReplacementCount"))
                            {
                                Pattern p = Pattern.compile("ReplacementCount : (\\d+?)<ol>");
                                Matcher m = p.matcher(occurences);
                                while (m.find())
                                {
                                    chapterReplaceCount+=Integer.valueOf(m.group(1).trim());
                                }
                            }

                            // Each page gets a numbered heading with its link and total, followed
                            // by the per-occurrence list.
                            String page_url="<a href=\""+applicationProperties.getBaseUrl()+ page.getUrlPath() + "\">" + page.getTitle() + "</a>";
                            msg.append("<h4>"+index+". "+page_url+" : Total Replacements : "+chapterReplaceCount+"</h4>");
                            LOG.debug("PageTitle:Occurences:"+page.getTitle()+chapterReplaceCount);
                            msg.append("<ol>"+occurences+"</ol>"); 
                            totalReplacement=totalReplacement+chapterReplaceCount;
                        } 
                    }
                    else
                    {
                        // A single non-home page is processed once, with its subtree because
                        // replace_for_all_subpages is true.
                        index=index+1;
                        Page page=current_page;
                        // One combined check; the message chosen below depends only on the
                        // setting, not on which check failed.
                        if (!permissionManager.hasPermission((ConfluenceUserImpl)userManager.resolve(username),Permission.EDIT,page) || 
                                (perm_level.contains("admin-perm") && !permissionManager.hasPermission((ConfluenceUserImpl)userManager.resolve(username),Permission.ADMINISTER,space)))
                        {
                            if (perm_level.contains("admin-perm"))
                            {
                                String p_url="<a href=\""+applicationProperties.getBaseUrl()+ page.getUrlPath() + "\">" + page.getTitle() + "</a>";
                                msg.append("<h4>"+index+". "+p_url+" : Total Replacements : 0  NO ADMIN PERMISSION (Site admin allowed replace only for space admins)</h4>");
                            }
                            else {
                                String p_url="<a href=\""+applicationProperties.getBaseUrl()+ page.getUrlPath() + "\">" + page.getTitle() + "</a>";
                                msg.append("<h4>"+index+". "+p_url+" : Total Replacements : 0  NO EDIT PERMISSION</h4>");
                            }
                        }
                        else
                        {
                            // Same flow as the home page branch: rewrite, parse the markers,
                            // append the summary.
                            String occurences=replaceResult(page,searchterm,replaceterm,ishtmlContent,isPageTitleOnly,replace_for_all_subpages);
                            int chapterReplaceCount=0;
                            if (occurences!=null && occurences.length()>0 && occurences.contains("ReplacementCount"))
                            {
                                Pattern p = Pattern.compile("ReplacementCount : (\\d+?)<ol>");
                                Matcher m = p.matcher(occurences);
                                while (m.find())
                                {
                                    chapterReplaceCount+=Integer.valueOf(m.group(1).trim());
                                }
                            }
                            String page_url="<a href=\""+applicationProperties.getBaseUrl()+ page.getUrlPath() + "\">" + page.getTitle() + "</a>";
                            msg.append("<h4>"+index+". "+page_url+" : Total Replacements : "+chapterReplaceCount+"</h4>");
                            LOG.debug("PageTitle:Occurences:"+page.getTitle()+chapterReplaceCount);
                            msg.append("<ol>"+occurences+"</ol>"); 
                            totalReplacement=totalReplacement+chapterReplaceCount;
                        }                       
                    }                           
                }
                else
                {
                    // Example: "12_34_x" yields 12, 34 and "x"; "x" is skipped but still advances
                    // the index, so numbering follows the original list position.
                    for(String chapterid : chapterList.split ("_"))
                    {
                        index=index+1;	
                        // Only all-digit ids pass, so parseLong below cannot fail on format.
                        if (chapterid == null || chapterid.equals("") || !chapterid.matches("\\d+"))
                        {
                            LOG.debug("Replace : Cannot find page reference for chapter id :"+chapterid); 
                            continue;
                        }
                        long pageid=Long.parseLong(chapterid.trim());
                        // Listed pages are processed without their subpages, since
                        // replace_for_all_subpages stays false here.
                        Page page=pageManager.getPage(pageid);
                        if (!permissionManager.hasPermission((ConfluenceUserImpl)userManager.resolve(username),Permission.EDIT,page))
                        {
                            String p_url="<a href=\""+applicationProperties.getBaseUrl()+ page.getUrlPath() + "\">" + page.getTitle() + "</a>";
                            msg.append("<h4>"+index+". "+p_url+" : Total Replacements : 0  NO EDIT PERMISSION</h4>");
                            continue;
                        }
                        if (perm_level.contains("admin-perm") && !permissionManager.hasPermission((ConfluenceUserImpl)userManager.resolve(username),Permission.ADMINISTER,space))
                        {
                            String p_url="<a href=\""+applicationProperties.getBaseUrl()+ page.getUrlPath() + "\">" + page.getTitle() + "</a>";
                            msg.append("<h4>"+index+". "+p_url+" : Total Replacements : 0  NO ADMIN PERMISSION (Site admin allowed replace only for space admins)</h4>");
                            continue;
                        }
                        String occurences=replaceResult(page,searchterm,replaceterm,ishtmlContent,isPageTitleOnly,replace_for_all_subpages);
                        int chapterReplaceCount=0;
                        if (occurences!=null && occurences.length()>0 && occurences.contains("ReplacementCount"))
                        {
                            Pattern p = Pattern.compile("ReplacementCount : (\\d+?)<ol>");
                            Matcher m = p.matcher(occurences);
                            while (m.find())
                            {
                                chapterReplaceCount+=Integer.valueOf(m.group(1).trim());
                            }
                        }
                        String page_url="<a href=\""+applicationProperties.getBaseUrl()+ page.getUrlPath() + "\">" + page.getTitle() + "</a>";
                        msg.append("<h4>"+index+". "+page_url+" : Total Replacements : "+chapterReplaceCount+"</h4>");
                        LOG.debug("PageTitle:Occurences:"+page.getTitle()+chapterReplaceCount);
                        msg.append("<ol>"+occurences+"</ol>"); 
                        totalReplacement=totalReplacement+chapterReplaceCount;
                    }
                }               
                // Set only after all pages finish; an exception earlier leaves obj empty and the
                // response body is "{}".
                obj.put("totalcount",totalReplacement);
                LOG.debug("Replace : Total Replacement "+totalReplacement);
              
                // Keeps the text from "@" onward and prefixes "no-reply"; a value without "@" is
                // kept as it is.
                String smtp_from=user.getEmail();
                if (smtp_from.contains("@")) {
                    smtp_from=smtp_from.substring(smtp_from.indexOf("@"));
                    smtp_from="no-reply"+smtp_from;
                }
                try {
                    // Sent to the caller's own address, with the summary as the HTML body.
                    final ConfluenceMailQueueItem findreplacemail = new ConfluenceMailQueueItem (user.getEmail (),"Confluence Find and Replace Summary ["+spaceKey+"]",msg.toString(),"text/html");
                    // The summary is queued only while the notify setting contains "false".
                    if (option_notify.contains("false"))
                    taskManager.addTask("mail", (Task & Serializable) () -> findreplacemail.send());       
                    LOG.debug("Find Replace Mail Sending Done");
                   } catch (Exception e) {               
                        // On failure the mail is rebuilt with a default sender name and address
                        // and queued anyway, without the notify check.
                        final ConfluenceMailQueueItem findreplacemail = new ConfluenceMailQueueItem (user.getEmail (),"Confluence Find and Replace Summary ["+spaceKey+"]",msg.toString(),"text/html");       
                        if (findreplacemail.getFromName()==null || findreplacemail.getFromName().isEmpty()) findreplacemail.setFromName("Confluence Wiki");
                        if (findreplacemail.getFromAddress()==null || findreplacemail.getFromAddress().isEmpty()) findreplacemail.setFromAddress(user.getEmail());
                        taskManager.addTask("mail", (Task & Serializable) () -> findreplacemail.send());        
                        LOG.error("ERROR:Replace:Error in sending mail",e);
                }  
            } catch (JSONException e) {
                // Errors are only logged; the response still returns 200 with whatever obj holds.
                LOG.error("Replace : Could not create pagelist JSON",e);
            } catch (Exception e1)
            {
                LOG.error("ERROR:ReplaceRequest", e1);
            }
            LOG.debug ("Replace operation complete .Sending page list");		         
            // Reached after any handled error too, so the client cannot tell partial failure from
            // success except by the total.
            return Response.ok (obj.toString()).build ();
        }
        else
        {
            // No license at all: the user is mailed and the response reports zero replacements.
            String err="You do not have valid license for 'Find and Replace Utility' plugin. Please purchase or renew your license.";
            licenseError(err,user,spaceKey);
            try {
                obj.put("totalcount",0);
            } catch (JSONException e) { }            	   
            return Response.ok (obj.toString()).build ();
        }

    }
    /*
     * find the result and return the occurence count
     */ 

    private int findResult(Page page,String searchText,boolean ishtmlContent,boolean isPageTitleOnly)
    {
        // Returns how many times searchText matches the page body, or the title in title-only
        // mode; errors are logged and give the count reached so far.
        int count=0;
        try
        {       
            String pageBody=page.getBodyAsString();
            // Title-only mode matches the title alone, ignoring the body.
            if (isPageTitleOnly) pageBody=page.getTitle();
            if (pageBody!="" && pageBody!=null)
            {
                // searchText is already a regex here: quoted, with optional boundaries and case
                // flag.
                Pattern p = Pattern.compile(searchText);
                Matcher m = p.matcher(pageBody);
                // With "option-sf" tags are stripped before matching. Example: "<p>cat</p>" is
                // searched as "cat". Tags containing "!" are kept, as the class excludes it.
                if (ishtmlContent) m = p.matcher(pageBody.replaceAll("<[^>!]*>",""));
                // Each find() resumes after the previous match, so overlapping occurrences count
                // once.
                while (m.find())
                {                    

                    count=count+1;
                }
            }
        }  
        catch (Exception e)
        {
            LOG.error("Error in find result for page "+page.getTitle(),e);
        }
        return count;

    }



    // Returns an empty JSON object.
    @GET
    @Path ("/findrequest/status")
    @Produces ({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response Status ()
    {
        JSONObject obj = new JSONObject ();
        return Response.ok (obj.toString()).build ();
    }

    /*
     * Get Find and Replace settings.
     */
    @GET
    @Path ("/settings/fetch")
    @Produces ({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response Settings ()
    {
        // Reports the effective settings using the same lookup chain and defaults as the replace
        // request, so the UI shows what replacement will enforce.
        JSONObject obj = new JSONObject ();
        NorsaraFindReplaceBandanaContext bandanaContext = new NorsaraFindReplaceBandanaContext();
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();                
        String permLevelKey="__perm_level";
        String optionNotifyKey="__option_notify";          
        // The key prefix here must match the one used by SettingsSave and ReplaceRequest, or saved
        // values would not be found.
        String perm_level=(String) globalSettings.get("com.norsara.findreplace:"+permLevelKey);              
        String option_notify=(String) globalSettings.get("com.norsara.findreplace:"+optionNotifyKey);
        if (perm_level==null) {                   
            perm_level=(String)bandanaManager.getValue(bandanaContext,permLevelKey);
            if (perm_level==null) perm_level="edit-perm-user";
        }
        if (option_notify==null) {
            option_notify=(String)bandanaManager.getValue(bandanaContext,optionNotifyKey);
            if (option_notify==null) option_notify="false";
        }

        // Output keys are "replace-perm-user" and "option-notify"; the settings form reads these
        // names.
        try {
            obj.put("replace-perm-user",perm_level);
            obj.put("option-notify",option_notify);            
        } catch (JSONException e) { }
        return Response.ok (obj.toString()).build ();
    }

    /*
     * Save Find and Replace settings.
     */
    @POST
    @Path ("/settings/save")
    @Produces ({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response SettingsSave(@FormParam("replace-perm-user") String permUser,
            @FormParam("user-perm") String user,
            @FormParam("option-notify") String option_notify,
            @FormParam("opt-notify") String opt_notify)
    {
        // Prints all four form fields to standard output.
        System.out.println("Replace:"+permUser+" User:"+user+" Notify:"+option_notify+" opt:"+opt_notify);
        // Only application administrators may change settings; others get 403 and nothing is
        // stored.
        if (!permissionManager.hasPermission((ConfluenceUserImpl)userManager.resolve(userManager.getRemoteUsername()),Permission.ADMINISTER,PermissionManager.TARGET_APPLICATION))
            return Response.status(Response.Status.FORBIDDEN).build();
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        String permLevelKey="__perm_level";
        String optionNotifyKey="__option_notify";          
        // The stored permission level comes from the "user-perm" field and the notify flag from
        // "opt-notify"; the other two fields are not stored.
        globalSettings.put("com.norsara.findreplace:"+permLevelKey,user);
        globalSettings.put("com.norsara.findreplace:"+optionNotifyKey, opt_notify);

        JSONObject obj = new JSONObject ();
        return Response.ok (obj.toString()).build ();
    }

    /*
     * Replace the occurrence and return the replace count 
     */ 
    private String replaceResult(Page page,String searchText,String replaceText,boolean ishtmlContent,boolean isPageTitleOnly,boolean replace_for_all_subpages)
    {
        // Rewrites one page, and with replace_for_all_subpages its subtree, returning an HTML list
        // fragment that lists each replacement with its following text.
        LOG.debug("Starting replacement in page: "+page.getTitle()+" HtmlContent: "+ishtmlContent+" PageTitleOnly: "+isPageTitleOnly);
        String mailContent="";
        try
        {       
            String occurencesText="";
            String pageBody=page.getBodyAsString();
            // Title-only mode makes the title both the text matched and the text written back.
            if (isPageTitleOnly) pageBody=page.getTitle();              
            if (pageBody!=null && pageBody!="")
            {
                Pattern p = Pattern.compile(searchText);
                // The matcher runs over the body again, not the tag-stripped form used for
                // counting, so find and replace counts can differ.
                Matcher m = p.matcher(page.getBodyAsString());
                if (isPageTitleOnly) m = p.matcher(page.getTitle());                  
                StringBuffer updatedPageBody = new StringBuffer();
                int count=0; 
                int startindex=0;               
                // appendReplacement copies the text before each match and then the replacement,
                // and appendTail adds the rest, so matches not replaced are copied back as-is.
                while (m.find())
                {                   
                    // Source mode: matches inside an HTML tag are left alone, so attribute values
                    // and tag names are not rewritten.
                    if (ishtmlContent)
                    {
                        int endindex=0;
                        if (pageBody.indexOf(m.group(),m.end())!=-1) endindex=pageBody.indexOf(m.group(),m.end());
                        else endindex=pageBody.length();
                        // Window from the end of the previous match to the next occurrence of the
                        // same text, or to the body end. Example: "cat" at 10 and 40 with
                        // startindex 0 gives substring(0, 40).
                        String pre = pageBody.substring(startindex, endindex);

                        // Skip matches that sit inside an HTML tag
                        if (pre.matches(".*?(<[^>!]*"+Pattern.quote(m.group())+".*>).*$"))
                        { 
                            // The matched text is written back unchanged, so in-tag matches are
                            // not counted.
                            m.appendReplacement(updatedPageBody, Matcher.quoteReplacement(m.group()));                            

                        }
                        else
                        {
                            // Replacement is quoted, so "$1" or backslashes in it are inserted
                            // literally.
                            m.appendReplacement(updatedPageBody, Matcher.quoteReplacement(replaceText));
                            count=count+1;
                            try {
                                int area=150; 
                                // Takes up to 150 characters after the match. Example: end 100 in
                                // a 180-character body gives substring(100, 180).
                                String surroundingText=pageBody.substring(m.end(),(pageBody.length()>=(m.end()+area)?(m.end()+area):pageBody.length()));
                                // The snippet is escaped so page markup shows as text in the HTML
                                // mail.
                                surroundingText=surroundingText.replaceAll("<","&lt;").replaceAll(">","&gt;");
                                surroundingText="<li><div class = \"text\"><span style=\"background-color:yellow\">"+m.group()+"</span>"+surroundingText+"</div></li>";
                                occurencesText=occurencesText+surroundingText;                                
                            }
                            catch (Exception e) {                                
                                LOG.error("Replace : Error in finding surrounding text");
                                LOG.error("ERROR:Replace:"+e.toString());
                            }
                        }
                        // The next window starts after this match.
                        startindex=m.end();                        
                    }
                    else
                    {
                        // Plain mode replaces every match the matcher finds.
                        m.appendReplacement(updatedPageBody, Matcher.quoteReplacement(replaceText));
                        count=count+1;
                        try {
                            int area=150; 
                            String surroundingText=pageBody.substring(m.end(),(pageBody.length()>=(m.end()+area)?(m.end()+area):pageBody.length()));
                            surroundingText=surroundingText.replaceAll("<","&lt;").replaceAll(">","&gt;");
                            surroundingText="<li><div class = \"text\"><span style=\"background-color:yellow\">"+m.group()+"</span>"+surroundingText+"</div></li>";
                            occurencesText=occurencesText+surroundingText;
                        }
                        catch (Exception e) {
                            LOG.error("Replace : Error in finding surrounding text");
                            LOG.error("ERROR:Replace:"+e.toString());
                        }
                    }	                    
                }
                // Needed so the text after the last match is kept in the rewritten content.
                m.appendTail(updatedPageBody);                

                // Edit rights are checked again here because the recursion reaches subpages the
                // caller never checked.
                if (count >0 && permissionManager.hasPermission((ConfluenceUserImpl)userManager.resolve(userManager.getRemoteUsername()),Permission.EDIT,page)) {
                    try
                    {
                        // Snapshot taken before mutating, passed to saveContentEntity as the
                        // previous version.
                        Page originalPage = (Page)page.clone();                    
                        if (isPageTitleOnly) page.setTitle(updatedPageBody.toString());
                        else page.setBodyAsString(updatedPageBody.toString());
                        LOG.debug("Now saving updated page content");
                        // The page is saved only when at least one replacement happened.
                        pageManager.saveContentEntity(page, originalPage, null);  	
                        LOG.debug("Replace Result : Page updated : " + page.getTitle() + " Total replace count : " + count);	    
                        String page_url="<a href=\""+applicationProperties.getBaseUrl()+ page.getUrlPath() + "\">" + page.getTitle() + "</a>";
                        // The "ReplacementCount : N<ol>" text is what ReplaceRequest parses;
                        // changing it breaks the totals.
                        mailContent="<li>"+page_url+" : ReplacementCount : "+count+"<ol>"+occurencesText+"</ol>";           
                    } catch (Throwable e)                  
                    {               
                        LOG.error("Error in updating page:"+page.getTitle(),e); 
                        String page_url="<a href=\""+applicationProperties.getBaseUrl()+ page.getUrlPath() + "\">" + page.getTitle() + "</a>";
                        // A failed save reports the count under a different label, so it is
                        // excluded from the totals.
                        mailContent="<li>"+page_url+" : OccurencesCount : "+count+"<ol><li>Error in updating the page during replacement process</ol>";                                              
                    }

                } 
            } // End Page body validation
            else
                LOG.debug("Page body is empty or null for page "+page.getTitle());

            // Runs whether or not this page had matches, so the whole subtree is visited.
            if (page.hasChildren() && replace_for_all_subpages)
            {
                // Children are wrapped in nested lists so their entries indent under this page in
                // the mail.
                mailContent=mailContent+"<ol><ol>";
                for (Page childPage: page.getChildren())
                {
                    String childContent=replaceResult(childPage,searchText,replaceText,ishtmlContent,isPageTitleOnly,replace_for_all_subpages);
                    mailContent=mailContent+childContent;
                }
                mailContent=mailContent+"</ol></ol>";                
            }

        }	
        catch (Exception e)
        {
            LOG.error("ERROR:ReplaceResult:",e);
        }

        // The closing tag is always added, even when nothing matched, so an unchanged page yields
        // just "</li>".
        mailContent=mailContent+"</li>";
        return mailContent.trim(); 
    }

    private boolean canView(Page page)
    {
        // View check for the calling user; used while building the find tree to hide pages.
        return permissionManager.hasPermission((ConfluenceUserImpl)userManager.resolve(userManager.getRemoteUsername()),Permission.VIEW,page);
    }

    private void licenseError(String msg,UserProfile user, String spaceKey)
    {
        // Queues a mail with the license message to the calling user; the sender address is
        // "no-reply" plus the text from the user's "@" onward.
        String smtp_from=user.getEmail();
        if (smtp_from.contains("@")) {
            smtp_from=smtp_from.substring(smtp_from.indexOf("@"));
            smtp_from="no-reply"+smtp_from;
        }
        try {
            final ConfluenceMailQueueItem findreplacemail = new ConfluenceMailQueueItem (user.getEmail (),"Find and Replace Summary ["+spaceKey+"]",msg.toString(),"text/html");
            
            // Sender name and address are filled only when the mail item has none set.
            if (findreplacemail.getFromName()==null || findreplacemail.getFromName().isEmpty()) findreplacemail.setFromName("Confluence Wiki");
            if (findreplacemail.getFromAddress()==null || findreplacemail.getFromAddress().isEmpty()) findreplacemail.setFromAddress(smtp_from);            
            // Queued on the same "mail" queue as the summary mail.
            taskManager.addTask("mail", (Task & Serializable) () -> findreplacemail.send());        
            LOG.debug("Find Replace Mail Sending Done");
           } catch (Exception e) {
                LOG.error("ERROR:Find replace report:Error in sending mail",e);
        }     

    }

    // Setter wiring, an alternative to the constructors; each setter just replaces the field.
    public void setBandanaManager (BandanaManager bandanaManager)
    {
        this.bandanaManager  = bandanaManager;
        LOG.debug ("BandanaManager: " + this.bandanaManager);
    }

    public void setPageManager (PageManager pageManager)
    {
        this.pageManager = pageManager;
        LOG.debug ("PageManager: " + this.pageManager);
    }

    // This field is set only through this setter.
    public void setAttachmentManager (AttachmentManager attachmentManager)
    {
        this.attachmentManager = attachmentManager;
        LOG.debug ("AttachmentManager: " + this.attachmentManager);
    }

    public void setPermissionManager (PermissionManager permissionManager)
    {
        this.permissionManager=permissionManager;
    }

    public void setSpaceManager (SpaceManager spaceManager)
    {
        this.spaceManager=spaceManager;
        LOG.debug ("SpaceManager: " + this.spaceManager);
    }

    public void setPluginLicenseManager (PluginLicenseManager pluginLicenseManager)
    {
        this.pluginLicenseManager=pluginLicenseManager;
        LOG.debug ("PluginLicenseManager: " + this.pluginLicenseManager);
    }

    // Also set only by its setter; neither constructor assigns it.
    public void setImportExportManager (ImportExportManager importExportManager)
    {
        this.importExportManager=importExportManager;
        LOG.debug ("ImportExportManager: " + this.importExportManager);	    
    }

    public void setApplicationProperties (ApplicationProperties applicationProperties)
    {
        this.applicationProperties=applicationProperties;
        LOG.debug ("ApplicationProperties: " + this.applicationProperties);	    
    }

    // Neither constructor assigns this field; only this setter does.
    public void setGateKeeper (GateKeeper gateKeeper)
    {
        this.gateKeeper=gateKeeper;
        LOG.debug ("GateKeeper: " + this.gateKeeper);	    
    }

    // Replacing this changes the queue used for both summary and license mails.
    public void setMultiQueueTaskManager (MultiQueueTaskManager taskManager)
    {
        this.taskManager=taskManager;
        LOG.debug ("TaskManager: " + this.taskManager);	    
    }

    public void setUserManager (UserManager userManager)
    {
        this.userManager=userManager;
        LOG.debug ("UserManager: " + this.userManager);	    
    }


}
