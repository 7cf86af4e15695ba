/*
 * Offers a Median summarizing option with no parameters; each createOperation call returns a new
 * MedianOperation.
 */
package app.norvitia.settings;

import bd.bratetix.operations.Summarizer;
import bratetix.settings.OperationSettingsBase;
import bd.norvitia.operations.MedianOperation;

public class MedianSettings extends OperationSettingsBase<Summarizer> {

	public MedianSettings() {
		super( "Median" );
	}
	
	@Override
	public Summarizer createOperation() {
		return new MedianOperation();
	}
}
