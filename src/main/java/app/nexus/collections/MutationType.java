package app.nexus.collections;

import app.util.Converter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Cached information about the various mutation types. This information
 * includes:
 * <ul>
 * <li>A short numerical code used to identify the mutation type.</li>
 * <li>A readable string representation of the different mutation types.</li>
 * <li>The user specified color for the mutation type.</li>
 * <li>The user specified symbol for annotating data points involving a
 * mutation.</li>
 * </ul>
 * 
 */
public enum MutationType {

	/** Mutation type representing a point mutation. */
	PointMutation(1, "Point Mutation", "point_mutation", 0, new Color(139, 69, 19)),
	/** Mutation type representing a insertion. */
	Insertion(2, "Insertion", "insertion", 1, Color.BLUE),
	/** Mutation type representing a deletion. */
	Deletion(3, "Deletion", "deletion", 2, Color.RED),
	/** Mutation type representing a inversion. */
	Inversion(4, "Inversion", "inversion", 3, Color.GREEN),
	/** Mutation type representing a sequence variant. */
	SequenceVariant(5, "Seq. Variant", "seq_variant", 4, Color.MAGENTA);

	/** The index of the mutation type. */
	private final int id;
	/** The human-readable label for the mutation type. */
	private final String label;
	/** The key used for XML reading */
	private final String xmlKey;
	/** The symbol used to annotate this type of mutation. */
	private int symbol;
	/** The color used for the mutation indicator. */
	private Color color;

	/** Converter from an id value to a readable label for that type */
	public static final Converter<Integer, String> labelLookup = new Converter<Integer, String>() {
		// Unboxes the argument, so a null Integer throws NullPointerException. Unknown ids yield
		// the label Error!.
		@Override
		public String apply(Integer object) {
			return labelForId(object.intValue());
		}
	};

	/** Number of possible slots for symbols. */
	public static final int SLOT_COUNT = 7;

	/**
	 * Constructs a new <code>MutationType</code>.
	 * 
	 * @param id
	 *            the identifier of the mutation type
	 * @param label
	 *            the label for the mutation type
	 * @param xmlKey
	 *            the key used for XML reading
	 * @param symbol
	 *            the code of the symbol used to annotate this mutation type
	 * @param color
	 *            the color for the mutation
	 */
	MutationType(int id, String label, String xmlKey, int symbol, Color color) {
		// Ids run 1 to 5 in declaration order. Symbol is a createShape code from 0 to 6 and, like
		// color, can be changed later through the setters or fromXml.
		this.id = id;
		this.label = label;
		this.xmlKey = xmlKey;
		this.symbol = symbol;
		this.color = color;
	}

	/**
	 * Returns the index of the mutation type matching the given label.
	 * 
	 * @param label
	 *            the label for the mutation type
	 * 
	 * @return the index of the mutation type
	 */
	public static int indexOfLabel(String label) {
		// Exact, case-sensitive match on the label only. The result is the declaration position,
		// not the id, e.g. Insertion gives 1 while its id is 2. No match gives -1.
		for (int i = 0; i < MutationType.values().length; i++) {
			if (MutationType.values()[i].label.equals(label)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the color associated with the given the mutation type name.
	 * 
	 * @param typeName
	 *            the name of the mutation type
	 * 
	 * @return the color associated with the mutation type
	 */
	public static Color colorForName(String typeName) {
		// fromName fails on a null name. An unmatched name falls back to black.
		MutationType type = MutationType.fromName(typeName);
		return type != null ? type.color : Color.BLACK;
	}

	/**
	 * Returns the color associated with the given the mutation type id.
	 * 
	 * @param typeId
	 *            the id of the mutation type
	 * 
	 * @return the color associated with the mutation type
	 */
	public static Color colorForId(int typeId) {
		// Unknown ids fall back to black rather than failing.
		MutationType type = MutationType.fromId(typeId);
		return type != null ? type.color : Color.BLACK;
	}

	/**
	 * Returns the label associated with the given the mutation type id.
	 * 
	 * @param typeId
	 *            the id of the mutation type
	 * 
	 * @return the label associated with the mutation type
	 */
	public static String labelForId(int typeId) {
		MutationType type = MutationType.fromId(typeId);
		return type != null ? type.getLabel() : "Error!";
	}

	/**
	 * Returns the xml key associated with the given the mutation type id.
	 * 
	 * @param typeId
	 *            the id of the mutation type
	 * 
	 * @return the xml key associated with the mutation type
	 */
	public static String xmlKeyForId(int typeId) {
		// Unknown ids yield the text Error! rather than an exception.
		MutationType type = MutationType.fromId(typeId);
		return type != null ? type.getKey() : "Error!";
	}

	/**
	 * Returns a Shape object representing the symbol for the mutation.
	 * 
	 * @param code
	 *            the int identifying the shape
	 * @param centerX
	 *            the x-coordinate of the center of the mutation
	 * @param centerY
	 *            the y-coordinate of the center of the mutation
	 * @param width
	 *            the width of the shape
	 * 
	 * @return a <code>Shape</code> object representing the symbol
	 */
	public static Shape createShape(int code, double centerX, double centerY, double width) {

		/* Return a shape for the mutation based on the symbol chosen */
		GeneralPath path = new GeneralPath();
		// Each case builds a symbol spanning 2 * width on each axis around the center, so width
		// acts as a half-size. For example, width 4 at (10, 10) gives a square from (6, 6) to (14,
		// 14). Codes outside 0 to 6 add no segments, and SLOT_COUNT counts these seven codes.
		switch (code) {
		case 0:// Diamond
			path.moveTo(centerX, centerY - width);
			path.lineTo(centerX + width, centerY);
			path.lineTo(centerX, centerY + width);
			path.lineTo(centerX - width, centerY);
			break;
		// Screen y grows downward, so this triangle has its base along the top edge and its apex
		// below the center. Case 2 is its mirror image.
		case 1:// up-triangle
			path.moveTo(centerX - width, centerY - width);
			path.lineTo(centerX + width, centerY - width);
			path.lineTo(centerX, centerY + width);
			// The trailing moveTo starts an empty subpath, so closePath below closes that one.
			// Filling still closes the triangle implicitly.
			path.moveTo(centerX - width, centerY - width);
			break;
		case 2:// down-triangle
			path.moveTo(centerX - width, centerY + width);
			path.lineTo(centerX + width, centerY + width);
			path.lineTo(centerX, centerY - width);
			path.moveTo(centerX - width, centerY + width);
			break;
		// Two triangles share the center vertex, one below it and one above it.
		case 3: // Butterfly
			path.moveTo(centerX, centerY);
			path.lineTo(centerX + width, centerY + width);
			path.lineTo(centerX - width, centerY + width);
			path.lineTo(centerX, centerY);
			path.moveTo(centerX, centerY);
			path.lineTo(centerX + width, centerY - width);
			path.lineTo(centerX - width, centerY - width);
			path.lineTo(centerX, centerY);
			break;
		case 4:// Square
			path.moveTo(centerX - width, centerY - width);
			path.lineTo(centerX + width, centerY - width);
			path.lineTo(centerX + width, centerY + width);
			path.lineTo(centerX - width, centerY + width);
			path.lineTo(centerX - width, centerY - width);
			break;
		case 5:// right-triangle
			path.moveTo(centerX + width, centerY + width);
			path.lineTo(centerX + width, centerY - width);
			path.lineTo(centerX - width, centerY);
			path.moveTo(centerX + width, centerY + width);
			break;
		case 6:// left-triangle
			path.moveTo(centerX - width, centerY - width);
			path.lineTo(centerX - width, centerY + width);
			path.lineTo(centerX + width, centerY);
			path.moveTo(centerX - width, centerY - width);
			break;
		}
		path.closePath();

		return path;
	}

	/**
	 * Returns a Shape object representing the symbol for the mutation.
	 * 
	 * @param centerX
	 *            the x-coordinate of the center of the mutation
	 * @param centerY
	 *            the y-coordinate of the center of the mutation
	 * @param width
	 *            the width of the shape
	 * 
	 * @return a <code>Shape</code> object representing the symbol
	 */
	public Shape getShape(double centerX, double centerY, double width) {

		/* Use the method above for generating the path */
		return createShape(symbol, centerX, centerY, width);
	}

	/**
	 * Draws a mutation annotation at the specified location in the context of
	 * the given graphics context object.
	 * 
	 * @param g2d
	 *            a graphics context object
	 * @param mutationId
	 *            the id of the mutation type
	 * @param effectCode
	 *            the mutation effect code (ordinal index)
	 * @param centerX
	 *            the x-coordinate of the marker
	 * @param centerY
	 *            the y-coordinate of the marker
	 * @param width
	 *            the width of the path
	 */
	public static void drawById(Graphics2D g2d, int mutationId, int effectCode, double centerX, double centerY,
			double width) {

		/* Increment the mutation type identity by 1 */
		MutationType mutationType = MutationType.fromId(mutationId + 1);

		// mutationId is zero-based: 0 maps to id 1, PointMutation. An id with no match draws
		// nothing.
		if (mutationType != null)
			mutationType.drawWithEffect(g2d, centerX, centerY, width, effectCode);
	}

	/**
	 * Draws a mutation annotation at the specified location in the context of
	 * the given graphics context object.
	 * 
	 * @param g2d
	 *            a graphics context object
	 * @param centerX
	 *            the x-coordinate of the marker
	 * @param centerY
	 *            the y-coordinate of the marker
	 * @param width
	 *            the width of the path
	 */
	public void draw(Graphics2D g2d, double centerX, double centerY, double width) {

		/* Draw the annotation based upon its symbol */
		drawWithEffect(g2d, centerX, centerY, width, MutationConstants.NO_INDEX);
	}

	/**
	 * Draws a mutation annotation at the specified location in the context of
	 * the given graphics context object using the given mutation effect code.
	 * 
	 * @param g2d
	 *            a graphics context object
	 * @param centerX
	 *            the x-coordinate of the marker
	 * @param centerY
	 *            the y-coordinate of the marker
	 * @param width
	 *            the width of the path
	 * @param effectCode
	 *            the code (ordinal index) of the mutation effect
	 */
	public void drawWithEffect(Graphics2D g2d, double centerX, double centerY, double width, int effectCode) {

		// Without an effect code, the mutation type's own color is used.
		Color drawColor = this.color;

		/* Set the color based on the mutation effect type */
		if (effectCode != MutationConstants.NO_INDEX) {

			// fromCode throws AppException for codes outside -1 to 8. The code -1 equals NO_INDEX
			// and never reaches this lookup, so Unknown's color is not used here.
			MutationEffect effect = MutationEffect.fromCode(effectCode);
			if (effect != null) {
				drawColor = effect.getColor();
			}
		}

		// Alpha 200 of 255 makes markers partly translucent. Any alpha in the chosen color is
		// replaced.
		Color translucent = new Color(drawColor.getRed(), drawColor.getGreen(), drawColor.getBlue(), 200);

		/* Set the color of the path to be drawn */
		g2d.setColor(translucent);

		/* Retrieve the path for this mutation annotation */
		Shape mutationPath = getShape(centerX, centerY, width);

		/* Draw the mutation path */
		g2d.fill(mutationPath);
	}

	/**
	 * This creates an XML representation of the mutation types.
	 * 
	 * @param document
	 *            the XML document for creating the XML elements
	 * @return an XML node representing the mutation types
	 */
	public static Element toXml(Document document) {
		/* Create the element for holding the mutation types */
		Element rootElement = document.createElement("MutationTypes");

		/* Create an XML node for each mutation type */
		for (MutationType mt : MutationType.values()) {
			// These attribute names must stay equal to the ones read back in fromXml.
			Element mutationType = document.createElement("MutationType");

			/* Create and set the name attribute */
			mutationType.setAttribute("name", mt.xmlKey);

			/* Create and set the symbol attribute */
			mutationType.setAttribute("symbol", Integer.toString(mt.symbol));

			/* Create and set the color attribute */
			String colorHex = Long.toHexString((long) mt.color.getRGB() & 0xFFFFFFFFL);
			// Masked to an unsigned long so opaque colors, which are negative ints, print as eight
			// hex digits, such as ff0000ff for opaque blue.
			mutationType.setAttribute("color", colorHex);

			rootElement.appendChild(mutationType);
		}

		/* Return the XML elements */
		return rootElement;
	}

	/**
	 * This loads the mutation indicator settings from an XML document.
	 * 
	 * @param mutationTypeNode
	 *            an XML node element from which the settings are to be loaded
	 */
	public static void fromXml(Element mutationTypeNode) {
		/* Get the lower level nodes */
		NodeList nodes = mutationTypeNode.getElementsByTagName("MutationTypes");

		/* Check for the existence of this node */
		if (nodes == null || nodes.getLength() == 0) {
			// Absent settings keep the current symbols and colors.
			return;
		}

		/* This is the only one node to load properties from */
		Node root = nodes.item(0);

		/* Load each of the XML nodes into internal object representations */
		NodeList mutationTypes = root.getChildNodes();
		// Only the first MutationTypes element is read, and it may sit at any depth below the
		// given node.
		int numberNodes = mutationTypes.getLength();

		for (int i = 0; i < numberNodes; i++) {
			// Only element children are read; whitespace and other nodes are skipped.
			if (mutationTypes.item(i).getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element mutationType = (Element) mutationTypes.item(i);

			/* First, get the required attribute information */
			String name = mutationType.getAttribute("name");

			/* Lookup the mutation type by that name */
			MutationType mt = MutationType.fromName(name);

			/* Do not process this node if the type does not exist */
			if (mt == null)
				continue;

			/* Get the symbol of the mutation type */
			String symbolRep = mutationType.getAttribute("symbol");
			// An absent symbol attribute reads as an empty string and fails parsing with
			// NumberFormatException. The value is stored without a range check against 0 to 6.
			int symbol = Integer.parseInt(symbolRep);
			mt.symbol = symbol;

			/* Parse the hex to an integer equivalent */
			String hexRep = mutationType.getAttribute("color");
			// Parsed as long since eight-digit values exceed int range. Color(int) drops the alpha
			// byte, so a loaded color is always opaque.
			int hexValue = (int) (Long.parseLong(hexRep, 16) & 0xFFFFFFFFL);
			mt.color = new Color(hexValue);
		}

	}

	/**
	 * Resets all mutation types to their original symbol and color
	 */
	public static void resetColors() {
		// Must mirror the constructor arguments so a reset matches the initial state.
		PointMutation.setSymbol(0);
		Insertion.setSymbol(1);
		Deletion.setSymbol(2);
		Inversion.setSymbol(3);
		SequenceVariant.setSymbol(4);
		PointMutation.setColor(new Color(139, 69, 19));
		Insertion.setColor(Color.BLUE);
		Deletion.setColor(Color.RED);
		Inversion.setColor(Color.GREEN);
		SequenceVariant.setColor(Color.MAGENTA);
	}

	/**
	 * This sets the code for the symbol used to mark the location of this type
	 * of mutation.
	 * 
	 * @param code
	 *            a code for the symbol
	 */
	public void setSymbol(int code) {
		// Stored unchecked; createShape draws only codes 0 to 6.
		this.symbol = code;
	}

	/**
	 * This gets the code for the symbol used to mark the location of this type
	 * of mutation.
	 * 
	 * @return a code for the symbol
	 */
	public int getSymbol() {
		return this.symbol;
	}

	/**
	 * This sets the color used to represent a mutation of this type.
	 * 
	 * @param color
	 *            a color for the mutation type
	 */
	public void setColor(Color color) {
		this.color = color;
	}

	/**
	 * This gets the color used to represent a mutation of this type.
	 * 
	 * @return a color for the type of mutation
	 */
	public Color getColor() {
		return this.color;
	}

	/**
	 * This gets the label of the mutation type.
	 * 
	 * @return the label of the mutation type
	 */
	public String getLabel() {
		return this.label;
	}

	/**
	 * This gets the type identifier associated with the mutation type.
	 * 
	 * @return the type identifier associated with the mutation type
	 */
	public int getId() {
		return this.id;
	}

	/**
	 * This gets the XML key used by the XML reader/writer
	 * 
	 * @return the XML key
	 */
	public String getKey() {
		return this.xmlKey;
	}

	/**
	 * This returns the mutation type with the corresponding name. The comparison
	 * is case-insensitive and returns null if the name is invalid.
	 * 
	 * @param name
	 *            the name, label or key of the mutation type
	 * 
	 * @return the <code>MutationType</code> with the corresponding name
	 */
	public static MutationType fromName(String name) {
		/* Compare case-insensitive strings as this is more user-friendly */
		String caseInsenName = name.toLowerCase();

		/* Check each type to see if the name matches the given name */
		for (MutationType mt : MutationType.values()) {
			// Accepts the constant name, label or XML key in any case, e.g. SequenceVariant, seq.
			// variant or SEQ_VARIANT. A null name throws NullPointerException, and no match
			// returns null.
			if (mt.toString().equalsIgnoreCase(caseInsenName) || mt.getLabel().equalsIgnoreCase(caseInsenName)
					|| mt.getKey().equalsIgnoreCase(caseInsenName)) {
				return mt;
			}
		}
		/* The name did not comply with any naming scheme */
		return null;
	}

	/**
	 * Determines if the name that was passed in by the user is a valid name for
	 * a mutation type.
	 * 
	 * @param typeName
	 *            the name, label or key of the mutation type
	 * 
	 * @return <code>true</code> if the name adequately identifies a mutation
	 *         type; false otherwise
	 */
	public static boolean isValidName(String typeName) {
		/* Compare case-insensitive strings as this is more user-friendly */
		String caseInsenName = typeName.toLowerCase();

		/* Check each type to see if the name matches the given name */
		for (MutationType mt : MutationType.values()) {
			// Same matching as fromName, but reports a boolean.
			if (mt.toString().equalsIgnoreCase(caseInsenName) || mt.getLabel().equalsIgnoreCase(caseInsenName)
					|| mt.getKey().equalsIgnoreCase(caseInsenName)) {
				return true;
			}
		}

		/* The name did not comply with any naming scheme */
		return false;
	}

	/**
	 * Returns the <code>MutationType</code> with the corresponding identifier. The
	 * identifier is used to identify the mutation annotation.
	 * 
	 * @param id
	 *            the identifier of the mutation type
	 * 
	 * @return the <code>MutationType</code> with the corresponding identifier
	 */
	private static MutationType fromId(int id) {
		/* Check each type to see if the id matches the given id */
		for (MutationType mutationType : MutationType.values()) {
			// Linear scan over the five constants. Null means no type has this id, and callers
			// turn that into a fallback.
			if (mutationType.getId() == id) {
				return mutationType;
			}
		}

		/* Return null if there is no appropriate mutation type */
		return null;
	}

	/**
	 * Returns a string array containing the labels of each mutation type for use
	 * in displaying or selecting input data.
	 * 
	 * @return a labels for each mutation type
	 */
	public static String[] getLabels() {

		// Labels come back in declaration order, so array position i equals the indexOfLabel
		// result for that label.
		List<String> labels = new ArrayList<String>(MutationType.values().length);

		/* Adds the labels of the mutation types */
		for (MutationType type : MutationType.values()) {
			labels.add(type.getLabel());
		}

		return labels.toArray(new String[0]);
	}

	/**
	 * Returns a string array containing the XML keys of each mutation type for
	 * use in displaying or selecting input data.
	 * 
	 * @return the keys for each mutation type
	 */
	public static String[] getKeys() {

		List<String> keys = new ArrayList<String>(MutationType.values().length);

		/* Adds the keys of the each mutation types */
		for (MutationType type : MutationType.values()) {
			keys.add(type.getKey());
		}

		return keys.toArray(new String[0]);
	}

	/**
	 * This creates an ordering of the mutation id's with the given id placed first
	 * in list. All other ids follow in a fixed order.
	 * 
	 * @param highlightId
	 *            an id to be placed first in the list
	 * 
	 * @return a ordering of the mutation ids to properly highlight the given id
	 */
	public static int[] orderIdsFirst(int highlightId) {
		// highlightId must be one of the five ids. It is written first and skipped below, so
		// exactly five slots fill; any other value makes a sixth write run past the array.
		int[] orderedIds = new int[MutationType.values().length];
		int idIndex = 0;

		/* Add the highlighted id first and add it once */
		orderedIds[idIndex++] = highlightId;

		/* Add each mutation id to the ordered list if it's not the highlighted id */
		int[] otherIds = { PointMutation.id, Deletion.id, Insertion.id, Inversion.id, SequenceVariant.id };

		// The bound is orderedIds.length, which equals otherIds.length because both hold one entry
		// per constant.
		for (int i = 0; i < orderedIds.length; i++) {
			// The remaining ids follow in the fixed order 1, 3, 2, 4, 5. For example, highlightId
			// 3 gives {3, 1, 2, 4, 5} and highlightId 1 gives {1, 3, 2, 4, 5}.
			if (otherIds[i] != highlightId) {
				orderedIds[idIndex++] = otherIds[i];
			}
		}

		return orderedIds;
	}

}
