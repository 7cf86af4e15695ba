/*
 * Modal dialog that lists groups in a sortable, striped table and returns the names of the rows
 * the user selected when pressing Join. getSelectedGroups shows the dialog, blocks until Join or
 * Cancel disposes it, and then reads the table selection. The joined flag is false only after
 * Join; the constructor sets it true, so closing the window counts as a cancel. A second button at
 * the top asks for an access key and appends the matching private group to the table.
 */
package app.client.ui;

import app.client.DomainSession;
import app.client.LoginManager;
import bd.net.Group;
import bd.net.User;
import app.ui.ApplicationUi;
import app.ui.ButtonBar;
import app.ui.DialogUtils;
import app.ui.table.TableSorter;
import app.util.AppException;
import app.util.UserInputException;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JScrollPane;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;

public class JoinGroupDialog extends JDialog {
	private GroupTableModel tableModel;
	private TableSorter sorter;
	private JXTable groupTable;
	/**
	 * Read in the inverse sense: false means Join was pressed, true means Cancel or the window was
	 * closed.
	 */
	private boolean joined;

	public JoinGroupDialog(Frame frame, List<Group> groups) {
		super(frame);
		setTitle("Join Group");
		joined = true;
		buildUi(groups);
		setSize(DialogUtils.getClampedDialogSize(0.5, 0.5));
		setLocation(DialogUtils.getCenteredOverLocation(ApplicationUi
				.getInstance().getFrame(), this));
		setModal(true);
	}

	private void buildUi(List<Group> groups) {
		tableModel = new GroupTableModel(true);
		tableModel.setGroups(groups);
		sorter = new TableSorter(tableModel);
		groupTable = new JXTable(sorter);
		groupTable.setHighlighters(new Highlighter[]{HighlighterFactory.createSimpleStriping(HighlighterFactory.QUICKSILVER)});
		getContentPane().add(new JScrollPane(groupTable));

		Action joinAction = new AbstractAction("Join") {
			public void actionPerformed(ActionEvent e) {
				joined = false;
				dispose();
			}
		};

		Action cancelAction = new AbstractAction("Cancel") {
			public void actionPerformed(ActionEvent e) {
				joined = true;
				dispose();
			}
		};

		Action[] actions = { joinAction, cancelAction };
		ButtonBar bar = ButtonBar.createButtonPanel(actions, true, 5);
		getContentPane().add(bar, BorderLayout.SOUTH);
		
		bar = ButtonBar.createButtonPanel(new Action[]{new AbstractAction("Display Private Group") {
			public void actionPerformed(ActionEvent e) {
				joinByAccessKey();
			}
		}}, false, 5);
		
		getContentPane().add(bar, BorderLayout.NORTH);
	}

	/**
	 * Because the dialog is modal, setVisible blocks here until it is disposed. View row indices
	 * are converted with convertRowIndexToModel, then column 0 of the sorter is read as the group
	 * name; after a cancel the list is empty.
	 */
	public List<String> getSelectedGroups() {
		setVisible(true);
		int[] selected = groupTable.getSelectedRows();
		List<String> retVal = new ArrayList<String>(selected.length);

		if (!joined) {
			for (int i = 0; i < selected.length; i++) {
				retVal.add((String) sorter.getValueAt(groupTable
						.convertRowIndexToModel(selected[i]), 0));
			}
		}

		return retVal;
	}
	
	/**
	 * Returns quietly if the prompt is cancelled or nobody is logged in. A key with no matching
	 * group, or a group the user already belongs to, only produces a message. Otherwise the group
	 * is added as a new table row so it can be selected and joined like the others. Checked
	 * exceptions from the session are rethrown wrapped in AppException.
	 */
	private void joinByAccessKey() {
		String key = ApplicationUi.getInstance().promptInput("Enter access key", null);
		if (key == null) {
			return;
		}
		User user = LoginManager.getCurrentUser();
		if (user == null) {
			return;
		}
		try {
			Group g = DomainSession.forUser(user).getPrivateGroup(key.trim());
			if (g == null) {
				ApplicationUi.getInstance().showMessage("No group found for the specified key.");
			} else if (DomainSession.forUser(user).listMemberGroups().contains(g)) {
				ApplicationUi.getInstance().showWarning("You are already a member of group '"
						+ g.name + "'.");
			} else {
				tableModel.addRow(g.name, g.description, g.owner, g.type, null);
				tableModel.fireTableDataChanged();
			}
		} catch (UserInputException e) {
			throw new AppException(e);
		} catch (IOException e) {
			throw new AppException(e);
		}
	}
}
