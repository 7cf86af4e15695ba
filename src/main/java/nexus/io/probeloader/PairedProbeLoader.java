/*
 * Loads a probe channel through the inherited loader, keeps its first series, and replaces the
 * second with weights read from GFF files that sit next to the probe file. The GFF files are found
 * by the probe file name's prefix and the suffixes "_baf_532.gff" and "_baf_635.gff". The mode
 * string chooses how they are combined.
 */
package nexus.io.probeloader;

import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import nexus.data.Sample;
import app.nexus.io.GffParser;
import bd.nexus.operations.ReferenceSubtraction;
import app.nexus.process.ChannelLoader;
import app.nexus.process.ValuePair;
import app.ui.FileDialogs;
import app.ui.InputField;
import app.ui.SubProgress;
import app.util.AppException;

import java.io.File;
import java.io.IOException;

public class PairedProbeLoader extends NimbleGenProbeLoader {

	/** The mode that determines the processing of the probe */
	private String mode;

	public PairedProbeLoader(String mode) {
		this.mode = mode;
	}
	
	@Override
	public boolean isEquivalent(ChannelLoader o) {
		if(!(o instanceof PairedProbeLoader)) return false;
		
		PairedProbeLoader other = (PairedProbeLoader) o;
		return mode.equals(other.mode);
	}
	
	@Override
	public ValuePair load(Sample sample, String file, InputField progress) {
		ValuePair pair = super.load(sample, file, progress);
		try {
			// Only the first series from the parent's result is kept. An IOException from reading
			// the GFF files is rethrown wrapped in an AppException.
			return new ValuePair(pair.first, computeWeights(sample, file, progress));
		} catch (IOException e) {
			throw new AppException(e);
		}
	}

	
	@Override
	public boolean isAvailable(Sample sample, String entry) {
		return super.isAvailable(sample, entry);
	}
	
	/**
	 * Resolve probe weights for the specified sample.
	 * 
	 */
	private RegionList<Double> computeWeights(Sample sample, String filename, InputField progress) throws IOException {
		RegionCollection weights = SegmentStats.newList();
		File original = ProbeFiles.probeFile(sample, filename);
		
		String name = original.getName();
		// The prefix is the text before the first underscore, e.g. "S1_probe.txt" gives "S1". A
		// name with no underscore gives no prefix, and the weights list stays empty.
		int separator = name.indexOf("_");
		String prefix = separator >= 0 ? name.substring(0, separator) : null;
		if(prefix != null) {
			File green = null;
			File[] gffs = FileDialogs.listFilesMatching(original.getParentFile(), prefix, "_baf_532.gff");
			// A file is used only when exactly one file matches. Zero or several matches leave it
			// null.
			green = (gffs.length == 1) ? gffs[0] : null;
			
			File red = null;
			gffs = FileDialogs.listFilesMatching(original.getParentFile(), prefix, "_baf_635.gff");
			red = (gffs.length == 1) ? gffs[0] : null;
			
			
			// The mode must match exactly. "Paired" needs both files and subtracts the 635 file
			// from the 532 file, reporting progress over 0.5–0.75 and then 0.75–1.0.
			if("Paired".equals(mode)) {
				if(green != null && red != null)
					weights.addAll(ReferenceSubtraction.subtractReference(
							GffParser.parseGff(green, new SubProgress(progress, .5, .25)),
							GffParser.parseGff(red, new SubProgress(progress, .75, .25))));
			} else if("Pooled Reference".equals(mode)) {
				// "Pooled Reference" uses the 532 file alone, across the 0.5–1.0 progress range.
				if(green != null)
					weights.addAll(GffParser.parseGff(green, new SubProgress(progress, .5, .5)));
			}
		}
		
		// Any other mode, or a missing file, yields an empty list.
		return weights.build();
	}

}
