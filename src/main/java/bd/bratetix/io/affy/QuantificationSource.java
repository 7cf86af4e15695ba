package bd.bratetix.io.affy;

import affymetrix.calvin.data.ProbeSetQuantificationData;
import affymetrix.calvin.exception.UnsignedOutOfLimitsException;
import affymetrix.fusion.chp.FusionCHPQuantificationData;

import app.util.AppException;
import app.util.Pair;

import java.io.IOException;

/** An implementation of {@link SignalSource} for {@code FusionCHPQuantificationData}.
 */
public class QuantificationSource implements SignalSource {
	private FusionCHPQuantificationData quantData; 
	
	/**
	 * Create a new instance that reads signals from the given object.
	 * Signal names are taken from its {@link ProbeSetQuantificationData#getName()} method.
	 * @param quantData data to read
	 */
	public QuantificationSource(FusionCHPQuantificationData quantData) {
		this.quantData = quantData;
	}

	@Override
	public Pair<double[], String[]> readSignals() {
		// Names and quantifications are filled at the same index, so the two arrays stay aligned
		// with the entry order.
		int numEntries = quantData.getEntryCount();
		
		String[] sigNames = new String[numEntries];
		double[] signals = new double[numEntries];
		
		for (int i=0; i<numEntries; ++i) {
			// A failing entry aborts the read with the file name in the message. Earlier entries
			// are discarded with it.
			try {
				ProbeSetQuantificationData entry = quantData.getQuantificationEntry(i);
				sigNames[i] = entry.getName();
				signals[i] = entry.getQuantification();
			} catch (IOException e) {
				throw new AppException(e, "Error reading "+quantData.getFileName());
			} catch (UnsignedOutOfLimitsException e) {
				throw new AppException(e, "Error reading "+quantData.getFileName());
			}
			
		}
		
		return Pair.of(signals, sigNames);
	}

}
