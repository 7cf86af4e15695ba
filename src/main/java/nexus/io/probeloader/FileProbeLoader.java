/*
 * Loads one probe file of a sample into a value pair. The file is opened with a line-skipping
 * reader that uses the header starts from the custom data type. The probe mapping is resolved from
 * the sample's reference and settings, and both are passed with the spot filter to
 * ProbeTableBuilder. Two loaders count as equivalent when both are of this class and their spot
 * filters compare equal, with two nulls counting as equal.
 */
package nexus.io.probeloader;

import app.io.RowSource;
import app.bratetix.io.LineSkipReader;
import bd.bratetix.operations.SpotFilter;
import app.nexus.process.CustomDataType;
import app.nexus.process.ChannelLoader;
import app.nexus.process.ValuePair;
import app.ui.InputField;
import app.util.AppException;
import app.util.DataCheckException;
import app.util.Numbers;
import nexus.data.Sample;
import bd.nexus.data.organsim.MappingSource;

import java.io.File;

public class FileProbeLoader extends BaseProbeDataLoader {

	final CustomDataType readerFactory;
	final SpotFilter operation;

	public FileProbeLoader(CustomDataType readerFactory, SpotFilter operation) {
		this.readerFactory = readerFactory;
		this.operation = operation;
	}

	@Override
	public boolean isEquivalent(ChannelLoader o) {
		return o instanceof FileProbeLoader && Numbers.equalsNullSafe(((FileProbeLoader) o).operation, operation);
	}

	@Override
	public ValuePair load(Sample s, String type, InputField p) {

		File file = ProbeFiles.probeFile(s, type);
		RowSource source = openReader(file);
		try {
			MappingSource mapping = ProbeFiles.resolveMapping(s.getReference(), s.getSettings());
			return ProbeTableBuilder.readProbeSet(s.getLabel(), source, readerFactory, operation,
					mapping);
		} catch (DataCheckException e) {
			// Data check failures are rethrown with the file name and sample added, so the message
			// points to the bad input.
			throw new AppException(e.getMessage() + "\nin the sample file " + file.getName() + " of sample " + s);
		} finally {
			// The reader is reset whether reading succeeded or threw.
			source.reset();
		}
	}

	private RowSource openReader(File file) {
		return new LineSkipReader(file, readerFactory.getHeaderStarts());
	}

	@Override
	public boolean isAvailable(Sample s, String type) {
		return (ProbeFiles.probeFile(s, type).exists());
	}
}
