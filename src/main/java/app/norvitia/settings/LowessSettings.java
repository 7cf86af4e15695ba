/*
 * Offers a Lowess normalization option with one Smoothing parameter, default 0.2, and builds a
 * SmoothingNormalizer from its current value.
 */
package app.norvitia.settings;

import bratetix.settings.OperationSettingsBase;
import bd.norvitia.operations.Normalizer;
import bd.norvitia.operations.SmoothingNormalizer;

public class LowessSettings extends OperationSettingsBase<Normalizer> {

	public LowessSettings() {
		
		super( "Lowess" );
		
		createParam( 
				"Smoothing" , 
				0.2 );
	}
	
	@Override
	public Normalizer createOperation() {
		
		return new SmoothingNormalizer( getDouble( "Smoothing" ) );
	}
	
}
