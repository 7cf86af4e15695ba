package bd.bratetix.clustering.ui;

import app.bratetix.Attributes;
import bd.bratetix.ui.options.ImageOptions;
import app.ui.ApplicationUi;
import app.ui.ImagePrinter;
import app.ui.PagedMenu;
import app.ui.ButtonBar;
import app.ui.ImageExporter;
import app.ui.DialogUtils;
import app.ui.FileDialogs;
import app.util.AppException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Dialog that shows a cluster selection and returns the chosen clusters.
 *
 * @param <T> type of the clustered objects
 */
public class ClusteringDialog<T extends Attributes> extends JDialog
        implements ItemListener {

    /**
     * Cluster selection shown in the dialog.
     */
    private ClusterSelection selection;
    private JLabel countLabel;
    private PagedMenu factorMenu;
    private JMenuBar menuBar;
    private JButton saveButton;
    private ImageOptions imageOptions;
    private boolean confirmed;
    private double[][] distances;
    private String[] sampleNames;

    /**
     * Creates the modal clustering dialog.
     *
     * @param owner parent window
     * @param selection cluster selection
     * @param name clustering title
     * @param distances distances matrix
     * @param attributes clustered objects
     * @param imageOptions image export options
     */
    public ClusteringDialog(Frame owner,
            ClusterSelection selection, String name,
            double[][] distances, List<Attributes> attributes,
            ImageOptions imageOptions) {
        super(owner, true);

        this.selection = selection;
        this.distances = distances;
        // One label per clustered object, in list order. exportDistances uses them as row and
        // column headers and writes only when their count equals the number of matrix rows.
        sampleNames = new String[attributes.size()];
        for (int i = 0; i < attributes.size(); i++) {
            sampleNames[i] = attributes.get(i).getLabel();
        }
        this.imageOptions = imageOptions;

        buildLayout();

        setTitle(name + " clustering");
        // set size and location
        setSize(DialogUtils.getClampedDialogSize(0.5, 0.7));
        // Centred over the application's main frame, which need not be the owner passed in.
        setLocation(DialogUtils.getCenteredOverLocation(
                ApplicationUi.getInstance().getFrame(), this));
    }

    /**
     * Builds the clustering dialog content.
     */
    private void buildLayout() {
        // Shows the count at build time; the change listener below keeps it in step with later
        // selection changes.
        countLabel = new JLabel("Cluster count : " + selection.getClusters().size());
        countLabel.setBackground(Color.WHITE);
        // listens to changes in clusters counts
        selection.addListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent event) {
                countLabel.setText("Cluster count : " + selection.getClusters().size());
            }
        });

        // panel to hold selection component and label
        JPanel vPanel = new JPanel();
        vPanel.setLayout(new BorderLayout());
        vPanel.add(selection.getComponent(), BorderLayout.CENTER);
        vPanel.add(countLabel, BorderLayout.SOUTH);
        vPanel.setBorder(new BevelBorder(BevelBorder.LOWERED));
        vPanel.setBackground(Color.WHITE);

        // layout dialog components
        createMenuBar();
        getContentPane().add(menuBar, BorderLayout.NORTH);
        getContentPane().add(vPanel, BorderLayout.CENTER);
        getContentPane().add(createButtonBar(), BorderLayout.SOUTH);
    }

    /**
     * Sets actions and returns button bar.
     * @return component with confirmation buttons
     */
    private JComponent createButtonBar() {
        // export image of cluster selection:
        final JComponent component = selection.getComponent();

        // buttons
        JButton done = new JButton(new AbstractAction("Done") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Set before hiding, because hiding ends the modal wait in showAndGetClusters,
                // which then reads this flag. Closing the window by other means leaves it false.
                confirmed = true;
                setVisible(false);
                dispose();
            }
        });
        saveButton = new JButton(new AbstractAction("Save") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Exports the selection component itself, with the export options given to the
                // constructor.
                ImageExporter.exportImageWithOptions(component, component,
                        "Save Plot as", "", null, imageOptions);
            }
        });
        // The tooltip depends on whether the export target text contains "clipboard". The options
        // and their target must be non-null here.
        saveButton.setToolTipText(imageOptions.getImageType().indexOf("clipboard") >= 0 ? "Copy to clipboard" : "Save as image");
        JButton print = new JButton(new AbstractAction("Print") {
            @Override
            public void actionPerformed(ActionEvent e) {
                ImagePrinter.printComponent(component, true);
            }
        });
        JButton exportDistances = new JButton(new AbstractAction("Export Distances") {
            @Override
            public void actionPerformed(ActionEvent e) {
                exportDistances();
            }
        });
        // Export Distances is offered only when there is at least one sample name.
        return ButtonBar.create((sampleNames.length > 0)
                ? new JButton[]{saveButton, print, exportDistances, done}
                : new JButton[]{saveButton, print, done},
                true, 15);
    }

    /**
     * Creates the menu bar with one check box item per label.
     */
    private void createMenuBar() {
        menuBar = new JMenuBar();
        factorMenu = new PagedMenu("Factors");
        factorMenu.setItemHeight(20);
        menuBar.add(factorMenu);

        // factors
        for (String key : selection.getLabels()) {
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(key);
            // This dialog handles every factor item. itemStateChanged maps an item back to its
            // label by the item text.
            item.addItemListener(this);
            factorMenu.addItem(item);
        }
    }

    /**
     * Writes the distance matrix as tab separated text file.
     */
    private void exportDistances() {
        // only export when every row of the matrix has a name
        if (sampleNames.length == distances.length) {
            // If no file comes back, nothing is written.
            File file = FileDialogs.chooseSaveFile(this, ".txt", FileDialogs.txtFilter);
            if (file != null) {
                // Up to two decimals with no forced leading zero: 0.456 is written as .46 and 2.0
                // as 2.
                DecimalFormat f = new DecimalFormat(".##");
                PrintWriter writer = null;
                try {
                    writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));
                    // The single space fills the top-left cell, so header names line up with the
                    // value columns.
                    StringBuilder b = new StringBuilder(" ");
                    for (String name : sampleNames) {
                        b.append("\t");
                        b.append(name);
                    }
                    writer.println(b.toString());
                    for (int i = 0; i < sampleNames.length; i++) {
                        b = new StringBuilder(sampleNames[i]);
                        for (int j = 0; j < sampleNames.length; j++) {
                            b.append("\t");
                            // Only the lower triangle is read, and the diagonal is written as 0
                            // without reading. With 3 samples, cell (0,2) reads distances[2][0],
                            // so row i needs at least i entries.
                            b.append(f.format((i == j) ? 0 : (i < j) ? distances[j][i] : distances[i][j]));
                        }
                        writer.println(b.toString());
                    }
                } catch (IOException ioe) {
                    // PrintWriter does not throw on write errors, so this mainly covers failure to
                    // open the file. The writer is closed in finally either way.
                    throw new AppException(ioe);
                } finally {
                    if (writer != null) {
                        writer.close();
                    }
                }
            }
        }
    }

    /**
     * Shows the dialog modally and returns the selected clusters.
     *
     * @return sample groups, empty if the dialog was not confirmed
     */
    public Collection<Set<Integer>> showAndGetClusters() {
        // Must be modal before setVisible, so that setVisible blocks until Done hides the dialog.
        setModal(true);
        setVisible(true);
        // can only be marked as OK if dialog itself was OKed
        return (confirmed) ? selection.getClusters() : Collections.EMPTY_LIST;
    }

    /**
     * Selects or deselects the label of the changed menu item.
     *
     * @param e item event
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        switch (e.getStateChange()) {
            case ItemEvent.SELECTED:
                // Item text is the label key taken from selection.getLabels().
                selection.setLabelSelected(((JCheckBoxMenuItem) e.getSource()).getText(), true);
                break;
            case ItemEvent.DESELECTED:
                selection.setLabelSelected(((JCheckBoxMenuItem) e.getSource()).getText(), false);
        }
    }
}
