package nexus.settings.mutation;

import nexus.data.BuildSource;

/**
 * Imports mutation data from a VCF to a mutation data track. Only 'valid'
 * variants are loaded.
 */
public class VcfMutationTrack extends MutationProcessing {
	public static String DEFAULT_NAME = "VCF Represented Mutations";

	/** Default constructor. */
	public VcfMutationTrack() {
		super(DEFAULT_NAME);
	}

	/** General constructor. */
	public VcfMutationTrack(String className) {
		super(className);
	}

	@Override
	public Handler createHandler(BuildSource source) {
		// Each handler compares the saved settings against this track to decide whether to
		// reprocess.
		return new VcfMutationLoader(this);
	}
}
