/*
 * Lists the available miRNA databases as checkboxes plus a field for how many of them must agree
 * on a mapping. The constructor builds the layout, then pre-selects the stored collections and the
 * minimum count. isActive checks the two inputs against each other. Only if they agree does it
 * store them in the application's miRNA settings.
 */
package bd.norvitia.ui.options;

import app.bratetix.ui.PlotPanel;
import app.norvitia.Project;
import app.norvitia.ProjectTabbedPane;
import app.norvitia.settings.AppSettings;
import app.ui.BoundedIntModel;
import app.ui.CheckBoxGroup;
import app.ui.IntField;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

public class MirnaOptionsPanel extends PlotPanel {

	private CheckBoxGroup databaseList;

	private IntField minDatabasesField;
	
	public MirnaOptionsPanel(String[] collectionNames, List<String> selectedCollections, int minNumberOfCollections) {
		
		buildLayout(collectionNames);
		
		databaseList.setSelectedLabels(selectedCollections.toArray(new String[0]));
		// The minimum is clamped to the number of databases, matching the field's upper bound; for
		// example, 7 with 4 names becomes 4.
		minDatabasesField.getModel().setValue(Math.min(minNumberOfCollections, collectionNames.length));
	}
	
	private void buildLayout(String[] collectionNames) {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		
		databaseList = new CheckBoxGroup(collectionNames);
		add(new JScrollPane(databaseList));
		
		add(Box.createRigidArea(new Dimension(1, 10)));
		
		Box box = Box.createHorizontalBox();
		box.add(new JLabel("Please select the number of databases that must indicate a mapping before it is accepted."));
		box.add(Box.createHorizontalGlue());
		add(box);
		
		Box box2 = Box.createHorizontalBox();
		// Bounded from 1 to the number of databases, starting at 1.
		minDatabasesField = new IntField(new BoundedIntModel(1, 1, collectionNames.length));
		minDatabasesField.setPreferredSize(new Dimension(100, 25));
		minDatabasesField.setMinimumSize(new Dimension(10, 25));
		minDatabasesField.setMaximumSize(new Dimension(100, 25));
		box2.add(minDatabasesField);
		box2.add(Box.createHorizontalGlue());
		add(box2);
		
		add(Box.createRigidArea(new Dimension(1, 10)));
	}
	
	/**
	 * Validation failures show a message, set active to false and save nothing. On success the
	 * settings are stored, then dialogs are closed every time, whether or not anything changed.
	 */
	@Override
	public boolean isActive() {
		
		if(databaseList.getSelectedLabels().length == 0) {
			JOptionPane.showMessageDialog(getTopLevelAncestor(), "You must select one or more databases.");
			// Records the failed check in the inherited active flag before returning.
			active = false;
			return false;
		}
		else if(minDatabasesField.getValue() > databaseList.getSelectedLabels().length) {
			// Example: 2 databases selected with a minimum of 3 is rejected, since at most 2 can
			// indicate a mapping.
			JOptionPane.showMessageDialog(getTopLevelAncestor(), 
					"You have selected " + databaseList.getSelectedLabels().length + " databases, but have specified the number of databases to be used as " + minDatabasesField.getValue() + ".\n" +
						"Number of databases cannot be more than number of selected databases.");
			active = false;
			return false;
		}
		else {
			active = true;
			
			// Both values are written only after both checks pass, so the stored count never
			// exceeds the stored selection size.
			AppSettings.getInstance().getMiRnaSettings().setSelectionList(Arrays.asList(databaseList.getSelectedLabels()));
			AppSettings.getInstance().getMiRnaSettings().setTargetDbCount(minDatabasesField.getValue());
			ProjectTabbedPane tabbedPane = ProjectTabbedPane.getInstance();
			tabbedPane.disposeDialogs();
			return true;
		}
	}

	@Override
	public String getLabel() {
		return "miRNA Analysis Options";
	}
}
