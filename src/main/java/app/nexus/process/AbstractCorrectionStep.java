/*
 * Base for correction steps that hold a normalizer and a value transform. It records two things on
 * a sample's QC metrics: the quality score computed by the transform, and the share of probes that
 * a correction dropped. A drop of more than 1% is also reported through the inherited error list.
 */
package app.nexus.process;

import genome.model.RegionList;
import nexus.data.Sample;
import bd.nexus.operations.Normalizer;
import bd.nexus.operations.ValueTransform;

import java.util.Formatter;
import java.util.Locale;

// applies a transformation to a result. Tracks transformation.

public abstract class AbstractCorrectionStep extends AbstractProcessStep {

	protected Normalizer correction;
	protected ValueTransform transform;

	protected AbstractCorrectionStep(Normalizer correction, ValueTransform transform) {
		this.correction = correction;
		this.transform = transform;
	}

	protected void applyTransform(Sample sample, RegionList<Double> regions) {

		double transformedValue = transform.apply(regions);
		sample.getQcMetrics().setQuality(transformedValue);
	}

	protected void checkDroppedProbes(Sample sample, int original, int probeCount) {

		// Percent of probes lost: 1000 before and 980 after gives 2.0, which exceeds the 1% limit
		// below and adds an error.
		double dropped = 100.0 * (original - probeCount) / original;

		Formatter fmt = new Formatter(Locale.US);
		if (dropped > 1) {
			addError("Systematic Correction dropped " + fmt.format("%3.1f", dropped) +
			"% probes of sample '" + sample +
			"'. Please verify the array type and/or genome build.");
		}

		sample.getQcMetrics().setSysDropped(dropped);
	}

}
