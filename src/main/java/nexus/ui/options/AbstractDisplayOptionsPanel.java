/*
 * Builds the rows of a vertically stacked display options panel from a shared DisplayOptions
 * object, which supplies every initial value and the bound numeric models. Subclasses call the row
 * builders in the order they want the rows to appear and add each row with addRow. An int mode
 * chooses which optional rows are shown. createVisualizationRow and createColorSchemePanel also
 * fill fields that later calls read: the combo for selectedVisualization, and the color list and
 * checkbox for the restore action.
 */
package nexus.ui.options;

import bd.nexus.ui.options.DisplayOptions;
import app.bratetix.ui.PlotPanel;
import app.ui.BoundedDoubleModel;
import app.ui.ColorList;
import app.ui.ModelTextField;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * Options panel for Display Configuration Options
 * 
 */
public abstract class AbstractDisplayOptionsPanel extends PlotPanel {
	/**
	 * The modes choose optional rows. ONE and THREE show the drill-down row. ONE and TWO show the
	 * rainbow checkbox.
	 */
	static final int MODE_ONE = 1;
	/**
	 * For example, MODE_TWO hides the drill-down row but shows the rainbow checkbox, while
	 * MODE_THREE does the opposite.
	 */
	public static final int MODE_TWO = 2;
	public static final int MODE_THREE = 3;

	// //// Data Variables /////
	final DisplayOptions settings;
	Map<String, Color> colors;

	// //// UI Variables ///////
	ColorList probeList;

	/**
	 * Assigned in createColorSchemePanel; the Restore Defaults action also resets it.
	 */
	JCheckBox rainbowCheckBox;
	private JComboBox<SmoothingMode> visualizationCombo;

	// /////////////////////////////////
	// ///// Constructor ///////////////
	// /////////////////////////////////

	AbstractDisplayOptionsPanel(DisplayOptions settings) {
		this.settings = settings;

		// Rows added later stack top to bottom, so the order of the add calls is the order on
		// screen.
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	}

	/**
	 * Only valid after createVisualizationRow, which creates the combo.
	 */
	protected SmoothingMode selectedVisualization() {
		return (SmoothingMode) visualizationCombo.getSelectedItem();
	}

	Box createVisualizationRow() {
		SmoothingMode mode = settings.getProbeVisualization();
		// A missing setting falls back to CLASSIC, so the combo always has a selection.
		if (mode == null)
			mode = SmoothingMode.CLASSIC;

		visualizationCombo = new JComboBox<SmoothingMode>(SmoothingMode.values());
		visualizationCombo.setSelectedItem(mode);
		// Pinning the maximum to the preferred size stops BoxLayout from stretching the combo
		// across the row.
		visualizationCombo.setMaximumSize(visualizationCombo.getPreferredSize());

		Box line = Box.createHorizontalBox();
		line.add(new JLabel("Probe Visualization: "));
		line.add(visualizationCombo);
		line.add(Box.createHorizontalGlue());

		return line;
	}

	/**
	 * Lays out "label min to max" with 5-pixel spacers between the parts and trailing glue, so the
	 * row stays left-aligned.
	 */
	Box createRangeRow(ModelTextField minField, ModelTextField maxField, String label) {
		Box line = Box.createHorizontalBox();
		line.add(new JLabel(label));
		line.add(createSpacer());
		line.add(minField);
		line.add(createSpacer());
		line.add(new JLabel("to"));
		line.add(createSpacer());
		line.add(maxField);
		line.add(Box.createHorizontalGlue());
		return line;
	}

	/**
	 * The row is always built, even when hidden, so subclasses can add it whatever the mode.
	 */
	Box createSampleDrillDownRow(int mode) {
		Box drilldownColorRow = Box.createHorizontalBox();
		drilldownColorRow
				.add(new JLabel("% of window for report table in Sample Drill-Down Chromosome tab"));
		drilldownColorRow.add(createSpacer());
		// The field edits the report table percentage model directly, so input reaches the
		// settings without a separate save step.
		drilldownColorRow.add(createSpinner(settings.getReportTablePercentage()));
		drilldownColorRow.add(Box.createHorizontalGlue());

		drilldownColorRow.setVisible(mode == MODE_ONE || mode == MODE_THREE);

		return drilldownColorRow;
	}

	/**
	 * Assigns probeList and rainbowCheckBox, which the Restore Defaults action reads when clicked,
	 * so this panel must be built before that button can act.
	 */
	Box createColorSchemePanel(int mode) {
		Box colorSchemes = Box.createHorizontalBox();
		Box colorSchemePanel = Box.createVerticalBox();

		JButton restoreColors = new JButton(new AbstractAction("Restore Defaults") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// putAll overwrites only the keys present in the base colors. Other entries keep
				// their edited colors. The repaint is needed because changing the map does not
				// redraw the list.
				probeList.getColors().putAll(settings.getBaseColors());
				rainbowCheckBox.setSelected(settings.isUseRainbow());
				probeList.repaint();
			}
		});

		Box restoreColorPanel = Box.createHorizontalBox();
		restoreColorPanel.add(restoreColors);
		restoreColorPanel.add(Box.createHorizontalGlue());
		colorSchemePanel.add(restoreColorPanel);

		// The list shows the drill-down color map, and Restore Defaults writes into the map
		// returned by probeList.getColors().
		probeList = new ColorList(settings.getDrillDownColors());
		// Caps the list at 100 by 130 pixels so the vertical box does not stretch it.
		probeList.setMaximumSize(new Dimension(100, 130));

		Box list = Box.createHorizontalBox();
		list.add(probeList);
		list.add(Box.createHorizontalGlue());
		colorSchemePanel.add(list);

		Box rainbowPanel = Box.createHorizontalBox();
		rainbowPanel.add(rainbowCheckBox = new JCheckBox("Genome Probes Rainbow",
				settings.isRainbowColors()));
		rainbowPanel.add(Box.createHorizontalGlue());
		colorSchemePanel.add(rainbowPanel);
		rainbowPanel.setVisible(mode == MODE_ONE || mode == MODE_TWO);

		// Produces the title "Drill Down Color Scheme".
		colorSchemePanel.setBorder(BorderFactory.createTitledBorder("Drill_Down_Color_Scheme"
				.replaceAll("_", " ")));
		colorSchemes.add(colorSchemePanel);

		return colorSchemes;
	}

	Box createMovingAverageRow() {
		Box movingAverageRow = Box.createHorizontalBox();
		movingAverageRow.add(new JLabel("Moving Average Window Size"));
		movingAverageRow.add(createSpacer());
		// The field is bound to the smoothing model, and the trailing "Mb" label gives the unit of
		// the window size.
		movingAverageRow.add(createSpinner(settings.getSmoothing()));
		movingAverageRow.add(new JLabel("Mb"));
		movingAverageRow.add(Box.createHorizontalGlue());
		return movingAverageRow;
	}

	/**
	 * Each row is followed by a vertical strut, 5 pixels unless a pad is given.
	 */
	void addRow(Box parent, Box child) {
		addRow(parent, child, 5);
	}

	/**
	 * The strut goes after the child, so the last row also leaves a gap of pad pixels below it.
	 */
	void addRow(Box parent, Box child, int pad) {
		parent.add(child);
		parent.add(Box.createVerticalStrut(pad));
	}

	/**
	 * A text field bound to the model, fixed at 20 pixels high and 30 to 180 pixels wide.
	 */
	ModelTextField createSpinner(BoundedDoubleModel model) {
		ModelTextField tf = new ModelTextField(model);
		// Minimum, preferred and maximum heights are all 20, which keeps BoxLayout from making the
		// field taller while letting the width grow up to 180.
		tf.setMinimumSize(new Dimension(30, 20));
		tf.setPreferredSize(new Dimension(50, 20));
		tf.setMaximumSize(new Dimension(180, 20));
		return tf;
	}

	Component createSpacer() {
		// A 5 by 5 rigid area gives a fixed gap in horizontal rows.
		return Box.createRigidArea(new Dimension(5, 5));
	}

	@Override
	public String getLabel() {
		// The title shown for this panel.
		return "Display Options";
	}
}
