/*
 * Supplies a MeanNormalizer step that has no parameters.
 */
package bd.nexus.settings.imagene;

import bd.nexus.operations.ValueProcessor;
import bratetix.settings.OperationSettingsBase;
import bd.nexus.operations.MeanNormalizer;

import org.w3c.dom.Element;

public class MeanNormalizerSettings extends OperationSettingsBase<ValueProcessor> {

	public MeanNormalizerSettings(String name) {
		super(name);
	}

	@Override
	public ValueProcessor createOperation() {
		return new MeanNormalizer();
	}

	@Override
	public String applyXml(Element list) {
		// If any named parameter is present after the XML is applied, loading stops with an
		// IllegalStateException that carries the number of names.
		String out = super.applyXml(list);
		// this operation takes no parameters
		String[] keys = this.getNames();
		if (keys.length > 0) {
			throw new IllegalStateException("L:" + keys.length);
		}
		return out;
	}

}
