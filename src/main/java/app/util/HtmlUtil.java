/*
 * Builds HTML fragments by plain string concatenation: uppercase tag constants, list markup from
 * arrays or collections, page wrappers, forced line breaks, bold and arbitrary tags. Each method
 * is static and stands alone, with no shared state and no required call order, and text is
 * inserted exactly as given.
 */
package app.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class HtmlUtil {
  public final static String UL_OPEN = "<UL>";
  public final static String UL_CLOSE = "</UL>";

  public final static String LI_OPEN = "<LI>";
  public final static String LI_CLOSE = "</LI>";

  public final static String BR_TAG = "<BR>";

  public final static String STRONG_OPEN = "<STRONG>";
  public final static String STRONG_CLOSE = "</STRONG>";

  public static String toHtmlList(java.lang.Object[] array) {
    StringBuffer sb = new StringBuffer();

    sb.append(UL_OPEN);

    // Each element becomes one LI item through toString(), so a null element throws
    // NullPointerException; an empty array yields "<UL></UL>".
    for (java.lang.Object o : array) {
      sb.append(LI_OPEN).
         append(o.toString()).
         append(LI_CLOSE);
    }

    sb.append(UL_CLOSE);

    return sb.toString();
  }

  public static String toHtmlList(Collection array) {
    StringBuffer sb = new StringBuffer();

    sb.append(UL_OPEN);

    // Same markup as the array overload, in the collection's iteration order.
    for (java.lang.Object o : array) {
      sb.append(LI_OPEN).
         append(o.toString()).
         append(LI_CLOSE);
    }

    sb.append(UL_CLOSE);

    return sb.toString();
  }

  public static String wrapHtml(String in)
  {
    return "<html><body>" + in + "</body></html>";
  }

  public static String wrapLines(int charsPerLine, String str)
  {
    StringBuilder out = new StringBuilder("<html><body>");
    String x = str;

    // Breaks purely by character count, ignoring word boundaries: with charsPerLine 3, "abcdefg"
    // becomes "abc<br>def<br>g" inside the body wrapper.
    while(x.length() > charsPerLine)
    {
      out.append(x.substring(0, charsPerLine));
      out.append("<br>");
      x = x.substring(charsPerLine);
    }

    // append the final line
    out.append(x).append("</body></html>");

    return out.toString();
  }

  public static String bold(String toMakeBold)
  {
    return STRONG_OPEN + toMakeBold + STRONG_CLOSE;
  }

  public static String tag(String tag, String content) {
    return "<" + tag + ">" + content + "</" + tag + ">";
  }

  public static String joinWithBr(List strs) {
    StringBuffer sb = new StringBuffer();

    Iterator i = strs.iterator();

    // Unlike splitToHtml, a BR follows every element including the last, so ["a", "b"] gives
    // "a<BR>b<BR>".
    while (i.hasNext()) {
      java.lang.Object o = i.next();

      sb.append(o.toString());
      sb.append(BR_TAG);
    }

    return sb.toString();
  }

  /**
   * @param string is the string to split and return an html string from
   * @param regex is what to split upon
   * @return an html string which embeds each string separated by a <BR> tag.
   */
  public static String splitToHtml(String string, String regex)
  {
    if(string == null) return null;
    
    // The separator is a regular expression, and String.split drops trailing empty pieces, so
    // "a\nb\n" split on "\n" yields "<html><body>a<BR>b</body></html>".
    String[] fileLine = string.split(regex);
    
    StringBuilder buf = new StringBuilder();
    
    for ( int i = 0; i < fileLine.length; i++ )
    {
      if ( i > 0 )
      {
        buf.append("<BR>");
      }
      buf.append(fileLine[i]);
    }
    
    String output = wrapHtml(buf.toString());
    return output;
  }


}
