/*
 * Offers a Subgrid Lowess normalization option with a Smoothing parameter defaulting to 0.2,
 * building a new GroupedOperation from its current value on each createOperation call.
 */
package app.norvitia.settings;

import bratetix.settings.OperationSettingsBase;
import bd.norvitia.operations.GroupedOperation;
import bd.norvitia.operations.Normalizer;

public class SubgridLowessSettings extends OperationSettingsBase<Normalizer> {

	public SubgridLowessSettings() {
		
		super( "Subgrid Lowess" );
		
		createParam( 
				"Smoothing" , 
				0.2 );
	}
	
	@Override
	public Normalizer createOperation() {
		
		return new GroupedOperation( getDouble( "Smoothing" ) );
	}		

}
