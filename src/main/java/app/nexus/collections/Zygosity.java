/*
 * Maps a variant zygosity between a numeric track code, a short name and a display label, and
 * parses any of the three back into a constant.
 */
package app.nexus.collections;

/**
 * The zygosity of a sequence variant, with the codes the genotype tracks use: 0 homozygous
 * reference, 1 heterozygous, 3 homozygous alternate.
 */
public enum Zygosity {

	/** Homozygous for the reference allele. */
	Reference(0, "REF", "Homozygous Reference"),
	/** One reference and one alternate allele. */
	Heterozygous(1, "HET", "Heterozygous"),
	/** Homozygous for the alternate allele. */
	Alternate(3, "ALT", "Homozygous Alternate");

	private final int code;
	private final String shortName;
	private final String label;

	Zygosity(int code, String shortName, String label) {
		this.code = code;
		this.shortName = shortName;
		this.label = label;
	}

	public int getCode() {
		return code;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * The zygosity a note names, by its label, its short name (REF, HET, ALT) or its code, case and
	 * surrounding blanks ignored. A note naming none throws IllegalArgumentException.
	 */
	public static Zygosity parse(String text) {
		// Trimming comes first, so " het " gives Heterozygous. Codes compare as exact strings, so
		// "3" gives Alternate, while "03" and "2" both throw. A null text fails here with
		// NullPointerException.
		String value = text.trim();
		for (Zygosity z : values()) {
			if (z.label.equalsIgnoreCase(value) || z.shortName.equalsIgnoreCase(value)
					|| Integer.toString(z.code).equals(value)) {
				return z;
			}
		}
		throw new IllegalArgumentException("Unknown zygosity: " + text);
	}
}
