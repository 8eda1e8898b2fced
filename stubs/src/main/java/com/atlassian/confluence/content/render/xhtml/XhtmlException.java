/* Stand-in for the host's API (Confluence is not rebuilt here): a failed conversion. */
package com.atlassian.confluence.content.render.xhtml;

public class XhtmlException extends Exception
{
    public XhtmlException(String message)
    {
        super(message);
    }
}
