/* Stand-in for the host's API (Confluence is not rebuilt here): download permissions; the plug-in only holds it. */
package com.atlassian.confluence.security;

public interface GateKeeper
{
}
