/* Stand-in for the host's API (Confluence is not rebuilt here): a page of a space, in a tree of pages ordered by position. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.spaces.Space;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps space, parent, children and position in plain fields with nothing saved; addChild sets the
 * child's parent, but setParent does not add to the parent's children.
 */
public class Page extends ContentEntityObject
{
    private Space space;
    private Page parent;
    private List<Page> children = new ArrayList<>();
    private int position;

    public Space getSpace()
    {
        return space;
    }

    public void setSpace(Space space)
    {
        this.space = space;
    }

    public Page getParent()
    {
        return parent;
    }

    public void setParent(Page parent)
    {
        this.parent = parent;
    }

    public void setParentPage(Page parent)
    {
        setParent(parent);
    }

    public List<Page> getChildren()
    {
        return children;
    }

    public List<Page> getSortedChildren()
    {
        List<Page> sorted = new ArrayList<>(children);
        sorted.sort(Comparator.comparingInt(Page::getPosition));
        return sorted;
    }

    public boolean hasChildren()
    {
        return !children.isEmpty();
    }

    public void addChild(Page child)
    {
        if (!children.contains(child))
        {
            children.add(child);
        }
        child.setParent(this);
    }

    public boolean isHomePage()
    {
        return space != null && space.getHomePage() == this;
    }

    public int getPosition()
    {
        return position;
    }

    public void setPosition(int position)
    {
        this.position = position;
    }

    public String getUrlPath()
    {
        return "/pages/viewpage.action?pageId=" + getId();
    }

    public PageContext toPageContext()
    {
        return new PageContext(this);
    }

    @Override
    public Object clone()
    {
        Page copy = (Page) super.clone();
        copy.children = new ArrayList<>(children);
        return copy;
    }
}
