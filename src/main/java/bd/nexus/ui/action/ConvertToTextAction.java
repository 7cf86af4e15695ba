/*
 * Writes each selected sample's stored call and segment data out as text tables, one subdirectory
 * per sample, under a directory the user picks. The output directory is settled first: a missing
 * one is created after the user confirms, and an existing project directory is refused. The
 * conversion then runs as a background task that reports fractional progress within each sample.
 * The completion message appears only when the task returns true, which requires every selected
 * sample to be processed without a cancel.
 */
package bd.nexus.ui.action;

import app.nexus.NexusApp;
import genome.valregs.ArrayValue;
import genome.io.RegionMapper;
import genome.model.RegionList;
import bd.nexus.action.ProjectAction;
import nexus.data.Project;
import nexus.data.Sample;
import app.nexus.io.TableFileIo;
import app.ui.BackgroundTask;
import app.ui.FileDialogs;
import app.ui.ApplicationUi;
import app.ui.ProgressHandler;
import app.util.AppException;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.SwingUtilities;

public class ConvertToTextAction extends ProjectAction {
	public ConvertToTextAction() { 
		super("Convert .ivg to .txt");
	}

	public void actionPerformed(ActionEvent e) {
		final File outputDirectory = FileDialogs.chooseDirectory(
			ApplicationUi.getInstance().getMainFrame(), "Specify output directory", null);
		if (outputDirectory == null) {
			return;
		}
		if (!outputDirectory.exists()) {
			if (!ApplicationUi.getInstance().confirm(
				"Question", "Output directory does not exist.\nWould you like to create it?"))
			{
				return;
			}
			outputDirectory.mkdir();
		} else if (Project.isProjectDirectory(outputDirectory)) {
			ApplicationUi.getInstance().showError("Project directory cannot be selected as the output directory.");
			return;
		}
		new BackgroundTask<Boolean, Object>() {
			@Override
			protected Boolean doWork(ProgressHandler progress) {
				try {
					return convertSamples(progress);
				} catch (IOException ex) {
					// doWork declares no checked exceptions, so the IOException is rethrown
					// wrapped in the unchecked AppException.
					throw new AppException(ex);
				}
			}

			private Boolean convertSamples(ProgressHandler progress) 
				throws IOException 
			{
				final List<Sample> samples = 
					NexusApp.getInstance().getProjectView().getSampleTable().getSelectedSamples();
				int i = 0;
				for (Sample s : samples) {
					// Each sample writes into a subdirectory named after it. An existing
					// subdirectory is reused, and the same file names are written there on every
					// run.
					final File targetDir = new File(outputDirectory, s.getName());
					if (!targetDir.exists() && !targetDir.mkdir()) {
						throw new AppException("Failed to create directory " + targetDir.getPath());
					}
					progress.setMessage("Converting sample " + s.getName());
					// The probes and segments tables are written for every sample, while snps and
					// snpsegments are written only when their ivg file exists.
					final RegionList probeVMap = 
						s.loadCalls("probes").allRegions();
					TableFileIo.writeRecords(
						new File(targetDir, "probes.txt"), probeVMap, ArrayValue.createSerializer());
					// Each written table advances the progress by a part of this sample's share
					progress.setProgress((i + 0.25) / (double) samples.size());
					if (s.getIvgFile("snps").exists()) {
						final RegionList snpVMap = 
							s.loadCalls("snps").allRegions();
						TableFileIo.writeRecords(
							new File(targetDir, "snps.txt"), snpVMap, ArrayValue.createSerializer());
						progress.setProgress((i + 0.5) / (double) samples.size());
					}
					final RegionList segmentsTable = 
						s.readDoubles("segments").allRegions();
					TableFileIo.writeRecords(
						new File(targetDir, "segments.txt"), segmentsTable, RegionMapper.DOUBLE_VALUE_TYPE);
					progress.setProgress((i + 0.75) / (double) samples.size());
					if (s.getIvgFile("snpsegments").exists()) {
						final RegionList snpSegmentsTable = 
							s.readDoubles("snpsegments").allRegions();
						TableFileIo.writeRecords(
							new File(targetDir, "snpsegments.txt"), snpSegmentsTable, RegionMapper.DOUBLE_VALUE_TYPE);
					}
					// Cancellation is checked only after a whole sample has been written. It
					// returns false, which suppresses the completion message.
					if (progress.isCancelled()) {
						return false;
					}
					progress.setProgress(++i / (double) samples.size());
				}
				return true;
			}

			@Override
			protected void onFinished(boolean wasCancelled) {
				if (getResult()) {
					// The message is queued to run on the Swing event thread.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							ApplicationUi.getInstance().showMessage("Conversion complete.");
						}
					});
				}
			}
		}.start(true);
	}
	
	@Override
	protected boolean isActionEnabled() {
		// Enabled only while at least one sample row is selected.
		return NexusApp.getInstance().getProjectView().getSampleTable().countSelectedSamples() > 0;
	}
}
