package app.util;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

public class OsUtils {

	// Operating system names
	private static final String MAC_OS_NAME = "Mac";
	private static final String WINDOWS_OS_NAME = "Windows";
	private static final String LINUX_OS_NAME = "linux";
	
	/** Return true on macOS.*/
	public static boolean isMac() {
		String osName = System.getProperty("os.name");

		return osName != null && osName.startsWith(MAC_OS_NAME);
	}
	
	public static boolean isWindows() {
		String osName = System.getProperty("os.name");

		return osName != null && osName.startsWith(WINDOWS_OS_NAME);
	}
	
	public static boolean isWindowsVista() {
		String osName = System.getProperty("os.name");
		// isWindows is also true whenever this is.
		return osName != null && osName.startsWith("Windows Vista");
	}
	
	public static boolean isLinux() {
		String osName = System.getProperty("os.name");
		// The constant is lowercase, so lower-casing the name makes the match case-insensitive.
		return osName != null && osName.toLowerCase().startsWith(LINUX_OS_NAME);
	}

	/**
	 * Return true if popup triggered.
	 * 
	 * @param me
	 *            mouse event
	 * @return true if popup triggered
	 */
	public static boolean isPopupTrigger(MouseEvent me) {
		if (OsUtils.isMac()) {
			// on macOS a control-click without meta also triggers the popup
			return ((me.isControlDown() && isButton3Down(me))  &&
			        ( ( me.getModifiers() & InputEvent.META_MASK) == 0)
			        ) || isPopupClick(me);
		} else {
			return isPopupClick(me);
		}
	}
	
	/** Return true if mouse event has toggle modifier.
	 */
	public static boolean isToggleModifier(MouseEvent me) {
	    if (isMac()) {
	        // Command (meta) on macOS and Ctrl elsewhere, following each platform's multi-select
	        // convention.
	        return (me.getModifiers() & InputEvent.META_MASK) != 0;
	    } else {
	        return me.isControlDown();
        }
	}
	
	/** Return true if the event has the button 1 modifier.*/
	public static boolean isButton3Down(MouseEvent me) {
	   return ((me.getModifiers() & InputEvent.BUTTON1_MASK) != 0);
	}
	
	/** Return true if the popup should be shown. */
	private static boolean isPopupClick(MouseEvent me) {
		if (OsUtils.isMac()) {
			// getButton reports the button whose state changed, while the modifier mask reports
			// buttons held; macOS uses the former.
			return me.getButton() == MouseEvent.BUTTON3;
		} else {
			return (me.getModifiers() & InputEvent.BUTTON3_MASK) != 0;
		}
	}

	/** Return user home.*/
	public static String getUserHome() {
		return System.getProperty("user.home");
	}

}
