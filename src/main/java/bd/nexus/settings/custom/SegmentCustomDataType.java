/*
 * Custom data type for rows whose Structure is Segments. Instead of a probe loader, it builds a
 * RawFileProcessor over the row's columns, driven by the log-ratio caller that comes from the
 * calls step handed to the superclass.
 */
package bd.nexus.settings.custom;

import app.bratetix.FileSpec;
import bratetix.settings.SettingsStep;
import nexus.data.BuildSource;
import app.nexus.io.FileSplitter;
import app.nexus.process.LogRatioCaller;
import app.nexus.process.AnalysisProcess;
import app.nexus.process.RawFileProcessor;
import bd.nexus.settings.AnalysisPipelines;
import bd.nexus.settings.ImportSettingsBase;

import java.io.File;
import java.util.List;
import java.util.Map;

public class SegmentCustomDataType extends ImportSettingsBase implements CustomDataType {

	private Map<String, String> columns;

	public SegmentCustomDataType(Map<String, String> columns, String typeNameColum) {
		super(columns.get(typeNameColum), new SettingsStep[]{AnalysisPipelines.callSteps()});
		this.columns = columns;
	}

	@Override
	public AnalysisProcess createProcess(BuildSource buildSource) {
		// Relies on the calls step from the constructor being found under "Calls". Its operation
		// is cast to LogRatioCaller.
		SettingsStep calls = getOption("Calls");
		return new RawFileProcessor(buildSource, (LogRatioCaller) calls.createOperation(), columns);
	}
	
	/**
	 * Always false here, even if the row's Structure column says Multiple.
	 */
	@Override
	public boolean isMultiple() {
		return false;
	}
	
	@Override
	public String getSampleColumnValue()
	{
		return columns.get(CustomDataTypes.SAMPLE_COLUMN) != null ? columns.get(CustomDataTypes.SAMPLE_COLUMN) : "";
	}


	@Override
	public Map<String, String> getRecord() {
		return columns;
	}
	
	/**
	 * Splits the file into samples with the type name and this row's columns, the same way as the
	 * probe type.
	 */
	@Override
	public List<FileSpec> readRecords(File file) {
		return new FileSplitter(getTypeName(), columns).getSamples(file);
	}
}
