/*
 * Renders a macro body by turning space-specific conditional markers and variable placeholders
 * into HTML, using settings kept per space in Bandana, and can append a "Where Used" list. Both
 * execute methods first require an installed plugin license with no error. The ConversionContext
 * overload works in a fixed order: it shows markers for the current space key, then for keys
 * mapped in the space map, strips every other marked segment, substitutes variables with the
 * longest names first, drops empty two-cell table rows and empty links, and finally builds the
 * where-used list. The REST service writes these settings under the same Bandana keys.
 */
package com.norsara.confluence.plugins.hcms.macro;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends the old renderer's BaseMacro and implements the newer Macro interface, which is why
 * there are two execute overloads with different context types.
 */
public class ConditionalMultiExcerptMacro extends BaseMacro implements Macro {
	private static Logger LOG = LoggerFactory.getLogger(ConditionalMultiExcerptMacro.class);
	private final PageManager pageManager;
	private final SpaceManager spaceManager;
	private AttachmentManager attachmentManager;
	private final BandanaManager bandanaManager;
	private final PluginLicenseManager pluginLicenseManager;

	public ConditionalMultiExcerptMacro(PageManager pageManager,
			SpaceManager spaceManager, AttachmentManager attachmentManager,
			BandanaManager bandanaManager, PluginLicenseManager pluginLicenseManager) {
		this.pageManager = pageManager;
		this.spaceManager = spaceManager;
		this.attachmentManager = attachmentManager;
		this.bandanaManager = bandanaManager;
		this.pluginLicenseManager = pluginLicenseManager;
	}

        /**
         * No-argument constructor that looks each service up through OsgiServices instead of
         * receiving it as a constructor argument.
         */
        public ConditionalMultiExcerptMacro()
        {
                pageManager = OsgiServices.importOsgiService(PageManager.class);
                bandanaManager = OsgiServices.importOsgiService(BandanaManager.class); 
                spaceManager = OsgiServices.importOsgiService(SpaceManager.class);
				attachmentManager = OsgiServices.importOsgiService(AttachmentManager.class);
                pluginLicenseManager = (PluginLicenseManager) OsgiServices.importOsgiService(PluginLicenseManager.class);
        }

	public boolean isInline() {
		return true;
	}  
	
	public boolean hasBody() {  
		return true;
	}
	
	public RenderMode getBodyRenderMode() {  
		return RenderMode.ALL;
	}
	
	/**
	 * Old wiki-renderer entry point: after the license check it reads the same settings as the
	 * other overload but returns the body as given.
	 */
	public String execute(Map params, String body, RenderContext renderContext) throws MacroException {
		String result = "";
		// getLicense is an Option: when it is empty, no license is installed and the generic
		// message in the else branch is returned; when it holds a license that carries an error,
		// the error text is appended.
		if(pluginLicenseManager.getLicense().isDefined())
		{
			PluginLicense license = (PluginLicense)pluginLicenseManager.getLicense().get();
			if(license.getError().isDefined())
			{
				String err = "You does not have valid license for 'Conditional MultiExcerpt' plugin. Please purchase or renew your license.<br />";
				err += "Error:" + ((LicenseError)license.getError().get()).toString();
				return err;
			}

			String condition_name = (String)params.get("conname");
			String show_where = (String)params.get("whereused");
			if(show_where == null)
				show_where = "False";
			
			// This cast assumes the renderer passes a PageContext, the only source of the space
			// key here.
			PageContext page_cont = (PageContext)renderContext;
			String spaceKey = page_cont.getSpaceKey();
			
			ConfluenceBandanaContext	cfc = new ConfluenceBandanaContext(spaceKey);
			String manualDir = spaceKey;
			String spaceMap = "";
			String variables = "";
			if(bandanaManager != null)
			{
				spaceMap = (String) bandanaManager.getValue(cfc, "norsara-cond-spacemap");
				variables = (String) bandanaManager.getValue(cfc, "norsara-cond-variable");
			}
			String toShow_s = "KEY_";
			String toShow_e = "KEY_";
			if(manualDir == null) {
				manualDir = "";
			} else {
				toShow_s += manualDir + "_ST";
				toShow_e += manualDir + "_END";
			}
			if(spaceMap == null)
				spaceMap = "";
			if(variables == null)
				variables = "";
			String cmeCond_name = (String)params.get("conname");
			if(cmeCond_name == null)
				cmeCond_name = "";
				cmeCond_name = cmeCond_name.replaceAll("\\s*", "");
				String color = (String)params.get("color");
			
				if(color == null) {
					color = "";
				}
				if(color.equals("Green")) {
					color = "<span class=\"hivestonegreenfont\">";
				} else if(color.equals("Red")) {
					color = "<span class=\"hivestoneredfont\">";
				} else if(color.equals("Blue")) {
					color = "<span class=\"hivestonebluefont\">";
				} else {
					color = "<span class=\"hivestonedefaultfont\">";
				}
			
				String toHide = "KEY_(((?!_END).)+)_END";
				String[] mappart = spaceMap.split(";");
				result = body;
				return result;
		}
		else
		{
			String err = "You does not have valid license for 'Conditional MultiExcerpt' plugin. Please purchase or renew your license.<br />";
			return err;
		}
	}

	@Override
	public Macro.BodyType getBodyType() {
		return Macro.BodyType.RICH_TEXT;
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.BLOCK;
	}
	
    /**
     * Editor-format entry point that performs the marker, variable, cleanup and where-used steps
     * on the body.
     */
    public String execute(Map<String, String> params, String body, ConversionContext conversionContext) throws MacroExecutionException {        
        String result = "";
		// The space key serves both as the Bandana scope and as the marker prefix.
		String spaceKey = conversionContext.getSpaceKey();

		if(pluginLicenseManager.getLicense().isDefined())
		{
			PluginLicense license = (PluginLicense)pluginLicenseManager.getLicense().get();
			if(license.getError().isDefined())
			{
				String err = "You does not have valid license for 'Conditional MultiExcerpt' plugin. Please purchase or renew your license.<br />";
				err += "Error:" + ((LicenseError)license.getError().get()).toString();
				return err;
			}
			

			// Scoping the context to the space key gives every space its own map, variables and
			// where-used entries.
			ConfluenceBandanaContext	cfc = new ConfluenceBandanaContext(spaceKey);
			String manualDir = spaceKey;
			String spaceMap = "";
			String variables = "";
			if(bandanaManager != null)
			{
				spaceMap = (String) bandanaManager.getValue(cfc, "norsara-cond-spacemap");
				variables = (String) bandanaManager.getValue(cfc, "norsara-cond-variable");
			}
			String toShow_s = "KEY_";
			String toShow_e = "KEY_";
			if(manualDir == null) {
				manualDir = "";
			} else {
				// For space key DOC the markers become KEY_DOC_ST and KEY_DOC_END.
				toShow_s += manualDir + "_ST";
				toShow_e += manualDir + "_END";
			}
			if(spaceMap == null)
				spaceMap = "";
			if(variables == null)
				variables = "";
			String cmeCond_name = params.get("conname");
			if(cmeCond_name == null)
				cmeCond_name = "";
			String show_where = params.get("whereused");
			if(show_where == null)
				show_where = "False";
				// Removes all whitespace from the condition name, so "My Cond" becomes "MyCond"
				// before it is used in the where-used key.
				cmeCond_name = cmeCond_name.replaceAll("\\s*", "");
				String color = params.get("color");
			
				if(color == null) {
					color = "";
				}
				// Blue, Red and Green map to an opening span. Any other value, including a missing
				// one, gives an empty string, and then the end markers are removed without a
				// closing span.
				if(color.equals("Green")) {
					color = "<span class=\"hivestonegreenfont\">";
				} else if(color.equals("Red")) {
					color = "<span class=\"hivestoneredfont\">";
				} else if(color.equals("Blue")) {
					color = "<span class=\"hivestonebluefont\">";
				} else {
					color = "";
				}
			
				// Matches from KEY_ to the nearest following _END, so "KEY_X_ST text KEY_X_END" is
				// removed together with its text. Because . does not match line breaks, a segment
				// that spans lines is not removed.
				String toHide = "KEY_(((?!_END).)+)_END";
				String[] mappart = spaceMap.split(";");
				result = body;
			
				// The markers are used as regular expressions. These replacements must run before
				// toHide, or the wanted segments would be deleted along with the rest.
				result = result.replaceAll(toShow_s, color);
				if(color.isEmpty())
					result = result.replaceAll(toShow_e,  "");
				else
					result = result.replaceAll(toShow_e,  "</span>");
				// The space map is a semicolon-separated list. For space DOC, an entry "DOC:BASE"
				// also shows segments marked KEY_BASE_ST and KEY_BASE_END, with the same color.
				for(int i = 0; i <= mappart.length - 1; i++) {
					if(mappart[i].contains(manualDir+":")) {
						toShow_s = mappart[i];
						toShow_s = toShow_s.replaceAll(manualDir+":", "");
						toShow_e = "KEY_"+toShow_s+"_END";
						toShow_s = "KEY_"+toShow_s+"_ST";
						result = result.replaceAll(toShow_s, color);
						if(color.isEmpty())
							result = result.replaceAll(toShow_e,  "");
						else
							result = result.replaceAll(toShow_e,  "</span>");
					}
				}
				result = result.replaceAll(toHide, "");
				// Variables come one per line as "name: value" and are split at the first colon.
				// Lines without a colon leave null slots in vars, which the sort places last.
				String[] var_values = variables.split("\\n");
				String[] vars = new String[var_values.length];
				HashMap<String, String> map = new HashMap<String, String>();
			
				for(int i = 0; i <= var_values.length - 1; i++) {
					if(var_values[i] != null && !var_values[i].isEmpty() && var_values[i].contains(":")) {
						String[] var_value = var_values[i].split(":", 2);
						String var = var_value[0].trim();
						// Prefixing $ with \Q makes the name a quoted regex, so "$ver: 2.1" is
						// stored under the key \Q$ver and later matches the literal text $ver.
						var = var.replace("$", "\\Q$");
						String value = var_value[1].trim();
						vars[i] = var;
						// If a name is defined twice, the later line's value wins, and the second
						// matching slot then finds nothing left to replace.
						map.put(var, value);
					}
				}
				// longest variable names first, so shorter names don't replace parts of longer ones
				Arrays.sort(vars, new Comparator<String>() {
					public int compare(String s1, String s2) {
						// null slots count as empty names and go last
						return (s2 == null ? 0 : s2.length()) - (s1 == null ? 0 : s1.length());
					}
				});
			
				for(int i = 0; i <= vars.length - 1; i++) {
					if(vars[i] != null && !vars[i].isEmpty() && map.containsKey(vars[i])) {
						// quoteReplacement keeps any $ or \ in a value as literal text.
						result = result.replaceAll(vars[i], Matcher.quoteReplacement(map.get(vars[i])));
					}
				}
			
				// Checks the whole result for a two-cell row whose cells are empty or hold only an
				// empty code or em element. Because . does not match line breaks, only a result
				// without line breaks can pass.
				if(result.matches(".*?<tr>\\s*<td (?!>).*>\\s*(<code>\\s*</code>)?\\s*(<em>\\s*</em>)?\\s*</td>\\s*<td(?!>).*>\\s*(<code>\\s*</code>)?\\s*(<em>\\s*</em>)?\\s*</td>\\s*</tr>.*")) {
					// The removal itself matches only rows written without whitespace between the
					// tags and with attributes on both td elements.
					result = result.replaceAll("<tr><td (((?!>).)+)>\\s*(<code>\\s*</code>)?\\s*(<em>\\s*</em>)?\\s*</td><td (((?!>).)+)>\\s*(<code>\\s*</code>)?\\s*(<em>\\s*</em>)?\\s*</td></tr>", "");
				}
			
				// Drops links with attributes and no text, such as <a href="x"></a>.
				result = result.replaceAll("<a href=(((?!>).)+)></a>", "");
			
				// Any whereused value that contains "True" turns the list on. A missing value
				// defaults to "False".
				if(show_where.contains("True")) {
					String where_used = "<br/><div id=\"ss_no_output\"><h6>Where Used</h6><ul>";
					// For example "MyCond@@DOC:Install Guide": the condition name, then the space
					// and the title of the rendering page.
					String whereused_key = cmeCond_name + "@@" + spaceKey + ":" + conversionContext.getEntity().getDisplayTitle();
					String whereused_val = (String) bandanaManager.getValue(cfc, whereused_key);
					if(whereused_val != null) {
			 			// The stored value is a list of entries separated by __SEP__, each shaped
			 			// "user@@SPACE:Title". Pages that no longer exist are skipped but stay in
			 			// the stored value.
			 			String[] wu_values = whereused_val.split("__SEP__");
						for(int i = 0; i < wu_values.length; i++) {
							String wu_value = wu_values[i];
							if(!wu_value.isEmpty()) {
								String[] val_parts = wu_value.split("@@");
								String user = val_parts[0];
								String space_page = val_parts[1];
								String space = space_page.substring(0, space_page.indexOf(":"));
								String title = space_page.substring(space_page.indexOf(":") + 1);
								Page page = pageManager.getPage(space, title);
								if(page != null) {
			 						String body_text = page.getBodyAsString();
			 						// An entry stays valid only while that page's stored body
			 						// still contains the parameter text "conname">MyCond<.
			 						if(!body_text.contains("\"conname\">" + cmeCond_name + "<")) {
			 							// where used is not valid, remove from cache
			 							String new_whereused_val = whereused_val.replace(wu_value, "");
			 							// Collapses the doubled separator left by the removal.
			 							// Updating whereused_val keeps later removals in this loop
			 							// working on the pruned text.
			 							new_whereused_val = new_whereused_val.replace("__SEP____SEP__", "__SEP__");
			 							bandanaManager.setValue(cfc, whereused_key, new_whereused_val);
			 							whereused_val = new_whereused_val;
			 						} else {
			 							// where used is valid, add to table
			 							where_used += "<li><a href=\"/display/" + HtmlUtil.htmlEncode(space) + "/" + HtmlUtil.htmlEncode(title) + "\">" + HtmlUtil.htmlEncode(title) + "</a> [" + HtmlUtil.htmlEncode(space) + "] [" + HtmlUtil.htmlEncode(user) + "]</li>";
			 						}
			 					}
			 				}
			 			}
			 		}
			 		// The list wrapper is closed and appended even when no entry was stored.
			 		where_used += "</ul></div>";
			 		result += where_used;
			 	}
			 	return result;
		}
		else
		{
			String err = "You does not have valid license for 'Conditional MultiExcerpt' plugin. Please purchase or renew your license.<br />";
			return err;
		}
    }
}
