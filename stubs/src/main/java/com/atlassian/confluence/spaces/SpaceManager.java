/* Stand-in for the host's API (Confluence is not rebuilt here): spaces kept in memory; a new space gets a home page. */
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;

import java.util.HashMap;
import java.util.Map;

public class SpaceManager
{
    private final PageManager pageManager;
    private final Map<String, Space> spaces = new HashMap<>();
    private long nextId = 1;

    public SpaceManager(PageManager pageManager)
    {
        this.pageManager = pageManager;
    }

    public Space getSpace(String spaceKey)
    {
        return spaces.get(spaceKey);
    }

    public Space createSpace(Space space)
    {
        if (spaces.containsKey(space.getKey()))
        {
            return null;
        }
        space.setId(nextId++);
        Page home = new Page();
        home.setTitle(space.getName() + " Home");
        home.setSpace(space);
        pageManager.saveContentEntity(home, null);
        space.setHomePage(home);
        spaces.put(space.getKey(), space);
        return space;
    }
}
