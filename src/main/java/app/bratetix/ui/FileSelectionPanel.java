/*
 * Lets the user build two ordered file lists, experiment and control, each shown in its own
 * single-column table with Add and Remove actions. Both tables read the same ArrayLists that the
 * getters return, so adding, removing or reordering in the UI changes those lists directly. The up
 * and down arrow buttons act on whichever table last had a selection, which updateArrowButtons
 * records in fileTable and selectedRows; the arrows are laid out only when singleFile is false.
 * onFilesChanged reports to subclasses after a remove, and after an add that leaves both lists
 * non-empty.
 */
package app.bratetix.ui;

import app.ui.ButtonBar;
import app.ui.FileDialogs;
import app.ui.ImageResources;
import app.util.AppException;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;

public abstract class FileSelectionPanel extends JPanel {
    protected ArrayList<File> experimentFiles;
    protected ArrayList<File> controlFiles;

    private JButton moveUpButton;
    private JButton moveDownButton;
    private FileTable fileTable;
    /**
     * Set by updateArrowButtons to the last-selected table and its selected rows; fileTable stays
     * null until a row is selected, and the move methods rely on selectedRows being contiguous.
     */
    private int [] selectedRows;
    /**
     * When true, each list may hold one file, the chooser picks a single file, and the arrow
     * buttons are left out of the layout.
     */
    private boolean singleFile;

    public FileSelectionPanel(boolean singleFile) {
        this.singleFile = singleFile;

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        experimentFiles = new ArrayList<File>();
        controlFiles = new ArrayList<File>();
        Box filePanels = Box.createHorizontalBox();
        filePanels.add(Box.createHorizontalStrut(10));
        filePanels.add(createFilePanel("Add Experiment", experimentFiles, true));

        filePanels.add(Box.createHorizontalStrut(5));

        Box buttonPanel = Box.createVerticalBox();
        moveUpButton = createArrowButton("bd/resources/uparrow.jpg");
        moveUpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                moveSelectedUp();
            }
        });
        moveDownButton = createArrowButton("bd/resources/downarrow.jpg");
        moveDownButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                moveSelectedDown();
            }
        });

        buttonPanel.add(Box.createVerticalGlue());
        buttonPanel.add(moveUpButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(10, 20)));
        buttonPanel.add(moveDownButton);
        buttonPanel.add(Box.createVerticalGlue());

        if (!singleFile) {
            // arrow buttons only when multiple files can be chosen
            filePanels.add(buttonPanel);
        }

        filePanels.add(Box.createHorizontalStrut(10));
        filePanels.add(createFilePanel("Add Control", controlFiles, false));
        filePanels.add(Box.createHorizontalStrut(10));

        add(filePanels);
    }

    public List<File> getExperimentFiles() {
        return experimentFiles;
    }

    public List<File> getControlFiles() {
        return controlFiles;
    }

    /**
     * A file has been added or removed. This method provides a point for subclasses
     * to react and update the user interface as necessary.
     *
     * @param complete true if both experiment and control files have been chosen
     */
    protected abstract void onFilesChanged(final boolean complete);


    /**
     * Runs only while the up button is enabled, meaning the selection is contiguous and starts
     * below row 0. For rows 2..4 the model moves row 1 below them and the selection is reset to
     * 1..3; the reselection fires the table's listener, which refreshes selectedRows and the
     * button states.
     */
    private void moveSelectedUp() {
        ((FileTableModel) fileTable.getModel()).moveUp(selectedRows);
        // update the table selection
        fileTable.getSelectionModel().setSelectionInterval(selectedRows[0] - 1, selectedRows[selectedRows.length - 1] - 1);
    }

    /**
     * Mirror of moveSelectedUp: for rows 2..4 the file at row 5 moves to index 2 and the selection
     * becomes 3..5.
     */
    private void moveSelectedDown() {
        ((FileTableModel) fileTable.getModel()).moveDown(selectedRows);
        // update the table selection
        fileTable.getSelectionModel().setSelectionInterval(selectedRows[0] + 1, selectedRows[selectedRows.length - 1] + 1);
    }

    private JButton createArrowButton(String image) {
        ImageIcon icon = new ImageIcon(ImageResources.findImage(image));
        JButton jb = new JButton(icon);
        jb.setBorder(BorderFactory.createBevelBorder(0));
        // Arrows start disabled; the table selection listeners enable them.
        jb.setEnabled(false);
        return jb;
    }

    private JPanel createFilePanel(final String title, final ArrayList<File> files, final boolean proper) {
        // file list
        final FileTableModel fileModel = new FileTableModel(title, files);
        // This local fileTable shadows the field, so the actions below act on their own table,
        // while the field means the last-selected table.
        final FileTable fileTable = new FileTable(fileModel);
        JPanel filesPanel = new JPanel();
        filesPanel.setLayout(new BoxLayout(filesPanel, BoxLayout.Y_AXIS));

        final Action addFile = new AbstractAction(title) {
            public void actionPerformed(ActionEvent e) {
                // if single file, cannot have >1 proper or control
                if (singleFile) {
                    // In single-file mode a second add on either list is refused with an
                    // AppException before the chooser opens.
                    if (proper && experimentFiles.size() > 0) {
                        throw new AppException("Experiement file has already been selected.");
                    } else if (!proper && controlFiles.size() > 0) {
                        throw new AppException("Control file has already been selected.");
                    }
                }

                if (chooseFiles(title, files, proper)) {
                    // notify parent of status
                    boolean hasAllFiles = experimentFiles.size() > 0 && controlFiles.size() > 0;
                    if (hasAllFiles) {
                        FileSelectionPanel.this.onFilesChanged(true);
                    }
                    fileModel.fireTableStructureChanged();
                }
            }
        };
        final Action remFile = new AbstractAction("Remove") {
            public void actionPerformed(ActionEvent e) {
                // nothing to do until a row has been selected in one of the tables
                if (FileSelectionPanel.this.fileTable == null) {
                    return;
                }

                int[] rows = fileTable.getSelectedRows();
                if (rows.length > 0) {
                    int i = 0;
                    // Rows arrive in ascending order, and each earlier removal shifts later files
                    // up by one, hence row - i: selected rows [1, 3] remove index 1, then index 2,
                    // which held the original row 3.
                    for (int row : rows) {
                        files.remove(row - i++);
                    }
                }
                // Unlike add, remove always notifies, passing whether both lists are still
                // non-empty.
                FileSelectionPanel.this.onFilesChanged(hasBothFiles());
                fileModel.fireTableStructureChanged();

            }
        };
        filesPanel.add(ButtonBar.createActionBar(new Action[]{addFile, remFile}, true, 5));

        filesPanel.add(new JScrollPane(fileTable));
        fileTable.setHorizontalScrollEnabled(true);
        return filesPanel;
    }

    /**
     * This is the same test the add action uses to decide whether to notify.
     */
    public boolean hasBothFiles() {
        return experimentFiles.size() > 0 && controlFiles.size() > 0;
    }

    private boolean chooseFiles(String title, ArrayList<File> files, boolean isProperExperiment) {
        File [] chosen = null;
        if (singleFile) {
            File selected = FileDialogs.chooseFile(this, true, null, title);
            if (selected != null) {
                chosen = new File[] {selected};
            }
        } else {
            chosen = FileDialogs.chooseMultipleFiles(this, true, null, title);
        }
        boolean empty = true;
        if (chosen == null) {
            return false;
        }

        for (File choice : chosen) {
            // do not allow file to be picked if it has the same path or it has a duplicate experiment
            if (choice.exists() && (!isDuplicate(choice, files, isProperExperiment) || !isProperExperiment)) {
                files.add(choice);
                empty = false;
            }
        }
        // Returns true only if at least one file was added; a cancelled chooser (null) returns
        // false before the loop.
        return !empty;
    }

    private boolean isDuplicate(File choice, ArrayList<File> current, boolean isProper) {
        for (File file : current) {
            // check path first, then name if experiment
            if (choice.getPath().equals(file.getPath()) ||
                    isProper && normalizedName(choice).equals(normalizedName(file))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Base name of the file, used to detect duplicate experiments.
     */
    private String normalizedName(File file) {
        // Experiments whose names reduce to the same value here count as duplicates even when
        // their paths differ.
        return FileDialogs.baseName(file.getName());
    }

    private void updateArrowButtons(FileTable table) {
        // when selection is in different tables, clear selection in old table
        if (fileTable != null && fileTable != table) {
            // Switching tables clears the old selection, which fires the old table's listener and
            // disables both arrows before they are set again below.
            fileTable.getSelectionModel().clearSelection();
        }
        fileTable = table;
        selectedRows = fileTable.getSelectedRows();
        // selection is moveable if it is continguous
        boolean consecutive = true;
        // Rows are ascending, so contiguity means each next index is one more; [2, 3, 5] fails at
        // the step from 3 to 5.
        for (int i = 0; i < selectedRows.length - 1; i++) {
            if ((selectedRows[i] + 1) != selectedRows[i + 1]) {
                consecutive = false;
                break;
            }
        }
        // if contiguous, then can move up if top element is not 0 and
        // down if last element is not rowCount-1
        moveUpButton.setEnabled(consecutive && selectedRows[0] != 0);
        // The only caller passes a non-empty selection, so selectedRows[0] is in range.
        moveDownButton.setEnabled(consecutive && selectedRows[selectedRows.length - 1] != fileTable.getRowCount() - 1);
    }

    private class FileTable extends JXTable {
        private FileTable(FileTableModel model) {
            super(model);
            getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    if (!e.getValueIsAdjusting()) {
                        // An empty selection disables both arrows without touching fileTable or
                        // selectedRows.
                        if (FileTable.this.getSelectedRow() == -1) {
                            moveUpButton.setEnabled(false);
                            moveDownButton.setEnabled(false);
                        } else if (FileTable.this.getSelectedRows().length > 0) {
                            updateArrowButtons(FileTable.this);
                        }
                    }
                }
            });
            setSortable(false);
            addHighlighter(HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER));
        }

        /**
         * Gives the column title, for example "Add Experiment Files".
         */
        public String toString() {
            return getModel().getColumnName(0);
        }
    }

    private class FileTableModel extends AbstractTableModel {
        String title;
        ArrayList<File> files;

        private FileTableModel(String title, ArrayList<File> fileList) {
            files = fileList;
            this.title = title;
        }

        public int getRowCount() {
            return files.size();
        }

        public int getColumnCount() {
            return 1;
        }

        public String getColumnName(int col) {
            return title + " Files";
        }

        public Object getValueAt(int row, int col) {
            return files.get(row).getPath();
        }

        /**
         * Rotates the file just above the contiguous block to just below it. After the file at
         * index first-1 is removed, the block shifts up one, so inserting at the old last index
         * places the file right after the block.
         */
        private void moveUp(int[] selected) {
            // move the file above the selection to below it
            File selectedFile = files.remove(selected[0] - 1);
            files.add(selected[selected.length - 1], selectedFile);
            fireTableDataChanged();
        }

        /**
         * Removes the file just below the block and reinserts it at the block's first index,
         * pushing the block down one.
         */
        private void moveDown(int[] selected) {
            // move the file below the selection to above it
            File selectedFile = files.remove(selected[selected.length - 1] + 1);
            files.add(selected[0], selectedFile);
            fireTableDataChanged();
        }
    }
}
