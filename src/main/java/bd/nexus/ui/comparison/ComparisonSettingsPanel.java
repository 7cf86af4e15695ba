/*
 * Swing panel for editing two comparison options, the minimum difference threshold and the
 * significance p-value. Each is read from the shared options singleton into a bounded text field,
 * and the edited values are written back when isActive is called.
 */
package bd.nexus.ui.comparison;

import nexus.ui.options.OptionsManager;
import app.ui.ModelTextField;
import app.ui.BoundedDoubleModel;
import app.bratetix.ui.PlotPanel;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;

public class ComparisonSettingsPanel extends PlotPanel {
	private ModelTextField minDifferenceField;
	private ModelTextField significanceField;

	public ComparisonSettingsPanel() {
		buildLayout();
	}
	
	private void buildLayout() {
		// Rows stack vertically inside a 10 pixel empty margin.
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		Box box = Box.createVerticalBox();
		
		Box box1 = Box.createHorizontalBox();
		JLabel descriptionLabel = new JLabel("Minimum Difference Threshold %");
		// Setting the preferred, minimum and maximum sizes pins the label to 175 by 25, so each
		// row's field starts at the same x.
		descriptionLabel.setPreferredSize(new Dimension(175,25));
		descriptionLabel.setMinimumSize(new Dimension(175,25));
		descriptionLabel.setMaximumSize(new Dimension(175,25));
		box1.add(descriptionLabel);
		// The model keeps entries between 0 and 100 percent and starts from the stored threshold.
		minDifferenceField = new ModelTextField(new BoundedDoubleModel(
				OptionsManager.getInstance().getComparisonOptions().getMinDiffThreshold(), 0.0, 100.0));
		minDifferenceField.setPreferredSize(new Dimension(200, 25));
		minDifferenceField.setMinimumSize(new Dimension(20, 25));
		minDifferenceField.setMaximumSize(new Dimension(1000, 25));
		box1.add(minDifferenceField);
		// Glue absorbs the leftover width once the field reaches its 1000 pixel maximum.
		box1.add(Box.createHorizontalGlue());
		
		box.add(box1);
		
		box.add(Box.createVerticalStrut(10));
		
		Box box2 = Box.createHorizontalBox();
		JLabel descriptionLabel2 = new JLabel("Significance p-value");
		descriptionLabel2.setPreferredSize(new Dimension(175,25));
		descriptionLabel2.setMinimumSize(new Dimension(175,25));
		descriptionLabel2.setMaximumSize(new Dimension(175,25));
		box2.add(descriptionLabel2);
		// Bounded to 0 through 1, the valid range of a p-value.
		significanceField = new ModelTextField(new BoundedDoubleModel(
				OptionsManager.getInstance().getComparisonOptions().getSigPValue(), 0.0, 1.0));
		significanceField.setPreferredSize(new Dimension(200, 25));
		significanceField.setMinimumSize(new Dimension(20, 25));
		significanceField.setMaximumSize(new Dimension(1000, 25));
		box2.add(significanceField);
		box2.add(Box.createHorizontalGlue());
		
		box.add(box2);
		
		box.add(Box.createVerticalStrut(10));
		
		box2.add(Box.createHorizontalGlue());
		
		box.add(box2);
		
		add(box);
	}

	@Override
	public boolean isActive() {
		// Both field values are copied into the options every time the panel is asked whether it
		// is active, and the answer is always true.
		OptionsManager.getInstance().getComparisonOptions().setMinDiffThreshold(minDifferenceField.getModel().getValue());
		OptionsManager.getInstance().getComparisonOptions().setSigPValue(significanceField.getModel().getValue());
		return true;
	}

	@Override
	public String getLabel() {
		return "Comparison Settings";
	}
}
