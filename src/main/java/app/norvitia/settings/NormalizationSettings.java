/*
 * Defines the normalization step as a choice among three options, quantile, percentile and none,
 * each a nested settings class that creates its own ArrayNormalizer. The constructor hands the
 * option array from createOptions to the step base, and each option's createOperation returns a
 * new normalizer when called.
 */
package app.norvitia.settings;

import bratetix.settings.OperationSettings;
import bratetix.settings.OperationSettingsBase;
import bratetix.settings.SettingsStep;
import bd.norvitia.operations.ArrayNormalizer;
import bd.norvitia.operations.PassThroughNormalizer;
import bd.norvitia.operations.QuantileNormalizer;
import bd.norvitia.process.NormalizationProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * NormalizationSettings describes the various types of normalization
 * that can be performed.
 */

public class NormalizationSettings extends SettingsStep< ArrayNormalizer > {
	
	public static final String NORMALIZATION_NAME = "Normalization";
	
	public NormalizationSettings() {
		
		super( NORMALIZATION_NAME , createOptions() );
	}
	
	/**
	 * Builds a new array on each call, listing the options in the order quantile, percentile,
	 * none.
	 */
	private static OperationSettings<ArrayNormalizer>[] createOptions() {
		
		List<OperationSettings<ArrayNormalizer>> list = new ArrayList<OperationSettings<ArrayNormalizer>>();
		list.add( new QuantileNormalizationSettings() );
		list.add( new PercentileNormalizationSettings() );
		list.add( new NoneNormalizationSettings() );
		
		// toArray sizes a new array from the zero-length one; the unchecked cast is needed because
		// Java cannot create a generic array directly.
		return (OperationSettings<ArrayNormalizer>[])list.toArray( new OperationSettings[0] );
	}
	
	private static class QuantileNormalizationSettings extends OperationSettingsBase<ArrayNormalizer> {
		
		private QuantileNormalizationSettings() {
			super( "Quantile Normalization" );
		}
		
		@Override
		public ArrayNormalizer createOperation() {
			// This option takes no parameters and returns a NormalizationProcessor.
			return new NormalizationProcessor();
		}
	}
	
	private static class NoneNormalizationSettings extends OperationSettingsBase<ArrayNormalizer> {

		private NoneNormalizationSettings() {
			super( "None" );
		}		
		
		@Override
		public ArrayNormalizer createOperation() {
			// Selecting None yields a PassThroughNormalizer.
			return new PassThroughNormalizer();
		}
	}
	
	private static class PercentileNormalizationSettings extends OperationSettingsBase<ArrayNormalizer> {

		private static final String PERCENTILE_CUT_KEY = "Percentile Cut (0.1 - 0.9)";
		
		private PercentileNormalizationSettings() {
			super( "Percentile Normalization" );
			// The cut defaults to 0.5, inside the 0.1 to 0.9 range that the key label also shows.
			createParam( PERCENTILE_CUT_KEY , 0.5 ).setRange( 0.1 , 0.9 );
		}		
		
		@Override
		public ArrayNormalizer createOperation() {
			// The stored cut is cast to Double and passed to the normalizer, 0.5 unless changed.
			return new QuantileNormalizer( (Double)getValue( PERCENTILE_CUT_KEY ) );
		}		
	}
}
