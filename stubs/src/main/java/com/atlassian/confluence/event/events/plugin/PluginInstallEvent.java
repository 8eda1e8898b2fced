/* Stand-in for the host's API (Confluence is not rebuilt here): a plug-in was installed. */
package com.atlassian.confluence.event.events.plugin;

public class PluginInstallEvent
{
}
