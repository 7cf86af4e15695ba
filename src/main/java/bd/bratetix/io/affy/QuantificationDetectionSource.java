/*
 * Copies each entry of a quantification-and-detection CHP data object into two parallel arrays,
 * names and quantification values, indexed like the entries. Detection values are not copied.
 */
package bd.bratetix.io.affy;

import affymetrix.calvin.data.ProbeSetQuantificationDetectionData;
import affymetrix.calvin.exception.UnsignedOutOfLimitsException;
import affymetrix.fusion.chp.FusionCHPQuantificationDetectionData;

import app.util.AppException;
import app.util.Pair;

import java.io.IOException;

/**
 * An implementation of {@link SignalSource} for {@code FusionCHPQuantificationDetectionData}.
 */
public class QuantificationDetectionSource implements SignalSource {
	private FusionCHPQuantificationDetectionData quantDetectionData; 
	
	/**
	 * Create a new instance.
	 * @param data data to read
	 */
	public QuantificationDetectionSource(FusionCHPQuantificationDetectionData data) {
		quantDetectionData = data;
	}
	
	@Override
	public Pair<double[], String[]> readSignals() {
		int numEntries = quantDetectionData.getEntryCount();
		
		String[] sigNames = new String[numEntries];
		double[] signals = new double[numEntries];
		
		// Entries are fetched one at a time by index. The first read error aborts the whole call,
		// so partial arrays are never returned.
		for (int i=0; i<numEntries; ++i) {
			try {
				ProbeSetQuantificationDetectionData entry = quantDetectionData.getQuantificationDetectionEntry(i);
				sigNames[i] = entry.getName();
				signals[i] = entry.getQuantification();
			} catch (IOException e) {
				throw new AppException(e, "Error reading "+quantDetectionData.getFileName());
			} catch (UnsignedOutOfLimitsException e) {
				throw new AppException(e, "Error reading "+quantDetectionData.getFileName());
			}			
		}
		
		// Signals come first and names second, which is the order CHPFileReader unpacks them in.
		return Pair.of(signals, sigNames);
	}
}
