/*
 * Checks that a PageEventListener, once constructed, keeps each page's caption counts in Bandana
 * current on create and update events, and stops reacting after destroy.
 */
package com.norsara.confluence.plugins.hcms.listener;

import static com.norsara.confluence.plugins.hcms.StandInHost.BANDANA;
import static com.norsara.confluence.plugins.hcms.StandInHost.EVENTS;
import static com.norsara.confluence.plugins.hcms.StandInHost.macro;
import static com.norsara.confluence.plugins.hcms.StandInHost.page;
import static com.norsara.confluence.plugins.hcms.StandInHost.space;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.pages.Page;
import com.norsara.confluence.plugins.hcms.util.NorsaraBandanaContext;

import org.junit.jupiter.api.Test;

class PageEventListenerTest
{
    private static String figure(String uniqueId)
    {
        return macro("captionmacro", "", "captionOf", "Figure", "uniqueId", uniqueId);
    }

    private static Object count(String type, Page page)
    {
        // The key is "_" + type + "_COUNT[" + page id + "]" in the plugin's Bandana context;
        // getValue gives null when nothing is stored.
        return BANDANA.getValue(new NorsaraBandanaContext(), "_" + type + "_COUNT[" + page.getId() + "]");
    }

    @Test
    void keepsEachPagesCaptionCountsCurrentUntilDestroyed() throws Exception
    {
        PageEventListener listener = new PageEventListener();
        Page page = page(space().getHomePage(), "Results", figure("a") + figure("b"));

        EVENTS.publish(new PageCreateEvent(this, page));
        // assertEquals boxes 2 as Integer, so the stored count must be an Integer; a type with no
        // captions is stored as 0, not left absent.
        assertEquals(2, count("FIGURE", page));
        assertEquals(0, count("TABLE", page));

        // The third figure sits inside an hvautonumheadmacro body and is still counted, taking the
        // count from 2 to 3.
        page.setBodyAsString(figure("a") + figure("b") + macro("hvautonumheadmacro", figure("c")));
        EVENTS.publish(new PageUpdateEvent(this, page));
        assertEquals(3, count("FIGURE", page));

        // After destroy the update goes unseen, so the count stays 3 though the body is now empty.
        listener.destroy();
        page.setBodyAsString("");
        EVENTS.publish(new PageUpdateEvent(this, page));
        assertEquals(3, count("FIGURE", page));
    }
}
