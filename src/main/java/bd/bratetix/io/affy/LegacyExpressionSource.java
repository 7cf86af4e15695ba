package bd.bratetix.io.affy;

import affymetrix.calvin.exception.UnsignedOutOfLimitsException;
import affymetrix.fusion.chp.FusionCHPLegacyData;
import affymetrix.fusion.chp.FusionExpressionProbeSetResults;

import app.util.AppException;
import app.util.Pair;

import java.io.IOException;

/** An implementation of {@link SignalSource} which works with affymetrix.fusion.chp.FusionCHPLegacyData. */
public class LegacyExpressionSource implements SignalSource {
	private FusionCHPLegacyData legacy;
	
	/**
	 * Creates an instance which works with the given data object.
	 * Client of this constructor must check whether the data is of type "expression data".
	 * @param legacy The data object
	 */
	public LegacyExpressionSource(FusionCHPLegacyData legacy) {
		this.legacy = legacy;
	}

	@Override
	public Pair<double[], String[]> readSignals() {
		// Read the signal values
		int numPsets = legacy.getHeader().getNumProbeSets();
		// This single results object is refilled for each probe set. Its signal and detection
		// values are copied out before the next fill overwrites them.
		FusionExpressionProbeSetResults psetResults = new FusionExpressionProbeSetResults();
		double signals[] = new double[numPsets];
		// Unlike the quantification sources, the strings returned here are detection values, not
		// probe set names.
		String[] detection = new String[numPsets];
		
		for (int i = 0; i < numPsets; i++) {
			try {
				// Any failure aborts the whole read, so a partly filled result is never returned.
				legacy.getExpressionResults(i, psetResults);
			} catch (UnsignedOutOfLimitsException e) {
				throw new AppException(e, "Error reading "+legacy.getFileName());
			} catch (IOException e) {
				throw new AppException(e, "Error reading "+legacy.getFileName());
			}
			signals[i] = psetResults.getSignal();
			detection[i] = psetResults.getDetectionString();
		}
		
		return Pair.of(signals, detection);			
	}
}
