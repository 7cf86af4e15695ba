/*
 * Configures single-channel RMAExpress results input with a Perform Log 2 parameter, initially
 * false, and a combine-replicates step, and builds a TabColumnProcessor from them.
 */
package app.norvitia.settings;

import bratetix.settings.SettingsStep;
import bd.norvitia.process.SampleProcessor;
import bd.norvitia.process.TabColumnProcessor;

public class RmaExpressSettings extends BaseSettings {

	public static final String RMA_RESULTS_NAME = "RMAExpress Results";
	
	public RmaExpressSettings() {
		
		super( RMA_RESULTS_NAME );
		setParameter( "Perform Log 2" , false );
		
		setSteps( new SettingsStep[] {
				DefaultSettings.createCombineReplicatesSettings() } );
	}
	
	@Override
	public SampleProcessor createProcess() {
		
		TabColumnProcessor process = new TabColumnProcessor();
		
		// Parsing the toString form accepts a Boolean or a string; anything but case-insensitive
		// true gives false, and null leaves the log setting unset.
		Object logValue = getValue( "Perform Log 2" );
		if ( logValue != null )
			process.setLogTransform( Boolean.parseBoolean( logValue.toString() ) );
		
		process.setFinalTransform( 
				getCombineReplicatesSettings().createOperation() );
		
		return process;
	}
	
	@Override
	public int getChannelCount() {
		return 1;
	}
	
	@Override
	public String getVendor() {
		return "Affymetrix";
	}

}
