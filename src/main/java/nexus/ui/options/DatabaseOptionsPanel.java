/*
 * Builds an options panel that edits a SampleFilterOptions object and writes the user's choices
 * back into it only when isActive is called, not as they are made. buildPanel must run before
 * isActive copies anything; before that, isActive returns false. In tabbed mode it also loads the
 * session's groups and visible projects to fill a project filter tab and adds a groups tab;
 * untabbed mode shows only the region filter. All widgets are created again on each buildPanel
 * call, so values are read from settings at build time.
 */
package nexus.ui.options;

import app.client.DomainSession;
import bd.net.Group;
import bd.net.cn.DBProjectWithInfoAndFactor;
import app.bratetix.ui.PlotPanel;
import nexus.ui.db.FilterPanel;
import nexus.ui.db.GroupPanel;
import nexus.ui.db.RegionFilterPanel;
import app.util.AppException;
import app.util.UserInputException;

import java.awt.Dimension;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog panel for database configuration options
 * 
 */
public class DatabaseOptionsPanel extends PlotPanel {

	// ///// Data Variables ///////
	private SampleFilterOptions settings;
	/**
	 * Chosen in the constructor; decides whether the project filter tab exists, so isActive reads
	 * projectFilterPanel only when this is true.
	 */
	private boolean tabbed;
	/**
	 * Set at the end of buildPanel; until then the text fields and region panel are null and
	 * isActive must not touch them.
	 */
	private boolean built;

	// ///// UI Variables ///////
	private JTextField nameField;
	private JTextField regionField;
	private RegionFilterPanel regionPanel;
	/**
	 * Created only by loadGroupChoices, which runs only in tabbed mode, so it stays null
	 * otherwise.
	 */
	private FilterPanel projectFilterPanel;
	private GroupPanel groupPanel;
	
	// /////////////////////////////////
	// ///// Public Methods ///////////
	// /////////////////////////////////

	public DatabaseOptionsPanel(SampleFilterOptions settings, boolean tabbed) {
		this.settings = settings;
		this.tabbed = tabbed;
	}
	
	public void buildPanel(DomainSession session) {
		// Clearing first lets buildPanel run again without stacking a second copy of the layout.
		removeAll();
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		if (tabbed) {
			// Must come before the tabs are added, because it creates projectFilterPanel; adding
			// the tab first would add a null component.
			loadGroupChoices(session);
			
			JTabbedPane tabs = new JTabbedPane();
			tabs.add("Region Query Filter", createRegionPanel());
			tabs.add("Filter Out Projects", projectFilterPanel);
			tabs.add("My Groups", groupPanel = new GroupPanel(session));
			add(tabs);
		} else {
			JPanel panel = createRegionPanel();
			panel.setBorder(BorderFactory.createTitledBorder("Region Query Filter"));
			add(panel);
		}

		built = true;
	}

	// /////////////////////////////////
	// ///// PlotPanel Methods /////////
	// /////////////////////////////////

	@Override
	public boolean isActive() {
		// Guards against isActive being called before buildPanel has created the fields.
		if (!built)
			return false;
		
		// manually copy from UI to data model
		settings.setIncludeFilter(nameField.getText());
		// The second text field holds the exclude filter and the first the include filter,
		// matching the labels createRegionPanel places beside them.
		settings.setExcludeFilter(regionField.getText());
		
		settings.setQueryCompleteOverlaps(regionPanel.isCompleteRegionSelected());
		settings.setUsePointBasedQuery(regionPanel.isPointRegionSelected());
		settings.setUseSpecificSize(regionPanel.isSizeLimited());
		settings.setRegionSize(regionPanel.getSizeLimit());
		
		if (tabbed) {
			// The bounds are saved only when min is strictly below max; for example min 5 and max
			// 5, or min 8 and max 3, leave the stored bounds as they were.
			if (projectFilterPanel.getMinSamples() < projectFilterPanel.getMaxSamples()) {
				settings.setMinSamples(projectFilterPanel.getMinSamples());
				settings.setMaxSamples(projectFilterPanel.getMaxSamples());
			}
			
			settings.setFilteredOutGroups(projectFilterPanel.getExcludedGroups());
			settings.setFilteredOutPlatforms(projectFilterPanel.getExcludedPlatforms());
		}
		return true;
	}
	
	@Override
	public String getLabel() {
		return "Database Options";
	}

	/**
	 * Fills both text fields and the region panel from the current settings, so a rebuild shows
	 * the last saved values rather than blanks.
	 */
	private JPanel createRegionPanel() {
		JPanel layout = new JPanel(new MigLayout("", "[fill]10[]", "[]5[]"));

		layout.add(new JLabel(settings.getIncludeLabel()));
		layout.add(nameField = createTextField(), "wrap");
		layout.add(new JLabel(settings.getExcludeLabel()));
		layout.add(regionField = createTextField(), "wrap");

		nameField.setText(settings.getIncludeFilter());
		regionField.setText(settings.getExcludeFilter());

		regionPanel = new RegionFilterPanel();
		regionPanel.applySettings(settings.getRegionType(), settings.isUseSpecificSize(), settings.getRegionSize());
		
		layout.add(regionPanel, "span");
		return layout;
	}

	private JTextField createTextField() {
		JTextField field = new JTextField();
		field.setMinimumSize(new Dimension(100, 25));
		field.setPreferredSize(new Dimension(1000, 25));
		field.setMaximumSize(new Dimension(2000, 25));
		return field;
	}

	private void loadGroupChoices(DomainSession session) {
		List<Group> groups = new ArrayList<Group>();
		List<DBProjectWithInfoAndFactor> projects = new ArrayList<DBProjectWithInfoAndFactor>();

		try {
			groups = session.listMemberGroups();
			projects = session.listVisibleProjects();
		} catch (IOException e) {
			throw new AppException(e);
		} catch (UserInputException e) {
			throw new AppException(e);
		}
		// Capacity is one more than the group count to leave room for the entry inserted at the
		// front.
		ArrayList<String> groupNames = new ArrayList<String>(groups.size() + 1);
		for (Group group : groups)
			groupNames.add(group.name);
		Collections.sort(groupNames);
		// Inserted after sorting, so it always stays first, ahead of the alphabetically sorted
		// member groups.
		groupNames.add(0, "Public");

		// Each project's platforms property is split on commas and gathered in a set, so a
		// platform shared by several projects appears once; for example "A,B" and "B,C" give A, B
		// and C. The list built from the set follows no particular order.
		Set<String> platforms = new HashSet<String>();
		for (DBProjectWithInfoAndFactor p : projects)
			Collections.addAll(platforms, p.project.properties.get("platforms").split(","));
		List<String> pnames = new ArrayList<String>(platforms);
		
		Object nameType = null;
		
		// The filter starts from the saved sample bounds and exclusions and offers the group and
		// platform names gathered above.
		projectFilterPanel = new FilterPanel(settings.getMinSamples(), settings
				.getMaxSamples(), groupNames, settings.getFilteredOutGroups(),
				pnames, settings.getFilteredOutPlatforms());
	}
}
