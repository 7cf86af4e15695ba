/*
 * Stacks plot content vertically into one page that can be printed or saved, with a bold caption
 * line. The caption label is created once and placed into the line that createBox builds, so
 * setMessage changes the text wherever that line is shown. refresh sends the whole panel to the
 * printer. The button from createTask reads the current payload each time a save is prepared.
 */
package app.nexus.ui;

import app.bratetix.ui.SavePlotButton;
import app.ui.ImagePrinter;
import nexus.ui.options.OptionsManager;

import java.awt.Component;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A page of plots that is printed or saved as one image: the content added to it stacked top to
 * bottom, with a caption line (the message) under it. refresh prints the page; the button of
 * createTask saves it as an image, named by the payload.
 */
public class MessagePanel extends JPanel {

	/**
	 * Height in pixels of the strut above the caption that addLabelBox adds.
	 */
	private static final int LABEL_GAP = 5;

	private final JLabel messageLabel;

	private String payload = "";

	public MessagePanel(String message) {
		// The y-axis BoxLayout places each added component under the previous one. The caption
		// therefore ends up at the bottom only if addLabelBox runs after the content has been
		// added.
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		messageLabel = new JLabel(message);
		// The label is not added to the panel here. It appears only once createBox, directly or
		// through addLabelBox, places it in a line.
		messageLabel.setFont(messageLabel.getFont().deriveFont(Font.BOLD));
	}

	/**
	 * Shows the message in the caption line.
	 */
	public void setMessage(String message) {
		messageLabel.setText(message);
	}

	/**
	 * The file name offered when the page is saved as an image.
	 */
	public void setPayload(String payload) {
		this.payload = payload;
	}

	/**
	 * The caption line: the message centered, after a gap of the given height in pixels.
	 */
	public Component createBox(int gap) {
		Box box = Box.createVerticalBox();
		box.add(Box.createVerticalStrut(gap));
		Box line = Box.createHorizontalBox();
		// Glue on both sides centers the label in the line.
		line.add(Box.createHorizontalGlue());
		// A Swing component has only one parent, so calling createBox again moves the single label
		// into the new box.
		line.add(messageLabel);
		line.add(Box.createHorizontalGlue());
		box.add(line);
		return box;
	}

	/**
	 * Adds the caption line under the content added so far.
	 */
	public void addLabelBox() {
		add(createBox(LABEL_GAP));
	}

	/**
	 * Prints the page, scaled to fit.
	 */
	public void refresh() {
		ImagePrinter.printComponent(this, true);
	}

	/**
	 * A button that saves the page as an image with the current image options, offering the
	 * payload as the file name.
	 */
	public JButton createTask() {
		OptionsManager options = OptionsManager.getInstance();
		return new SavePlotButton(this, options.getLayoutOptions(), options) {
			@Override
			protected void prepareSave() {
				// The payload is read at save time rather than when the button is made, so later
				// setPayload calls still take effect.
				setFileName(payload);
			}
		};
	}
}
