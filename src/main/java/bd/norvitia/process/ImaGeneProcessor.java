/*
 * Loads an experiment channel and a control channel from two separate files named in fileProps. It
 * uses a GeneDataReader configured with the id and value columns and the backgroundCorrector. Both
 * channels are filtered together by intensityNormalizer and narrowed by control patterns when g
 * has any, and the two files must list identical probe ids in the same order. When the normalizer
 * is a GroupedOperation, the reader's spots for the surviving probes are grouped into duplicates
 * and handed to it.
 */
package bd.norvitia.process;

import bd.bratetix.operations.DuplicateGrouper;
import bd.bratetix.operations.Spot;
import app.norvitia.ArrayStore;
import bd.norvitia.operations.GeneDataReader;
import bd.norvitia.operations.GroupedOperation;
import bd.norvitia.settings.imagene.ImaGeneMultiChannelSettings;
import app.util.MapUtils;
import app.util.AppException;
import app.util.Triple;

import java.util.Arrays;
import java.util.Map;

public class ImaGeneProcessor extends LogNormalizeProcess {

	public static final String EXP_CHANNEL = "Exp Channel";
	public static final String CNT_CHANNEL = "Cnt Channel";
	public static final String CHANNEL_1 = "Channel 1";
	public static final String CHANNEL_2 = "Channel 2";
	private String idColumn;
	private String valueColumn;


	public void setIdColumn(String idColumn) {
		this.idColumn = idColumn;
	}

	public void setValueColumn(String valueColumn) {
		this.valueColumn = valueColumn;
	}


	@Override
	protected Triple<String[], double[], double[]> loadData(ArrayStore g, Map<String,String> fileProps) {
		// The Exp Channel entry is tried first, with Channel 1 as the fallback; the control side
		// mirrors this with Cnt Channel and Channel 2.
		String exp = MapUtils.getWithFallback(fileProps, EXP_CHANNEL, CHANNEL_1);
		if (exp == null)
			throw new AppException("Exp Channel or Channel 1" +
					"is needed for ImaGene file type");

		String cnt = MapUtils.getWithFallback(fileProps, CNT_CHANNEL, CHANNEL_2);
		if (cnt == null)
			throw new AppException("Cnt Channel or Channel 2" +
					" is needed for ImaGene file type");

		GeneDataReader gdr = new GeneDataReader(
				new ImaGeneMultiChannelSettings().getTypeName(), 
				idColumn, valueColumn, backgroundCorrector);

		// Each load yields ids, per-probe strings and values; the filter takes both string arrays
		// and both value arrays, with the ids taken from the experiment file.
		Triple<String[], String[], double[]> expData = gdr.loadSingle(exp);
		Triple<String[], String[], double[]> cntData = gdr.loadSingle(cnt);

		Triple<String[], double[], double[]> result = intensityNormalizer.filter(
				expData.first, expData.second, 
						cntData.second, expData.third, cntData.third, true);
		
		String[] probeIds = g.getControlNames();
		if (probeIds.length > 0) {
			smoother.setPatterns(probeIds);
			boolean remove = false;
			result = smoother.removeMatching(
					result.first, result.second, result.third, remove);
		}

		// The id check runs on the unfiltered loads, after filtering, and a mismatch returns
		// nothing. If the lengths differ, only the counts are reported; otherwise the first
		// differing index is, so ids [a, b, c] and [a, x, c] report position 1 (b and x).
		if (!Arrays.equals(expData.first, cntData.first)) {
			String expMsg = "Files "
					+ MapUtils.getWithFallback(fileProps, EXP_CHANNEL, CHANNEL_1) +
					" and " + MapUtils.getWithFallback(fileProps, CNT_CHANNEL, CHANNEL_2);
			String posDescr = null;
			if (expData.first.length != cntData.first.length) 
				posDescr = "\nhave different number of probes ("
						+ expData.first.length + ", " + cntData.first.length + ")";
			else {
				int dIdx;
				for (dIdx = 0; dIdx < expData.first.length; dIdx++)
					if (!expData.first[dIdx].equals(cntData.first[dIdx]))
						break;
				posDescr = "\nhave different probes at position " + dIdx + 
						" (" + expData.first[dIdx] + " and "
						+ cntData.first[dIdx] + ")";
			}
			throw new AppException(expMsg + posDescr);
		}
		
		// Spots follow the order of the filtered probe ids; a probe absent from getGenes leaves a
		// null entry.
		Spot[] spots = new Spot[result.first.length];
		
		if (normalizer instanceof GroupedOperation) {
			Map<String, Spot> genes = gdr.getGenes();
			int idx = 0;
			for (String probe: result.first)
				spots[idx++] = genes.get(probe);
			((GroupedOperation)normalizer).setGroups(
					DuplicateGrouper.groupDuplicates(spots));
		}
		return result;
	}
	
	
}
