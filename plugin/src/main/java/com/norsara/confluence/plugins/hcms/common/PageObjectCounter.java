/*
 * Keeps one shared counter that rebuilds the stored caption counts of a page. The first
 * getInstance call creates it with the services passed then; later calls return that same instance
 * and ignore their arguments. updatePageObjectCount builds a fresh CaptionHandler for the given
 * page, which parses the body and stores the figure, table, equation and example counts under keys
 * holding the page id.
 */
package com.norsara.confluence.plugins.hcms.common;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageObjectCounter {
	private static final Logger LOG = LoggerFactory.getLogger(PageObjectCounter.class);
	private XhtmlContent xhtmlContent;
	private BandanaManager bandanaManager;
	
	private PageObjectCounter(){
		
	}
	
	private PageObjectCounter(XhtmlContent xhtmlContent, BandanaManager bandanaManager){
		this.xhtmlContent = xhtmlContent;
		this.bandanaManager = bandanaManager;
	}
	
    // Static Holder holds the singleton instance lazily.
    private static class SingletonHolder {
        private static PageObjectCounter  INSTANCE;  

        /**
         * Synchronized so that two concurrent first calls cannot each create an instance.
         */
        public static synchronized PageObjectCounter getPageObjectCounter(XhtmlContent xhtmlContent, BandanaManager bandanaManager){
        	if (INSTANCE == null){
        		INSTANCE = new PageObjectCounter(xhtmlContent, bandanaManager);
        	}
        	return INSTANCE;
        }
    }
    
    public static PageObjectCounter getInstance(XhtmlContent xhtmlContent, BandanaManager bandanaManager)
    {
        return SingletonHolder.getPageObjectCounter(xhtmlContent, bandanaManager);
    }
    
    public void updatePageObjectCount(Page page){
    	LOG.debug("Updating page object count for page: " + page.getId());
    	CaptionHandler captionHandler = new CaptionHandler(page, bandanaManager, xhtmlContent);
    	captionHandler.updateObjectCount();
    }

}
