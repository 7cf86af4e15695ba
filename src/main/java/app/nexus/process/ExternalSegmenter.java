/*
 * Runs a named external segmentation program on one sample and returns the segments it produced.
 * The probe values are written to the sample's "probes" text file, and the executable is run with
 * the sample directory as its argument. The "segments" text file is then read back, also stored as
 * an indexed file, and returned. Progress is shown through the InputField's text. Equality and
 * hash go by name alone.
 */
package app.nexus.process;

import genome.valregs.RegionMap;
import genome.io.RegionMapper;
import genome.model.RegionList;
import nexus.data.Sample;
import app.nexus.io.TableFileIo;
import bd.nexus.io.indexed.IndexedGenomeStore;
import app.framework.ProcessUtil;
import app.ui.UiException;
import app.ui.InputField;
import app.util.AppException;

import java.io.File;
import java.io.IOException;

public class ExternalSegmenter implements Segmenter {
	private final String name;

	public ExternalSegmenter(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ExternalSegmenter &&
				this.name.equals(((ExternalSegmenter) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public RegionList<Double> segment(Sample s, RegionList<Double> values, InputField x) throws UiException {
		// The field must be non-editable before any file is written or process started; otherwise
		// a UiException is thrown at once.
		if (x.isEditable())
			throw new UiException();
		try {
			x.setText(name + ": Exporting probes.txt of " + s.getLabel());
			TableFileIo.writeRecords(s.getTxtFile("probes"), values, RegionMapper.DOUBLE_VALUE_TYPE);
			x.setText(name + ": Segmenting " + s.getLabel());
			// The canonical file gives an absolute path whose parent directory becomes the
			// process's working directory.
			File canonicalFile = new File(executablePath()).getCanonicalFile();
			System.out.println("execution dir:" + canonicalFile.getParentFile());
			ProcessUtil.runProcess(new String[] { canonicalFile.getPath(), s.getDirectoryPath() }, null,
					canonicalFile.getParentFile(), x);
			x.setText(name + ": Loading segments of " + s.getLabel());
			RegionList<Double> segments = TableFileIo.readFiltered(s.getTxtFile("segments"),
					RegionMapper.createDoubleMapper(true), null);
			// A null read result is taken to mean the program left no usable output; an editable
			// field then raises UiException rather than AppException.
			if (segments == null) {
				if (x.isEditable())
					throw new UiException();
				throw new AppException("External operation " + name +
						" did not complete successfully.\n" + "The log file contains any output it produced");
			} else {
				x.setText(name + ": Wriing segments of " + s.getLabel());
				// RegionList are also stored as an indexed file before being returned.
				IndexedGenomeStore.writeDoubles(s.getIvgFile("segments"), "segments",
						new RegionMap<Double>(segments));
				return segments;
			}
		} catch (IOException e) {
			throw new AppException(e, "Error in external segmentation " + name);
		}
	}

	// locates the "segment" executable inside this segmentation's directory
	private String executablePath() {
		// The path is relative, e.g. name "cbs" gives ExternalOperations/Segmentation/cbs under
		// the current working directory; a missing directory fails before any executable lookup.
		File file = new File(segmentationDirectory() + File.separator + name);
		if (!file.exists())
			throw new AppException("No such external segmentation :" + name);
		return ProcessUtil.findExecutable(file, "segment");
	}

	public static String segmentationDirectory() {
		return "ExternalOperations" + File.separator + "Segmentation";
	}

	@Override
	public boolean isInternal() {
		return false;
	}

	@Override
	public void setSegmentCaller(SegmentCaller o) {
		throw new UnsupportedOperationException();
	}
}
