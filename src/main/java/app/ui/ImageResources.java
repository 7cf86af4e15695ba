package app.ui;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Contains static methods for load images and cursors.
 */
public class ImageResources {
	
	private static URL findReadUrl(String localFileOrResourceUrl){
		// A bare name is looked up under bd/resources. For example, "x.png" becomes
		// "bd/resources/x.png". A name with a '/' is used as given.
		if (!localFileOrResourceUrl.contains("/")){
			localFileOrResourceUrl = "bd/resources/" + localFileOrResourceUrl;
		}
		URL url = ClassLoader.getSystemResource(localFileOrResourceUrl);
		if (url == null){
			// Unlike findImage and findImageIcon, this throws instead of returning null.
			throw new IllegalArgumentException("can't find resource " 
                                + localFileOrResourceUrl);
		}
		return url;		
	}

	/**
	 * Loads the image from bd/resources if the name contains no '/', otherwise
         * from the given resource path.
	 * @param localFileOrResourceUrl file name or resource path of the image
	 * @return the image
	 */
	public static Image loadImage(String localFileOrResourceUrl){
		Toolkit tk = Toolkit.getDefaultToolkit();
		URL url = findReadUrl(localFileOrResourceUrl);
		// Toolkit.createImage gives an image that is not shared, while getImage in findImage may
		// return a cached one.
		return tk.createImage(url);
	}
	
	public static Image load(String localFileOrResourceUrl){
		return loadImage(localFileOrResourceUrl);
	}

	/**
	 * Finds the given resource path.
	 * @param resourcePath - resource path to search for
	 * @return image if found, null otherwise
	 */
	public static Image findImage(String resourcePath){
		if (resourcePath == null){
			return null;
		}
		// The path is taken from the root of the system classpath, with no bd/resources prefix
		// added.
		URL imageURL = ClassLoader.getSystemResource(resourcePath);
		if (imageURL != null){
			Toolkit tk = Toolkit.getDefaultToolkit();
			return tk.getImage(imageURL);
		}
		return null;
	}

	/**
	 * Tries to load the given image as a resource from the system classloader. Returns
         * the icon if found, otherwise null. Paths should be relative to the 
         * root of the jar file.
         * @param resourcePath resource path of the image
         * @return the icon, or null
	 */
	public static ImageIcon findImageIcon(String resourcePath){
		if (resourcePath == null) {
			return null;
		}
		URL imageURL = ClassLoader.getSystemResource(resourcePath);
		if (imageURL != null) {
			return new ImageIcon(imageURL);
		}
		return null;
	}

	/**
	 * Loads the image from bd/resources if the name contains no '/', otherwise
	 * from the given resource path.
         * @param localFileOrResourceUrl file name or resource path of the image
         * @return the icon
	 */
	public static ImageIcon loadImageIcon(String localFileOrResourceUrl){
		URL url = findReadUrl(localFileOrResourceUrl);
		return new ImageIcon(url);
	}
	
	/**
         * Creates a named cursor for the given image filename. The hot spot is
         * set to 8, 8.
         * @param imageName - name of the image to use as the cursor
         * @param cursorName - name to use for the cursor
         * @return the created cursor
	 */
	public static Cursor createCursor(String imageName, String cursorName){
		// The hot spot is the point of the image that marks the pointer position. Here it is fixed
		// at 8, 8.
		return createCursorAt(imageName, new Point(8, 8), cursorName);
	}

	/**
         * Creates a cursor with the given name from the image loaded for imageName.
         * @param imageName name of the image to use as the cursor
         * @param hotSpot hot spot of the cursor
         * @param cursorName name to use for the cursor
         * @return the created cursor
	 */
	public static Cursor createCursorAt(String imageName, Point hotSpot, String cursorName){
	  // A missing image throws IllegalArgumentException here, before any cursor is created.
	  Image i = ImageResources.loadImage(imageName);
	  Toolkit tk = Toolkit.getDefaultToolkit();
	  Cursor c = tk.createCustomCursor(i, hotSpot, cursorName);
	  return c;
	}
}
