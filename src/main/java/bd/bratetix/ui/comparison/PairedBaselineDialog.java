/*
 * Dialog for building a paired baseline by moving value sets between an experiment table and a
 * baseline table. A SideBySideComparison supplies the model behind each table and is also set as
 * the dialog's strategy, so Done validates it and the wizard page builds comparisons from it. The
 * up and down arrows are shared by both tables, while right moves the experiment selection across
 * and left moves the baseline selection back.
 */
package bd.bratetix.ui.comparison;

import app.bratetix.data.FactorValues;
import app.ui.ApplicationUi;
import app.ui.DialogUtils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

@SuppressWarnings("serial")
public class PairedBaselineDialog extends BaselineDialog
{
	private SideBySideComparison sourceModel;
	private TermTable experimentTable;
	private TermTable baselineTable;
	private JButton upButton;
	private JButton downButton;
	private JButton leftButton;
	private JButton rightButton;
	
	public PairedBaselineDialog (Dialog frame, List<FactorValues> valueSets)
	{
		super (frame, "Define Paired Baseline");
		
		// Created before the tables because buildTablesPanel reads its left and right models.
		sourceModel = new SideBySideComparison(valueSets);
		setBaselineStrategy(sourceModel);
		
		this.add(buildTablesPanel(), BorderLayout.CENTER);
		this.add(buildButtonPanel(), BorderLayout.SOUTH);
		
		this.setSize(DialogUtils.getClampedDialogSize(0.5, 0.3));
		this.setLocation(DialogUtils.getCenteredOverLocation(ApplicationUi.getInstance().getFrame(), this));
	}

	private JPanel buildTablesPanel ()
	{
		// Tables
		experimentTable = new TermTable(sourceModel.getLeftModel ())
		{
			@Override
			public void updateButtons ()
			{
				// A selection in one table clears the other, so the shared arrow buttons only ever
				// act on one side; with nothing selected the buttons are just refreshed.
				if (PairedBaselineDialog.this.experimentTable.getSelectedRowCount() == 0)
				{
					super.updateButtons ();
					return;
				}
				
				PairedBaselineDialog.this.baselineTable.clearSelection();
				super.updateButtons ();
			}
		};
		experimentTable.alignment = "left";

		baselineTable = new TermTable(sourceModel.getRightModel ())
		{
			@Override
			public void updateButtons ()
			{
				if (PairedBaselineDialog.this.baselineTable.getSelectedRowCount() == 0)
				{
					super.updateButtons ();
					return;
				}
				
				PairedBaselineDialog.this.experimentTable.clearSelection();
				super.updateButtons ();
			}
		};
		baselineTable.alignment = "right";

		JPanel panel = new JPanel ();
		panel.setLayout (new BoxLayout(panel, BoxLayout.X_AXIS));
		
		JScrollPane scrollPane = new JScrollPane (experimentTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		panel.add (scrollPane);
		panel.add(Box.createHorizontalStrut(4));
		
		// Built here, after both tables exist, because buildArrowPanel hands its buttons to each
		// table.
		panel.add (buildArrowPanel());
		
		panel.add(Box.createHorizontalStrut(4));
		scrollPane = new JScrollPane (baselineTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		panel.add(scrollPane);
		
		return panel;
	}
	
	private JPanel buildArrowPanel ()
	{
		JPanel panel = new JPanel ();
		panel.setLayout (new BoxLayout(panel, BoxLayout.Y_AXIS));
		
		// Buttons
		panel.add (Box.createVerticalGlue());
		// Every arrow button starts disabled, as createArrowButton sets it.
		upButton = createArrowButton(UP_ARROW_PATH);
		panel.add (upButton);
		panel.add(Box.createVerticalStrut(4));
		
		rightButton = createArrowButton(RIGHT_ARROW_PATH);
		panel.add (rightButton);
		panel.add(Box.createVerticalStrut(4));
		
		leftButton = createArrowButton(LEFT_ARROW_PATH);
		panel.add(leftButton);
		panel.add(Box.createVerticalStrut(4));
		
		downButton = createArrowButton(DOWN_ARROW_PATH);
		panel.add(downButton);
		panel.add(Box.createVerticalGlue());
		
		// Both tables share the up and down buttons, while each has its own transfer button.
		experimentTable.setNavigationButtons(upButton, downButton);
		experimentTable.setSingleButton(rightButton);
		baselineTable.setNavigationButtons(upButton, downButton);
		baselineTable.setSingleButton(leftButton);
		
		leftButton.addActionListener(new ActionListener ()
		{
			@Override
			public void actionPerformed (ActionEvent evt)
			{
				transferSelection (baselineTable, experimentTable);
			}
		});
		
		rightButton.addActionListener(new ActionListener ()
		{
			@Override
			public void actionPerformed (ActionEvent evt)
			{
				transferSelection (experimentTable, baselineTable);
			}
		});
		
		return panel;
	}
	
	/**
	 * Passes the entries selected in source to the destination's setEntries; right calls it
	 * experiment to baseline and left the reverse.
	 */
	private void transferSelection (TermTable source, TermTable destination)
	{
		destination.setEntries (source.getSelectedEntries ());
	}
}
