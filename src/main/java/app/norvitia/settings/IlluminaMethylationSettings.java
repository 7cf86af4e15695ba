/*
 * Configures single-channel Illumina methylation input. The constructor registers a signal-column
 * choice whose only choice and default is the average beta column, and adds one combine-replicates
 * step; createProcess then builds a MethylationProcessor from those two settings.
 */
package app.norvitia.settings;

import bratetix.settings.SettingsStep;
import bd.norvitia.process.MethylationProcessor;
import bd.norvitia.process.SampleProcessor;

public class IlluminaMethylationSettings extends BaseSettings {

	public static final String ILLUMINA_METHYLATION_NAME = "Illumina Methylation";
	public static final String SAMPLE_PROFILE_LABEL = "[Sample Methylation Profile]";
	public static final String AVG_BETA_COLUMN = "AVG_Beta";
	public static final String SIGNAL_COLUMN_KEY = "Signal Column";
	public static final String TARGET_ID_COLUMN = "TargetID";
	
	public IlluminaMethylationSettings() {
		
		super( ILLUMINA_METHYLATION_NAME );
		
		properties.addChoiceProperty( 
				SIGNAL_COLUMN_KEY , 
				new String[] { AVG_BETA_COLUMN } , 
				AVG_BETA_COLUMN );
		
		setSteps( new SettingsStep[] {
				DefaultSettings.createCombineReplicatesSettings() } );
	}	
	
	@Override
	public SampleProcessor createProcess() {
		
		MethylationProcessor process = new MethylationProcessor();
		// The property value is read when createProcess runs and cast to String, so the processor
		// gets the column name held at that moment.
		process.setSignalColumn( (String)getValue( SIGNAL_COLUMN_KEY ) );
		
		// Each call creates a new operation from the combine-replicates step and sets it as the
		// processor's final transform.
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
