/*
 * Registers a mutation import for VCF files that keeps B-allele frequencies. It does this by
 * handing out a VCF mutation loader with frequency capture switched on.
 */
package nexus.settings.mutation;

import nexus.data.BuildSource;

//
// A special import that tracks B allele frequencies
//
public class BAlleleFrequencyVcfSetting extends MutationProcessing
{
	public static String DISPLAY_NAME = "VCF with B-Allele Frequencies";

	public BAlleleFrequencyVcfSetting()
	{
		super(DISPLAY_NAME);
	}

	public BAlleleFrequencyVcfSetting(String name)
	{
		super(name);
	}

	@Override
	public Handler createHandler(BuildSource src)
	{
		VcfMutationLoader result = new VcfMutationLoader(this);
	
		// Frequency capture is turned on for every handler built here, and this is the only
		// difference from the plain loader.
		result.enableFrequencyCapture();
		return result;
	}
}
