/*
 * setModel and setTable must both be called before the action runs, because actionPerformed uses
 * both without checks. The action lists the factor names in the table's current order and lets the
 * user move one name at a time in an OK/Cancel dialog. On OK it writes the list back and calls
 * fireColumnListChanged. Cancel leaves the model and the table unchanged.
 */
package bd.nexus.ui.action;

import bd.nexus.ui.loader.ProjectSampleTableModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * Lets the user put the factor columns of the sample table in another order. The new order is
 * written into the model's factor column list and the table is told to sort its columns by it.
 */
public class FactorOrderAction extends AbstractAction
{
	private ProjectSampleTableModel model;
	private JTable table;

	public FactorOrderAction()
	{
		super("Order Factors...");
	}

	public void setModel(ProjectSampleTableModel model)
	{
		this.model = model;
	}

	public void setTable(JTable table)
	{
		this.table = table;
	}

	@Override
	public void actionPerformed(ActionEvent evt)
	{
		final List<String> factorColumns = model.getFactorColumns();
		final DefaultListModel<String> order = new DefaultListModel<String>();
		// The factors are listed in the order the table shows them (a reopened project takes it
		// from its saved table state, the model's list by name); a hidden one keeps its place.
		int first = model.getColumnCount() - factorColumns.size();
		List<String> shown = new ArrayList<String>();
		// Collects the names of the visible factor columns in view order.
		for (int i = 0; i < table.getColumnCount(); i++)
		{
			if (table.convertColumnIndexToModel(i) >= first)
				shown.add(table.getColumnName(i));
		}
		for (int i = first, k = 0; i < model.getColumnCount(); i++)
		{
			// A hidden column (view index -1) keeps its model position, and each visible slot
			// takes the next name in view order. For example, factors A, B, C with B hidden and a
			// view order of C, A give C, B, A.
			order.addElement(table.convertColumnIndexToView(i) < 0 ? model.getColumnName(i) : shown.get(k++));
		}
		final JList<String> list = new JList<String>(order);
		// Single selection, so move always works on exactly one name.
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		JButton up = new JButton("Move Up");
		up.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				move(list, order, -1);
			}
		});
		JButton down = new JButton("Move Down");
		down.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				move(list, order, 1);
			}
		});
		JPanel buttons = new JPanel(new GridLayout(2, 1, 0, 5));
		buttons.add(up);
		buttons.add(down);
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.add(new JScrollPane(list), BorderLayout.CENTER);
		panel.add(buttons, BorderLayout.EAST);

		final Object src = evt.getSource();
		final Component parent = src instanceof Component ? (Component) src : null;
		if (JOptionPane.showConfirmDialog(parent, panel, "Order Factors", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
		{
			return;
		}
		// The model hands out its own list, so the new order is written into it in place.
		factorColumns.clear();
		for (int i = 0; i < order.size(); i++)
		{
			factorColumns.add(order.get(i));
		}
		model.fireColumnListChanged();
	}

	/**
	 * Moves the selected name one place up (-1) or down (1); nothing happens at either end.
	 */
	private static void move(JList<String> list, DefaultListModel<String> order, int step)
	{
		int index = list.getSelectedIndex();
		int target = index + step;
		// With nothing selected the index is -1 and the method returns here. Step -1 on the first
		// row gives target -1, so nothing moves.
		if (index < 0 || target < 0 || target >= order.size())
		{
			return;
		}
		String name = order.remove(index);
		order.add(target, name);
		// Reselects the moved name so repeated clicks keep moving the same one.
		list.setSelectedIndex(target);
	}
}
