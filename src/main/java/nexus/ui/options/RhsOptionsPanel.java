/*
 * Builds a tabbed options panel whose buildTabs adds, in order, a track selection tab, a filter
 * tab and a display tab. When changes are applied, the inherited apply runs first, and
 * TaskLauncher.analyzeSelection starts only if hasChanges reports an edit.
 */
package nexus.ui.options;

import app.bratetix.ui.TitledPanel;
import app.nexus.TaskLauncher;
import nexus.data.Project;
import app.util.HtmlUtil;

import javax.swing.JDialog;

public class RhsOptionsPanel extends TabbedOptionsPanel {
    public RhsOptionsPanel(JDialog dialog,boolean modal) {
        super(dialog,modal);
        // Opens on the display tab. The label must match the one used in buildTabs.
        selectTab(OptionsLabels.displayLabel);
    }

    @Override
    protected void buildTabs() {
        // Track selection needs the current project's organism, so when no project is open, a
        // titled message panel takes the tab under the same label.
        Project current=Project.getCurrent();
        if (current!=null) this.addScrollableTab(new TrackSelectionPanel(current.getOrganism(), OptionsManager.getInstance().getCurrentProfile()), OptionsLabels.trackSelectionLabel);
        else this.addScrollableTab(new TitledPanel("Track Selection", HtmlUtil.tag("h4",OptionsLabels.noProjectMessage)), OptionsLabels.trackSelectionLabel);
        FilterOptionsPanel fop=new SimpleFilterOptionsPanel(true, OptionsManager.getInstance().getMutationOptions());
        // The filter panel is loaded before it is added as a tab, so its state is prepared before
        // the tab exists.
        fop.onLoad();
        addScrollableTab(fop, OptionsLabels.filterDataLabel);
        this.addScrollableTab(new CopyNumberOptionsPanel(OptionsManager.getInstance().getDataOptions(),1,true), OptionsLabels.displayLabel);
    }

    @Override
    protected void apply() {
        // Base changes are applied first. Re-analysis runs only when something actually changed.
        super.apply();
        if (hasChanges()) TaskLauncher.analyzeSelection();
    }
}
