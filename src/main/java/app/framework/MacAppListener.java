/*
 * On macOS, adds About and Preferences menu items through the macify library and routes their
 * events and Quit to the given frame. It also sets the dock icon. Other platforms are left
 * untouched.
 */
package app.framework;

import app.framework.license.LicenseManager2;
import app.util.OsUtils;
import nexus.ui.options.OptionsDialog;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

import org.simplericity.macify.eawt.Application;
import org.simplericity.macify.eawt.ApplicationEvent;
import org.simplericity.macify.eawt.ApplicationListener;
import org.simplericity.macify.eawt.DefaultApplication;

/**
 * Utility for installing handlers for the mac application interface
 */
public class MacAppListener implements ApplicationListener {

	private JFrame frame;

	/**
	 * Private; instances are created only by installMacHandlers.
	 */
	private MacAppListener(JFrame frame) {
		this.frame = frame;
	}

	public void handleAbout(ApplicationEvent event) {
		LicenseManager2.showAboutDialog(frame);
		event.setHandled(true);

	}

	public void handleOpenApplication(ApplicationEvent event) {

	}

	public void handleOpenFile(ApplicationEvent event) {

	}

	/**
	 * Opens a modal options dialog, so this call returns only after it closes.
	 */
	public void handlePreferences(ApplicationEvent event) {
		OptionsDialog d = new OptionsDialog(frame);
		d.setModal(true);
		d.setVisible(true);
	}

	public void handlePrintFile(ApplicationEvent event) {

	}

	/**
	 * Quit only exits when the frame implements ExitListener; otherwise the event is ignored.
	 */
	public void handleQuit(ApplicationEvent event) {
		if (frame instanceof ExitListener) {
			((ExitListener) frame).exit(0);
		}
	}

	public void handleReOpenApplication(ApplicationEvent event) {

	}

	public static void installMacHandlers(JFrame frame) {
		if (OsUtils.isMac()) {
			Application macApplication = new DefaultApplication();
			macApplication.addPreferencesMenuItem();
			macApplication.addAboutMenuItem();

			macApplication.addApplicationListener(new MacAppListener(frame));

			// dock icon
			URL dockImageURL = ClassLoader.getSystemResource(ProductInfo.getDistributionStatic());
			try {
				BufferedImage dockImage = ImageIO.read(dockImageURL);
				macApplication.setApplicationIconImage(dockImage);
			} catch (IOException e) {
			}
		}
	}
}
