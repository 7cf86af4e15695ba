/*
 * Loads a two-channel table through ProbeSource and requires the ID, F635/B635 Mean, F532/B532
 * Mean and Flags columns. Each channel is background-corrected by applying backgroundCorrector to
 * its foreground and background columns. The unquoted IDs, the Flags text and both corrected
 * channels then go through intensityNormalizer.filterExcluding, and the result is narrowed by
 * control-name patterns when g has any.
 */
package bd.norvitia.process;

import app.bratetix.io.ProbeSource;
import bd.bratetix.process.RowValidator;
import app.norvitia.ArrayStore;
import app.util.AppException;
import app.util.TextUtil;
import app.util.Triple;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class GenePixProcessor extends LogNormalizeProcess {
	private RowValidator validator = new RowValidator();
	
	String dataType;
	
	public GenePixProcessor(String dataType) {
		this.dataType = dataType;
	}
	
	@Override
	protected Triple<String[], double[], double[]> loadData(ArrayStore g, Map<String, String> fileProps) {
		Set<String> headers = new HashSet<>();
		headers.add("ID");
		headers.add("F635 Mean");
		headers.add("B635 Mean");
		headers.add("F532 Mean");
		headers.add("B532 Mean");
		headers.add("Flags");
		
		
		ProbeSource in = new ProbeSource(readFile(fileProps));
		
		Set<String> missingColumns = in.missingColumns(headers);
		if (!missingColumns.isEmpty()) {
			// The TreeSet sorts the missing names, so the message lists them in a stable order.
			throw new AppException("Missing column(s) "+new TreeSet<>(missingColumns)+" of data type \""+dataType+"\" in file "+fileProps.get(FILE_COLUMN));
		}
		
		// Every column is read through the all-means validator, and the same validator later
		// combines each F and B list.
		Map<String,List<String>> data = in.readColumns(headers, validator.getAllMeansValidator());

		double[] v635;
		double[] v532;
		
		
		v635 = validator.applyOperation(backgroundCorrector, data.get("F635 Mean"), data.get("B635 Mean"));
		v532 = validator.applyOperation(backgroundCorrector, data.get("F532 Mean"), data.get("B532 Mean"));
		
		String[] probes = TextUtil.unquoteAll(data.get("ID").toArray(new String[0]));
		
		// Order matters here: the 635 values are passed before the 532 values.
		Triple<String[], double[], double[]> result = intensityNormalizer.filterExcluding(
				probes, 
				data.get("Flags").toArray(new String[0]), 
				v635, v532);
		
		
		String[] probeIds = g.getControlNames();
		if (probeIds.length > 0) {
			smoother.setPatterns(probeIds);
			boolean remove = false;
			result = smoother.removeMatching(
					result.first, result.second, result.third, remove);
		}
		return result;
	}
}
