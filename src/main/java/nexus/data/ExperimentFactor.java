/*
 * Describes one experiment annotation factor by name and value type (a Class), optionally carrying
 * a DOM node. The factor round-trips through a "Factor" XML element whose data_type attribute
 * holds the class name. The class checks string values against the type and groups Attributes
 * objects by their value for the factor. It assigns a color to each value through
 * ValueGroups.assignColors. Colors live in one static cache keyed by factor name: buildColorCache
 * fills it for many factors, colorsFor reuses an entry only while its value set is unchanged, and
 * clearColorCache discards it.
 */
package nexus.data;

import app.bratetix.Attributes;
import app.bratetix.ValueGroups;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ExperimentFactor {
  private Node       node;
  private String   name;
  private Class    type;

  private static final String NAME_ATTR  = "name";
  private static final String DATA_TYPE_ATTR = "data_type";
  private static final String CLUSTERING = "Clustering";

  private static final String FACTOR_TAG = "Factor";

  // factor name -> (value -> color)
  private static Map<String, Map<String, Color>> colorCache;

  public ExperimentFactor(String factorName, Class factorDataType) {
    this.name = factorName;
    this.type = factorDataType;
  }

  public String getName() {
    return name;
  }
  public void setName(String name) {
    this.name = name;
  }
  public Class getType() {
    return type;
  }
  public void setType(Class type) {
    this.type = type;
  }

  public void setNode(Node node) {
    this.node = node;
  }

  public Node getNode() {
    return node;
  }

  /**
   * Integer and Double values must parse, and Boolean accepts only lowercase "true" or "false", so
   * "TRUE" fails. String accepts anything, and any other type rejects every value.
   */
  public boolean isValidValue(String value){
    if (Integer.class.equals(type)){
      try {
        Integer.parseInt(value);
      }
      catch (NumberFormatException e) {
        return false;
      }
      return true;
    }
    else if (Double.class.equals(type)){
      try {
        Double.parseDouble(value);
      }
      catch (NumberFormatException e) {
        return false;
      }
      return true;
    }
    else if (Boolean.class.equals(type)){
      if ("true".equals(value) || "false".equals(value))
        return true;
      else
        return false;
    }
    else if (String.class.equals(type)){
      return true;
    }
    else {
      // unknown type
      return false;
    }
  }

  /**
   * The node is imported deeply because it may belong to a different Document. A null type fails
   * at getName.
   */
  public Element toXml(Document doc) {

    Element factorEl = doc.createElement(FACTOR_TAG);
    factorEl.setAttribute(NAME_ATTR, name);
    factorEl.setAttribute(DATA_TYPE_ATTR, type.getName());
    if (node != null)
      factorEl.appendChild(doc.importNode(node, true));

    return factorEl;
  }

  /**
   * The class is resolved by name, and an unknown name becomes an IllegalStateException. Only the
   * first child, of whatever node type, is kept as the node.
   */
  public static ExperimentFactor fromXml(Element elem) {
    ExperimentFactor ef;
    try {
      ef = new ExperimentFactor(elem.getAttribute(NAME_ATTR), Class.forName(elem.getAttribute(DATA_TYPE_ATTR)));
      Node node = elem.getFirstChild();
      if (node != null)
        ef.setNode(node);

      return ef;
    }
    catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Groups the <code>elems</code> by their value for this factor.
   * Null or empty values are kept if <code>keepEmptyValues</code> is set to true, ignored otherwise.
   */
  public <T extends Attributes> Map<String, List<T>> groupByValue(Collection<T> elems, boolean keepEmptyValues) {

    Map<String, List<T>> result = new HashMap<String, List<T>>();
    String factor = getName();

    for (T elem : elems) {
      String key = elem.getAttribute(factor);
      // Since && binds tighter than ||, this means keep-all or non-empty. When keepEmptyValues is
      // true, a null value forms its own group under the null key.
      boolean acceptKey = keepEmptyValues || key != null && !"".equals(key);
      if (acceptKey) {
        List<T> groupValue = result.get(key);
        if (groupValue == null) {
          groupValue = new ArrayList<T>();
          result.put(key, groupValue);
        }

        groupValue.add(elem);
      }
    }
    return result;
  }

  public Map<String, Color> getColors(Set<String> keys) {
    return this.colorsFor(this.name, keys);
  }

  public static void clearColorCache() {
    colorCache = null;
  }

  public static Map<String, Map<String, Color>> getColorCache() {
    return colorCache;
  }

  public static Map<String, Map<String, Color>> buildColorCache(Map<String, Set<String>> attributeValues) {
    Map<String, Map<String, Color>> grpColCache = new HashMap<String, Map<String, Color>>();
    // Iterating a TreeSet visits factor names in sorted order, so assignColors is called in the
    // same order each time.
    for (String factorName : new TreeSet<String>(attributeValues.keySet())) {
      // colorsFor still reads and writes the previous static cache, so an old entry is reused when
      // its value set matches. The whole cache is then replaced below.
      grpColCache.put(factorName, colorsFor(factorName, attributeValues.get(factorName)));
    }
    colorCache = grpColCache;
    return colorCache;
  }

  private static Map<String, Color> colorsFor(String factorName, Set<String> factorValues) {
    if (colorCache == null)
      colorCache = new HashMap<String, Map<String, Color>>();

    Map<String, Color> result = colorCache.get(factorName);

    // A cached entry is recomputed when it is absent or its keys differ. Cached {A,B} requested as
    // {A,B,C} gets fresh colors that replace the entry.
    if (result == null || !result.keySet().equals(factorValues)) {
      result = ValueGroups.assignColors(factorName, factorValues);
      colorCache.put(factorName, result);
    }
    return result;
  }

  @Override
  public String toString() {
    String className = type != null ? "Clas='" + type + "', " : "";
    String algorithmName = node != null ? "Algo='" + getNode() + "', " : "";
    return "Factor='" + getName() + "'," + className + algorithmName;
  }
}
