/* Stand-in for the host's API (Confluence is not rebuilt here): pages kept in memory, each save keeping the earlier version. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps pages by id, giving ids on first save; saving with an original stores that as an earlier
 * version and sets the version one higher.
 */
public class PageManager
{
    private long nextId = 10000001L;
    private final Map<Long, Page> pages = new LinkedHashMap<>();
    private final Map<Long, List<Page>> earlierVersions = new HashMap<>();

    public Page getPage(long id)
    {
        return pages.get(id);
    }

    public Page getPage(String spaceKey, String title)
    {
        for (Page page : pages.values())
        {
            if (page.getSpace() != null && page.getSpace().getKey().equals(spaceKey) && page.getTitle().equals(title))
            {
                return page;
            }
        }
        return null;
    }

    public void saveContentEntity(ContentEntityObject entity, DefaultSaveContext saveContext)
    {
        if (entity.getId() == 0)
        {
            entity.setId(nextId++);
        }
        pages.put(entity.getId(), (Page) entity);
    }

    public void saveContentEntity(ContentEntityObject entity, ContentEntityObject original, DefaultSaveContext saveContext)
    {
        if (original != null)
        {
            earlierVersions.computeIfAbsent(entity.getId(), id -> new ArrayList<>()).add((Page) original);
            entity.setVersion(original.getVersion() + 1);
        }
        saveContentEntity(entity, saveContext);
    }

    public Page getPageByVersion(Page page, int version)
    {
        for (Page earlier : earlierVersions.getOrDefault(page.getId(), List.of()))
        {
            if (earlier.getVersion() == version)
            {
                return earlier;
            }
        }
        return page.getVersion() == version ? page : null;
    }

    /**
     * Leaves the page among its old parent's children.
     */
    public void movePageAsChild(Page page, Page newParent)
    {
        newParent.addChild(page);
    }

    public void removeContentEntity(ContentEntityObject entity)
    {
        Page page = pages.remove(entity.getId());
        if (page != null && page.getParent() != null)
        {
            page.getParent().getChildren().remove(page);
        }
    }
}
