package com.norsara.confluence.plugins.hcms.common;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.norsara.confluence.plugins.hcms.util.NorsaraBandanaContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class finds all captionmacro macros on the given page and sets the macro definition to be associated with the type of item found.
 * @usage:
 * 	page = pageManager.getPage(pageId);
 * 	CaptionHandler captionHandler = new CaptionHandler(page, bandanaManager, xhtmlContent);
 *  captionHandler.updateObjectCount();
 * 
 */
public class CaptionHandler  implements MacroDefinitionHandler {
    
    private static Logger LOG = LoggerFactory.getLogger(CaptionHandler.class);

    private static NorsaraBandanaContext bandanaContext = new NorsaraBandanaContext();
    /**
     * Each page stores one count per caption type under these keys, e.g. figures of page 123 under
     * _FIGURE_COUNT[123]; countItems reads them back with the same templates.
     */
    private static String figureCountKeyTemplate = "_FIGURE_COUNT[__PAGE_ID__]";
    private static String tableCountKeyTemplate = "_TABLE_COUNT[__PAGE_ID__]";
    private static String equationCountKeyTemplate = "_EQUATION_COUNT[__PAGE_ID__]";
    private static String exampleCountKeyTemplate = "_EXAMPLE_COUNT[__PAGE_ID__]";
    
    /**
     * Static and overwritten by every constructor, so the static countItems uses whichever manager
     * the most recent instance set.
     */
    private static BandanaManager bandanaManager;
    private static XhtmlContent xhtmlContent;
    private Page page;
    private ConversionContext context;
    /**
     * Shared stop flag for the countItems walk; findItemNumber resets it before each walk.
     */
    private static boolean counted_pages_above;
    
    private List<MacroDefinition> figures;
    private List<MacroDefinition> tables;
    private List<MacroDefinition> equations;
    private List<MacroDefinition> examples;

    private String figureCountKey = "";
    private String tableCountKey = "";
    private String equationCountKey = "";
    private String exampleCountKey = "";
    
    public CaptionHandler(Page page, BandanaManager bandanaManager, XhtmlContent xhtmlContent ){
    	 CaptionHandler.bandanaManager = bandanaManager;
    	 CaptionHandler.xhtmlContent = xhtmlContent;
    	 this.page = page;
    	 context = new DefaultConversionContext(page.toPageContext());
    	 figures = new ArrayList<MacroDefinition>();
    	 tables = new ArrayList<MacroDefinition>();
    	 equations = new ArrayList<MacroDefinition>();
    	 examples = new ArrayList<MacroDefinition>();
    	 
    	 figureCountKey = figureCountKeyTemplate.replaceAll("__PAGE_ID__", page.getIdAsString());
    	 tableCountKey = tableCountKeyTemplate.replaceAll("__PAGE_ID__", page.getIdAsString());
    	 equationCountKey = equationCountKeyTemplate.replaceAll("__PAGE_ID__", page.getIdAsString());
    	 exampleCountKey = exampleCountKeyTemplate.replaceAll("__PAGE_ID__", page.getIdAsString());
    }
    
    @Override
    public void handle(MacroDefinition macroDefinition) {
    	String macroName = macroDefinition.getName();
    	Map<String, String> params = macroDefinition.getParameters();
    	// Only captionmacro macros with a captionOf parameter are sorted, and valueOf throws
    	// IllegalArgumentException unless captionOf is exactly a CaptionType name.
    	if (macroName.equals("captionmacro")){
    		for (String key : params.keySet()){
    			if (key.equals("captionOf")){
    				switch(CaptionType.valueOf(params.get(key))){
    					case Figure:
    						figures.add(macroDefinition);
    						break;
    					case Table:
    						tables.add(macroDefinition);
    						break;
    					case Equation:
    						equations.add(macroDefinition);
    						break;
    					case Example:
    						examples.add(macroDefinition);
    						break;
    					default:
    						// do nothing.
    				}
    			}
    		}
    	}
    }
    
	public List<MacroDefinition> getFigures() {
		return figures;
	}

	public List<MacroDefinition> getTables() {
		return tables;
	}

	public List<MacroDefinition> getEquations() {
		return equations;
	}

	public List<MacroDefinition> getExamples() {
		return examples;
	}
	
	public int getFigureCount(){
		return figures.size();
	}

	public int getTableCount(){
		return tables.size();
	}

	public int getEquationCount(){
		return equations.size();
	}

	public int getExampleCount(){
		return examples.size();
	}
	
	/**
	 * Fills the four lists through handle. The lists are never cleared, so a second run on one
	 * instance appends every caption again. On XhtmlException the error is logged, the lists keep
	 * what was collected and false is returned.
	 */
	public boolean loadPage(){
		try {
			xhtmlContent.handleMacroDefinitions(page.getBodyAsString(), context, this);
			return true;
		} catch (XhtmlException e) {
			LOG.error("PageObjectCounter::updatePageObjectCount", e);
			return false;
		}
	}
	
	public void updateObjectCount(){
		// Must run first because the stored counts are the list sizes; a page that fails to parse
		// keeps the counts stored before.
		if (!loadPage()) return;
		updateFigureCount();
		updateTableCount();
		updateEquationCount();
		updateExampleCount();
	}

	private void updateFigureCount(){
		bandanaManager.setValue(bandanaContext, figureCountKey, getFigureCount());
	}
	
	private void updateTableCount(){
		bandanaManager.setValue(bandanaContext, tableCountKey, getTableCount());
	}

	private void updateEquationCount(){
		bandanaManager.setValue(bandanaContext, equationCountKey, getEquationCount());
	}

	private void updateExampleCount(){
		bandanaManager.setValue(bandanaContext, exampleCountKey, getExampleCount());
	}

    /**
     * Builds the caption number in the form chapter.item; appendix chapters are shown by their letter.
     *
     * @param macroUid The unique id of the caption macro
     * @return A string number to be used as figure or table number
     */
    public String getAutoNumber(String macroUid) {
    	String autoNumber = "";
        // Needs loadPage first; with empty lists the type is Undefined.
        CaptionType itemType = getItemType(macroUid);
        long chapterNumber = findChapterNumberForPage(page);
        // From 548 ('0' + 500) up the value is an appendix code: 'Appendix B: Data' yields 66 + 500 = 566,
        // and minus 500 gives 66, printed as B, so the result looks like B.3. Lower values print as
        // plain numbers, e.g. 2.3.
        if (chapterNumber >= 500 + '0'){
        	chapterNumber -= 500;
        	autoNumber = (char)chapterNumber + ".x";
        } else {
        	autoNumber = chapterNumber + ".x";
        }
        long itemNumber = findItemNumber(macroUid, itemType);
    	autoNumber = autoNumber.replaceAll("x", String.valueOf(itemNumber));
        return autoNumber;
    }
    
    /**
     * Returns the captionOf type of the first caption whose uniqueId matches, checking figures,
     * tables, equations and examples in turn, or Undefined if none matches.
     */
    public CaptionType getItemType(String macroUid){
    	CaptionType itemType = CaptionType.Undefined;
    	boolean found = false;
    	for(MacroDefinition md : figures){
    		if (md.getParameters().get("uniqueId").equals(macroUid)){
    			itemType = CaptionType.valueOf(md.getParameters().get("captionOf"));
    			found = true;
    			break;
    		}
    	}
    	if (!found){
    		for(MacroDefinition md : tables){
        		if (md.getParameters().get("uniqueId").equals(macroUid)){
        			itemType = CaptionType.valueOf(md.getParameters().get("captionOf"));
        			found = true;
        			break;
        		}
        	}
    	}

    	if (!found){
    		for(MacroDefinition md : equations){
        		if (md.getParameters().get("uniqueId").equals(macroUid)){
        			itemType = CaptionType.valueOf(md.getParameters().get("captionOf"));
        			found = true;
        			break;
        		}
        	}
    	}

    	if (!found){
    		for(MacroDefinition md : examples){
        		if (md.getParameters().get("uniqueId").equals(macroUid)){
        			itemType = CaptionType.valueOf(md.getParameters().get("captionOf"));
        			found = true;
        			break;
        		}
        	}
    	}
    	return itemType;
    }    
    
    /**
     * Returns the 1-based position of the page's top-level chapter among the home page's children,
     * skipping titlecopy and Preface in any case. Children titlecopy, Preface, Intro, Methods give
     * Methods 2. The home page and those two chapters give 0.
     */
    public static long findChapterNumberForPage(Page page){
    	long chapterNumber = 0;
    	if (!page.isHomePage()){
    		Page p = page;
    		// Climbs until p is a direct child of the home page, i.e. the chapter, or a top-level page.
    		while (p.getParent() != null && !p.getParent().isHomePage()){
    			p = p.getParent();
    		}
    		long location = 0;
    		for (Page chapter : page.getSpace().getHomePage().getSortedChildren()){
    			String chapterTitle = chapter.getTitle();
    			if (!chapterTitle.equalsIgnoreCase("titlecopy") &&  !chapterTitle.equalsIgnoreCase("Preface")){
    				location++;
    			}
    			if (p.equals(chapter)){
    				chapterNumber = location;
    				break;
    			}
    		}
			if (p.getTitle().equalsIgnoreCase("titlecopy") || p.getTitle().equalsIgnoreCase("Preface")){
    			chapterNumber = 0;
    		}	
			// Appendix chapters are encoded as the char code of their letter plus 500.
			if (p.getTitle().startsWith("Appendix ")){
				// Reads up to five characters after 'Appendix '. Only a colon among them marks a
				// letter, so 'Appendix B: Data' gives 'B: Da', then B. Without a colon the
				// positional number stays.
				String appendix_char = p.getTitle().substring(9, Math.min(14, p.getTitle().length()));
				if (appendix_char.contains(":")){
					appendix_char = appendix_char.substring(0, appendix_char.indexOf(":"));
					appendix_char = appendix_char.trim();
					chapterNumber = (long) appendix_char.charAt(0);
					chapterNumber += 500;
				}
			}
    	}
		return chapterNumber;
    }
    
    /**
     * The stored counts of the chapter's pages before this one, plus the caption's 1-based
     * position here. Three figures earlier in the chapter and the second figure here give 5.
     */
    private long findItemNumber(String macroUid, CaptionType itemType){
    	long itemNumber = 0;
    	if (page.isHomePage() == false){
    		Page p = page;
    		while (p.getParent() != null && !p.getParent().isHomePage()){
    			p = p.getParent();
    		}
    		counted_pages_above = false; // need to reset for next search...
    		  
    		// add the stored counts of the pages preceding this one in the chapter
    		itemNumber += countItems(p, page, itemType);
    	}
    	
    	List<MacroDefinition> items = new ArrayList<MacroDefinition>();
    	switch (itemType){
    		case Figure:
    			items = getFigures();
    			break;
    		case Table:
    			items = getTables();
				break;
    		case Equation:
    			items = getEquations();
				break;
    		case Example:
    			items = getExamples();
				break;
			default:
					// we won't do anything else and hopefully the uid won't be found.
					break;	
    	}
    	
    	// Stops at the matching uid, so the number includes it and every earlier item of its type.
    	for (MacroDefinition item : items){
    		itemNumber++;
    		String itemUid = item.getParameters().get("uniqueId");
    		if (itemUid != null && itemUid.equals(macroUid)){
    			break;
    		}
    	}
    	return itemNumber;
    }
    
    /*
     * Sums the stored item counts of the pages walked depth-first from 'from' until 'to' is reached.
     */
    public static long countItems(Page from, Page to, CaptionType itemType){
    	long count = 0;
    	// The to page's own count is never added; findItemNumber counts it from the lists instead.
    	// Pages without a stored value add 0.
    	if (!from.equals(to)){
    		String itemKey = "";
    		switch (itemType){
        		case Figure:
        			itemKey = figureCountKeyTemplate.replaceAll("__PAGE_ID__", from.getIdAsString());
        			break;
        		case Table:
        			itemKey = tableCountKeyTemplate.replaceAll("__PAGE_ID__", from.getIdAsString());
    				break;
        		case Equation:
        			itemKey = equationCountKeyTemplate.replaceAll("__PAGE_ID__", from.getIdAsString());
    				break;
        		case Example:
        			itemKey = exampleCountKeyTemplate.replaceAll("__PAGE_ID__", from.getIdAsString());
    				break;
    			default:
    					// we won't do anything else and hopefully the uid won't be found.
    					break;
        	}
    		// Needs a CaptionHandler to have been constructed, since only the constructor sets
    		// bandanaManager.
    		Integer countObject = (Integer)bandanaManager.getValue(bandanaContext, itemKey);
    		if (countObject != null){
    			count += countObject;
    		}
    		for (Page child : from.getSortedChildren()){
    			count += countItems(child, to, itemType);
    			// Once to is reached anywhere below, the flag makes every enclosing loop stop, so
    			// later siblings are not summed.
    			if (child.equals(to) || counted_pages_above){
    				// we must stop when we reach the to page.
    				counted_pages_above = true;
    				break;
    			}
    		}
    	}
    	return count;
    }
}
