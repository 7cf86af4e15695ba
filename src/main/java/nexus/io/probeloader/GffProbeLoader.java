/*
 * Loads probe segments for a sample from a GFF file named in the sample's settings, resolving the
 * file through ProbeFiles. load checks the extension before reading, while isAvailable only checks
 * that the resolved file exists.
 */
package nexus.io.probeloader;

import nexus.data.Sample;
import app.nexus.io.GffReader;
import app.nexus.process.ChannelLoader;
import app.nexus.process.ValuePair;
import app.ui.FileDialogs;
import app.ui.InputField;
import app.util.AppException;
import java.io.File;
import java.io.IOException;

public class GffProbeLoader extends BaseProbeDataLoader {

	/**
	 * Return true if the given probe loader is
	 * a GFF probe loader.
	 * @param probeLoader the probe loader to check.
	 */
	@Override
	public boolean isEquivalent(final ChannelLoader probeLoader) {
		return probeLoader instanceof GffProbeLoader;
	}


	@Override
	public ValuePair load(
			final Sample sample,
			final String probeFileName,
			final InputField progress) {
		final File probeFile = ProbeFiles.probeFile(sample, probeFileName);
		// The comparison ignores case, so "x.gff" and "x.GFF" both pass, and any other extension
		// stops here before the reader opens the file.
		if (!"GFF".equalsIgnoreCase(FileDialogs.getExtension(probeFile.getName()))) {
			throw new AppException("File '" + probeFile.getName() + "' is not a GFF file.");
		}
		try {
			// The segments read fill the first slot of the pair, and the second slot is left null.
			return new ValuePair(new GffReader(probeFile).readSegments(progress), null);
		} catch (final IOException e) {
			// Wrapping the IOException in AppException gives callers one unchecked failure type.
			throw new AppException(e);
		}
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isAvailable(final Sample rec, final String probeFile) {
		final File probeFileRef = ProbeFiles.probeFile(rec, probeFile);
		// Only existence is tested, so a file with another extension still counts as available and
		// is rejected later by load.
		return probeFileRef.exists();
	}
}
