/* Stand-in for the host's API (Confluence is not rebuilt here): a piece of content with its title, body, version, labels and permissions. */
package com.atlassian.confluence.core;

import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.user.ConfluenceUserImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ContentEntityObject implements Cloneable
{
    private long id;
    private String title;
    private String body = "";
    private int version = 1;
    private List<Label> labels = new ArrayList<>();
    Map<String, ContentPermissionSet> permissionSets = new HashMap<>();
    private ConfluenceUserImpl creator;
    private ConfluenceUserImpl lastModifier;
    private Date creationDate;
    private Date lastModificationDate;
    private boolean trashed;

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public String getIdAsString()
    {
        return String.valueOf(id);
    }

    public ContentId getContentId()
    {
        return ContentId.of(id);
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getDisplayTitle()
    {
        return title;
    }

    public String getBodyAsString()
    {
        return body;
    }

    public void setBodyAsString(String body)
    {
        this.body = body;
    }

    public String getBodyAsStringWithoutMarkup()
    {
        return body.replaceAll("<[^>]*>", "");
    }

    public int getVersion()
    {
        return version;
    }

    public void setVersion(int version)
    {
        this.version = version;
    }

    public int getPreviousVersion()
    {
        return version - 1;
    }

    public List<Label> getLabels()
    {
        return labels;
    }

    public ContentPermissionSet getContentPermissionSet(String type)
    {
        return permissionSets.get(type);
    }

    public void setCreator(ConfluenceUserImpl creator)
    {
        this.creator = creator;
    }

    public void setLastModifier(ConfluenceUserImpl lastModifier)
    {
        this.lastModifier = lastModifier;
    }

    public void setCreationDate(Date creationDate)
    {
        this.creationDate = creationDate;
    }

    public void setLastModificationDate(Date lastModificationDate)
    {
        this.lastModificationDate = lastModificationDate;
    }

    public Date getCurrentDate()
    {
        return new Date();
    }

    /**
     * Only sets a flag that nothing in this stub reads, so trashed content answers every getter as
     * before; in Confluence, trash() marks the content deleted.
     */
    public void trash()
    {
        trashed = true;
    }

    @Override
    public Object clone()
    {
        try
        {
            ContentEntityObject copy = (ContentEntityObject) super.clone();
            copy.labels = new ArrayList<>(labels);
            copy.permissionSets = new HashMap<>(permissionSets);
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
