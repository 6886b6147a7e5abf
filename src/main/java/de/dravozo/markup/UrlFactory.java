package de.dravozo.markup;

import de.dravozo.Url;
import de.dravozo.xml.XMLParser;
import de.dravozo.xml.XMLParserException;

/**
 * A factory to create Url instances from xml.
 *
 */
public class UrlFactory {

  /**
   * Attribute names and values are matched exactly and case-sensitively by createUrl.
   */
  protected final static String URL_ATTRIBUTE_URL = "url";
  protected final static String URL_ATTRIBUTE_TYPE = "type";
  protected final static String URL_ATTRIBUTE_TYPE_OBJECT = "object";
  protected final static String URL_ATTRIBUTE_TYPE_FUNCTION = "function";
  protected final static String URL_ATTRIBUTE_ISSUBSCRIBED = "isSubscribed";
  protected final static String URL_ATTRIBUTE_ISSUBSCRIBED_TRUE = "true";
  protected final static String URL_ATTRIBUTE_ISSUBSCRIBED_FALSE = "false";
  protected final static String URL_ATTRIBUTE_SUBSCRIBTION = "subscription";
  protected final static String URL_ATTRIBUTE_SUBSCRIBTION_WITHCONTENT = "withContent";
  protected final static String URL_ATTRIBUTE_SUBSCRIBTION_WITHOUTCONTENT = "withoutContent";

  /**
   * Creates an Url instance from the parameters of a &lt;Match&gt; element and the matching closing tag
   * @param xmlp the parser positioned on the element
   * @return the created Url
   * @throws XMLParserException
   * @throws IllegalArgumentException
   */
  public static final Url createUrl(XMLParser xmlp) throws XMLParserException, IllegalArgumentException {

    // expect url attribute of <Match> element
    if (xmlp.getAttribute(UrlFactory.URL_ATTRIBUTE_URL) == null) {

      throw new IllegalArgumentException("url attribute expected");

    } // end if

    String url = xmlp.getAttribute(UrlFactory.URL_ATTRIBUTE_URL);

    if (url.length() == 0) {

      throw new IllegalArgumentException("Illegal argument in url attribute: empty");

    } // end if

    // With no isSubscribed attribute the Url is unsubscribed.
    boolean isSubscribed = false;
    // 0 = function, 1 = object
    int type = 1;

    // With no type attribute the Url keeps type 1 (object).
    String temp = xmlp.getAttribute(UrlFactory.URL_ATTRIBUTE_TYPE);

    if (temp != null) {

      // Only "function" or "object" are accepted; any other value, including a different case,
      // throws.
      if (temp.equals(UrlFactory.URL_ATTRIBUTE_TYPE_FUNCTION)) {

        type = 0;

      } else if (temp.equals(UrlFactory.URL_ATTRIBUTE_TYPE_OBJECT)) {
        type = 1;
      } else {

        throw new IllegalArgumentException("Illegal argument in type attribute: " + temp);

      } // end if
    } // end if

    // get the subscritpion state
    temp = xmlp.getAttribute(UrlFactory.URL_ATTRIBUTE_ISSUBSCRIBED);

    if (temp != null) {

      // Only the exact strings "true" and "false" are accepted; "True" or "1" throws.
      if (temp.equals(UrlFactory.URL_ATTRIBUTE_ISSUBSCRIBED_TRUE)) {

        isSubscribed = true;

      } else if (temp.equals(UrlFactory.URL_ATTRIBUTE_ISSUBSCRIBED_FALSE)) {

        isSubscribed = false;

      } else {

        throw new IllegalArgumentException("Illegal argument in isSubscribed attribute:" + temp);

      } // end if

    } // end if

    // type is always 0 or 1 here.
    return (new Url(url, type, isSubscribed));

  }

} // end class UrlFactory
