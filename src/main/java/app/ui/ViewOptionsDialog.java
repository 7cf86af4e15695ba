/*
 * Dialog for editing named visibility states kept in a StateRegistry, where 0 is Show, 1 is Hide
 * and 2 is Auto. Each addOptionGroup call reads or seeds the state of its properties and adds a
 * tab with one row of three radio buttons per listed property; rows are kept in optionRows for
 * later lookups by name. collectOptions writes the current selections back into the registry the
 * dialog was built with, and applyOptions pushes another registry's states into the rows. OK runs
 * the onConfirm hook and then disposes; Cancel only disposes, so the registry changes only when
 * collectOptions is called.
 */
package app.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import app.framework.ProductInfo;

public class ViewOptionsDialog extends JDialog
{
	private JTabbedPane tabbedPane;
	private List<TrackOptionRow[]> optionRows;
	/**
	 * The caller's registry itself, not a copy; addOptionGroup seeds it and collectOptions writes
	 * into it.
	 */
	private StateRegistry options;

	public ViewOptionsDialog(StateRegistry options)
	{
		setTitle("Modify View");
		setIconImage(null);
		setIconImage(ImageResources.findImage(ProductInfo.getDistributionStatic()));
		optionRows = new ArrayList<TrackOptionRow[]>();
		this.options = options;
		buildUi();
	}

	public void addOptionGroup(String title, String[] props)
	{
		ArrayList<String> shownProps = new ArrayList<String>(props.length);
		for (String prop : props)
		{
			int state;
			if (options.hasState(prop))
			{
				state = options.getState(prop);
			}
			else
			{
				// Unknown options start out as "Show"
				state = 0;
				options.setState(prop, state);
			}
			// State 3 marks an option that is never listed
			if (state != 3)
				shownProps.add(prop);
		}

		// A group with no listed properties gets no tab and no rows.
		if (shownProps.size() > 0)
		{
			TrackOptionRow[] rows = createTab(title, shownProps.toArray(new String[shownProps.size()]));
			for (TrackOptionRow row : rows)
				row.setSelectedIndex(options.getState(row.name));
			optionRows.add(rows);
		}
	}

	public void removeTab(String tab)
	{
		// Removes only the first tab with that title. Its rows stay in optionRows, so
		// collectOptions still writes them and setOption still finds them.
		for (int tabId = 0; tabId < tabbedPane.getTabCount(); tabId++)
		{
			if (tabbedPane.getTitleAt(tabId).equals(tab))
			{
				tabbedPane.removeTabAt(tabId);
				return;
			}
		}
	}

	public void setOption(String name, int value)
	{
		TrackOptionRow tor = findRow(name);
		if (tor == null)
			return;
		tor.setSelectedIndex(value);
	}

	public int getOption(String name)
	{
		TrackOptionRow tor = findRow(name);
		// An unknown name gives 0, the same value as Show.
		if (tor == null)
			return 0;
		return tor.getSelectedIndex();
	}

	public StateRegistry collectOptions()
	{
		// Not copied: the dialog's own registry is updated and returned.
		StateRegistry vops = options;
		for (TrackOptionRow[] vopRows : optionRows)
		{
			for (TrackOptionRow vopRow : vopRows)
			{
				vops.setState(vopRow.name, vopRow.getSelectedIndex());
			}
		}
		return vops;
	}

	public void applyOptions(StateRegistry vops)
	{
		if (vops == null)
			return;
		for (String name : vops.getStateKeys())
			setOption(name, vops.getState(name));
	}

	/**
	 * Hook for subclasses, called by OK before the dialog is disposed; it does nothing here.
	 */
	protected void onConfirm()
	{
	}

	private TrackOptionRow findRow(String prop)
	{
		for (TrackOptionRow[] vopRows : optionRows)
		{
			for (TrackOptionRow vopRow : vopRows)
			{
				if (vopRow.name.equals(prop))
					return vopRow;
			}
		}
		return null;
	}

	private void buildUi()
	{
		Box uiBox = Box.createVerticalBox();
		tabbedPane = new JTabbedPane();
		uiBox.add(tabbedPane);
		Box bBox = Box.createHorizontalBox();
		bBox.add(new JButton(new AbstractAction("OK")
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				onConfirm();
				ViewOptionsDialog.this.dispose();
			}
		}));
		bBox.add(new JButton(new AbstractAction("Cancel")
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				ViewOptionsDialog.this.dispose();
			}
		}));
		uiBox.add(bBox);
		uiBox.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		this.getContentPane().add(uiBox);
	}

	private TrackOptionRow[] createTab(String tabTitle, String[] options)
	{
		int optCount = options.length;
		TrackOptionRow[] rows = new TrackOptionRow[optCount];
		Box tabBox = Box.createVerticalBox();

		JLabel[] optLabels = new JLabel[optCount];
		for (int optId = 0; optId < optCount; optId++)
		{
			Box optBox = Box.createHorizontalBox();
			optLabels[optId] = new JLabel(options[optId]);
			optBox.add(Box.createRigidArea(new Dimension(5, 3)));
			optBox.add(optLabels[optId]);
			optBox.add(Box.createHorizontalGlue());
			rows[optId] = new TrackOptionRow(options[optId]);
			optBox.add(rows[optId].row);
			tabBox.add(optBox);
		}

		// Give all labels the width of the widest one
		int labelLen = 0;
		for (int optId = 0; optId < optCount; optId++)
		{
			labelLen = Math.max(labelLen, optLabels[optId].getPreferredSize().width);
		}
		for (int optId = 0; optId < optCount; optId++)
		{
			// Fixing the preferred, minimum and maximum sizes to one width stops the box layout
			// from resizing the labels, so the buttons line up. Labels 40 px and 70 px wide both
			// become 70 px.
			Dimension ps = optLabels[optId].getPreferredSize();
			ps.width = labelLen;
			optLabels[optId].setPreferredSize(ps);
			optLabels[optId].setMinimumSize(ps);
			optLabels[optId].setMaximumSize(ps);
		}

		// Glue takes the spare height, keeping the rows at the top of the tab.
		tabBox.add(Box.createVerticalGlue());

		JScrollPane tabScroll = new JScrollPane(tabBox);
		tabbedPane.addTab(tabTitle, tabScroll);

		return rows;
	}

	private class TrackOptionRow
	{
		public String name;
		public Box row;
		public JRadioButton showButton;
		public JRadioButton hideButton;
		public JRadioButton autoButton;

		public TrackOptionRow(String name2)
		{
			name = name2;
			row = Box.createHorizontalBox();
			showButton = new JRadioButton("Show");
			hideButton = new JRadioButton("Hide");
			autoButton = new JRadioButton("Auto");

			ButtonGroup group = new ButtonGroup();
			group.add(showButton);
			group.add(hideButton);
			group.add(autoButton);

			row.add(showButton);
			row.add(hideButton);
			row.add(autoButton);
			// New rows show Auto until setSelectedIndex picks another button.
			autoButton.setSelected(true);
		}

		/** 0 = show, 1 = hide, 2 = auto. */
		public int getSelectedIndex()
		{
			int selectedIndex;
			if (showButton.isSelected())
				selectedIndex = 0;
			else if (hideButton.isSelected())
				selectedIndex = 1;
			else
				selectedIndex = 2;
			return selectedIndex;
		}

		public void setSelectedIndex(int selectedIndex)
		{
			// Values other than 0, 1 and 2 change nothing.
			switch (selectedIndex)
			{
				case 0:
					showButton.setSelected(true);
					break;
				case 2:
					autoButton.setSelected(true);
					break;
				case 1:
					hideButton.setSelected(true);
					break;
			}
		}
	}
}
