/*
 * Renders a named conditional section from another Confluence page inside the current one, keeping
 * only the marked parts that belong to the current space or to spaces mapped to it and deleting
 * the rest. There are two entry points. The wiki-renderer execute reads the section from a text
 * content property of the source page. The XHTML execute finds the matching section macro in the
 * source page's storage body, converts it to view HTML, substitutes space variables, records where
 * the section is used and subscribes the viewer to the source page. Both first check the plugin
 * license, resolve a SPACE:Title source and require view permission, then finish by removing empty
 * two-cell table rows and empty links.
 */
package com.norsara.confluence.plugins.hcms.macro;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import javax.xml.stream.XMLStreamException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements both the old BaseMacro and the XHTML Macro interface, so one class serves wiki markup
 * and storage-format pages; the two execute methods do not call each other.
 */
public class ConditionalMultiExcerptIncludeMacro extends BaseMacro implements Macro {
    private static Logger LOG = LoggerFactory.getLogger(ConditionalMultiExcerptIncludeMacro.class);
    private final PageManager pageManager;
    private final SpaceManager spaceManager;
    /**
     * Not final because setContentPropertyManager can replace it after construction; only the
     * wiki-renderer execute reads it.
     */
    private ContentPropertyManager contentPropertyManager;
    private Renderer renderer;
    private final BandanaManager bandanaManager;
    private final PluginLicenseManager pluginLicenseManager;
    private final XhtmlContent xhtmlUtils;
    private final UserManager userManager;
    private final NotificationManager notificationManager;
    private final PermissionManager permissionManager;

    /**
     * Takes every service from the caller and stores each argument as is.
     */
    public ConditionalMultiExcerptIncludeMacro(
        PageManager pageManager,
        SpaceManager spaceManager,
        ContentPropertyManager contentPropertyManager,
        XhtmlContent xhtmlUtils,
        BandanaManager bandanaManager,
        PluginLicenseManager pluginLicenseManager,
        Renderer renderer,
        UserManager userManager,
        NotificationManager notificationManager,
        PermissionManager permissionManager) {
          this.pageManager = pageManager;
          this.spaceManager = spaceManager;
          this.contentPropertyManager = contentPropertyManager;
          this.bandanaManager = bandanaManager;
          this.renderer = renderer;
          this.pluginLicenseManager = pluginLicenseManager;
          this.xhtmlUtils = xhtmlUtils;
          this.userManager = userManager;
          this.notificationManager = notificationManager;
          this.permissionManager = permissionManager;
        }
    /**
     * No-argument form that looks up each service in the OSGi registry with importOsgiService, so
     * the macro can be built without arguments.
     */
    public ConditionalMultiExcerptIncludeMacro() {
        this.pageManager = OsgiServices.importOsgiService(PageManager.class);
        this.bandanaManager = OsgiServices.importOsgiService(BandanaManager.class);
        this.spaceManager = OsgiServices.importOsgiService(SpaceManager.class);
        this.contentPropertyManager = OsgiServices.importOsgiService(ContentPropertyManager.class);
        this.xhtmlUtils = OsgiServices.importOsgiService(XhtmlContent.class);
        this.userManager = OsgiServices.importOsgiService(UserManager.class);
        this.notificationManager = OsgiServices.importOsgiService(NotificationManager.class);
        this.renderer = OsgiServices.importOsgiService(Renderer.class);
        this.pluginLicenseManager = OsgiServices.importOsgiService(PluginLicenseManager.class);
        this.permissionManager = OsgiServices.importOsgiService(PermissionManager.class);
    }

    /**
     * Reported to the wiki renderer as inline, while the XHTML side reports BLOCK output in
     * getOutputType.
     */
    @Override
    public boolean isInline() {
        return true;
    }

    //this macro does not support body text, hence return false
    @Override
    public boolean hasBody() {
        return false;
    }

    public RenderMode getBodyRenderMode() {
        // Support rendering of wiki and HTML markup inside nested macros
        return RenderMode.ALL;

    }

    public void setContentPropertyManager(ContentPropertyManager contentPropertyManager) {
        this.contentPropertyManager = contentPropertyManager;
    }

    /**
     * Wiki-renderer entry point: returns the stored section filtered for the current space, or an
     * empty string when source or conname is missing, the page is not found or the user cannot
     * view it.
     */
    @Override
    public String execute(Map params, String body, RenderContext renderContext) throws MacroException {
        // Parameters
        // •	conname – id of the conditional section as set with the Conditional MultiExcerpt macro
        // •	source – source page, as [space key:page name] or a page name in the current space, e.g. SUP:Test Page
        String result = "";
        // The cast assumes a page context; any other RenderContext raises ClassCastException here.
        PageContext conContext = (PageContext)renderContext;

        String spaceKey = conContext.getSpaceKey();

        // getLicense returns an optional; with no license at all this message is shown in place of
        // the content.
        if (!pluginLicenseManager.getLicense().isDefined()) {
            String err = "You does not have valid license for 'Conditional MultiExcerpt' plugin. Please purchase or renew your license.<br />";
            return err;
        }
        PluginLicense license = (PluginLicense) pluginLicenseManager.getLicense().get();
        // A license that exists but carries an error also blocks rendering, and the error text is
        // appended to the message.
        if (license.getError().isDefined()) {
            String err = "You does not have valid license for 'Conditional MultiExcerpt' plugin. Please purchase or renew your license.<br />";
            err = err + "Error:"+ ((LicenseError)license.getError().get()).toString();
           return err;
        }

        // Settings are read from the current space, not the source space, so marker filtering
        // follows where the section is displayed.
        ConfluenceBandanaContext cfc = new ConfluenceBandanaContext(spaceKey);
        String manualDir = spaceKey;

        // Space map: semicolon-separated entries parsed below, e.g. "DOC:SUP;DOC:KB" in space DOC
        // makes sections marked for SUP and KB visible here.
        String spaceMap = (String) bandanaManager.getValue(cfc, "norsara-cond-spacemap");
        String source = (String) params.get("source");
        if (source == null || source.equals("")) {
            return "";
        }
        // A bare title means a page in the current space: source "Test Page" in space DOC becomes
        // "DOC:Test Page".
        if (!source.contains(":")) {
            source = spaceKey + ":" + source;
        }
        String conditionName = (String) params.get("conname");
        // Only null returns early; an empty conname goes on to look up the property for an empty
        // name.
        if (conditionName == null){
            return "";
        }
        // All whitespace is removed before building the property key, so "My Cond" and "MyCond"
        // address the same stored section.
        conditionName = conditionName.replaceAll("\\s*","");
        // Split at the first colon only, so "SUP:A:B" gives space SUP and title "A:B".
        String sourceSpaceKey = source.substring(0, (source.indexOf(":")));
        String sourcePageTitle = source.substring(source.indexOf(":") + 1, source.length());

        ContentEntityObject page = pageManager.getPage(sourceSpaceKey, sourcePageTitle);
        // A missing page and a page the viewer may not see both render nothing, so the two cases
        // look alike to the reader.
        if (page == null || !canView(page)) {
            return "";
        }

        // The key is a fixed prefix followed by the stripped condition name; a missing property
        // gives an empty section.
        String mBody = this.contentPropertyManager.getTextProperty(page,"norsara.cme" + conditionName);

        if (mBody == null) {
            mBody = "";
        }
        result = mBody;
        if (page != null) {
            try {
                String manualdir = "";
                if(manualDir != null && !manualDir.isEmpty()) {
                    manualdir = manualDir;
                }

                // Pattern for leftover sections: it matches from KEY_ through the first _END and
                // removes everything between, but . stops at line breaks, so only spans on one
                // line are removed.
                String toHide = "KEY_(((?!_END).)+)_END";
                String toShow_s = "KEY_" + manualdir + "_ST";
                String toShow_e = "KEY_" + manualdir +"_END";
                String spacemap = "";

                if (spaceMap != null) {
                    spacemap = spaceMap;
                }

                String[] mappart = spacemap.split(";");

                // Current-space markers are deleted before toHide runs, leaving their content; in
                // the other order toHide would delete that content too. In space DOC, "KEY_DOC_ST
                // Hello KEY_DOC_END" becomes " Hello ".
                result = result.replaceAll(toShow_s, "");
                result = result.replaceAll(toShow_e, "");

                // Each map entry containing "DOC:" (DOC being the current space) has that prefix
                // removed, and the rest names another space whose markers are stripped too: entry
                // "DOC:SUP" unlocks KEY_SUP_ST and KEY_SUP_END.
                for(int i=0;i<=mappart.length-1;i++) {
                    if(mappart[i].contains(manualdir+":")){
                        toShow_s = mappart[i]; toShow_s = toShow_s.replaceAll(manualdir+":","");
                        toShow_e = "KEY_"+ toShow_s + "_END"; toShow_s = "KEY_" + toShow_s + "_ST";
                        result = result.replaceAll(toShow_s, "");
                        result = result.replaceAll(toShow_e, "");
                    }
                }

                // Every marker pair still present now belongs to a space not shown here, and its
                // one-line span is dropped: "KEY_KB_ST secret KEY_KB_END" disappears when KB is
                // not mapped.
                result = result.replaceAll(toHide, "");
            } catch (Exception e) {
                LOG.error("ConditionalMultiExcerptIncludeMacro xhtmlException:" + e.getMessage());
            }
        }

        // Detects a two-cell row whose cells hold only whitespace, an empty code element or an
        // empty em element; matches() needs the whole string and . excludes line breaks, so this
        // only fires on single-line output.
        if (result.matches(".*?<tr>\\s*<td (?!>).*>\\s*(<code>\\s*</code>)?\\s*(<em>\\s*</em>)?\\s*</td>\\s*<td(?!>).*>\\s*(<code>\\s*</code>)?\\s*(<em>\\s*</em>)?\\s*</td>\\s*</tr>.*")) {
            LOG.debug("Empty table row found.");
            // The removal pattern is stricter: no whitespace between tags and each td must carry
            // attributes, e.g. <tr><td class="x"> </td><td class="x"><code></code></td></tr> is
            // removed.
            result = result.replaceAll("<tr><td (((?!>).)+)>\\s*(<code>\\s*</code>)?\\s*(<em>\\s*</em>)?\\s*</td><td (((?!>).)+)>\\s*(<code>\\s*</code>)?\\s*(<em>\\s*</em>)?\\s*</td></tr>", "");
            //replace the table row with an empty string.
        }
        // Removes anchors that have an href but no content, such as <a href="#a1"></a>.
        result = result.replaceAll("<a href=(((?!>).)+)></a>", "");
        if (result == null || result.isEmpty()) {
            result = "";
        }

        return result;
    }


    /**
     * Resolves the remote user name to a user, casts it to ConfluenceUserImpl and asks whether
     * that user has VIEW on the page.
     */
    private boolean canView(ContentEntityObject page) {
        return permissionManager.hasPermission((ConfluenceUserImpl) userManager.resolve(userManager.getRemoteUsername()), Permission.VIEW, page);
    }

    /**
     * No body in storage format, matching hasBody above.
     */
    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }

    /**
     * XHTML entry point: scans the source page for section macros whose conname matches and
     * renders the match after marker filtering and variable substitution; a missing source,
     * conname, page or permission gives an empty string.
     */
    @Override
    public String execute(Map<String, String> params, String body, final ConversionContext conversionContext) throws MacroExecutionException {
        // One-element array so the anonymous MacroDefinitionHandler below can assign the result,
        // which a plain local variable would not allow.
        final String[] result = new String[1];
        result[0] = "";

        String spaceKey = conversionContext.getSpaceKey();

        String ss_whereused_key = "";
        if (!pluginLicenseManager.getLicense().isDefined()) {
            String err = "You does not have valid license for 'Conditional MultiExcerpt' plugin. Please purchase or renew your license.<br />";
            return err;
        }
        PluginLicense license = (PluginLicense) pluginLicenseManager.getLicense().get();
        if (license.getError().isDefined()) {
            String err = "You does not have valid license for 'Conditional MultiExcerpt' plugin. Please purchase or renew your license.<br />";
            err = err + "Error:"+ ((LicenseError)license.getError().get()).toString();
            return err;
        }


        ConfluenceBandanaContext cfc = new ConfluenceBandanaContext(spaceKey);
        final String manualDir = spaceKey;


         final String spaceMap = (String) bandanaManager.getValue(cfc, "norsara-cond-spacemap");
        // Variables of the current space, one "name: value" per line.
        final String variables = (String) bandanaManager.getValue(cfc, "norsara-cond-variable");

        String source = params.get("source");

        if (source == null || source.equals("")) {
            return "";

        }
        if (!source.contains(":")) {
            source = spaceKey + ":" + source;
        }
        // Unlike the wiki path, the name keeps its whitespace and must equal the section macro's
        // conname exactly.
        final String conditionName = params.get("conname");

        if (conditionName == null){
            return "";
        }
        String sourceSpaceKey = source.substring(0, (source.indexOf(":")));
        String sourcePageTitle = source.substring(source.indexOf(":") + 1, source.length());

        // Settings context of the source space, used for its variables and for the where-used
        // list.
        ConfluenceBandanaContext scfc = new ConfluenceBandanaContext(sourceSpaceKey);
        String sVariables = (String) bandanaManager.getValue(scfc, "norsara-cond-variable");


        Page page = pageManager.getPage(sourceSpaceKey, sourcePageTitle);

        if (page != null && canView(page)) {
            // Conversion context built from the source page, so the section's storage markup is
            // converted as if rendered on its own page.
            DefaultConversionContext c_con = new DefaultConversionContext(page.toPageContext());
            final String pageBody = page.getBodyAsString();

            // record where this excerpt is used and subscribe the current user to the source page
            ss_whereused_key = conditionName + "@@" + sourceSpaceKey + ":" + page.getTitle();
            // The where-used value lists "user@@SPACE:Title" entries joined by __SEP__, stored in
            // the source space under "conname@@SOURCESPACE:SourceTitle".
            String whereused_val = (String)bandanaManager.getValue(scfc, ss_whereused_key);
            String destination_entry = spaceKey + ":" + conversionContext.getEntity().getDisplayTitle();
            String user = "";
            // Appending __SEP__ lets the last entry match too, and searching for "@@" plus
            // destination ignores the user part: with value "alice@@DOC:Install", a render on
            // DOC:Install by anyone adds nothing.
            if(whereused_val == null || (whereused_val != null && !(whereused_val + "__SEP__").contains("@@"+destination_entry + "__SEP__"))){
                user = userManager.getRemoteUsername();
                destination_entry = user + "@@" + destination_entry;

                if(whereused_val == null){
                    whereused_val = destination_entry;
                }else{
                    whereused_val = whereused_val + "__SEP__" + destination_entry;
                }
                // The list is written back and the viewer subscribed to the source page only when
                // a new destination is added, so repeat renders write nothing.
                bandanaManager.setValue(scfc, ss_whereused_key, whereused_val);
                notificationManager.addContentNotification((ConfluenceUserImpl) userManager.resolve(userManager.getRemoteUsername()), page);
            }

            try {
                // The handler is called for each macro definition in the source body; each match
                // overwrites result[0], so a later match replaces an earlier one.
                xhtmlUtils.handleMacroDefinitions(pageBody, conversionContext, new MacroDefinitionHandler() {
                    @Override
                    public void handle(MacroDefinition md) {
                        if (md.getName().equals("conditionalmultiexcerptmacro")) {
                            Map<String, String> conditionParams = md.getParameters();
                            if (conditionName.equals(conditionParams.get("conname"))) {
                                String manualdir = "";
                                if(manualDir != null && !manualDir.isEmpty()) {
                                    manualdir = manualDir;
                                }

                                String toHide = "KEY_(((?!_END).)+)_END";
                                String toShow_s = "KEY_" + manualdir + "_ST";
                                String toShow_e = "KEY_" + manualdir +"_END";
                                String scolor = conditionParams.get("color");
                                // The section's raw storage markup, also the fallback if
                                // conversion fails.
                                String mBody = md.getStorageBodyText();

                                try {

                                // Converted to view HTML before filtering, so markers and variable
                                // names are matched in the rendered text.
                                result[0] = xhtmlUtils.convertStorageToView(mBody,(ConversionContext)c_con);
                                } catch (XMLStreamException e) {
                                    result[0] = mBody;
                                    LOG.error("ConditionalMultiExcerptIncludeMacro xhtmlStreamException:" + e.getMessage());
                                } catch (XhtmlException e) {
                                    result[0] = mBody;
                                    LOG.error("ConditionalMultiExcerptIncludeMacro xhtmlStreamException:" + e.getMessage());
                                }
                                if (scolor == null) {
                                    scolor = "";
                                }

                                if (scolor.equals("Green")) {
                                    scolor = "<span class=\"hivestonegreenfont\">";
                                } else if (scolor.equals("Red")) {
                                    scolor = "<span class=\"hivestoneredfont\">";
                                } else if (scolor.equals("Blue")) {
                                    scolor = "<span class=\"hivestonebluefont\">";
                                } else {
                                    scolor = "";
                                }
                                scolor = "";
                                String spacemap = "";

                                if (spaceMap != null) {
                                    spacemap = spaceMap;
                                }
                                String[] mappart = spacemap.split(";");
                                // Start markers are replaced with scolor, and end markers with a
                                // closing span only when scolor is non-empty, so tags stay
                                // balanced.
                                result[0] = result[0].replaceAll(toShow_s, scolor);
                                if(scolor.isEmpty()) {
                                    result[0] = result[0].replaceAll(toShow_e, "");
                                }else{
                                    result[0] = result[0].replaceAll(toShow_e, "</span>");
                                }


                                // Same space-map handling as the wiki path: entry "DOC:SUP" also
                                // unlocks sections marked with KEY_SUP.
                                for(int i=0;i<=mappart.length-1;i++) {
                                    if(mappart[i].contains(manualdir+":")){
                                        toShow_s = mappart[i]; toShow_s = toShow_s.replaceAll(manualdir+":","");
                                        toShow_e = "KEY_"+ toShow_s + "_END"; toShow_s = "KEY_" + toShow_s + "_ST";
                                        result[0] = result[0].replaceAll(toShow_s, scolor);
                                        if(scolor.isEmpty()) {
                                            result[0] = result[0].replaceAll(toShow_e, "");
                                        }else{
                                            result[0] = result[0].replaceAll(toShow_e, "</span>");
                                        }
                                    }
                                }

                                // Runs after all shown markers are gone, deleting the remaining
                                // one-line sections for other spaces.
                                result[0] = result[0].replaceAll(toHide, "");
                                String varMap = "";
                                String sVarMap = "";
                                if(variables != null){varMap = variables;}
                                if(sVariables != null){sVarMap = sVariables;}

                                // Each setting is split into lines; lines without a colon, and
                                // settings that are absent or empty, add no variables.
                                String[] var_values = varMap.split("\\n");
                                String[] svar_values = sVarMap.split("\\n");
                                // Sized for every line of both settings; unfilled slots stay null,
                                // which the comparator and the loop below allow for.
                                String[] vars = new String[var_values.length + svar_values.length];
                                int vars_index = 0;


                                HashMap<String, String> map = new HashMap<String, String>();
                                int i=0;
                                for(i=0;i<=var_values.length-1;i++){
                                    if(var_values[i] != null && !var_values[i].isEmpty() && var_values[i].contains(":")){
                                        // Split at the first colon only, so values may contain
                                        // colons: "$time: 10:30" gives name "$time" and value
                                        // "10:30".
                                        String[] var_value = var_values[i].split(":", 2);
                                        // Names are used as regex patterns; \Q before the $ makes
                                        // the rest of the name literal, so "$product" matches the
                                        // text $product, not an end-of-input anchor.
                                        String var = var_value[0].trim(); var = var.replace("$", "\\Q$");
                                        String value = var_value[1].trim();
                                        vars[vars_index] = var; vars_index++;
                                        map.put(var,value);
                                    }
                                }
                                // variables of the current space take precedence over those of the source space
                                for(i=0;i<=svar_values.length-1;i++){
                                    // Source-space names are still added to vars, but their value
                                    // is stored only when the current space has not defined the
                                    // same name.
                                    if(svar_values[i] != null && !svar_values[i].isEmpty() && svar_values[i].contains(":")){
                                        String[] var_value = svar_values[i].split(":", 2);
                                        String var = var_value[0].trim(); var = var.replace("$", "\\Q$");
                                        String value = var_value[1].trim();
                                        vars[vars_index] = var; vars_index++;
                                        if(!map.containsKey(var)) {
                                            map.put(var, value);
                                        }
                                    }
                                }
                                // longest names first so that a shorter name does not replace part of a longer one
                                Arrays.sort(vars, new Comparator<String>() {
                                    public int compare(final String s1, final String s2) {
                                        // null slots count as empty names and go last
                                        return (s2 == null ? 0 : s2.length()) - (s1 == null ? 0 : s1.length());
                                    }
                                });
                                // A name defined in both spaces appears twice in vars, and the
                                // second pass finds nothing left to replace; quoteReplacement
                                // keeps $ and \ in values as literal text rather than group
                                // references.
                                for(i=0;i<=vars_index-1;i++){
                                    if(vars[i] != null && !vars[i].isEmpty() && map.containsKey(vars[i])){
                                        result[0] = result[0].replaceAll(vars[i], Matcher.quoteReplacement(map.get(vars[i])));
                                    }
                                }
                                String ht_out = "";
                                if (!(ht_out.isEmpty()) && !(ht_out.contains("com.ctc.wstx.exc.WstxLazyException")))  {
                                    result[0] = ht_out;

                                }
                            }
                        }
                    }
                });

            } catch (XhtmlException e) {
                LOG.error("ConditionalMultiExcerptIncludeMacro xhtmlException:" + e.getMessage());
            }
        }

        // Same empty-row cleanup as the wiki path, applied to whatever result[0] holds, including
        // the empty string when nothing matched.
        if (result[0].matches(".*?<tr>\\s*<td (?!>).*>\\s*(<code>\\s*</code>)?\\s*(<em>\\s*</em>)?\\s*</td>\\s*<td(?!>).*>\\s*(<code>\\s*</code>)?\\s*(<em>\\s*</em>)?\\s*</td>\\s*</tr>.*")) {
            LOG.debug("Empty table row found.");
            result[0] = result[0].replaceAll("<tr><td (((?!>).)+)>\\s*(<code>\\s*</code>)?\\s*(<em>\\s*</em>)?\\s*</td><td (((?!>).)+)>\\s*(<code>\\s*</code>)?\\s*(<em>\\s*</em>)?\\s*</td></tr>", "");
            //replace the table row with an empty string.
        }

        // Removes anchors with no content, as in the wiki path.
        result[0] = result[0].replaceAll("<a href=(((?!>).)+)></a>", "");
        if (result[0] == null || result[0].isEmpty()) {
            result[0] = "";
        }

        return result[0];
    }
}
