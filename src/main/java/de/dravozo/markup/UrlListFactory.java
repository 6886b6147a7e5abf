/*
 * Builds a UrlList by walking a parser that must already sit on the opening UrlList tag. It
 * advances tag by tag, hands each opening Match tag to UrlFactory.createUrl, collects the results
 * in a Vector, and finally requires the closing UrlList tag.
 */
package de.dravozo.markup;

import de.dravozo.UrlList;
import de.dravozo.xml.XMLParser;
import de.dravozo.xml.XMLParserException;

import java.io.IOException;
import java.util.Vector;

/**
 * UrlListFactory creates UrlList instances from XML data.
 *
 */
public class UrlListFactory {

  protected final static String URLLIST_ELEMENT = "UrlList";
  public final static String URLLIST_MATCH_ELEMENT = "Match";

  public final static UrlList createUrlList(XMLParser xmlp) throws IllegalArgumentException,
      XMLParserException, IOException {

    Vector directoryElements = new Vector();

    if (!xmlp.isStartTagEventAndNameEquals(UrlListFactory.URLLIST_ELEMENT)) {

      throw new IllegalArgumentException("Opening tag for <" + UrlListFactory.URLLIST_ELEMENT
          + "> expected");

    } // end if

    xmlp.nextTag();

    if (xmlp.isStartTagEventAndNameEquals(UrlListFactory.URLLIST_MATCH_ELEMENT)) {

      // Both opening and closing Match tags keep the loop going, so closing tags are stepped over.
      // The first other tag ends the loop.
      while (xmlp.isStartTagEventAndNameEquals(UrlListFactory.URLLIST_MATCH_ELEMENT)
          || xmlp.isEndTagEventAndNameEquals(UrlListFactory.URLLIST_MATCH_ELEMENT)) {

        if (xmlp.isStartTagEvent()) {

          // we are in <Match> and can create an Url
          directoryElements.addElement(UrlFactory.createUrl(xmlp));

        } // end if


        xmlp.nextTag();

      } // end while

    } // end if

    // An UrlList with no Match children reaches this check right after the first nextTag and
    // yields an empty list.
    if (!xmlp.isEndTagEventAndNameEquals(UrlListFactory.URLLIST_ELEMENT)) {

      throw new IllegalArgumentException("Closing tag for <" + UrlListFactory.URLLIST_ELEMENT
          + "> expected");

    } // end if

    return (new UrlList(directoryElements));

  }

} // end class UrlListFactory
