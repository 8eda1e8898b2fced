/* Stand-in for the host's API (Confluence is not rebuilt here): the id of a piece of content. */
package com.atlassian.confluence.api.model.content.id;

public final class ContentId
{
    private final long id;

    private ContentId(long id)
    {
        this.id = id;
    }

    public static ContentId of(long id)
    {
        return new ContentId(id);
    }

    public long asLong()
    {
        return id;
    }
}
