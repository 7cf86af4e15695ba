/*
 * Presents a sample's experiment and control files as table rows, one per replicate, and writes
 * direction changes and new replicates back into the sample's file map. The constructor parses the
 * keys of the map returned by buildSampleInfo into FileRow objects, and getValueAt reads those
 * rows. setValueAt and addReplicate update both a row and the sample's file map, then save the
 * descriptor and clear unprotected files. Only the Direction column can be edited, and only when
 * the model was built editable.
 */
package app.nexus.solo;

import app.bratetix.FileSpec;
import nexus.data.Sample;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public class ReplicateTableModel extends AbstractTableModel {
    private String[] columnNames = new String[] {"", "Experiment File", "Control File", "Direction"};
    private List<FileRow> rows;
    private Sample dataSet;
    private boolean editable;

    public ReplicateTableModel(Sample dataSet, boolean editable) {
        this.dataSet = dataSet;
        this.editable = editable;
        FileSpec fileSpec = dataSet.buildSampleInfo();
        rows = new ArrayList<FileRow>();
        for(Map.Entry<String, String> entry : fileSpec.fileMap.entrySet()) {
            String key = entry.getKey();
            // Keys naming an experiment file contain "Exp Channel" or "File"; keys under "Cnt
            // Channel" do not, so they make no row here and are looked up below.
            int idx = key.indexOf("Exp Channel");
            if(idx == -1) {
                idx = key.indexOf("File");
            }
            if(idx >= 0) {
                // trailing digits of the key are the replicate index
                int i = key.length();
                // For "-File2" the loop stops with i at 5, so the index is "2", the row is a
                // Reverse replicate and its control comes from "-Cnt Channel2"; for "File" no
                // digits are found, the index is empty and the row is the plain sample.
                while(i > 0 && Character.isDigit(key.charAt(i - 1))) {
                    i--;
                }
                String direction = "Forward";
                if(key.startsWith("-")) {
                    direction = "Reverse";
                }
                boolean isReplicate = i != key.length();
                // The control file is looked up under the same prefix, "Cnt Channel" and the
                // digits; it is null when absent.
                String prefix = key.startsWith("-") ? "-":"";
                rows.add(new FileRow(isReplicate?key.substring(i):"", isReplicate, entry.getValue(), fileSpec.fileMap.get(prefix + "Cnt Channel" + key.substring(i)), direction));
            }
        }
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String getColumnName(int column) {
        return columnNames[column];
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return editable && columnIndex == 3;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        FileRow row = rows.get(rowIndex);
        switch(columnIndex) {
            case 0:
                return row.isReplicate ? "Replicate":"Sample";
            case 1:
                return row.file;
            case 2:
                return row.controlFile;
            case 3:
                return row.direction;
        }
        return null;
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        // Rows out of range, any column but Direction, and a value equal to the current direction
        // ignoring case all leave the model unchanged.
        if(rowIndex < 0 || rowIndex >= rows.size()) {
            return;
        }

        if(columnIndex != 3) {
            return;
        }
        FileRow row = rows.get(rowIndex);
        if(row.direction.equalsIgnoreCase(value.toString())) {
            return;
        }
        // Reverse entries carry a leading "-". All three keys are removed under the old prefix,
        // then the experiment file is written back under "File" and the control under "Cnt
        // Channel" with the new prefix, so an entry first read from an "Exp Channel" key ends up
        // under "File".
        String key = "Reverse".equals(row.direction) ? "-":"";
        String newKey = "Reverse".equals(value.toString()) ? "-":"";
        dataSet.getFileMap().remove(key + "File" + row.index);
        dataSet.getFileMap().remove(key + "Exp Channel" + row.index);
        dataSet.getFileMap().remove(key + "Cnt Channel" + row.index);
        row.direction = value.toString();
        dataSet.getFileMap().put(newKey + "File" + row.index, row.file);
        dataSet.getFileMap().put(newKey + "Cnt Channel" + row.index, row.controlFile);
        // Each change to the file map, here and in addReplicate, is followed by saving the
        // descriptor and then clearing unprotected files.
        dataSet.writeDescriptor("Update file direction");
        dataSet.clearUnprotectedFiles();
    }

    public void addReplicate(String expFile, String cntFile) {
        // The new index is the current row count, so with two rows the entries go to "File2" and
        // "Cnt Channel2"; a new replicate always starts as Forward.
        String index = Integer.toString(getRowCount());
        FileRow row = new FileRow(index, true, expFile, cntFile, "Forward");
        rows.add(row);
        dataSet.getFileMap().put("File" + row.index, row.file);
        dataSet.getFileMap().put("Cnt Channel" + row.index, row.controlFile);
        dataSet.writeDescriptor("Add replicate");
        dataSet.clearUnprotectedFiles();
        fireTableDataChanged();
    }

    private class FileRow {
        /**
         * Digit suffix of the map key, or empty for the sample entry that has none; setValueAt
         * rebuilds the map keys from it.
         */
        String index;
        String direction;
        boolean isReplicate;
        String file;
        String controlFile;

        FileRow(String index, boolean isReplicate, String file, String controlFile, String direction) {
            this.index = index;
            this.direction = direction;
            this.isReplicate = isReplicate;
            this.file = file;
            this.controlFile = controlFile;
        }
    }



}
