/*
 * Lets the user collect BAM files and pair them with a pooled reference chosen from the entries of
 * the consensus directory. The layout puts the reference combo above the shared button panel and
 * file table. isValidSelection reports its status to the parent SampleDataDialog, and getResults
 * tags each FileSpec with the chosen reference.
 */
package bd.nexus.ui.loader;

import app.bratetix.FileSpec;
import nexus.data.Project;
import nexus.io.bam.BamReferenceCreator;
import app.ui.FileDialogs;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;

public class PooledReferencePanel extends FileSelectionPanel {
    public static final String POOLED_REFERENCE_NAME = "Pooled Reference";
    private static final String VCF_EXTENSION = ".vcf";
    /**
     * A filter created lazily and shared by every panel. It accepts any non-hidden entry and does
     * not check the extension.
     */
    private static VisibleFileFilter vcfFilter = null;
    private JComboBox<String> pooledReferenceBox;

    public PooledReferencePanel(SampleDataDialog parent, String title, Project project) {
        super(parent, title, project);
    }

    @Override
    protected void layoutComponents() {
        // The choices are read once, at layout time, and are not refreshed later.
        pooledReferenceBox = new JComboBox<String>(listReferences());
        add(new JLabel(POOLED_REFERENCE_NAME));
        add(pooledReferenceBox, "wrap");
        addButtonPanel();
        addTablePane();
    }

    @Override
    protected void selectFiles() {
        JFileChooser fileChooser = FileDialogs.createFileChooser("Add Sample Data", FileDialogs.bamFilter);
        // Only the BAM filter is offered; the accept-all filter is turned off.
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.addChoosableFileFilter(FileDialogs.bamFilter);
        fileChooser.setFileFilter(FileDialogs.bamFilter);
        addFiles(FileDialogs.showChooser(parent, fileChooser, true));
    }

    @Override
    boolean isValidSelection() {
        boolean hasData = getRowCount() > 0;
        // The missing-reference message takes precedence over the missing-data message.
        boolean hasReference = pooledReferenceBox.getSelectedItem() != null;
        ((SampleDataDialog) parent).setStatus(!hasReference ? "No pooled reference to select"
                : hasData ? "Ready" : "Select at least one BAM/depth file");
        return super.isValidSelection() && hasData && hasReference;
    }

    @Override
    void setControlsEnabled(boolean isEnabled) {
        ((SampleDataDialog) parent).updateDoneButton();
    }

    @Override
    boolean isReady() {
        return true;
    }

    @Override
    ArrayList<FileSpec> getResults() {
        ArrayList<FileSpec> fileSpecs = super.getResults();
        String selected = (String) pooledReferenceBox.getSelectedItem();
        for (FileSpec fileSpec : fileSpecs) {
            if (selected != null) {
                // Stored under "Pooled Reference", the same text as the combo's label.
                fileSpec.fileMap.put(POOLED_REFERENCE_NAME, selected);
            }
        }
        return fileSpecs;
    }

    /**
     * The pooled references to choose from: the non-hidden entries of the consensus directory. If
     * it is not a directory, there are no choices.
     */
    public static String[] listReferences() {
        if (vcfFilter == null) {
            vcfFilter = new VisibleFileFilter();
        }
        // Gives an empty array when the consensus path is not a directory, so the combo starts
        // empty and isValidSelection fails.
        return BamReferenceCreator.CONSENSUS_DIR.isDirectory() ?
             BamReferenceCreator.CONSENSUS_DIR.list(vcfFilter): new String [0];
    }

    private static class VisibleFileFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            File file = new File(dir, name);
            return !file.isHidden();
        }
    }


}
