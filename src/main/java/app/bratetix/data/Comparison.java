package app.bratetix.data;

import app.io.Folder;
import app.bratetix.Attributes;
import app.util.Pair;
import app.util.XmlReader;
import app.util.XmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class represents a comparison between two sets of samples. Each
 * comparison has two sides, left and right, each a list of {@link FactorValues}.
 * Each {@code FactorValues} represents a set of one or more {@link FactorValue}s;
 * a datapoint matches it only if it matches all of them. Each side represents
 * an implied union of its entries; i.e., disease=lupus and disease=control
 * means "lupus" OR "control".
 * <p>
 * A comparison is classified with respect to a single datapoint by determining
 * whether any of the FactorValues exactly matches the datapoint with respect to
 * all its {@link FactorValue}s. If none match, then the datapoint is not part
 * of the comparison and 0 is returned.
 */
public class Comparison
{
	// comparison type codes
	public static final int TYPE_SINGLE = 0;
	public static final int TYPE_OTHER = 1;
	public static final int TYPE_PAIRED = 2;
	public static final int TYPE_GROUPED = 3;
	public static final int TYPE_AVERAGE = 4;

	// XML output
	public static final String TAG_COMPARISON = "comparison";
	public static final String ATTR_NAME = "name";
	private static final String ATTR_TYPE = "type";
	private static final String TAG_LEFT_SIDE = "left-side";
	private static final String TAG_RIGHT_SIDE = "right-side";
	private static final String ATTR_SELECTED = "selected";
	private static final String FILE_NAME = "comparisons.xml";
	private static final String TAG_COMPARISONS = "comparisons";

	// longer right side labels are abbreviated in short labels
	private static final int MAX_LABEL_LENGTH = 40;

	// for tab/etc. labels
 	public static final String VS_SEPARATOR  = " vs. ";
 	
	// instance data
	private String name;
	private ArrayList<FactorValues> leftSide;
	private ArrayList<FactorValues> rightSide;
	private int type;
	private boolean selected;

	protected Comparison()
	{ /* used for deserialization */
	}

	/**
	 * Create a comparison of two single {@link FactorValues}.
	 * 
	 * @param panelFactorValue the {@link FactorValues} on the left side
	 * @param others the {@code FactorValues} on the right side
	 * @param type the comparison type code
	 */
	public Comparison(FactorValues panelFactorValue, FactorValues others, int type)
	{
		 // Each single entry becomes a one-element ArrayList, which satisfies the casts in the
		 // list constructor.
		 this(wrapInList(panelFactorValue), wrapInList(others), type);
	}
	
	/**
	 * Convenience method to convert single entries into lists.
	 */
	private static <T> ArrayList<T> wrapInList(T value)
	{
		ArrayList<T> list = new ArrayList<T>(1);
		list.add(value);
		return list;
	}
	
	/**
	 * Standard constructor
	 * 
	 * @param leftSide a list of FactorValues
	 * @param rightSide a list of FactorValues
	 * @param type the comparison type code
	 */
	public Comparison(List<FactorValues> leftSide, List<FactorValues> rightSide, int type)
	{
		// ArrayList instances are kept, not copied; any other List is copied into a new
		// ArrayList.
		this.leftSide = leftSide instanceof ArrayList ? (ArrayList<FactorValues>) leftSide : new ArrayList<FactorValues>(leftSide);
		this.rightSide = rightSide instanceof ArrayList ? (ArrayList<FactorValues>) rightSide : new ArrayList<FactorValues>(rightSide);
		this.type = type;
	}

	/**
	 * Name accessor method
	 * 
	 * @return the comparison name
	 */
	public String getName()
	{
		// on demand generation
		if (name == null)
			name = format(false);
		return name;
	}

	public String getLabel()
	{
		return null;
	}

	public String getLeftLabel()
	{
		return leftText();
	}

	public String getRightLabel()
	{
		return rightText();
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setSelected(boolean flag)
	{
		this.selected = flag;
	}

	public boolean isSelected()
	{
		return selected;
	}

	/**
	 * Split a list of datapoints into two lists (the left side comparison list
	 * and right side comparison list). This is a list subset of the entire
	 * dataset.
	 * 
	 * @param <T> the datapoint type
	 * @param list
	 *            the data points
	 * @return the partition of the list into two sublists, never null
	 */
	public <T extends Attributes> Pair<List<T>, List<T>> partition(List<T> list)
	{
		ArrayList<T> left = null;
		ArrayList<T> right = null;
		
		Set<T> leftSet = new HashSet<T>();
		Set<T> rightSet = new HashSet<T>();
		
		// Each datapoint is tested against both sides independently, so one matching both sides
		// lands in both lists. The results come from HashSets, so input order is lost and equal
		// datapoints collapse into one.
		for (T attr : list)
		{
			Iterator<FactorValues> li = leftSide.iterator();

			Map<String, String> avalues = attr.getValues();
			
			Set<T> tempSet = new HashSet<T>();
			
			while (li.hasNext())
			{
				FactorValues lfv = li.next();
				
				Iterator<FactorValue> ifv = lfv.toList().iterator();
				// tempSet holds attr only after every FactorValue of the entry has matched: each
				// match adds it, and the first mismatch removes it and stops. An entry with no
				// values leaves tempSet empty, so here it matches nothing.
				tempSet.clear();
				
				while (ifv.hasNext())
				{
					FactorValue fv = ifv.next();
					// A factor missing from the datapoint yields null, which never equals a value,
					// so it counts as a mismatch.
					if (!fv.getValue().equals(avalues.get(fv.getFactor())))
					{
						tempSet.remove(attr);
						break;
					}
					tempSet.add(attr);
				}
				
				// avoid duplicates in the case of multiple factor values
				// on a side
				leftSet.addAll(tempSet);
			}
			
			for (FactorValues rfv: rightSide)
			{
				Iterator<FactorValue> ifv = rfv.toList().iterator();
				tempSet.clear();
				
				while (ifv.hasNext())
				{
					FactorValue fv = ifv.next();
					if (!fv.getValue().equals(avalues.get(fv.getFactor())))
					{
						tempSet.remove(attr);
						break;
					}
					tempSet.add(attr);
				}
				
				rightSet.addAll(tempSet);
			}
		}

		// to form a set guarantees no duplicates in each side
		return Pair.of(new ArrayList<T>(leftSet), new ArrayList<T>(rightSet));
	}

	/**
	 * Return the classification of a datapoint in this comparison.
	 * 
	 * @return 1 for on the "left" in the comparison, -1 for on the "right", 0
	 *         if neither or data is missing
	 */
	public int classify(Attributes attr)
	{
		// cache for efficiency
		Map<String, String> avalues = attr.getValues();

		// iterate over left and right sides to find match, if any
		for (FactorValues fvValues: leftSide)
		{
			// An entry matches only when every one of its values matches. An entry with no values
			// matches any datapoint, since a count of 0 equals a size of 0.
			int count = 0;
			
			for (FactorValue fv: fvValues.toList())
			{
				String value = fv.getValue();
				boolean matches = value.equals(avalues.get(fv.getFactor()));
				
				if (matches)
					++count;
			}
			if (count == fvValues.toList().size())
				return 1;
		}

		// The left side is checked first, so a datapoint matching both sides classifies as 1.
		for (FactorValues fvValues: rightSide)
		{
			int count = 0;
			
			for (FactorValue fv: fvValues.toList())
			{
				String value = fv.getValue();
				boolean matches = value.equals(avalues.get(fv.getFactor()));
				
				if (matches)
					++count;
			}
			if (count == fvValues.toList().size())
				return -1;
		}

		// something not a simple factor:value match
		return 0;
	}

	public String toString()
	{
		return format(true);
	}

	/**
	 * With nullify false (used by getName), a right label over MAX_LABEL_LENGTH characters is
	 * replaced by "Average of others"; with true (toString) it is kept whole. A non-empty left
	 * side adds a prefix of the first left entry's joinedNames and " - ".
	 */
	public String format(boolean nullify)
	{
		StringBuilder sb = new StringBuilder();
		
		if (leftSide.isEmpty())
		{
			sb.append(getLeftLabel());
			sb.append(VS_SEPARATOR);

			String rightLabel = getRightLabel();

			if (!nullify && rightLabel.length() > MAX_LABEL_LENGTH)
				sb.append("Average of others");
			else
				sb.append(rightLabel);
			
			return sb.toString();
		}
		else
		{
			sb.append(leftText());
			sb.append(VS_SEPARATOR);

			String rightLabel = rightText();

			if (!nullify && rightLabel.length() > MAX_LABEL_LENGTH)
				sb.append("Average of others");
			else
				sb.append(rightLabel);
			
			return leftSide.get(0).joinedNames() + " - " + sb.toString();
		}
	}

	private String leftText()
	{
		return buildText(leftSide);
	}

	private String rightText()
	{
		// SINGLE and AVERAGE comparisons label their right side "Avg of ..."; this prefix counts
		// toward MAX_LABEL_LENGTH in format.
		if (type == TYPE_SINGLE || type == TYPE_AVERAGE)
			return "Avg of " + buildText(rightSide);
		else
			return buildText(rightSide);
	}

	private String buildText(List<FactorValues> side)
	{
		StringBuilder sb = new StringBuilder();
		
		// brace the values when there is more than one
		if (side.size() > 1)
		{
			sb.append("{");
		}

		// Entries are appended with no separator, so two entries A and B give "{AB}". A single
		// entry gets no braces, and an empty side gives "".
		for (FactorValues fvs: side)
		{
			sb.append(fvs.toString());
		}
		
		if (side.size() > 1)
		{
			sb.append("}");
		}

		return sb.toString();
	}

	/*
	 * CREATE XML for Comparison class
	 * 
	 * <comparison name="name" selected="[true|false]" type="n">
	 * <left-side>...</left-side> <right-side>...</right-side> </comparison>
	 */

	public Element toXml(Document doc)
	{
		Element comparison = doc.createElement(TAG_COMPARISON);
		// Writes the name from getName(), so a name not yet set is generated first.
		comparison.setAttribute(ATTR_NAME, getName());
		comparison.setAttribute(ATTR_SELECTED, selected + "");
		comparison.setAttribute(ATTR_TYPE, type + "");

		comparison.appendChild(buildSide(doc, TAG_LEFT_SIDE, leftSide));
		comparison.appendChild(buildSide(doc, TAG_RIGHT_SIDE, rightSide));

		return comparison;
	}

	private Element buildSide(Document doc, String tag, ArrayList<FactorValues> list)
	{
		Element side = doc.createElement(tag);

		for (FactorValues fvs : list)
		{
			side.appendChild(fvs.toXml(doc));
		}

		return side;
	}

	/*
	 * Read a side from the XML. A side is a list of FactorValues, one per
	 * child element.
	 */

	private static ArrayList<FactorValues> readSide(Element root, String side)
	{
		// Only the first element with this tag is read; text nodes such as indentation are
		// skipped.
		NodeList leftSide = ((Element) root.getElementsByTagName(side).item(0)).getChildNodes();
		int count = leftSide.getLength();
		ArrayList<FactorValues> list = new ArrayList<FactorValues>(count);

		for (int j = 0; j < count; ++j)
		{
			if (!(leftSide.item(j) instanceof Element))
				continue;
			Element e = (Element) leftSide.item(j);

			FactorValues fvs = FactorValues.fromXml(e);
			list.add(fvs);
		}

		return list;
	}

	/*
	 * XML Serialization
	 */

	public static Comparison fromXml(Element root)
	{
		Comparison c = new Comparison();

		c.name = root.getAttribute(ATTR_NAME);
		// new Boolean gives true only for "true" in any case; anything else, including a missing
		// attribute, gives false. A non-numeric type throws NumberFormatException.
		c.selected = new Boolean(root.getAttribute(ATTR_SELECTED));
		c.type = new Integer(root.getAttribute(ATTR_TYPE));
		c.leftSide = readSide(root, TAG_LEFT_SIDE);
		c.rightSide = readSide(root, TAG_RIGHT_SIDE);

		return c;
	}

	public static Comparison load(Folder object)
	{
		File file = new File(object.getPath(), "descriptor.xml");
		XmlReader reader = new XmlReader();
		Document doc = reader.read(file, null);
		// The comparison is the first child element of the first descriptor element, as save
		// writes it.
		Element root = (Element) doc.getElementsByTagName("descriptor").item(0);
		Element c = (Element) root.getElementsByTagName(TAG_COMPARISON).item(0);
		return fromXml(c);
	}

	public void save(Folder object)
	{
		File file = new File(object.getPath(), "descriptor.xml");
		Document doc = XmlUtils.createDocument("descriptor");
		Element root = doc.getDocumentElement();
		Element comp = toXml(doc);
		root.appendChild(comp);
		XmlUtils.writeXml(doc, file);
	}

	/*
	 * LOAD AND STORE ALL COMPARISONS IN A FILE
	 */

	public static void saveAll(File dir, List<Comparison> comparisons)
	{
		File file = new File(dir, FILE_NAME);

		// The old file is removed before the empty check, so saving a null or empty list leaves no
		// file, and loadAll then returns an empty list.
		if (file.exists())
			file.delete();

		if (comparisons == null || comparisons.size() <= 0)
			return;

		Document doc = XmlUtils.createDocument(TAG_COMPARISONS);
		Element root = doc.getDocumentElement();
		for (Comparison comparison : comparisons)
		{
			Element comp = comparison.toXml(doc);
			root.appendChild(comp);
		}

		XmlUtils.writeXml(doc, file);
	}

	public static ArrayList<Comparison> loadAll(File dir)
	{
		ArrayList<Comparison> comparisons = new ArrayList<Comparison>();
		File file = new File(dir, FILE_NAME);
		Document doc = null;
		if (file.exists())
		{
			XmlReader reader = new XmlReader();
			doc = reader.read(file, null);
			Element root = (Element) doc.getElementsByTagName(TAG_COMPARISONS).item(0);
			NodeList nodes = root.getChildNodes();
			for (int j = 0; j < nodes.getLength(); ++j)
			{
				// The written file is indented, so the whitespace between comparisons is skipped.
				if (nodes.item(j) instanceof Element)
					comparisons.add(fromXml((Element) nodes.item(j)));
			}
		}

		return comparisons;
	}
}
