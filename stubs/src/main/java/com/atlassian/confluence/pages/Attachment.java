/* Stand-in for the host's API (Confluence is not rebuilt here): a file attached to a page. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

/**
 * Holds only container, file name and version comment; the id stays 0 until AttachmentManager
 * saves it.
 */
public class Attachment
{
    private long id;
    private final ContentEntityObject container;
    private final String fileName;
    private final String versionComment;

    public Attachment(ContentEntityObject container, String fileName, String versionComment)
    {
        this.container = container;
        this.fileName = fileName;
        this.versionComment = versionComment;
    }

    public long getId()
    {
        return id;
    }

    void setId(long id)
    {
        this.id = id;
    }

    public ContentEntityObject getContainer()
    {
        return container;
    }

    public String getFileName()
    {
        return fileName;
    }

    public String getRenderedVersionComment()
    {
        return versionComment;
    }
}
