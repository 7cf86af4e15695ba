package app.nexus.collections;

import app.util.AppException;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Enumeration of the possible mutation effect types.
 * 
 */
public enum MutationEffect {

	/** Mutation effect type is unknown. */
	Unknown(-1, "Uknown", "unknown", Color.BLACK),
	/** Mutation effect related to splice-site. */
	SpliceSite(0, "Splice-site", "splice_site", Color.MAGENTA),
	/** Mutation effect type is non-coding. */
	NonCoding(1, "Non-coding", "noncoding", Color.YELLOW),
	/** Mutation effect type is coding. */
	Coding(2, "Coding", "coding", new Color(139, 69, 19)),
	/** Mutation effect type is silent. */
	Silent(3, "Silent", "silent", new Color(204, 204, 0)),
	/** Mutation effect type is missense. */
	Missense(4, "Missense", "missense", Color.CYAN),
	/** Mutation effect type is nonsense. */
	Nonsense(5, "Nonsense", "nonsense", Color.RED),
	/** Mutation effect type is Frame-shift. */
	FrameShift(6, "Frame-shift", "frame_shift", new Color(147, 112, 219)),
	/** Mutation effect type is In-frame. */
	InFrame(7, "In-frame", "in_frame", Color.GREEN),
	/** Mutation effect type is Other. */
	Other(8, "Other", "other", Color.WHITE);

	/**
	 * The XML attribute key for setting or getting the color of the mutation
	 * effect type.
	 */
	private static final String COLOR_ATTR = "color";

	/**
	 * The XML attribute key for setting or getting the name of the mutation
	 * effect type.
	 */
	private static final String NAME_ATTR = "name";

	/** The tag name for the parent XML element of the mutation effects. */
	private static final String EFFECTS_TAG = "MutationEffectTypes";

	/** The index or ordinal of the mutation effect. */
	private final int code;
	/** The label of the mutation effect. */
	private final String label;
	/** The XML key of the mutation effect. */
	private final String xmlKey;
	/** The color of the mutation effect. */
	private Color color;

	/**
	 * Constructs a new instance of a <code>MutationEffect</code> type with the
	 * specified properties.
	 * 
	 * @param code
	 *            the index or ordinal of the mutation effect
	 * @param label
	 *            the label of the mutation effect
	 * @param xmlKey
	 *            the XML key of the mutation effect
	 * @param color
	 *            the color of the mutation effect
	 */
	private MutationEffect(int code, String label, String xmlKey, Color color) {
		// Codes run from -1 for Unknown to 8 for Other in declaration order. fromCode and
		// getNonNegativeLabels rely on Unknown being the only negative code.
		this.code = code;
		this.label = label;
		this.xmlKey = xmlKey;
		this.color = color;
	}

	/**
	 * Creates an XML element node based upon the colors of this enumeration.
	 * 
	 * @param document
	 *            a Document reference for creating and element within this
	 *            mutation effect node
	 * 
	 * @return an XML element representation of this mutation effect
	 */
	public static Element toXml(Document document) {

		/* Create an element for the mutation effects */
		Element effectsElement = document.createElement(EFFECTS_TAG);

		/* Create elements for each individual mutation effect */
		for (MutationEffect mutType : MutationEffect.values()) {
			// Unknown is written too, so the element always holds one child per constant.
			Element mutElement = document.createElement("MutationEffectType");

			/* Create and set the value of the name attribute */
			String name = mutType.xmlKey;
			mutElement.setAttribute(NAME_ATTR, name);

			/* Create and set the value of the color attribute */
			String colorHex = Long.toHexString(Long.valueOf(mutType.color.getRGB()) & 0xFFFFFFFFL);
			// getRGB packs alpha into the top byte, so opaque colors are negative ints. Masking to
			// an unsigned long keeps toHexString at eight digits, e.g. opaque red becomes
			// ffff0000.
			mutElement.setAttribute(COLOR_ATTR, colorHex);

			/* Append the mutation effect element */
			effectsElement.appendChild(mutElement);
		}

		/* Return the effects element */
		return effectsElement;
	}

	/**
	 * Loads this enumeration with the colors from the specified root XML
	 * element.
	 * 
	 * @param root
	 *            an XML element containing the mutation effect types
	 */
	public static void loadColors(Element root) {

		/*
		 * Get the list of child nodes with the appropriate tag name of the
		 * parent element
		 */
		NodeList effects = root.getElementsByTagName(EFFECTS_TAG);

		/*
		 * Assert that the user settings files actually contains the mutation
		 * effect type tag!
		 */
		if (effects == null || effects.getLength() == 0) {
			// Without an effect-types element the current colors stay untouched.
			return;
		}

		/* Get the list of children of the first element node */
		Node parentNode = effects.item(0);
		// Only the first matching element is read, and getElementsByTagName also matches deeper
		// descendants. Only its element children are read; whitespace and other nodes are skipped.
		NodeList effectNodes = parentNode.getChildNodes();

		/* Iterate through the list of effect types */
		for (int index = 0; index < effectNodes.getLength(); index++) {
			if (effectNodes.item(index).getNodeType() != Node.ELEMENT_NODE)
				continue;

			/* Convert the list into a simple list of element objects */
			Element effectElement = (Element) effectNodes.item(index);

			/* Get the name of the mutation effect from the element */
			String name = effectElement.getAttribute(NAME_ATTR);

			// Accepts the constant name, label or XML key in any case. fromName throws
			// AppException for a name it cannot match.
			MutationEffect mutType = MutationEffect.fromName(name);

			/* Skip names without a corresponding mutation type */
			if (mutType == null) {
				continue;
			}

			String hexRep = effectElement.getAttribute(COLOR_ATTR);
			// Parsed as long because eight-digit values such as ffff0000 exceed int range. The
			// Color(int) constructor then ignores the alpha byte, so loaded colors are always
			// opaque.
			int value = (int) (Long.parseLong(hexRep, 16) & 0xFFFFFFFFL);
			mutType.color = new Color(value);
		}

	}

	/**
	 * Resets all mutation effect types to their original color
	 */
	public static void resetColors() {
		// These values must match the constructor arguments above, or a reset differs from the
		// initial state.
		Unknown.setColor(Color.BLACK);
		SpliceSite.setColor(Color.MAGENTA);
		NonCoding.setColor(Color.YELLOW);
		Coding.setColor(new Color(139, 69, 19));
		Silent.setColor(new Color(204, 204, 0));
		Missense.setColor(Color.CYAN);
		Nonsense.setColor(Color.RED);
		FrameShift.setColor(new Color(147, 112, 219));
		InFrame.setColor(Color.GREEN);
		Other.setColor(Color.WHITE);
	}

	/**
	 * Gets the label of the mutation effect type.
	 * 
	 * @return the label of the mutation effect type
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Gets the index or ordinal code of this mutation effect type.
	 * 
	 * @return the code of this mutation effect type
	 */
	public int getCode() {
		return code;
	}

	/**
	 * Returns the XML key associated with this mutation effect.
	 * 
	 * @return the XML key associated with this mutation effect type
	 */
	public String getXmlKey() {
		return xmlKey;
	}

	/**
	 * Sets the color of the specified mutation effect with the specified color.
	 * 
	 * @param color
	 *            a color
	 */
	public void setColor(Color color) {
		// Colors live on the shared enum constants, so a change is seen by every caller in the
		// process.
		this.color = color;
	}

	/**
	 * Gets the set color for the mutation effect.
	 * 
	 * @return the color for the mutation effect
	 */
	public Color getColor() {
		return color;
	}

	/**
	 * Returns the <code>MutationEffect</code> type based upon the specified
	 * mutation effect name.
	 * 
	 * @param effectName
	 *            the lower case name of mutation effect type
	 * @return an internal object representation of the name of the mutation
	 *         effect
	 * 
	 * @throws AppException
	 *             if an invalid mutation effect name is specified
	 */
	public static MutationEffect fromName(String effectName) {
		// A null name maps to Unknown rather than failing; isValidName has no such guard.
		if (effectName == null) {
			return Unknown;
		}
		String lowerCaseName = effectName.toLowerCase();

		/* Iterate over each effect type */
		for (MutationEffect type : MutationEffect.values()) {
			/* Test for the effect type by various naming schemes */
			if (type.toString().equalsIgnoreCase(lowerCaseName) || type.getLabel().equalsIgnoreCase(lowerCaseName)
					|| type.getXmlKey().equalsIgnoreCase(lowerCaseName)) {
				return type;
			}
		}

		// Unlike MutationType.fromName, an unmatched name raises an exception instead of returning
		// null.
		throw new AppException("No matching mutation effect type found for " + lowerCaseName);
	}

	/**
	 * Determines if the name that was passed in by the user is a valid name for
	 * a mutation effect type.
	 * 
	 * @param effectName
	 *            the name of the mutation effect type
	 * 
	 * @return <code>true</code> if the name adequately identifies a mutation
	 *         type; false otherwise
	 */
	public static boolean isValidName(String effectName) {
		// Matches the same three names as fromName. A null argument fails on toLowerCase.
		String lowerCaseName = effectName.toLowerCase();

		/* Iterate over each effect type */
		for (MutationEffect type : MutationEffect.values()) {

			/*
			 * Compare against the name, label and XML key of the mutation
			 * effect
			 */
			if (type.toString().equalsIgnoreCase(lowerCaseName) || type.getLabel().equalsIgnoreCase(lowerCaseName)
					|| type.getXmlKey().equalsIgnoreCase(lowerCaseName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the <code>MutationEffect</code> type based upon the specified
	 * mutation effect identifier code or ordinal value.
	 * 
	 * @param code
	 *            the code or ordinal of the mutation effect
	 * @return an internal object representation of the name of the mutation
	 *         effect
	 * 
	 * @throws AppException
	 *             if an invalid mutation effect identifier is specified
	 */
	public static MutationEffect fromCode(int code) {

		/* Check the effect codes of each mutation effect */
		for (MutationEffect effectType : MutationEffect.values()) {
			if (effectType.getCode() == code) {
				return effectType;
			}
		}

		// Only codes -1 through 8 resolve; any other code throws.
		throw new AppException("No matching mutation effect found with index/ordinal " + code);
	}

	/**
	 * Returns a string array containing the labels of each mutation effect type
	 * for use in displaying or selecting input data.
	 * 
	 * @return a labels for each mutation effect type
	 */
	public static String[] getNonNegativeLabels() {
		List<String> labels = new ArrayList<String>(MutationEffect.values().length);

		/* Adds the labels of non-error and non-unknown mutation types */
		for (MutationEffect mutEffect : MutationEffect.values()) {
			// Skips Unknown, the only negative code, so the result equals EFFECT_NAMES after its
			// All Effects entry, in the same order.
			if (mutEffect.getCode() >= 0) {
				labels.add(mutEffect.getLabel());
			}
		}

		return labels.toArray(new String[0]);
	}

	/**
	 * Returns a string array containing the XML keys for each mutation effect
	 * type for use in displaying or selecting input data.
	 * 
	 * @return the XML keys for each mutation effect type
	 */
	public static String[] getXmlKeys() {
		List<String> labels = new ArrayList<String>(MutationEffect.values().length);

		/* Adds the XML keys of all mutation effect types */
		for (MutationEffect mutEffect : MutationEffect.values()) {
			labels.add(mutEffect.getXmlKey());
		}

		return labels.toArray(new String[0]);
	}

}
