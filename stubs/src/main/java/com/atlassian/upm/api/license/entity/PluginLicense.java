/* Stand-in for the host's API (Confluence is not rebuilt here): a licence, with the error it reports, if any. */
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense
{
    Option<LicenseError> getError();
}
