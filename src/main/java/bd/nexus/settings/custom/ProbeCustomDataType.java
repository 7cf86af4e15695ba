/*
 * Probe-based custom data type built from one row of the custom types table, whose map drives
 * every decision. The constructor derives the flag-removal step and B allele frequency use from
 * the row. getMode classifies the row by which probe and location columns it fills.
 * createProbeLoader first validates the row, then builds a reversed or multichannel loader with
 * the optional flagged-spot filter.
 */
package bd.nexus.settings.custom;

import app.bratetix.FileSpec;
import bd.bratetix.operations.SpotFilter;
import bratetix.settings.SettingsStep;
import nexus.data.BuildSource;
import app.nexus.io.FileSplitter;
import nexus.io.probeloader.FileProbeLoader;
import nexus.io.probeloader.MultichannelProbeLoader;
import nexus.io.probeloader.ProbeFileConstants;
import nexus.io.probeloader.ProbeLoader;
import nexus.io.probeloader.ReversedProbeLoader;
import bd.nexus.settings.AnalysisPipelines;
import bd.nexus.settings.ReplicateSettings;
import app.util.AppException;

import java.io.File;
import java.util.List;
import java.util.Map;

public class ProbeCustomDataType extends ReplicateSettings implements CustomDataType {

	Map<String, String> columns;

	@Override
	public boolean isMultiple() {
		return CustomDataTypes.MULTIPLE_VALUE.equals(columns.get(CustomDataTypes.STRUCTURE_COLUMN));
	}

	/**
	 * Full Location alone, or Chromosome, BP Start and BP End together, counts as a full location.
	 * Example: Probe "P" with only Chromosome and BP Start filled gives mode 2, and a row with
	 * neither a probe nor a location throws.
	 */
	@Override
	public int getMode() {

		String probeId = columns.get(CustomDataTypes.PROBE_COLUMN);
		boolean hasProbeId = (probeId != null) && (probeId.length() > 0);

		boolean hasFullLocation = hasValue(columns, CustomDataTypes.FULL_LOCATION_COLUMN)
				|| (hasValue(columns, CustomDataTypes.CHROMOSOME_COLUMN)
						&& hasValue(columns, CustomDataTypes.BP_START_COLUMN)
						&& hasValue(columns, CustomDataTypes.BP_END_COLUMN));

		if (!hasProbeId && !hasFullLocation) {
			throw new AppException("Location columns are not defined for custom type '"
					+ columns.get(CustomDataTypes.DATA_TYPE_COLUMN) + "'.");
		}

		// 0: location only, 1: probe id and location, 2: probe id only
		return !hasProbeId ? 0 : (hasFullLocation ? 1 : 2);
	}

	@Override
	public String getSampleColumnValue() {
		return columns.get(CustomDataTypes.SAMPLE_COLUMN) != null ? columns.get(CustomDataTypes.SAMPLE_COLUMN) : "";
	}

	ProbeCustomDataType(Map<String, String> columns, String typeNameColum) {
		super(columns.get(typeNameColum), flagFilters(columns), 1.0E-5D, hasValue(columns, CustomDataTypes.B_ALLELE_FREQ_COLUMN));
		this.columns = columns;
	}

	private static boolean hasValue(Map<String, String> columns, String columnName) {
		return columns.get(columnName) != null && columns.get(columnName).length() > 0;
	}

	/**
	 * A non-empty Flag column adds one remove-flagged-spots step; otherwise the row adds no steps.
	 */
	private static SettingsStep[] flagFilters(Map<String, String> row) {
		String flagColumn = row.get(CustomDataTypes.FLAG_COLUMN);
		if (flagColumn == null || flagColumn.equals("")) {
			return new SettingsStep[] {};
		}
		return new SettingsStep[] { AnalysisPipelines.removeFlaggedSpotsSetting("1") };
	}

	@Override
	protected ProbeLoader createProbeLoader(BuildSource buildSource) {
		// Throws before any loader is built if the row sets Structure to Multiple and also fills
		// Sample Column.
		CustomDataTypes.validateCustomDataType(columns);
		return createLoader(new app.nexus.process.CustomDataType(columns), removeFlaggedSpotsOperation());
	}
	
	protected ProbeLoader createLoader(app.nexus.process.CustomDataType customDataFormat, SpotFilter spotFilter) {
		// Formats with a sample column use the reversed loader. Others wrap a file loader in a
		// multichannel loader labelled with the file constant.
		if (customDataFormat.hasSampleColumn()) {
			return new ReversedProbeLoader(customDataFormat, spotFilter);
		}
		return new MultichannelProbeLoader(new FileProbeLoader(customDataFormat, spotFilter), ProbeFileConstants.FILE_LABEL);
	}

	@Override
	public Map<String, String> getRecord() {
		return columns;
	}

	/**
	 * Returns null when no "Remove Flagged Spots" step is found, and the loader then receives a
	 * null filter.
	 */
	private SpotFilter removeFlaggedSpotsOperation() {
		SettingsStep sStep = getOption("Remove Flagged Spots");
		return sStep == null ? null : (SpotFilter) sStep.createOperation();
	}
	
	@Override
	public List<FileSpec> readRecords(File file) {
		return new FileSplitter(getTypeName(), columns).getSamples(file);
	}

}
