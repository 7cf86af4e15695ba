/*
 * Holds a mode combo box with one file selection panel below it, and replaces that panel whenever
 * the selected mode changes. Mode names containing "(matched)" get a file pair panel; any other
 * mode gets a general file selection panel. Both kinds pass setControlsEnabled back to this
 * container. Results, readiness, settings and selection validity are forwarded to whichever panel
 * is current.
 */
package bd.nexus.ui.loader;

import app.bratetix.FileSpec;
import nexus.data.Project;
import app.ui.ProgressHandler;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JDialog;

/** Top-level container for File loader panel. Alters dynamically between different loader modes, forwards calls
 *  to the currently active loader mode.
 */
@Deprecated
public abstract class MultiModeLoaderPanel extends LoaderStepPanel
{
    protected JDialog parent;
    protected String dataType;
    private Project project;

    /**
     * Stays null until the combo first selects an item, so forwarded calls other than
     * isValidSelection need a mode to have been chosen.
     */
    private FileSelectionPanel currentPanel;

    private JComboBox selectorBox;

    public MultiModeLoaderPanel(JDialog parent, String dataType, Project proj)
    {
        this.parent = parent;
        this.dataType = dataType;
        this.project = proj;
        buildSelector ();
    }

    private void buildSelector () {
        this.setLayout (new BoxLayout(this, BoxLayout.Y_AXIS));
        selectorBox = new JComboBox ();

        // JComboBox fires one event for the deselected item and another for the selected one, so a
        // single change can rebuild the panel twice. The last call leaves the panel that matches
        // the new selection.
        selectorBox.addItemListener (new ItemListener () {
            public void itemStateChanged (ItemEvent e) {
                // callback for changed option
                String mode = (String)selectorBox.getSelectedItem();
                switchPanel (mode);
            }
        });

        // initial layout
        add (selectorBox, "span");
    }

    // forward methods

    @Override
    List<FileSpec> getResults()
    {
        return currentPanel.getResults();
    }

    @Override
    boolean isReady()
    {
        return currentPanel.isReady ();
    }

    @Override
    void setSettings(ProgressHandler progressHandler)
    {
        currentPanel.setSettings (progressHandler); 
    }

    @Override
    boolean isValidSelection()
    {
        // Returns false before any mode has been chosen instead of reading a null panel.
        if (currentPanel==null)
            return false;
        return currentPanel.isValidSelection ();
    }

    private void switchPanel (String mode) {
        // first, remove existing panel
        if (currentPanel!=null)
            remove (currentPanel);

        // second, add new panel: if mode contains "(matched)", use a file pair panel; otherwise use
        // a general one.
        if (mode.contains ("(matched)")) {
            currentPanel = new FilePairStepPanel(parent, dataType, project) {
                @Override
                void setControlsEnabled(boolean enable) {
                    // Sends the inner panel's enable requests to the container's own override, so
                    // the container's controls follow them.
                    MultiModeLoaderPanel.this.setControlsEnabled(enable);
                }
            };
        } else {
            currentPanel = new FileSelectionPanel(parent, dataType, project) {
                @Override
                void setControlsEnabled(boolean enable) {
                    MultiModeLoaderPanel.this.setControlsEnabled (enable);
                }
            };
            // Only the general panel gets a vertical layout here; the pair panel keeps its own
            // layout.
            currentPanel.setLayout(new BoxLayout(currentPanel, BoxLayout.Y_AXIS));
            currentPanel.doLayout();
            currentPanel.revalidate();
        }
        add (currentPanel, "span");
        // Revalidating lays out the swapped-in panel so it is shown.
        revalidate();
    }
}
