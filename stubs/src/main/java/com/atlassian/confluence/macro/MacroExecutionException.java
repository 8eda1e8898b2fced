/* Stand-in for the host's API (Confluence is not rebuilt here): a failed xhtml macro. */
package com.atlassian.confluence.macro;

public class MacroExecutionException extends Exception
{
}
