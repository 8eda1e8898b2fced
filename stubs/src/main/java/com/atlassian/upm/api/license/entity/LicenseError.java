/* Stand-in for the host's API (Confluence is not rebuilt here): why a licence is not valid. */
package com.atlassian.upm.api.license.entity;

public enum LicenseError
{
    EXPIRED
}
