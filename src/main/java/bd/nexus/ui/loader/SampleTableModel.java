/*
 * A one-column table model that works in one of two modes. In samples mode it holds sample names
 * with a FileSpec for each; in file mode it holds files, shows each name without its extension,
 * and builds FileSpecs only when getAnalyses is called. Adding or removing rows fires a full
 * data-changed event.
 */
package bd.nexus.ui.loader;

import app.bratetix.FileSpec;
import nexus.ui.options.OptionsManager;
import app.ui.FileDialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public class SampleTableModel extends AbstractTableModel {
    /**
     * Kept in step with sampleNames index for index; removeRows filters both lists together.
     */
    private ArrayList<FileSpec> sampleSpecs;
    private ArrayList<String> sampleNames;
    private ArrayList<File> files;

    private boolean samplesMode;

    SampleTableModel(boolean samplesMode) {
        this.samplesMode = samplesMode;

        sampleNames = new ArrayList<String>();
        files = new ArrayList<File>();

        sampleSpecs = new ArrayList<FileSpec>();
    }

    @Override
    public int getRowCount() {
        return samplesMode ? sampleNames.size() : files.size();
    }

    @Override
    public int getColumnCount() {
        return 1;
    }

    public Class columnType() {
        return String.class;
    }

    @Override
    public String getColumnName(int column) {
        return samplesMode ? "Samples" : "Collected Files";
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (samplesMode) {
            // In samples mode the column index is not checked.
            return sampleNames.get(rowIndex);
        } else {
            String fileName = files.get(rowIndex).getName();
            if (columnIndex == 0)
                return getDisplayName(fileName);
            else
                throw new IndexOutOfBoundsException("" + columnIndex);
        }
    }

    public void removeRows(int[] rows) {
        // Marks the rows to drop, then copies the rest in their original order. For example, with
        // five names and rows {1, 3}, rows 0, 2 and 4 remain. An index out of range throws before
        // anything changes.
        boolean[] rem = new boolean[samplesMode ? sampleNames.size() : files.size()];
        for (int i = 0; i < rows.length; i++)
            rem[rows[i]] = true;

        if (samplesMode) {
            int oldSize = sampleNames.size();
            ArrayList<String> newNames = new ArrayList<String>(oldSize - rows.length);
            ArrayList<FileSpec> nSpecs = new ArrayList<FileSpec>(oldSize - rows.length);
            for (int i = 0; i < oldSize; i++) {
                if (!rem[i]) {
                    newNames.add(sampleNames.get(i));
                    nSpecs.add(sampleSpecs.get(i));
                }
            }
            sampleNames = newNames;
            sampleSpecs = nSpecs;
        } else {
            int oldSize = files.size();
            ArrayList<File> newFiles = new ArrayList<File>(oldSize - rows.length);
            for (int i = 0; i < oldSize; i++)
                if (!rem[i])
                    newFiles.add(files.get(i));
            files = newFiles;
        }
        fireTableDataChanged();
    }

    private String getDisplayName(String fileName) {
        return FileDialogs.stripExtension(fileName);
    }

    public void addSample(String sampleName, FileSpec sampleSpec) {
        // A name already present is ignored, and its FileSpec is discarded.
        if (sampleNames.contains(sampleName))
            return;
        sampleNames.add(sampleName);
        sampleSpecs.add(sampleSpec);
        fireTableDataChanged();
    }

    public void addFile(File f) {
        // Files are not checked for duplicates; buildAnalyses makes their names unique.
        files.add(f);
        fireTableDataChanged();
    }

    public ArrayList<FileSpec> getAnalyses(String probeType, String sampleDirectory) {
        // In samples mode the live list is returned and both arguments are ignored.
        return samplesMode ? sampleSpecs : buildAnalyses(probeType, sampleDirectory);
    }

    public ArrayList<File> getFiles() {
        return files;
    }

    private ArrayList<FileSpec> buildAnalyses(String probeType, String sampleDirectory) {
        ArrayList<FileSpec> specs = new ArrayList<FileSpec>(files.size());
        HashSet<String> analysisNames = new HashSet<String>();
        for (File file : files) {
            String name = getDisplayName(file.getName());
            // A repeated display name gets "-" plus the file's extension appended until it is
            // unique. For example, a.cel and a.txt give "a" and "a-txt", and a third a.cel after
            // two earlier ones gives "a-cel-cel".
            while (analysisNames.contains(name))
                name += "-" + FileDialogs.getExtension(file.getName());
            analysisNames.add(name);
            Map<String, String> parameterMap = new HashMap<String, String>();
            if (probeType != null)
                parameterMap.put("Probe Type", probeType);
            parameterMap.put("File", file.getPath());
            // Each spec gets the session options map and the sample directory. Its parameters hold
            // "File" and, when a probe type is given, "Probe Type"; the other two maps start
            // empty.
            FileSpec spec = new FileSpec(name, OptionsManager.getInstance().getSessionOptions().asMap(),
                    sampleDirectory, new HashMap(),
                    parameterMap, new HashMap());
            specs.add(spec);
        }
        return specs;
    }
}
