/*
 * Holds the three segmentation parameters and turns them into a PenaltyFunction segmenter. The
 * constructor overrides the default threshold, and createSource converts probe spacing from Kbp to
 * base pairs before building the segmenter.
 */
package app.core.String.segmentation;

import app.core.String.penalty.PenaltyFunction;

import app.nexus.process.Segmenter;
import bd.nexus.settings.SettingsBase;

import org.w3c.dom.Element;

public class SegmentationSettings extends SettingsBase{
	
	public SegmentationSettings( String group, double sprob ){
		super( group );
		setValue( "Significance Threshold" , sprob );
	}
	
	@Override
	protected void initSettings(){
		createParam( "Significance Threshold" , 0.0050d );
		createParam( "Max Contiguous Probe Spacing (Kbp)" , 1000 );		
		createParam( "Min number of probes per segment", 5 );
	}
	
	@Override
	protected Segmenter createSource(){
		// Spacing is multiplied by 1e3, so the default of 1000 Kbp reaches the segmenter as
		// 1,000,000.
		return new PenaltyFunction( 
			getDouble( "Significance Threshold" ),
			1e3 * getDouble( "Max Contiguous Probe Spacing (Kbp)" ),
			(Integer) getValue( "Min number of probes per segment" ) );
	}
	
	
	@Override
	public String applyXml( Element element ){
		String result = super.applyXml( element );
		// Settings loaded without a probe count fall back to 1, not to the default of 5 set in
		// initSettings.
		if ( getValue( "Min number of probes per segment" ) == null ){ // parameter absent from the loaded settings
			setValue( "Min number of probes per segment", 1  );
		}
		return result;
	}
}
