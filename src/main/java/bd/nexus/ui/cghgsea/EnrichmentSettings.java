/*
 * Holds the enrichment options: whether sex chromosomes are ignored, which of eight named result
 * columns are shown, and a primary and a secondary sort. Each sort is a column name paired with a
 * direction index. The constructor sets defaults, the options panel reads and writes the values
 * through the getters and setters, and toXml and readXml save and restore them as children of one
 * element named by getName. A sort pair may be null, meaning no sort at that level, and toXml then
 * writes no element for it.
 */
package bd.nexus.ui.cghgsea;

import bd.bratetix.ui.options.XmlOptions;
import app.util.Core;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EnrichmentSettings implements XmlOptions
{
  // column names
  public static final String GAIN_SCORE = "Gain Score";
  public static final String GAIN_P_VALUE = "Gain P-Value";
  public static final String LOSS_SCORE = "Loss Score";
  public static final String LOSS_P_VALUE = "Loss P-Value";
  public static final String MAX_SCORE = "Max Score";
  public static final String MAX_P_VALUE = "Max P-Value";
  public static final String SUM_SCORE = "Sum Score";
  public static final String SUM_P_VALUE = "Sum P-Value";
  
  /**
   * These indexes are also the entry positions in the panel's Ascending/Descending combo.
   */
  public static final int ASCENDING_INDEX = 0;
  public static final int DESCENDING_INDEX = 1;
  
  private boolean ignoreSexChromosomes;
  /**
   * getSelectedColumns returns this list itself, and setSelectedColumns and readXml refill it in
   * place, so anyone holding the list sees later changes.
   */
  private List<String> selectedColumns;
  private Core<String, Integer> primarySort;
  private Core<String, Integer> secondarySort;
  
	// **************************************************************************
	// ***** Con/Destructors ****************************************************
	// **************************************************************************
  
  public EnrichmentSettings(){
    // Defaults: five of the eight columns are shown, sorted by Max P-Value ascending and then by
    // Max Score descending.
    this.selectedColumns = new ArrayList<>();
    selectedColumns.add(GAIN_P_VALUE);
    selectedColumns.add(LOSS_P_VALUE);
    selectedColumns.add(MAX_P_VALUE);
    selectedColumns.add(MAX_SCORE);
    selectedColumns.add(SUM_P_VALUE);
    this.setPrimarySort(MAX_P_VALUE, ASCENDING_INDEX);
    this.setSecondarySort(MAX_SCORE, DESCENDING_INDEX);
  }
  // **************************************************************************
  // ***** Public Methods *****************************************************
  // **************************************************************************
  
  public List<String> getSelectedColumns(){
    return this.selectedColumns;
  }
  
  @Override
  public String getName(){
    return "Enrichment";
  }
  
  /**
   * The list is cleared before copying, so passing the list returned by getSelectedColumns would
   * leave it empty.
   */
  public void setSelectedColumns(Collection<String> selected){
    this.selectedColumns.clear();
    this.selectedColumns.addAll(selected);
  }
  
  /**
   * A null column clears the sort whatever the index is; otherwise the name and index are stored
   * together as one pair.
   */
  public void setPrimarySort(String primarySort, Integer primaryIndex){
    if (primarySort == null){
      this.primarySort = null;
    }
    else{
      this.primarySort = Core.of(primarySort, primaryIndex);
    }
  }
  
  public Core<String, Integer> getPrimarySort(){
    return this.primarySort;
  }
  
  public void setSecondarySort(String secondarySort, Integer secondaryIndex){
    if (secondarySort == null){
      this.secondarySort = null;
    }
    else{
      this.secondarySort = Core.of(secondarySort, secondaryIndex);
    }
  }
  
  public Core<String, Integer> getSecondarySort(){
    return this.secondarySort;
  }

  public void setIgnoreSexChromosomes(boolean value){
    this.ignoreSexChromosomes = value;
  }
  
  public boolean isIgnoreSexChromosomes(){
    return this.ignoreSexChromosomes;
  }
  
  // **************************************************************************
  // ***** XmlOptions Methods *************************************************
  // **************************************************************************
  @Override
  public Node toXml(Document document) {
   Element root = document.createElement(this.getName());
   Element ignoreSex = document.createElement("IgnoreSexChromosomes");
   // The flag is written as "true" or "false". readXml reads it back with Boolean.valueOf, which
   // gives false for any other text.
   ignoreSex.setAttribute("value", String.valueOf(this.ignoreSexChromosomes));
   root.appendChild(ignoreSex);
   
   if (this.primarySort != null){
     Element primary = document.createElement("PrimarySort");
     primary.setAttribute("column_name", primarySort.first);
     primary.setAttribute("state", primarySort.second.toString());
     root.appendChild(primary);
   }
    
   if (this.secondarySort != null){
     Element secondary = document.createElement("SecondarySort");
     secondary.setAttribute("column_name", secondarySort.first);
     secondary.setAttribute("state", secondarySort.second.toString());
     root.appendChild(secondary);
   }
   
   Element selected = document.createElement("SelectedColumns");
   StringBuffer nameBuffer = new StringBuffer();
   // Names are joined by commas with no trailing comma, so Max P-Value and Max Score give "Max
   // P-Value,Max Score". An empty list writes an empty attribute. Column names must contain no
   // commas for readXml's split to return them intact.
   for (int i = 0; i < this.selectedColumns.size(); i++){
     nameBuffer.append(this.selectedColumns.get(i));
     if (i < this.selectedColumns.size()-1){
       nameBuffer.append(",");
     }
   }
   selected.setAttribute("names", nameBuffer.toString());
   root.appendChild(selected);
   
   return root;      
   
  }

  @Override
  public void readXml(Node node) {
		// Only the column list is reset before reading. The flag and the sort pairs keep their
		// current values when their elements are absent, as happens after a save with no sort.
		selectedColumns.clear();
    NodeList nodes = node.getChildNodes();
    // Children are matched by node name, so whitespace text nodes and unknown elements are
    // skipped.
    for (int i = 0; i < nodes.getLength(); i++){
      Node child = nodes.item(i);
      if ("IgnoreSexChromosomes".equals(child.getNodeName())){
        // getNamedItem returns null for a missing attribute, so an element without its expected
        // attribute throws NullPointerException in this loop. A non-numeric state makes
        // Integer.parseInt throw NumberFormatException.
        this.ignoreSexChromosomes = Boolean.valueOf(child.getAttributes().getNamedItem("value").getNodeValue());
      }
      else if ("PrimarySort".equals(child.getNodeName())){
        setPrimarySort(child.getAttributes().getNamedItem("column_name").getNodeValue(), Integer.parseInt(child.getAttributes().getNamedItem("state").getNodeValue()));
      }
      else if ("SecondarySort".equals(child.getNodeName())){
        setSecondarySort(child.getAttributes().getNamedItem("column_name").getNodeValue(), Integer.parseInt(child.getAttributes().getNamedItem("state").getNodeValue()));
      }
      else if ("SelectedColumns".equals(child.getNodeName())){
        String[] nameArray = TextUtil.split(child.getAttributes().getNamedItem("names").getNodeValue(), ',');
        this.selectedColumns.clear();
        for (int j = 0; j< nameArray.length; j++){
          this.selectedColumns.add(nameArray[j]);
        }
      }
    }
  }
}
