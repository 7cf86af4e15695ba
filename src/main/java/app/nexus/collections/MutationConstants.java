package app.nexus.collections;

/**
 * Constant values used for handling genomic mutations.
 */
public class MutationConstants {

	/**
	 * Mutation type name for Point Mutation.
	 */
	public static final String POINT_MUTATION = "Point Mutation";

	/**
	 * Mutation type name for Substitution.
	 */
	public static final String SUBSTITUTION = "Substitution";

	/**
	 * Mutation type name for Insertion.
	 */
	public static final String INSERTION = "Insertion";

	/**
	 * Mutation type name for Deletion.
	 */
	public static final String DELETION = "Deletion";

	/**
	 * Mutation type name for Inversion.
	 */
	public static final String INVERSION = "Inversion";

	/**
	 * Mutation type name for Sequence Variant.
	 */
	public static final String SEQ_VARIANT = "Seq. Variant";

	/**
	 * Mutation index for no index.
	 */
	public static final int NO_INDEX = -1;

	/**
	 * First index.
	 */
	public static final int FIRST_INDEX = 1;

	/**
	 * Second index.
	 */
	public static final int SECOND_INDEX = 2;

	/**
	 * Third index.
	 */
	public static final int THIRD_INDEX = 3;

	/**
	 * Fourth index.
	 */
	public static final int FOURTH_INDEX = 4;

	/**
	 * Fifth index.
	 */
	public static final int FIFTH_INDEX = 5;

	/**
	 * Mutation effect name for Splice-site.
	 */
	public static final String SPLICE_SITE = "Splice-site";

	/**
	 * Mutation effect name for Non-coding.
	 */
	public static final String NON_CODING = "Non-coding";

	/**
	 * Mutation effect name for Coding.
	 */
	public static final String CODING = "Coding";

	/**
	 * Mutation effect name for Silent.
	 */
	public static final String SILENT = "Silent";

	/**
	 * Mutation effect name for Missense.
	 */
	public static final String MISSENSE = "Missense";

	/**
	 * Mutation effect name for Nonsense.
	 */
	public static final String NONSENSE = "Nonsense";

	/**
	 * Mutation effect name for Frame-shift.
	 */
	public static final String FRAME_SHIFT = "Frame-shift";

	/**
	 * Mutation effect name for In-frame.
	 */
	public static final String IN_FRAME = "In-frame";

	/**
	 * Mutation effect name for Other.
	 */
	public static final String OTHER = "Other";

	/**
	 * Mutation effect name for All Effects.
	 */
	public static final String ALL_EFFECTS = "All Effects";

	/**
	 * Array of mutation effect names, starting with the entry for all effects.
	 */
	public static final String[] EFFECT_NAMES = new String[] { ALL_EFFECTS, SPLICE_SITE, NON_CODING, CODING, SILENT,
			MISSENSE, NONSENSE, FRAME_SHIFT, IN_FRAME, OTHER };

}
