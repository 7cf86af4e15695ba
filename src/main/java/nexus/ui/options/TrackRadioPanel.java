/*
 * Builds one radio button per track name, all in one ButtonGroup, and records the clicked button's
 * text as the selected track. The properties map a track name to a URL: a missing or empty value
 * puts the button alone on its row, "?" adds a red-cross button that warns the track is obsolete,
 * and any other value adds a help button that opens that URL in a browser. The button whose text
 * equals the given selection starts selected.
 */
package nexus.ui.options;

import app.ui.BrowserLauncher;
import app.ui.ImageResources;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

/**
 * Lets the user select a track based on a name
 */
public class TrackRadioPanel extends JPanel implements ActionListener {
	private java.util.List<String> tracks;
	private JRadioButton radioButtons[];
	private String selectedTrack;
	Properties properties;

	public TrackRadioPanel(java.util.List<String> tracks, String selected, Properties properties) {
		this.tracks = tracks;
		this.selectedTrack = selected;
		this.properties = properties;
		buildPanel();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The selection is the button text, which is the track name, so duplicate names in the
		// list cannot be told apart.
		selectedTrack = ((JRadioButton) e.getSource()).getText();
	}

	/**
	 * @return the track selected by the user
	 */
	public String getSelectedTrack() {
		return selectedTrack;
	}

	private void buildPanel() {
		setLayout(new MigLayout());
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// index starts at -1 and is pre-incremented, so the first track's button lands at 0.
		radioButtons = new JRadioButton[tracks.size()];
		ButtonGroup group = new ButtonGroup();
		// Each icon is loaded at most once per panel and shared by all help buttons of that kind.
		ImageIcon icon = null;
		ImageIcon crossIcon = null;
		int index = -1;
		for (String track : tracks) {
			radioButtons[++index] = new JRadioButton(track);
			String url = properties.getProperty(track);
			// "wrap" ends the MigLayout row; when a help button follows, the wrap goes on that
			// button so the pair share a row.
			if (url == null || url.length() == 0) {
				add(radioButtons[index], "wrap");
			} else {
				add(radioButtons[index]);
				// "?" marks an obsolete track
				if ("?".equals(url)) {
					if (crossIcon == null)
						crossIcon = ImageResources.loadImageIcon("red_cross.png");
					JButton helpButton = createHelpButton(crossIcon);
					helpButton.addActionListener(new ActionListener() {

						@Override
						public void actionPerformed(ActionEvent e) {
							showObsoleteWarning(track);
						}
					});
					add(helpButton, "wrap");
				} else {
					if (icon == null)
						icon = ImageResources.loadImageIcon("help.png");
					JButton helpButton = createHelpButton(icon);
					helpButton.addActionListener(new ActionListener() {

						@Override
						public void actionPerformed(ActionEvent e) {
							BrowserLauncher.openUrl(url);

						}
					});
					add(helpButton, "wrap");
				}
			}
			radioButtons[index].addActionListener(this);
			group.add(radioButtons[index]);
			// If the given selection is null or matches no track, no button starts selected, yet
			// getSelectedTrack still returns that value until the user clicks.
			if (track.equals(selectedTrack))
				radioButtons[index].setSelected(true);
		}
	}

	private void showObsoleteWarning(String track) {
		String message = "The track " + track + " is obsolete and not supported anymore.";
		JOptionPane.showMessageDialog(this, message, "Warning", JOptionPane.WARNING_MESSAGE);

	}

	private JButton createHelpButton(ImageIcon icon) {
		JButton button = new JButton(icon);
		// Caps the button at 16 by 16 pixels.
		button.setMaximumSize(new Dimension(16, 16));
		return button;
	}
}
