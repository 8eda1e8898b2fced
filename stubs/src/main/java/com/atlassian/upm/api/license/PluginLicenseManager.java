/* Stand-in for the host's API (Confluence is not rebuilt here): the licence of this plug-in. No licence server stands behind it:
 * it always answers that the plug-in has no licence. */
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public class PluginLicenseManager
{
    public Option<PluginLicense> getLicense()
    {
        return Option.none();
    }
}
