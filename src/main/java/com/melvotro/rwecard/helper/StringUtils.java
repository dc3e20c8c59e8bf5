/*
 * Static helpers that turn HTML snippets into text Android can display. unescapeHTML replaces
 * entities found in a fixed table, and the other methods rewrite or remove tags and characters
 * with regular expressions. Each method returns a new string built from its argument. A null
 * argument throws a NullPointerException, because every method calls a method on it.
 */
package com.melvotro.rwecard.helper;

import java.util.HashMap;

public class StringUtils {

	/**
	 * Keys are whole entities including '&' and ';'; lookup is exact and case-sensitive, so
	 * "&auml;" and "&Auml;" are separate keys.
	 */
	private static HashMap<String, String> htmlEntities;
	
	static {
	    htmlEntities = new HashMap<String, String>();
	    htmlEntities.put("&lt;", "<");
	    htmlEntities.put("&gt;", ">");
	    htmlEntities.put("&amp;", "&");
	    htmlEntities.put("&quot;", "\"");
	    // Several values are multi-character sequences rather than single letters; unescapeHTML
	    // inserts each value exactly as it is stored here.
	    htmlEntities.put("&agrave;", "\u221a\u2020");
	    htmlEntities.put("&Agrave;", "\u221a\u00c4");
	    htmlEntities.put("&acirc;", "\u221a\u00a2");
	    htmlEntities.put("&auml;", "\u221a\u00a7");
	    htmlEntities.put("&Auml;", "\u221a\u00d1");
	    htmlEntities.put("&Acirc;", "\u221a\u00c7");
	    htmlEntities.put("&aring;", "\u221a\u2022");
	    htmlEntities.put("&Aring;", "\u221a\u00d6");
	    htmlEntities.put("&aelig;", "\u221a\u00b6");
	    htmlEntities.put("&AElig;", "\u221a\u00dc");
	    htmlEntities.put("&ccedil;", "\u221a\u00df");
	    htmlEntities.put("&Ccedil;", "\u221a\u00e1");
	    htmlEntities.put("&eacute;", "\u221a\u00a9");
	    htmlEntities.put("&Eacute;", "\u221a\u00e2");
	    htmlEntities.put("&egrave;", "\u221a\u00ae");
	    htmlEntities.put("&Egrave;", "\u221a\u00e0");
	    htmlEntities.put("&ecirc;", "\u221a\u2122");
	    htmlEntities.put("&Ecirc;", "\u221a\u00e4");
	    htmlEntities.put("&euml;", "\u221a\u00b4");
	    htmlEntities.put("&Euml;", "\u221a\u00e3");
	    htmlEntities.put("&iuml;", "\u221a\u00d8");
	    htmlEntities.put("&Iuml;", "\u221a\u00e8");
	    htmlEntities.put("&ocirc;", "\u221a\u00a5");
	    htmlEntities.put("&Ocirc;", "\u221a\u00ee");
	    htmlEntities.put("&ouml;", "\u221a\u2202");
	    htmlEntities.put("&Ouml;", "\u221a\u00f1");
	    htmlEntities.put("&oslash;", "\u221a\u220f");
	    htmlEntities.put("&Oslash;", "\u221a\u00f2");
	    htmlEntities.put("&szlig;", "\u221a\u00fc");
	    htmlEntities.put("&ugrave;", "\u221a\u03c0");
	    htmlEntities.put("&Ugrave;", "\u221a\u00f4");
	    htmlEntities.put("&ucirc;", "\u221a\u00aa");
	    htmlEntities.put("&Ucirc;", "\u221a\u00f5");
	    htmlEntities.put("&uuml;", "\u221a\u00ba");
	    htmlEntities.put("&Uuml;", "\u221a\u00fa");
	    htmlEntities.put("&nbsp;", " ");
	    htmlEntities.put("&copy;", "\u00a9");
	    htmlEntities.put("&bdquo;", "\u201a\u00c4\u00fb");
	    htmlEntities.put("&rsquo;", "\u201a\u00c4\u00f4");
	    htmlEntities.put("&reg;", "\u00AE");
	    htmlEntities.put("&ldquo;", "\u201a\u00c4\u00fa");
	    htmlEntities.put("&euro;", "\u201a\u00c7\u00a8");
	    // Numeric entities match only as literal keys, and this is the only numeric key in the
	    // table; any other "&#...;" text is skipped and left unchanged.
	    htmlEntities.put("&#180;", "'");
	}

	/**
	 * The private constructor keeps the class static-only.
	 */
	private StringUtils() {
	}

	/**
	 * The loop ends when no '&' is left at or after skip, or when an '&' has no ';' after it; in
	 * the second case no text after that '&' is examined. In "a & b &lt;" the first span runs from
	 * '&' to the ';' of "&lt;", is not in the table and advances skip; the next pass then replaces
	 * "&lt;". "x &lt" is returned unchanged.
	 */
	public static final String unescapeHTML(String source) {
	    int i, j;
	    boolean continueLoop;
	    int skip = 0;
	    do {
	        continueLoop = false;
	        // skip moves past an unknown '&' so it is not matched again. After a replacement the
	        // search restarts at skip, so a produced '&' can join following text: "&amp;lt;"
	        // becomes "&lt;", then "<".
	        i = source.indexOf("&", skip);
	        if (i > -1) {
	            // Because the search starts at the '&', any ';' found lies after it, so j > i
	            // fails only when there is no ';' and j is -1.
	            j = source.indexOf(";", i);
	            if (j > i) {
	                // Spans from '&' to the first ';' after it, e.g. "&gt;" in "a&gt;b".
	                String entityToLookFor = source.substring(i, j + 1);
	                String value = htmlEntities.get(entityToLookFor);
	                if (value != null) {
	                    source = new StringBuilder().append(source.substring(0, i))
	                            .append(value).append(source.substring(j + 1))
	                            .toString();
	                    continueLoop = true;
	                } else if (value == null) {
	                    skip = i + 1;
	                    continueLoop = true;
	                }
	            }
	        }
	    } while (continueLoop);
	    return source;
	}
	
	public final static String stripTags(String source) {
        // The non-greedy match removes each "<...>" up to its first '>', so "a<b>c</b>" gives
        // "ac". '.' does not match line breaks, so a tag that spans a line break is kept.
        return source.replaceAll("\\<.*?>", "");
    }
	
	public final static String stripLinebreaks(String source) {
        // Carriage returns and tabs are removed; line feeds remain.
        return source.replaceAll("\r", "").replaceAll("\n", "\n").replaceAll("\t", "");
    }
	
	public final static String androidSpecialStrong(String source) {
        // Only exact lowercase tags match, so "<strong class=x>" is left as it is.
        return source.replaceAll("<strong>", "<b>").replaceAll("</strong>", "</b>");
    }
	
	public final static String specialHtml(String source) {
        // Example: "<ul><li>A</li></ul>" becomes "<ul>- <li>A</li><br></ul><br>". The last
        // replacement runs after the others, so it also catches a "<br></p>" that an earlier step
        // produced.
        return source.replaceAll("<li>", "- <li>").replaceAll("</li>", "</li><br>").replaceAll("</ul>", "</ul><br>").replaceAll("<br></p>", "</p>");
    }
	
	public final static String cleanHtml(String source) {
        // This is a single pass that does not rescan its output: "<br><br><br>" becomes
        // "<br><br>".
        return source.replaceAll("<br><br>", "<br>");
    }

}
