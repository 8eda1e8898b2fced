package com.norsara.confluence.plugins.hcms.rest;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class UTF8Workaround
{
	/**
	 * Turns certain characters and named entities into numeric character references, so "&nbsp;"
	 * becomes "&#160;". Numeric references parse without a DTD. A null input throws
	 * NullPointerException.
	 */
	public static String clean(String in) {
		String out = in;
		out = out.replaceAll("\\u00A0", "&#160;");  // &nbsp;
		out = out.replaceAll("\\u00A9", "&#169;");  // &copy;
		out = out.replaceAll("\\u00AE", "&#174;");  // &reg;
		out = out.replaceAll("\\u2026", "&#8230;"); // &hellip;
		out = out.replaceAll("\\u2013", "&#8211;"); // &ndash;
		out = out.replaceAll("\\u2014", "&#8212;"); // &mdash;
		out = out.replaceAll("\\u2018", "&#8216;"); // &lsquo;
		out = out.replaceAll("\\u2019", "&#8217;"); // &rsquo;
		out = out.replaceAll("\\u201C", "&#8220;"); // &ldquo;
		out = out.replaceAll("\\u201D", "&#8221;"); // &rdquo;
		out = out.replaceAll("\\u03A9", "&#x2126;"); 
		out = out.replaceAll("\\u00C2", "&#160;"); 
		out = out.replaceAll("\\u00E2", "&#160;"); 
		// The euro sign is dropped, not converted.
		out = out.replaceAll("\\u20AC", "");        // &euro;
		// The replacements run in sequence over the whole string, so each step sees the output of
		// the ones before it.
		out = out.replaceAll("&apos;" , "&#39;"); //Apostrophe
		out = out.replaceAll("&nbsp;", "&#160;");
		out = out.replaceAll("&lt;", "&#60;");         //<
		out = out.replaceAll("&gt;", "&#62;");         //>
		out = out.replaceAll("&amp;", "&#38;");         //&
		out = out.replaceAll("&nbsp;", "&#160;");    //non-breaking space
		out = out.replaceAll("&apos;", "&#39;");         // Apostrophe
		out = out.replaceAll("&copy;", "&#169;");
		out = out.replaceAll("&reg;", "&#174;");
		out = out.replaceAll("&quot;", "&#34;");      //Quotation
		return out;
	}
	/**
	 * Creates or truncates f1.txt and f2.txt in the working directory and writes nothing to
	 * either.
	 */
	public static void main (String[] args)
	{
		try {
			File f1 = new File("f1.txt");
			File f2 = new File("f2.txt");
			FileWriter    fw1 = new FileWriter(f1.getAbsoluteFile());
			FileWriter fw2 = new FileWriter(f2.getAbsoluteFile());
			BufferedWriter bw1 = new BufferedWriter(fw1);
			BufferedWriter bw2 = new BufferedWriter(fw2);


			bw1.close();bw2.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
