/*
 * Lets the user edit an ImageOptions, using a bounded text field for the resolution and a group of
 * radio buttons for the output type. Both controls start from the current option values. isActive
 * copies the edited values back into the options and always returns true.
 */
package bd.bratetix.ui.options;

import app.bratetix.ui.PlotPanel;
import app.ui.BoundedDoubleModel;
import app.ui.ModelTextField;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class ImageSavingOptionsPanel extends PlotPanel {
    private ModelTextField resolutionSlider;
    private JRadioButton[] typeButtons;
    private ButtonGroup typeGroup;
    private ImageOptions options;

    public ImageSavingOptionsPanel(ImageOptions options) {
        this.options = options;
        buildLayout();
    }

    private void buildLayout() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        {
            Box resPane = Box.createHorizontalBox();
            resPane.add(new JLabel("Image Resolution"));

            // The model's bounds are the same limits that ImageOptions.setResolution enforces.
            BoundedDoubleModel resModel = new BoundedDoubleModel(options.getResolution(), ImageOptions.MIN_RESOLUTION, ImageOptions.MAX_RESOLUTION);
            resolutionSlider = new ModelTextField(resModel);
            resolutionSlider.setPreferredSize(new Dimension(100,25));
            resolutionSlider.setMaximumSize(new Dimension(1000,25));
            resolutionSlider.setMinimumSize(new Dimension(10,25));

            resPane.add(Box.createRigidArea(new Dimension(5,1)));
            resPane.add(resolutionSlider);
            resPane.add(Box.createHorizontalGlue());
            add(resPane);
        }

        add(Box.createRigidArea(new Dimension(1,10)));

        {
            Box typePane = Box.createHorizontalBox();
            typePane.setBorder(BorderFactory.createTitledBorder("Image Type"));
            Box subtypePane = Box.createVerticalBox();
            typeGroup = new ButtonGroup();

            typeButtons = new JRadioButton[4];
            typeButtons[0] = new JRadioButton(ImageOptions.TYPE_PNG);
            typeButtons[1] = new JRadioButton(ImageOptions.TYPE_JPEG);
            typeButtons[2] = new JRadioButton(ImageOptions.TYPE_TIF);
            typeButtons[3] = new JRadioButton(ImageOptions.TYPE_CLIPBOARD);
            typeButtons[0].setSelected(true);

            // Each button's text is its type constant, so the stored type selects the button with
            // equal text; without a stored type PNG stays selected.
            String optionType = options.getImageType();
            for (JRadioButton button : typeButtons) {
                typeGroup.add(button);
                if (optionType != null && optionType.length() > 0) {
                    button.setSelected(optionType.equals(button.getText()));
                }
                subtypePane.add(button);
            }

            typePane.add(subtypePane);
            typePane.add(Box.createHorizontalGlue());
            add(typePane);
        }

        add(Box.createVerticalGlue());
    }

    private double getResolution() {
        // Reads the field's model value rather than its text.
        return resolutionSlider.getModel().getValue();
    }

    /**
     * Returns the text of the first selected button, which is one of the type constants, or null
     * when no button is selected.
     */
    private String getSelectedType() {
        for (JRadioButton button : typeButtons) {
            if (button.isSelected()) {
                return button.getText();
            }
        }
        return null;
    }

    @Override
    public boolean isActive() {
        // setResolution clamps the value again on the way in.
        options.setResolution(getResolution());
        options.setImageType(getSelectedType());
        return true;
    }

    @Override
    public String getLabel() {
        return "Image Saving Options";
    }
}
