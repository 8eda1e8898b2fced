/* Stand-in for the host's API (Confluence is not rebuilt here): attachments kept in memory. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every saved attachment in one list with ids from a counter, so it holds no versions:
 * getLatestVersionsOfAttachments returns every attachment of the container.
 */
public class AttachmentManager
{
    private long nextId = 20000001L;
    private final List<Attachment> attachments = new ArrayList<>();

    public void saveAttachment(Attachment attachment)
    {
        attachment.setId(nextId++);
        attachments.add(attachment);
    }

    public List<Attachment> getLatestVersionsOfAttachments(ContentEntityObject container)
    {
        List<Attachment> found = new ArrayList<>();
        for (Attachment attachment : attachments)
        {
            if (attachment.getContainer() == container)
            {
                found.add(attachment);
            }
        }
        return found;
    }

    public void copyAttachments(ContentEntityObject source, ContentEntityObject destination)
    {
        for (Attachment attachment : getLatestVersionsOfAttachments(source))
        {
            saveAttachment(new Attachment(destination, attachment.getFileName(), attachment.getRenderedVersionComment()));
        }
    }

    public void copyAttachments(ContentEntityObject source, ContentEntityObject destination, DefaultSaveContext saveContext) throws IOException
    {
        copyAttachments(source, destination);
    }

    public Attachment getAttachment(long id)
    {
        for (Attachment attachment : attachments)
        {
            if (attachment.getId() == id)
            {
                return attachment;
            }
        }
        return null;
    }

    /**
     * A repeated file name gives the first saved, oldest match.
     */
    public Attachment getAttachment(ContentEntityObject container, String fileName)
    {
        for (Attachment attachment : getLatestVersionsOfAttachments(container))
        {
            if (attachment.getFileName().equals(fileName))
            {
                return attachment;
            }
        }
        return null;
    }

    public void removeAttachmentWithoutNotifications(Attachment attachment)
    {
        attachments.remove(attachment);
    }

    public void trash(Attachment attachment)
    {
        attachments.remove(attachment);
    }
}
