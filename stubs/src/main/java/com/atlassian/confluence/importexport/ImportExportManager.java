/* Stand-in for the host's API (Confluence is not rebuilt here): import and export; the plug-in only holds it. */
package com.atlassian.confluence.importexport;

public class ImportExportManager
{
}
