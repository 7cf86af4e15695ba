/*
 * Builds zygosity records from LOH position files that sit next to the sample's normalized file,
 * after the inherited value processing has run. Files are matched by the part of the file name
 * before the first underscore, plus the suffix _loh_532.txt or _loh_635.txt. The "Paired" design
 * stores the reference positions that no tumour region matches, and "Pooled Reference" stores
 * every reference position. Records are rebuilt when they are missing, when no saved settings
 * exist, or when the saved experiment design differs from the current one.
 */
package app.nexus.process;

import genome.valregs.Region;
import genome.io.RegionMapper;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import nexus.data.Sample;
import app.nexus.io.RegionFileReader;
import bd.nexus.settings.ProcessSettings;
import app.ui.FileDialogs;
import app.ui.InputField;
import app.util.AppException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ZygosityProcessor extends ValueProcess {
	private String experimentDesign;
	
	public ZygosityProcessor(LogRatioCaller config, String p_experimentDesign) {
		super(config);
		experimentDesign = p_experimentDesign;
	}

	@Override
	public void run(Sample sample, InputField inputField) {
		// The parent's processing always runs first, even when the zygosity records are already up
		// to date.
		super.run(sample, inputField);
		ProcessSettings lastRunSettings = SettingsLoader.loadSettings(sample);
		if (!sample.hasData("zygosity")
				|| lastRunSettings == null
				|| !experimentDesign.equals(lastRunSettings.getValue("Experiment Design"))) {
			File normalizedFile = readFile(sample.getSettings());
			String fileName = normalizedFile.getName();
			// The prefix ends at the first underscore; for example, "S12_norm.txt" gives "S12". A
			// name with no underscore makes substring throw.
			String sampleId = fileName.substring(0, fileName.indexOf("_"));
			if (sampleId != null) {
				File[] reference532Files = FileDialogs.listFilesMatching(normalizedFile.getParentFile(), sampleId, "_loh_532.txt");
				// A file is used only when exactly one match is found; with zero or several
				// matches the value stays null, and the design branches below then save nothing.
				File reference532 = reference532Files.length == 1 ? reference532Files[0] : null;
				File[] tumour635Files = FileDialogs.listFilesMatching(normalizedFile.getParentFile(), sampleId, "_loh_635.txt");
				File tumour635 = tumour635Files.length == 1 ? tumour635Files[0] : null;
				try {
					if ("Paired".equals(experimentDesign)) {
						if (reference532 != null && tumour635 != null) {
							RegionList refRegions = RegionFileReader.readPositions(reference532);
							RegionList tumourRegions = RegionFileReader.readPositions(tumour635);
							RegionCollection<Integer> zygosityCalls = SegmentStats.newList();
							List<Integer> indices = new ArrayList<Integer>();
							for (Region region : (Iterable<Region>) tumourRegions) {
								// A non-negative result is the position in the reference list of
								// the region that matches this tumour region.
								int refIndex = SegmentStats.indexOf(refRegions, region.getRegion()); 
								if (refIndex >= 0) {
									indices.add(refIndex);
								}
							}
							// keeps the reference positions that are missing from the other file
							for (int i = 0; i < refRegions.size(); i++) { 
								// A reference position is kept only when no tumour region matched
								// it; for example, if the reference indices are 0, 1 and 2 and the
								// matches are 0 and 2, only index 1 is kept.
								if (indices.indexOf(i) < 0) {
									zygosityCalls.add(refRegions.get(i));	
								}
							} 
							sample.saveRecords("zygosity", zygosityCalls.build(),
									RegionMapper.INTEGER_VALUE_TYPE);
						}
					} else if ("Pooled Reference".equals(experimentDesign)) {
						if (reference532 != null) {
							RegionList refRegions = RegionFileReader.readPositions(reference532);
							sample.saveRecords("zygosity", refRegions,
									RegionMapper.INTEGER_VALUE_TYPE);
						}
					}
				} catch (IOException e) {
					// Read failures are wrapped in the unchecked AppException so that run keeps
					// its signature.
					throw new AppException(e);
				} 
			}
		}
	}
}
