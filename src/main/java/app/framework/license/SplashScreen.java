/*
 * Shows a startup dialog holding the product's SplashPanel, a progress bar and a status line,
 * centred on the screen. Progress and status reach it through the InputField from
 * getProgressListener, which turns fractions from setValue into percentages and sends setText to
 * the status label. The same InputField reads the cancelled flag through isEditable and writes it
 * through setEnabled. A click on the status label or the first window close marks the splash as
 * cancelled, and closing the window once it is cancelled exits the JVM.
 */
package app.framework.license;

import app.framework.ProductInfo;
import app.framework.SplashPanel;
import app.ui.InputField;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

@SuppressWarnings("serial")
public class SplashScreen extends JDialog {

	private JLabel statusLabel;
	private JProgressBar progressBar;
	InputField progressListener;
	/**
	 * Shared by the mouse listener, the window listener and the progress InputField; clicks and
	 * closes only set it to true, while setEnabled can set it either way.
	 */
	private boolean cancelled;
	


	public SplashScreen(JFrame father, boolean fPrintTime,
			boolean fPrintPlatform) {
		super(father);
		buildUi(fPrintTime, fPrintPlatform);

		// center on screen
		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension screenSize = tk.getScreenSize();
		// The size is read after buildUi has packed and resized the dialog: a 600x400 dialog on a
		// 1920x1080 screen is placed at (660, 340).
		Dimension mySize = getSize();
		setLocation(new Point(
				(screenSize.width - mySize.width) / 2,
				(screenSize.height - mySize.height) / 2));
	}
	
	
	
	

	private void buildUi(boolean fPrintTime, boolean fPrintPlatform) {
		progressBar = new JProgressBar();
		statusLabel = new JLabel();

		statusLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A click cancels without changing the status text, unlike a window close.
				cancelled = true;
			}
		});

		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Example Labs");
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt) {
				// A first close only marks cancellation and shows "Cancelled" if a listener has
				// been created; the DISPOSE_ON_CLOSE operation still disposes the dialog. If
				// cancellation was already set, for example by a click, closing exits the process
				// with status 0.
				if (cancelled == false) {
					cancelled = true;
					if (progressListener != null)
						progressListener.setText("Cancelled");
				} else {
					System.err.println("Splash screen closing");
					System.exit(0);
				}

			}
		});

		SplashPanel splashPanel = new SplashPanel(ProductInfo.getVersionString(fPrintTime,
				fPrintPlatform), ProductInfo.getVersionNumber());
		getContentPane().add(splashPanel);
		progressBar.setMaximumSize(new java.awt.Dimension(600, 14));
		progressBar.setMinimumSize(new java.awt.Dimension(256, 14));
		progressBar.setPreferredSize(new java.awt.Dimension(450, 14));
		Box box = Box.createHorizontalBox();
		box.add(Box.createHorizontalGlue());
		box.add(progressBar);
		box.add(Box.createHorizontalGlue());
		getContentPane().add(box);
		statusLabel.setFont(new Font("Dialog", 0, 12));
		statusLabel.setHorizontalAlignment(SwingConstants.LEFT);
		statusLabel.setMaximumSize(new java.awt.Dimension(1256, 17));
		statusLabel.setMinimumSize(new java.awt.Dimension(1256, 17));
		statusLabel.setPreferredSize(new java.awt.Dimension(1256, 17));
		getContentPane().add(statusLabel);
		pack();
		
		Dimension iconSize = splashPanel.getIconSize();
		
		// The width becomes the icon's width and the height becomes the icon height plus the
		// packed height: a 500x300 icon with a packed height of 350 gives 500x650.
		setSize(iconSize.width, iconSize.height + getHeight());

	}


	public void setStatus(String status) {
		statusLabel.setText(status);
	}

	public void setProgress(int percent) {
		// Out-of-range values are clamped: -5 becomes 0 and 130 becomes 100.
		if (percent < 0)
			percent = 0;
		else if (percent > 100)
			percent = 100;
		progressBar.setValue(percent);
	}



	public InputField getProgressListener() {
		if (progressListener == null) {
			// Created once and cached, so the window listener writes "Cancelled" to the same
			// object that callers hold; before the first call, closing the window writes no status
			// text.
			progressListener = new InputField() {

				@Override
				public void setValue(double p) {
					// A fraction from 0 to 1 becomes a percentage by truncation: 0.457 gives 45,
					// and values outside the range are clamped by setProgress.
					SplashScreen.this.setProgress((int) (p * 100));
				}

				/**
				 * Sets the status label text.
				 */
				@Override
				public void setText(String text) {
					SplashScreen.this.setStatus(text);
				}

				@Override
				public boolean isEditable() {
					// Reports the cancelled flag, and setEnabled overwrites it, so a holder of
					// this InputField can both read and reset cancellation.
					return cancelled;
				}

				@Override
				public void setEnabled(boolean f) {
					cancelled = f;
				}

				@Override
				public String getText() {
					// Always returns an empty string; the status text is written but never read
					// back.
					return "";
				}

				@Override
				public void setEditable(boolean editable) {
					throw new UnsupportedOperationException(
							"Not supported yet.");
				}
			};
		}
		return progressListener;
	}

}
