/*
 * Concrete processor whose calculateBafs, requiresReprocess and isSameKind all throw
 * UnsupportedOperationException. As a result, load succeeds only when probe data is already
 * stored, and settingsChanged is never set.
 */
package nexus.settings.bam;

import genome.model.RegionList;
import nexus.io.probeloader.ProbeLoader;
import app.ui.InputField;

import java.io.File;

public class StubBamProcessor extends AbstractBamProcessor {

	@Override
	protected RegionList<Double> calculateBafs(File sampleBam, File matchedBam, InputField progress) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean requiresReprocess(AbstractBamProcessor protoloader) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean isSameKind(ProbeLoader otherLoader) {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
