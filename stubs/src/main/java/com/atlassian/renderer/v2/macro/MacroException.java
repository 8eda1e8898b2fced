/* Stand-in for the host's API (Confluence is not rebuilt here): a failed wiki macro. */
package com.atlassian.renderer.v2.macro;

public class MacroException extends Exception
{
}
