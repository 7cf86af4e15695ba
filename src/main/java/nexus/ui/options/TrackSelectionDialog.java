/*
 * Modal dialog that lets the user pick tracks for one results profile through a
 * TrackSelectionPanel, with Apply and Cancel buttons. The constructor builds the content; display
 * then sizes, centres and shows it, blocking until it closes. After a confirmed Apply, the
 * profile's probe types and custom tracks are collected and the chart is either refreshed at once
 * or probe mappings are loaded in a background task first, depending on collectUnloaded.
 */
package nexus.ui.options;

import bd.nexus.ui.options.ResultsViewOptions;
import nexus.data.BuildSource;
import app.nexus.ui.GenomeTrackPanel;
import app.ui.BackgroundTask;
import app.ui.ButtonBar;
import app.ui.DialogUtils;
import app.ui.ProgressHandler;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class TrackSelectionDialog extends JDialog {
	/**
	 * Set only by Apply; stays false after Cancel or closing the window.
	 */
	private boolean confirmed;
	TrackSelectionPanel trackPanel;
	ResultsViewOptions category;

	public void display(final GenomeTrackPanel chart) {
		setSize(DialogUtils.getClampedDialogSize(0.6, 0.6));
		DialogUtils.centerWindowOver(getOwner(), this);
		// Modality is set before setVisible, so setVisible blocks until dispose and the code after
		// it sees the final confirmed value.
		setModal(true);
		setVisible(true);
		if (confirmed) {
			ArrayList<String> tracks = new ArrayList<>();
			// The list joins the profile's probe types and custom tracks as they stand after the
			// dialog closed.
			tracks.addAll(Arrays.asList(category.getProbeTypes()));
			tracks.addAll(Arrays.asList(category.getCustomTracks()));
			// Probe mappings of the profile that are not loaded yet are loaded in the background.
			// When all are loaded already, the chart is refreshed straight from the profile.
			if (BuildSource.getCurrentInstance().getProbeMappings().collectUnloaded(tracks))
				confirmTracks(chart);
			else
				refreshTracks(chart);
		}
	}

	private void confirmTracks(final GenomeTrackPanel chart) {
		new BackgroundTask(getOwner(), true) {

			@Override
			protected Object doWork(ProgressHandler handler) {
				// Runs off the event thread and reports progress through the task's handler.
				BuildSource.getCurrentInstance().getProbeMappings().loadProbeMappings(handler);
				return null;
			}

			@Override
			protected void onFinished(boolean success) {
				if (!success)
					refreshTracks(chart);
			}
		}.execute(false);
	}

	private void refreshTracks(GenomeTrackPanel chart) {
		// The chart is refreshed from the whole profile, not from the track list built in display.
		chart.refresh(category);
	}

	public TrackSelectionDialog(Window parent, ResultsViewOptions category) {
		super(parent, "Select Tracks");
		this.category = category;
		// Closing the window disposes it, which ends the modal wait with confirmed still false.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		trackPanel = new TrackSelectionPanel(BuildSource.getCurrentInstance(), category, true);
		trackPanel.setBorder(BorderFactory.createEmptyBorder());
		// The scroll pane lets a long track list fit inside the clamped dialog size.
		panel.add(new JScrollPane(trackPanel));
		panel.add(Box.createVerticalStrut(5));
		AbstractAction apply = new AbstractAction("Apply") {

			@Override
			public void actionPerformed(ActionEvent e) {
				// A false result from isActive behaves like Cancel: confirmed stays false and
				// nothing is loaded.
				confirmed = trackPanel.isActive();
				dispose();
			}
		};
		AbstractAction cancel = new AbstractAction("Cancel") {

			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		};
		panel.add(ButtonBar.createButtonBar(new Action[] { apply, cancel }, true, 20));
		add(panel, BorderLayout.CENTER);
	}

}
