/*
 * Reads customdatatypes.txt and CustomSeqVarDataTypes.txt and turns each row into a settings
 * object, and holds the column names the custom types share. Each loader returns nothing if its
 * file is missing. It then picks the type-name column ("File Type" if the header has it, else
 * "Data Type"), walks the rows as column-to-value maps and resets the reader in a finally block.
 * Lookups by name reread the file on every call.
 */
package bd.nexus.settings.custom;

import app.io.TextTableReader;
import nexus.settings.mutation.CustomMutationSetting;
import app.util.AppException;
import app.util.CollectionUtils;
import app.util.Predicate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CustomDataTypes {

	public static final String DATA_TYPE_COLUMN = "Data Type";
	public static final String FILE_TYPE_COLUMN = "File Type";
	public static final String CUSTOM_TYPES_FILE = "customdatatypes.txt";
	public static final String SEQ_VAR_TYPES_FILE = "CustomSeqVarDataTypes.txt";

	public static final String EVENT_TYPE = "Event";
	public static final String ANNOTATION_TYPE = "Annotation";
	public static final String FLAG_COLUMN = "Flag";
	public static final String PROBE_COLUMN = "Probe";
	public static final String LOG_RATIO_TYPE = "LogRatio";
	public static final String B_ALLELE_FREQ_COLUMN = "B Allele Freq";
	public static final String FULL_LOCATION_COLUMN = "Full Location";
	public static final String BP_START_COLUMN = "BP Start";
	public static final String BP_END_COLUMN = "BP End";
	public static final String CHROMOSOME_COLUMN = "Chromosome";
	public static final String STRUCTURE_COLUMN = "Structure";
	public static final String MULTIPLE_VALUE = "Multiple";
	public static final String SAMPLE_COLUMN = "Sample Column";
	public static final String SEGMENTS_VALUE = "Segments";
	public static final String HEADER_START_COLUMN = "Header Starts";
	public static final String SEQ_VAR_TYPE_COLUMN = "SeqVar Type";

	/**
	 * Returns an empty list when the file is missing and skips rows with an empty type name. A row
	 * whose Structure is exactly "Segments" becomes a SegmentCustomDataType, so "segments" or an
	 * empty Structure yields a ProbeCustomDataType.
	 */
	@SuppressWarnings("unchecked")
	public static List<CustomDataType> loadCustomDataTypes() {
		File file = new File(CUSTOM_TYPES_FILE);
		if (!file.exists()) {
			return new ArrayList(0);
		}
		List<CustomDataType> types = new ArrayList<CustomDataType>();
		TextTableReader reader = new TextTableReader(file);
		// Fall back to the "Data Type" column when there is no "File Type" column
		String typeColumn = FILE_TYPE_COLUMN;
		if (!reader.getHeaders().contains(FILE_TYPE_COLUMN)) {
			typeColumn = DATA_TYPE_COLUMN;
			new TextTableReader(file, new String[]{DATA_TYPE_COLUMN}).reset(); // checks the header; the rows keep every column
		}
		try {

			for (Map<String, String> row : reader) {
				if (row.get(typeColumn).length() == 0) {
					continue;
				}
				if (SEGMENTS_VALUE.equals(row.get(STRUCTURE_COLUMN))) {
					types.add(new SegmentCustomDataType(row, typeColumn));
				} else {
					types.add(new ProbeCustomDataType(row, typeColumn));
				}
			}

			return types;

		} finally {
			// Runs whether the loop finishes, returns or throws, so the reader is reset on every
			// path.
			reader.reset();
		}
	}

	/**
	 * Same flow as loadCustomDataTypes, but the path is made absolute first and every row with a
	 * non-empty type name becomes a CustomMutationSetting.
	 */
	@SuppressWarnings("unchecked")
	public static List<CustomMutationSetting> loadSeqVarDataTypes() {
		File file = new File(SEQ_VAR_TYPES_FILE).getAbsoluteFile();
		if (!file.exists()) {
			return new ArrayList(0);
		}
		List<CustomMutationSetting> types = new ArrayList<CustomMutationSetting>();
		TextTableReader reader = new TextTableReader(file);
		String typeColumn = FILE_TYPE_COLUMN;
		if (!reader.getHeaders().contains(FILE_TYPE_COLUMN)) {
			typeColumn = DATA_TYPE_COLUMN;
			new TextTableReader(file, new String[]{DATA_TYPE_COLUMN}).reset(); // checks the header; the rows keep every column
		}
		try {

			for (Map<String, String> row : reader) {
				if (row.get(typeColumn).length() == 0) {
					continue;
				}
				types.add(new CustomMutationSetting(row, typeColumn));
			}

			return types;

		} finally {
			reader.reset();
		}
	}
	
	/**
	 * Returns a setting for the first row, in file order, whose type name equals typeName, or null
	 * if the file is missing or no row matches. Empty-name rows are not skipped here, so they
	 * match only an empty typeName.
	 */
	public static CustomMutationSetting findSeqVarDataType(String typeName) {
		File file = new File(SEQ_VAR_TYPES_FILE).getAbsoluteFile();
		if (!file.exists()) {
			return null;
		}

		TextTableReader reader = new TextTableReader(file, true);
		String typeColumn = FILE_TYPE_COLUMN;
		if (!reader.getHeaders().contains(FILE_TYPE_COLUMN)) {
			typeColumn = DATA_TYPE_COLUMN;
			new TextTableReader(file, new String[]{DATA_TYPE_COLUMN}).reset(); // checks the header; the rows keep every column
		}
		try {
			for (Map<String, String> row : reader) {
				if (row.get(typeColumn).equals(typeName)) {
					return new CustomMutationSetting(row, typeColumn);
				}
			}
			return null;

		} finally {
			reader.reset();
		}
	}
	
	/**
	 * Example: Structure "Multiple" with Sample Column "S1" throws, while "Multiple" with an empty
	 * or absent sample column passes. Rows with any other Structure are never checked. The message
	 * always takes the name from the Data Type column.
	 */
	public static void validateCustomDataType(Map<String, String> customType) {
		if (MULTIPLE_VALUE.equals(customType.get(STRUCTURE_COLUMN))) {
			if ((customType.get(SAMPLE_COLUMN) != null) && (customType.get(SAMPLE_COLUMN).length() > 0)) {
				throw new AppException("Incorrect Custom Data Type \"" + customType.get(DATA_TYPE_COLUMN) + "\".\n" +  
					"Both \"" + STRUCTURE_COLUMN + "\" and \"" + SAMPLE_COLUMN + "\" columns filled.");
			}
		}
	}
	
	/**
	 * Rebuilds every type from the file on each call, then picks the first whose type name equals
	 * typeName exactly.
	 */
	public static CustomDataType findCustomDataType(final String typeName) {
		return CollectionUtils.findFirst(loadCustomDataTypes(), new Predicate<CustomDataType, Boolean>() {
			@Override
			public Boolean apply(CustomDataType value) {
				return value.getTypeName().equals(typeName);
			}
		});
	}
}
