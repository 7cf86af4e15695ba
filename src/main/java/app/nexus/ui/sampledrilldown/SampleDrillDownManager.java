package app.nexus.ui.sampledrilldown;

import nexus.data.Sample;
import app.ui.ApplicationUi;
import app.ui.ButtonBar;
import app.ui.DialogUtils;
import app.ui.util.BdFrame;
import app.util.Pair;
import app.util.HtmlUtil;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.jdesktop.swingx.JXFrame;

/**
 * Keeps at most MAX_WINDOWS drill down windows, one per sample id; a request past the limit asks
 * the user to close one first.
 */
public class SampleDrillDownManager {

	private static final int MAX_WINDOWS = 4;
	private static SampleDrillDownManager instance;
	private ArrayList<Pair<Sample, JFrame>> windows = new ArrayList<Pair<Sample, JFrame>>(MAX_WINDOWS);
	/**
	 * Set only while closeAll runs, so removeWindow ignores calls made while the list is being
	 * iterated and cleared.
	 */
	private boolean closing;

	/**
	 * Gets the singleton manager instance.
	 * 
	 * @return instance
	 */
	public static SampleDrillDownManager getInstance() {
		// Created lazily on first use; the creation is not synchronized.
		if (instance == null) instance = new SampleDrillDownManager();
		return instance;
	}

	private SampleDrillDownManager() {
	}

	/**
	 * Searches for the open window showing the given sample.
	 * 
	 * @param s sample to look for
	 * @return pair of the sample and its window, or <code>null</code> if no such window is open
	 */
	private Pair<Sample, JFrame> findWindow(Sample s) {
		Pair<Sample, JFrame> found = null;

		for (Pair<Sample, JFrame> entry : windows) {
			// Matched by sample name, not by object identity, so another Sample instance with the
			// same name reuses the open window.
			if (entry.first.getName().equals(s.getName())) {
				found = entry;
				break;
			}
		}

		return found;
	}

	/**
	 * Removes a window from the list and disposes it
	 * 
	 * @param frame window to be removed
	 */
	public void removeWindow(JFrame frame) {
		if (!closing) {
			Pair<Sample, JFrame> remove = null;

			for (Pair<Sample, JFrame> entry : windows) {
				// Frames are compared by reference, since the list holds the same frame objects
				// that openWindow returned.
				if (entry.second == frame) remove = entry;
			}

			if (remove != null) {
				windows.remove(remove);
				frame.dispose();
			}

			if (windows.size() == 0) {}
		}
	}

	/**
	 * Opens a drill down window for the specified sample, or brings an already open one to the
	 * front
	 * 
	 * @param s sample for which the window is to be created
	 * @return the new window, or <code>null</code> if the sample already had a window or no window
	 *         was created
	 */
	public JFrame openWindow(Sample s) {
		Pair<Sample, JFrame> existing = findWindow(s);
		if (existing != null) {
			// Restores a minimized window before raising it; toFront alone leaves it iconified.
			existing.second.setExtendedState(Frame.NORMAL);
			existing.second.toFront();

			// Null tells the caller that no new frame needs filling; the existing window was only
			// brought forward.
			return null;
		}

		JFrame frame = prepareNewWindow();
		if (frame != null) {
			frame.setTitle(s.getDisplayName() + " - Sample Drill Down");
			windows.add(new Pair<Sample, JFrame>(s, frame));
		}

		return frame;
	}

	/**
	 * Release all the active windows
	 */
	public void closeAll() {
		closing = true;

		for (Pair<Sample, JFrame> entry : windows) {
			entry.second.setVisible(false);
			entry.second.dispose();
		}

		windows.clear();
		closing = false;
	}

	/**
	 * Creates a new drill down window; if the maximum limit is reached the user is first asked
	 * which open window to close
	 * 
	 * @return new window, or <code>null</code> if no window was chosen to close
	 */
	private JFrame prepareNewWindow() {
		// Entries are added only in openWindow, after this check, so the list never grows past
		// MAX_WINDOWS and equality is enough.
		if (windows.size() == MAX_WINDOWS) {
			WindowSelectDialog dialog = new WindowSelectDialog();
			// The dialog is modal, so this call blocks until OK or Cancel hides it, and only then
			// is selectedSample read.
			dialog.setVisible(true);
			Sample sample = dialog.selectedSample;
			dialog.dispose();

			// Cancel, or OK with no button selected, leaves all windows open and creates no new
			// one.
			if (sample == null) return null;

			Pair<Sample, JFrame> entry = findWindow(sample);
			// The sample came from the windows list, so findWindow finds its entry here.
			entry.second.dispose();
			windows.remove(entry);
		}

		return createDrillDownFrame();
	}

	private JXFrame createDrillDownFrame() {
		BdFrame frame = new BdFrame() {
			@Override
			public void releaseResources() {
				// Closing a frame takes it out of the manager's list through removeWindow.
				SampleDrillDownManager.this.removeWindow(this);
			}
		};

		// Sized from 80% width and height, clamped by DialogUtils, and centered.
		frame.setSize(DialogUtils.getClampedDialogSize(.8, .8));
		frame.setLocation(DialogUtils.getCenteredLocation(frame));

		return frame;
	}

	/**
	 * Dialog to be displayed when the maximum number of drill down windows is open, letting the
	 * user choose one to close
	 */
	private class WindowSelectDialog extends JDialog {
		private Sample selectedSample;
		private JRadioButton[] radioButtons;
		private Sample[] samples;

		private WindowSelectDialog() {
			super(ApplicationUi.getInstance().getFrame());

			JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			panel.add(new JLabel(HtmlUtil.wrapHtml("Maximum number (" + MAX_WINDOWS + ") of sample "
					+ "drill down windows are already open.<br>To continue" + " please select a window to close and click OK"), JLabel.CENTER));
			radioButtons = new JRadioButton[MAX_WINDOWS];
			ButtonGroup group = new ButtonGroup();
			samples = new Sample[MAX_WINDOWS];

			for (int i = 0; i < MAX_WINDOWS; i++) {
				// Built only when the list is full, so there are exactly MAX_WINDOWS entries to
				// list.
				Pair<Sample, JFrame> entry = windows.get(i);
				panel.add(radioButtons[i] = new JRadioButton(entry.first.getName()));
				group.add(radioButtons[i]);
				samples[i] = entry.first;
			}

			AbstractAction okAction = new AbstractAction("OK") {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The ButtonGroup allows at most one selected button; with none selected,
					// selectedSample stays null.
					for (int i = 0; i < MAX_WINDOWS; i++) {
						if (radioButtons[i].isSelected()) {
							selectedSample = samples[i];
							break;
						}
					}

					WindowSelectDialog.this.setVisible(false);
				}
			};

			AbstractAction cancelAction = new AbstractAction("Cancel") {
				@Override
				public void actionPerformed(ActionEvent e) {
					WindowSelectDialog.this.setVisible(false);
				}
			};

			add(panel, BorderLayout.CENTER);
			add(ButtonBar.createButtonPanel(new Action[] { okAction, cancelAction }, true, 10), BorderLayout.SOUTH);

			pack();
			setLocation(DialogUtils.getCenteredOverLocation(ApplicationUi.getInstance().getFrame(), this));
			setModal(true);
		}

	}
}
