/*
 * Renders a caption macro on a page as a numbered title span. execute takes the page from the
 * conversion context and checks the plugin license through UPM. It then builds a CaptionHandler
 * for that page, loads it, and asks it for the number that belongs to the macro's uniqueId
 * parameter. The output joins the captionOf parameter, that number and the body text with its
 * paragraph tags removed. The span id and the captionOf text pass through escapeHtml, while the
 * number and the body go in as they are.
 */
package com.norsara.confluence.plugins.hcms.macro;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.norsara.confluence.plugins.hcms.common.CaptionHandler;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CaptionMacro implements Macro {
    private static Logger LOG = LoggerFactory.getLogger(CaptionMacro.class);
    /**
     * Both services are imported from OSGi in the constructor and passed to a new CaptionHandler
     * on each render.
     */
    private XhtmlContent xhtmlContent;
    private BandanaManager bandanaManager;
    private final PluginLicenseManager pluginLicenseManager;

    public CaptionMacro() {
        this.xhtmlContent = OsgiServices.importOsgiService(XhtmlContent.class);
        this.bandanaManager = OsgiServices.importOsgiService(BandanaManager.class);
        this.pluginLicenseManager = OsgiServices.importOsgiService(PluginLicenseManager.class);
    }


    @Override
    public BodyType getBodyType() {
        // A rich text body arrives as XHTML, which is why execute later strips the paragraph tags
        // from it.
        return BodyType.RICH_TEXT;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {
        // Captions are numbered across a chapter's pages: any other content type keeps its body.
        if (!(context.getEntity() instanceof Page)) {
            return body;
        }
        Page page = (Page)(context.getEntity());
        // Numbering happens only when UPM reports a license and that license carries no error. In
        // every other case the body comes back unchanged.
        if (pluginLicenseManager.getLicense().isDefined()){
            PluginLicense license = pluginLicenseManager.getLicense().get();
            if (license.getError().isDefined()) {
                String err = "<font style='color:red;'>You does not have valid license for 'Auto Numbered Headings' plugin. Please purchase or renew your license.</font><br/>";
                err = err + "Error:" + license.getError().get().toString() + "<br/>" + body;
                return body;
            }
            // A fresh handler is built for each render, and loadPage is called on it before
            // getAutoNumber.
            CaptionHandler captionHandler = new CaptionHandler(page, this.bandanaManager, this.xhtmlContent);
            captionHandler.loadPage();
            String macroUid = parameters.get("uniqueId");
            String autoNumber = captionHandler.getAutoNumber(macroUid);

            // Example: captionOf "Figure", number "3" and body "<p>Sales</p>" give the text
            // "Figure 3: Sales", with "Figure 3:" in bold.
            StringBuilder xhtml = new StringBuilder();
            // Example: captionOf "Figure" and uniqueId "abc" give the id "Figure-abc". A missing
            // parameter appears as "null" through string concatenation.
            String id = "" + parameters.get("captionOf") + "-" + macroUid ;
            xhtml.append("<span class=\"content-title\" id=\"" + escapeHtml(id) + "\"><strong>");
            xhtml.append(escapeHtml(parameters.get("captionOf")));
            xhtml.append(" ");
            xhtml.append(autoNumber);
            xhtml.append(":</strong> ");
            // The body is trimmed before the tags are removed, so spaces inside the paragraph stay
            // in the title. Only literal <p> and </p> are removed; any other markup in the body is
            // kept.
            String title = body.trim().replaceAll("<p>", "");
            title = title.replaceAll("</p>", "");
            xhtml.append(title);
            xhtml.append("</span>");
            return xhtml.toString();
        }
        else {
            String err = "<font style='color:red'>You does not have valid license for 'Auto Numbered Headings' plugin. Please purchase or renew your license.</font><br/>" + body;
            return body;
        }
    }

    /**
     * Escapes the five HTML-significant characters, so a<b becomes a&lt;b. A null value becomes
     * the text "null" through String.valueOf.
     */
    private static String escapeHtml(String value) {
        String text = String.valueOf(value);
        StringBuilder out = new StringBuilder(text.length());
        // Ampersand is one of the escaped characters, so text that already holds "&amp;" becomes
        // "&amp;amp;".
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
