/*
 * Process settings for a custom data type read from one table row, exposing that row and splitting
 * input files into records.
 */
package bd.nexus.settings.custom;

import app.bratetix.FileSpec;
import bd.nexus.settings.ProcessSettings;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface CustomDataType extends ProcessSettings {
	boolean isMultiple();
	Map<String, String> getRecord();
	public String getSampleColumnValue();
	List<FileSpec> readRecords(File file);	
}
