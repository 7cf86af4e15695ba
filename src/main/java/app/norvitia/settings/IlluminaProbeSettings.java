/*
 * Configures single-channel Illumina probe-profile input. The constructor registers a
 * signal-column choice among the maximum, minimum and average signal columns, defaulting to
 * average, and adds one combine-replicates step. createProcess reads the current choice and builds
 * a SampleProfileProcess whose final transform comes from that step.
 */
package app.norvitia.settings;

import bratetix.settings.SettingsStep;
import bd.norvitia.process.SampleProfileProcess;
import bd.norvitia.process.SampleProcessor;

public class IlluminaProbeSettings extends BaseSettings {

	public static final String ILLUMINA_NAME = "Illumina";
	public static final String SIGNAL_COLUMN_KEY = "Signal Column";
	public static final String SAMPLE_PROBE_PROFILE_LABEL = "[Sample Probe Profile]";
	public static final String MAX_SIGNAL_COLUMN = "MAX_Signal";
	public static final String MIN_SIGNAL_COLUMN = "MIN_Signal";
	public static final String AVG_SIGNAL_COLUMN = "AVG_Signal";
	public static final String PROBE_ID_COLUMN = "ProbeID";
	
	public IlluminaProbeSettings() {
		
		super( ILLUMINA_NAME );
		
		properties.addChoiceProperty( 
				SIGNAL_COLUMN_KEY , 
				new String[] { MAX_SIGNAL_COLUMN , MIN_SIGNAL_COLUMN , AVG_SIGNAL_COLUMN } , 
				AVG_SIGNAL_COLUMN );
		
		setSteps( new SettingsStep[] {
				DefaultSettings.createCombineReplicatesSettings() } );
	}	
	
	@Override
	public SampleProcessor createProcess() {
		
		SampleProfileProcess process = new SampleProfileProcess();
		// The value is read at build time, so the processor gets whichever column is selected when
		// createProcess runs.
		process.setSignalColumn( (String)getValue( SIGNAL_COLUMN_KEY ) );
		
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
		return "Illumina";
	}	

}
