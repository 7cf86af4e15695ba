/*
 * Pairs experiment files with control files under a chosen probe type and turns each pair into an
 * ImaGene FileSpec. The combo box lists the project organism's probe mapping names and writes each
 * new choice into the project settings. The embedded file-selection panel reports file changes
 * back through setControlsEnabled. getResults reads both file lists and the current probe type at
 * call time, so nothing is cached between calls.
 */
package bd.nexus.ui.loader;

import app.bratetix.FileSpec;
import app.bratetix.ui.FileSelectionPanel;
import nexus.data.Project;
import app.nexus.solo.SoloApp;
import app.ui.FileDialogs;
import app.ui.ProgressHandler;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;

abstract class ProbeTypePanel extends LoaderStepPanel {
   private static final String	FILE_KEY		= "File";
   private static final String	CNT_CHANNEL_KEY= "Cnt Channel";
   private static final String	PROBE_TYPE_KEY	= "Probe Type";
private JComboBox probeTypeBox;
private FileSelectionPanel fileListPanel;
private static int DEFAULT_LIMIT = 10;

ProbeTypePanel(Project project) {
	setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	
	Box labelBox = Box.createHorizontalBox();
	labelBox.add(new JLabel(PROBE_TYPE_KEY));
	labelBox.add(Box.createRigidArea(new Dimension(5, 1)));
	// Mapping names become the combo items in the collection's iteration order.
	java.util.Collection names = project.getOrganism().getProbeMappings().getMappingNames();
	probeTypeBox = new JComboBox(names.toArray(new String[0]));
	probeTypeBox.setMinimumSize(new Dimension(10, 25));
	probeTypeBox.setMaximumSize(new Dimension(1000, 25));
	probeTypeBox.setPreferredSize(new Dimension(100, 25));
	probeTypeBox.addActionListener(new ActionListener() {

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			String selected = (String)probeTypeBox.getSelectedItem();
			project.getSettings().setPlatform(selected);
			
		}
		
	});
	
	// A blank or missing saved probe type leaves the combo on its first item, and so does a value
	// that is not one of the items.
	String platform = project.getSettings().getProbeType();
	if ((platform != null) && !"".equals(platform.trim())) {
		probeTypeBox.setSelectedItem(platform);
	}
	
	labelBox.add(probeTypeBox);
	add(labelBox);
	add(Box.createRigidArea(new Dimension(1, 3)));

	// The anonymous subclass forwards whether any files are present, so the step's controls follow
	// the file list.
	fileListPanel = new FileSelectionPanel(SoloApp.isSoloApp()) {

		@Override
		protected void onFilesChanged(boolean hasFiles) {
			ProbeTypePanel.this.setControlsEnabled(hasFiles);
		}

	};

	add(fileListPanel);
	add(Box.createVerticalGlue());
}

/* (non-Javadoc)
 * @see bd.nexus.ui.loader.LoaderStepPanel#getResults()
 */
@Override
List<FileSpec> getResults() {
	
	List<File> experiments = fileListPanel.getExperimentFiles();
	List<File> controls = fileListPanel.getControlFiles();
	String probeType = (String)probeTypeBox.getSelectedItem();
	
	final int outer;
	ArrayList<FileSpec> results;
	
	// A single control is shared by every experiment: with experiments e1, e2, e3 and control c,
	// the pairs are (e1,c), (e2,c), (e3,c).
	if (controls.size() == 1) {
		outer = experiments.size();
		results = new ArrayList<>(outer);
		File control = controls.get(0);
		for (int i = 0;i < outer;i++) {
			File experiment = experiments.get(i);
			results.add(makeSample(experiment, control, probeType));
		}
	} else {
		// Otherwise files pair by position and extras are dropped: 3 experiments and 2 controls
		// give 2 samples, and no controls give none.
		outer = Math.min(experiments.size(), controls.size());
		results = new ArrayList<>(outer);
		for (int i = 0;i < outer;i++) {
			results.add(makeSample(experiments.get(i), controls.get(i), probeType));
		}
	}
	
	return results;
}

private FileSpec makeSample(File experiment, File control, String probeType) {
	
	// The sample id comes from the experiment file's name alone, not its folder.
	String fileId = FileDialogs.sanitizeFileName(experiment.getName());
	
	Map<String, String> params = new HashMap<>();
	Map<String, String> files = new HashMap<>();
	Map<String, String> multiscale = new HashMap<>();
	
	files.put(FILE_KEY, experiment.getPath());
	files.put(CNT_CHANNEL_KEY, control.getPath());
	files.put(PROBE_TYPE_KEY, probeType);
	
	// The probe type travels in the file map rather than in params; the data type name is fixed to
	// ImaGene and the other maps are empty.
	return new FileSpec(fileId, new HashMap<String,String>(), "ImaGene", params, files, multiscale);
	
}

/* (non-Javadoc)
 * @see bd.nexus.ui.loader.LoaderStepPanel#isReady()
 */
@Override
boolean isReady() {
	return false;
}

/* (non-Javadoc)
 * @see bd.nexus.ui.loader.LoaderStepPanel#setSettings(app.ui.ProgressHandler)
 */
@Override
void setSettings(ProgressHandler progressHandler) {
}
/*
 * (non-Javadoc)
 * 
 * @see bd.nexus.ui.loader.LoaderStepPanel#isValidSelection()
 */
@Override
boolean isValidSelection() {
	// Validity is delegated entirely to the file panel's check that both kinds of file are
	// present.
	return fileListPanel.hasBothFiles();
}

}
