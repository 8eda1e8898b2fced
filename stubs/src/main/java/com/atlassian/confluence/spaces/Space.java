/* Stand-in for the host's API (Confluence is not rebuilt here): a space with its home page and permissions. */
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.user.ConfluenceUserImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds key, name, home page, type and permissions in plain fields; the id is set only from this
 * package, and creator and description have no getters here, unlike Confluence.
 */
public class Space
{
    private long id;
    private final String key;
    private String name;
    private Page homePage;
    private SpaceType spaceType;
    private final List<SpacePermission> permissions = new ArrayList<>();
    private ConfluenceUserImpl creator;
    private SpaceDescription description;

    public Space(String key)
    {
        this.key = key;
    }

    public long getId()
    {
        return id;
    }

    void setId(long id)
    {
        this.id = id;
    }

    public String getKey()
    {
        return key;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Page getHomePage()
    {
        return homePage;
    }

    public void setHomePage(Page homePage)
    {
        this.homePage = homePage;
    }

    public SpaceType getSpaceType()
    {
        return spaceType;
    }

    public void setSpaceType(SpaceType spaceType)
    {
        this.spaceType = spaceType;
    }

    public List<SpacePermission> getPermissions()
    {
        return permissions;
    }

    public void addPermission(SpacePermission permission)
    {
        permissions.add(permission);
    }

    public void setCreator(ConfluenceUserImpl creator)
    {
        this.creator = creator;
    }

    public void setDescription(SpaceDescription description)
    {
        this.description = description;
    }

    public String getUrlPath()
    {
        return "/display/" + key;
    }
}
