/*
 * Keeps page object counts current by handing the page of each page create and page update event
 * to the PageObjectCounter returned by getInstance. Both constructors obtain the event publisher,
 * XHTML content and Bandana services, build the counter from them, and register the listener only
 * after that, so every delivered event finds the counter set. Spring calls destroy when the bean
 * is disposed, and the listener then unregisters so the publisher no longer delivers events to it.
 */
package com.norsara.confluence.plugins.hcms.listener;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.event.events.plugin.PluginInstallEvent;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.norsara.confluence.plugins.hcms.common.PageObjectCounter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

public class PageEventListener implements DisposableBean
{
    private final static Logger LOG = LoggerFactory.getLogger(PageEventListener.class);
    protected PageObjectCounter pageObjectCounter;
    protected EventPublisher eventPublisher;
    protected XhtmlContent xhtmlContent;
    protected BandanaManager bandanaManager;

    /**
     * Takes the three services as given. Registration comes last so that no event can reach the
     * listener before the counter exists.
     */
    public PageEventListener(EventPublisher eventPublisher, XhtmlContent xhtmlContent, BandanaManager bandanaManager)
    {
        this.eventPublisher = eventPublisher;
        this.xhtmlContent = xhtmlContent;
        this.bandanaManager = bandanaManager;
        this.pageObjectCounter = PageObjectCounter.getInstance(this.xhtmlContent, this.bandanaManager);
        eventPublisher.register(this);
    }

    /**
     * No-argument form that imports the same three services from OSGi itself, then follows the
     * same order of setup and registration.
     */
    public PageEventListener()
    {

        this.eventPublisher = OsgiServices.importOsgiService(EventPublisher.class);
        this.xhtmlContent = OsgiServices.importOsgiService(XhtmlContent.class);
        this.bandanaManager = OsgiServices.importOsgiService(BandanaManager.class);
        this.pageObjectCounter = PageObjectCounter.getInstance(this.xhtmlContent, this.bandanaManager);
        eventPublisher.register(this);
    }

    @EventListener
    public void pageCreateEvent(PageCreateEvent event)
    {
        // Create and update both call the same counter method with the event's page, so a new page
        // and an edited page are counted the same way.
        pageObjectCounter.updatePageObjectCount(event.getPage());
    }

    @EventListener
    public void pageUpdateEvent(PageUpdateEvent event)
    {
        pageObjectCounter.updatePageObjectCount(event.getPage());
    }

    @EventListener
    public void handleEvent(PageUpdateEvent event)
    {
        if (event instanceof PageUpdateEvent)
        {
        }
    }


    @EventListener
    public void pluginInstalled(PluginInstallEvent event)
    {
    }

    public void destroy() throws Exception
    {
        // Unregistering here drops the publisher's reference to this listener once the bean is
        // disposed.
        eventPublisher.unregister(this);
    }
}
