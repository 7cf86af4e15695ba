/*
 * Keeps several DiagramPanel plots on one horizontal range and lets shared tool buttons drive
 * them. Subclasses call createPlot for each plot, which adds the plot and its ToolController to
 * two parallel lists at the same index. They then call addToolButtons, which depends on that index
 * order. Panning any plot fires its range listener, which calls setVisibleRange. That method
 * pushes the range to every plot and to panOthers, and a flag makes the listeners it sets off
 * return at once. Each plot's vertical range follows the scatter bounds of its DisplayOptions.
 */
package app.nexus.ui.sampledrilldown;

import bd.nexus.ui.options.DisplayOptions;
import app.ui.continuous.tool.Tool;
import app.ui.continuous.tool.ToolController;
import chart.ui.continuous.VerticalAxisBorder;
import chart.ui.continuous.BoundsOnlyElement;
import chart.ui.continuous.DiagramPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A drill-down view of plots that show one visible range and share their tools: each plot has its
 * own tool controller, and a tool button sets the same tool on every plot.
 */
abstract class LinkedPlotsPanel extends JPanel {
	/**
	 * Both the plot's preferred width and the left inset of its axis border use this width.
	 */
	static final int LABEL_WIDTH = app.nexus.ui.GenomeViewPanel.LABEL_WIDTH;

	/**
	 * Entry i of controllers belongs to entry i of plots, because createPlot adds the two
	 * together; addToolButtons indexes both lists the same way.
	 */
	final List<DiagramPanel> plots = new ArrayList<DiagramPanel>();
	final List<ToolController> controllers = new ArrayList<ToolController>();
	/**
	 * Set while the visible range is passed to every plot, so their range listeners do not pass it
	 * on again.
	 */
	private boolean updatingRange;

	public void setVisibleRange(double start, double end) {
		if (updatingRange) {
			return;
		}
		updatingRange = true;
		try {
			for (DiagramPanel plot : plots) {
				// Each panX fires that plot's range listener, which calls back into
				// setVisibleRange and returns at the flag check instead of recursing.
				plot.getRange().panX(start, end);
			}
			panOthers(start, end);
		} finally {
			// Cleared in finally, so an exception from a plot does not leave every later range
			// change ignored.
			updatingRange = false;
		}
		repaint();
	}

	/**
	 * Shows the range on the parts of the view beside the plots; there are none by default.
	 */
	void panOthers(double start, double end) {
	}

	/**
	 * A plot over the scatter range of the options, with its own tool controller; moving its range
	 * shows the new range on every plot.
	 */
	DiagramPanel createPlot(final DisplayOptions options) {
		final DiagramPanel plot = new DiagramPanel(new BoundsOnlyElement(), false, true);
		plot.setBackground(Color.WHITE);
		plot.setPreferredSize(new Dimension(LABEL_WIDTH, 200));
		plot.setBorder(new VerticalAxisBorder(plot.getRange(), new Insets(0, LABEL_WIDTH, 0, 0), 25, false));
		plot.setMinYModel(options.getScatterMin());
		plot.setMaxYModel(options.getScatterMax());
		final ChangeListener scatterRange = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// The Y range is read from the option values each time, so any change to either
				// bound reapplies both.
				plot.getRange().panY(options.getScatterMinValue(), options.getScatterMaxValue());
			}
		};
		options.getScatterMin().addListener(scatterRange);
		options.getScatterMax().addListener(scatterRange);
		// The listener ignores its event, so calling it with null applies the current scatter
		// bounds to the new plot at once.
		scatterRange.stateChanged(null);
		plot.getRange().addListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				Rectangle2D r = plot.getRange().getModelBounds();
				setVisibleRange(r.getX(), r.getMaxX());
			}
		});
		ToolController controller = new ToolController(plot);
		plot.addListener(controller);
		plot.setOverlay(controller.getStateManager());
		plots.add(plot);
		controllers.add(controller);
		return plot;
	}

	/**
	 * One toggle button per tool, showing its icon (its name when it has none); pressing it sets
	 * the tool of each plot, tools holding the tools of each plot in the order of names.
	 */
	void addToolButtons(JToolBar toolBar, List<Tool[]> tools, String[] names, Icon[] icons) {
		ButtonGroup group = new ButtonGroup();
		for (int t = 0; t < names.length; t++) {
			final List<Action> actions = new ArrayList<Action>();
			for (int i = 0; i < controllers.size(); i++) {
				// tools.get(i)[t] is plot i's tool for name t, so each Tool[] needs at least
				// names.length entries or this throws. The same icon fills both icon arguments.
				actions.add(controllers.get(i).createIconAction(tools.get(i)[t], names[t], icons[t], icons[t]));
			}
			final JToggleButton button = icons[t] != null ? new JToggleButton(icons[t]) : new JToggleButton(names[t]);
			button.setToolTipText(names[t]);
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					// One click runs the action of every plot's controller, so all plots switch
					// tool together; the ButtonGroup keeps only one button pressed.
					for (Action action : actions) {
						action.actionPerformed(event);
					}
				}
			});
			group.add(button);
			toolBar.add(button);
		}
	}
}
