/*
 * Numbers the headings in its body when the page is rendered through the XHTML macro interface.
 * execute returns the body unchanged in three cases: the page context is not its own original
 * context, the license check fails, or hv-autonum-enable is anything other than "true" in any
 * letter case. Otherwise it builds an AutoNumberedHeadingConfiguration from the macro parameters
 * and hands it to a HeadingNumberAllocator. The result of allocateNumbers on the body is returned.
 * The wiki-renderer entry point inherited through BaseMacro returns an empty string.
 */
package com.norsara.confluence.plugins.hcms.macro;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.norsara.confluence.plugins.hcms.util.AutoNumberedHeadingConfiguration;
import com.norsara.confluence.plugins.hcms.util.HeadingNumberAllocator;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NorsaraAutoNumberedHeadingMacro extends BaseMacro implements Macro {
    private static Logger LOG = LoggerFactory.getLogger(NorsaraAutoNumberedHeadingMacro.class);

    private final PageManager pageManager;
    private final SpaceManager spaceManager;
    private final BandanaManager bandanaManager;
    private final PluginLicenseManager pluginLicenseManager;

    public NorsaraAutoNumberedHeadingMacro()
    {
        // The services are imported from OSGi once, when the macro is constructed.
        this.pageManager = OsgiServices.importOsgiService(PageManager.class);
        this.spaceManager = OsgiServices.importOsgiService(SpaceManager.class);
        this.bandanaManager = OsgiServices.importOsgiService(BandanaManager.class);
        this.pluginLicenseManager = OsgiServices.importOsgiService(PluginLicenseManager.class);
    }


    @Override
    public boolean isInline() {
        // Block output with no body, for the wiki-renderer path that BaseMacro serves.
        return false;
    }

    @Override
    public boolean hasBody() {
        return false;
    }

    @Override
    public RenderMode getBodyRenderMode() {
        return RenderMode.ALL;
    }

    @Override
    public String execute(Map params, String body, RenderContext renderContext) throws MacroException {
        // The wiki-renderer path produces no output, so headings get numbers only through the
        // ConversionContext overload.
        return "";
    }

    public BodyType getBodyType()
    {
        // A rich text body means the allocator receives the content as XHTML.
        return BodyType.RICH_TEXT;
    }

    public OutputType getOutputType()
    {
        return OutputType.BLOCK;
    }

    public final boolean suppressSurroundingTagDuringWysiwygRendering()
    {
        return false;
    }

    public final boolean suppressMacroRenderingDuringWysiwyg()
    {
        // this macro is not meant to be rendered in the WYSIWYG editor
        return true;
    }

    @Override
    public String execute(Map<String, String> params, String body, ConversionContext conversionContext) throws MacroExecutionException {
        String result = "";

        // This is a reference comparison. Numbering runs only in the top-level render, where the
        // page context is its own original context; a render in any derived context gets the body
        // back as is.
        if (conversionContext.getPageContext() != conversionContext.getPageContext().getOriginalContext())
        {
            return body;
        }

        String autonum_enable = params.get("hv-autonum-enable");
        // A missing parameter counts as enabled. For example, absent or "TRUE" lets numbering run,
        // while "false" or "no" returns the body.
        if (autonum_enable == null)
        {
            autonum_enable = "true";
        }
        // The license must be present and error-free before the enable flag is even consulted.
        if (pluginLicenseManager.getLicense().isDefined()) {
            PluginLicense license = pluginLicenseManager.getLicense().get();
            if (license.getError().isDefined()) {
                String err = "<font style='color:red;'>You does not have valid license for 'Auto Numbered Headings' plugin. Please purchase or renew your license.</font><br/>";
                err = err + "Error:" + license.getError().get().toString() + "<br/>" + body;
                return body;
            }

            if (!autonum_enable.equalsIgnoreCase("true")) {
                return body;
            }

            try
            {
                // The configuration and the allocator are local to this call and are built from
                // the current parameters only.
                AutoNumberedHeadingConfiguration config = new AutoNumberedHeadingConfiguration(params);
                HeadingNumberAllocator allocator = new HeadingNumberAllocator(config);
                result = allocator.allocateNumbers(body);
            }
            catch (java.lang.Exception ex)
            {
                // After any exception the macro renders the original body, unnumbered.
                result = body;
                System.out.println("Macro throws an exception:" + ex.getMessage());
            }

            return result;
        } else {
            String err = "<font style='color:red'>You does not have valid license for 'Auto Numbered Headings' plugin. Please purchase or renew your license.</font><br/>" + body;
            return body;
        }
    }
}
