/*
 * Paints a splash screen with the icon at the top-left corner. Unless the product code is NA, it
 * adds a license-status line and a revision line in white text, placed at fixed fractions of the
 * panel size.
 */
package app.framework;

import app.framework.license.LicenseHolder;
import app.ui.ImageResources;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class SplashPanel extends JPanel {
	private Icon splashIcon;
	private String [] infoLines = null;

	/**
	 * Each pair is x and y as fractions of width and height; on a 400 by 300 panel the lines start
	 * at (40, 255) and (40, 270).
	 */
	private static final double [][] lineAnchors = new double[][] {
			{0.1,0.85},
			{0.1,0.9}
			};

	public SplashPanel(String iconName, String buildNumber) {
		if(!ProductInfo.getProductCodeStatic().equals("NA")){
			infoLines = new String [] {
								LicenseHolder.getLicenseStatus(), "Revision: " + buildNumber
					};
		}
		splashIcon = new ImageIcon(ImageResources.findImage(iconName));
		setSize(getIconSize());
	}

	public Dimension getIconSize() {
		if (splashIcon == null) {
			return new Dimension(300,200);
		} else {
			return new Dimension(splashIcon.getIconWidth(), splashIcon.getIconHeight());
		}
	}

	public void paint(Graphics g) {
		super.paint(g);

		if (splashIcon != null) {
			splashIcon.paintIcon(this, g, 0, 0);
		}

		double w = getSize().getWidth();
		double h = getSize().getHeight();

		g.setColor(Color.white);
		Font f = Font.decode("Arial-PLAIN-10");
		g.setFont(f);

		if (infoLines != null && infoLines.length > 0) {
			for(int i=0; i < infoLines.length && i < lineAnchors.length;  i++) {
				int x = (int) (w * lineAnchors[i][0]);
				int y = (int) (h * lineAnchors[i][1]);

				if(i == infoLines.length -1 ){
					g.setFont(Font.decode("Dialog-PLAIN-10"));
				}
				else
					g.setFont(Font.decode("Dialog-PLAIN-12"));
				g.drawString(infoLines[i], x, y);
			}
		}

	}
}
