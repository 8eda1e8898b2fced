/*
 * Renders CaptionMacro on pages of one space's page tree and checks the label it builds. The label
 * is a chapter number from the page's place under the home page, then the caption's order within
 * its type across that chapter's pages. The constructor builds the tree and publishes create
 * events so the listener records each page's counts, and render registers the paid licence before
 * each macro is made. JUnit makes a new instance, space and listener per test, so the listener is
 * destroyed after each one.
 */
package com.norsara.confluence.plugins.hcms.macro;

import static com.norsara.confluence.plugins.hcms.StandInHost.EVENTS;
import static com.norsara.confluence.plugins.hcms.StandInHost.PAGES;
import static com.norsara.confluence.plugins.hcms.StandInHost.PAID;
import static com.norsara.confluence.plugins.hcms.StandInHost.licence;
import static com.norsara.confluence.plugins.hcms.StandInHost.macro;
import static com.norsara.confluence.plugins.hcms.StandInHost.page;
import static com.norsara.confluence.plugins.hcms.StandInHost.rendering;
import static com.norsara.confluence.plugins.hcms.StandInHost.space;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.norsara.confluence.plugins.hcms.listener.PageEventListener;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Chapters titlecopy, Preface, Intro, Methods (with pages M1 and M2) and "Appendix B: Data"; the
 * page event listener keeps each page's caption counts.
 */
class CaptionMacroTest
{
    /**
     * Field initialisers run before the constructor body, so the listener exists before any create
     * event is published.
     */
    private final Page home = space().getHomePage();
    private final PageEventListener listener = new PageEventListener();
    private final Page preface;
    private final Page methods;
    private final Page m2;
    private final Page appendix;

    CaptionMacroTest()
    {
        page(home, "titlecopy", "");
        preface = created(home, "Preface", caption("Figure", "p1"));
        // Intro gets no create event, so no counts are kept for it, yet it still takes chapter 1
        // and puts Methods at 2.
        page(home, "Intro", caption("Figure", "i1"));
        methods = created(home, "Methods", caption("Figure", "m0"));
        created(methods, "M1", caption("Figure", "a") + caption("Table", "t0") + caption("Figure", "b"));
        m2 = created(methods, "M2", caption("Table", "t1") + caption("Figure", "c"));
        appendix = created(home, "Appendix B: Data", caption("Figure", "x"));
    }

    @AfterEach
    void unregister() throws Exception
    {
        listener.destroy();
    }

    private static Page created(Page parent, String title, String body)
    {
        Page page = page(parent, title, body);
        EVENTS.publish(new PageCreateEvent(CaptionMacroTest.class, page));
        return page;
    }

    private static String caption(String type, String uniqueId)
    {
        return macro("captionmacro", "<p>" + uniqueId + "</p>", "captionOf", type, "uniqueId", uniqueId);
    }

    private static String render(Page page, String type, String uniqueId) throws Exception
    {
        licence(PAID);
        return new CaptionMacro().execute(Map.of("captionOf", type, "uniqueId", uniqueId), "<p>Pipeline</p>", rendering(page));
    }

    @Test
    void numbersACaptionAcrossTheChaptersPages() throws Exception
    {
        // Methods is chapter 2, and its figures in order are m0 on Methods, a and b on M1, then c
        // on M2, so c is 2.4. Its tables are t0 on M1 and t1 on M2, so t1 is 2.2.
        assertEquals("<span class=\"content-title\" id=\"Figure-c\"><strong>Figure 2.4:</strong> Pipeline</span>", render(m2, "Figure", "c"));
        assertEquals("<span class=\"content-title\" id=\"Table-t1\"><strong>Table 2.2:</strong> Pipeline</span>", render(m2, "Table", "t1"));
    }

    @Test
    void countsChaptersWithoutTitlecopyAndPrefaceAndLettersAppendices() throws Exception
    {
        // Preface numbers as chapter 0 and the appendix as letter B, giving 0.1 and B.1.
        assertEquals("<span class=\"content-title\" id=\"Figure-p1\"><strong>Figure 0.1:</strong> Pipeline</span>", render(preface, "Figure", "p1"));
        assertEquals("<span class=\"content-title\" id=\"Figure-x\"><strong>Figure B.1:</strong> Pipeline</span>", render(appendix, "Figure", "x"));
    }

    @Test
    void numbersAPageOutsideTheHomePageAndLeavesOtherContentAsItIs() throws Exception
    {
        Page loose = new Page();
        loose.setTitle("Loose");
        loose.setSpace(home.getSpace());
        loose.setBodyAsString(caption("Figure", "l1"));
        PAGES.saveContentEntity(loose, null);
        // A page saved straight into the space, outside the home page's tree and with no create
        // event, numbers as chapter 0: 0.1.
        assertEquals("<span class=\"content-title\" id=\"Figure-l1\"><strong>Figure 0.1:</strong> Pipeline</span>", render(loose, "Figure", "l1"));

        // A context on a bare content object rather than a page makes the macro return its body
        // unchanged.
        ConversionContext post = new DefaultConversionContext(new PageContext(new ContentEntityObject() {}));
        assertEquals("<p>Pipeline</p>", new CaptionMacro().execute(Map.of("captionOf", "Figure", "uniqueId", "p"), "<p>Pipeline</p>", post));
    }
}
