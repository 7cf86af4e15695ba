package app.nexus;

import app.framework.ProductInfo;
import app.framework.license.LicenseManager2;
import bd.nexus.ui.loader.LoaderListener;
import bd.ui.ImagePanel;
import app.ui.BrowserLauncher;
import app.ui.ButtonBar;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * An about panel whose banner has clickable rectangular hotspots. Horizontal bounds count pixels
 * from the left edge; vertical bounds count pixels up from the bottom edge, so the hotspots follow
 * the bottom as the height changes. All bounds are exclusive.
 */
public class AboutPanel extends JPanel implements MouseListener, MouseMotionListener
{
	/**
	 * Notified when one of the upper hotspots is clicked.
	 *
	 * @see #setListener(LoaderListener)
	 */
	private LoaderListener listener;

	/** The banner component to be displayed. */
	private JComponent banner;

	public AboutPanel()
	{
		initLayout();
	}

	/**
	 * Set the loader listener for events.
	 * @param listener The LoaderListener object to refer to.
	 */
	public void setListener(LoaderListener listener)
	{
		this.listener = listener;
	}

	private void initLayout()
	{
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		loadBanner();
	}

	/** Loads the banner image and registers the hotspot listeners on it. */
	public void loadBanner()
	{
		// Removes the previous banner so that reloading does not stack several banners.
		if (banner != null)
		{
			remove(banner);
		}

		try
		{
			BufferedImage image = ImageIO.read(
				ClassLoader.getSystemResource(
					ProductInfo.getProductFamilyNameStatic()));
            
			banner = new ImagePanel(image, 2);
			add(banner);
			banner.setBackground(ProductInfo.getBrandColor());
			banner.addMouseListener(this);
			banner.addMouseMotionListener(this);

		} catch (IOException e)
		{
			// A read failure is only printed, and no new banner is added.
			e.printStackTrace();
		}
	}

	/**
	 * This does not register the hotspot listeners; only the banner built by loadBanner reacts to
	 * the mouse.
	 */
	public void setBanner(JComponent banner)
	{
		if (this.banner != null)
		{
			remove(this.banner);
		}
		this.banner = banner;
		add(this.banner);

		// After adding or removing children on a visible container, a new layout and repaint are
		// required.
		validate();
		repaint();
	}

	public void showPlaceholder()
	{
		JLabel placeholder = new JLabel(ButtonBar.getPlaceholder());
		// The large maximum size lets BoxLayout stretch the label to fill the panel.
		placeholder.setMaximumSize(new Dimension(5000, 5000));
		setBanner(placeholder);
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
		// The first matching hotspot wins. A click outside every hotspot does nothing except reset
		// the cursor.
		if (isInTopLeftButton(e))
		{
			listener.onApply();

		} else if (isInTopRightButton(e))
		{
			listener.onCancel();

		} else if (isInCenterButton(e))
		{
			listener.onLoaderChanged();

		} else if (isInBottomLeftButton(e))
		{
			BrowserLauncher.openUrl(ProductInfo.getLicenseTypeStatic());

		} else if (isInBottomMiddleButton(e))
		{
			BrowserLauncher.openUrl(ProductInfo.getInstance().getHelpName());

		} else if (isInFarRightButton(e))
		{
			BrowserLauncher.openUrl("http://www.vendor.example");

		} else if (isInBottomRightButton(e))
		{
			BrowserLauncher.openUrl("http://www.vendor.example/index/siteforum-app");

		}

		// After a click the cursor reverts to the default, even over a hotspot, until the mouse
		// moves again.
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{

	}

	@Override
	public void mouseExited(MouseEvent e)
	{

	}

	//**************************************************************

	@Override
	public void mouseDragged(MouseEvent e)
	{

	}

	@Override
	public void mouseEntered(MouseEvent e)
	{

	}

	/** Set cursor to hand if over hotspots */
	@Override
	public void mouseMoved(MouseEvent e)
	{
		if (isInTopLeftButton(e))
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		} else if (isInTopRightButton(e))
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		} else if (isInCenterButton(e))
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		} else if (isInBottomLeftButton(e))
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		} else if (isInBottomMiddleButton(e))
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		} else if (isInFarRightButton(e))
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		} else if (isInBottomRightButton(e))
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		} else
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	//**************************************************************
	// Returns a boolean based on whether or not the mouse is within the rectangular
	// "hotspot" for the corresponding 'button'/functional component.
	// The x and y positions are explicitly calculated.
	//**************************************************************

	/** Checks to see if mouse is within hotspot dimensions */
	private boolean isInTopLeftButton(MouseEvent e)
	{
		int x = e.getX();
		int y = e.getY();

		Dimension size = this.getSize();
		// The top row spans 575 to 375 pixels above the bottom. With a height of 600 that is y
		// from 25 to 225.
		if((x > 50 && x < 400) && (y > (size.getHeight() - 575) && y < (size.getHeight() - 375)))
		{
			return true;
		}

		return false;
	}

	/** Checks to see if mouse is within hotspot dimensions */
	private boolean isInTopRightButton(MouseEvent e)
	{
		int x = e.getX();
		int y = e.getY();

		Dimension size = this.getSize();
		if((x > 475 && x < 825) && (y > (size.getHeight() - 575) && y < (size.getHeight() - 375)))
		{
			return true;
		}

		return false;
	}

	/** Checks to see if mouse is within hotspot dimensions */
	private boolean isInCenterButton(MouseEvent e)
	{
		// The centre hotspot is inactive unless both licence flags are enabled, so no hand cursor
		// is shown there.
		if(!LicenseManager2.isDiscoveryEnabled() || !LicenseManager2.isDbEnabled())
		{
			return false;
		}

		int x = e.getX();
		int y = e.getY();

		Dimension size = this.getSize();
		if((x > 275 && x < 625) && (y > (size.getHeight() - 375) && y < (size.getHeight() - 175)))
		{
			return true;
		}

		return false;
	}

	/** Checks to see if mouse is within hotspot dimensions */
	private boolean isInBottomLeftButton(MouseEvent e)
	{
		int x = e.getX();
		int y = e.getY();

		Dimension size = this.getSize();
		// The bottom row is the lowest 125 pixels. Its x ranges 275–425, 455–580, 620–755 and
		// 775–950 do not overlap.
		if((x > 275 && x < 425) && (y > (size.getHeight() - 125) && y < (size.getHeight() - 0)))
		{
			return true;
		}

		return false;
	}

	/** Checks to see if mouse is within hotspot dimensions */
	private boolean isInBottomMiddleButton(MouseEvent e)
	{
		int x = e.getX();
		int y = e.getY();

		Dimension size = this.getSize();
		if((x > 455 && x < 580) && (y > (size.getHeight() - 125) && y < (size.getHeight() - 0)))
		{
			return true;
		}

		return false;
	}

	/** Checks to see if mouse is within hotspot dimensions */
	private boolean isInBottomRightButton(MouseEvent e)
	{
		int x = e.getX();
		int y = e.getY();

		Dimension size = this.getSize();
		if((x > 620 && x < 755) && (y > (size.getHeight() - 125) && y < (size.getHeight() - 0)))
		{
			return true;
		}

		return false;
	}

	/** Checks to see if mouse is within hotspot dimensions */
	private boolean isInFarRightButton(MouseEvent e)
	{
		int x = e.getX();
		int y = e.getY();

		Dimension size = this.getSize();
		if((x > 775 && x < 950) && (y > (size.getHeight() - 125) && y < (size.getHeight() - 0)))
		{
			return true;
		}

		return false;
	}

}
