/*
 * Frame base that adds a status bar, a watermark glass pane driven by the demo license flag and a
 * distribution icon. On dispose it strips its content and window listeners before calling the
 * releaseResources hook.
 */
package app.ui.util;

import app.framework.ProductInfo;
import app.framework.license.LicenseManager2;
import app.ui.DemoWatermarkPane;
import app.ui.ImageResources;
import app.ui.StatusBar;

import java.awt.event.WindowListener;

import org.jdesktop.swingx.JXFrame;

public class BdFrame extends JXFrame
{
	public BdFrame()
	{
		StatusBar statusBar = new StatusBar();
		setStatusBar(statusBar);

		DemoWatermarkPane pane = new DemoWatermarkPane(this, LicenseManager2.isDemo());
		setGlassPane(pane);
		getGlassPane().setVisible(true);
		setDefaultCloseOperation(JXFrame.DISPOSE_ON_CLOSE);
		setIconImage(ImageResources.findImage(ProductInfo.getDistributionStatic()));
	}

	@Override
	public void dispose()
	{
		getRootPane().getContentPane().removeAll();
		getRootPane().removeAll();
		WindowListener[] listeners = getWindowListeners();
		for (WindowListener listener : listeners) {
			removeWindowListener(listener);
		}
		// Runs after the listeners are gone and before the frame itself is released; subclasses
		// override releaseResources to free their own state.
		releaseResources();
		super.dispose();
	}

	public void releaseResources()
	{

	}

}
