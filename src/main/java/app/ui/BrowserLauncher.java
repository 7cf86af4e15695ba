/*
 * Opens a web address or local file in an external program, choosing the method by the os.name
 * property. On Mac OS it goes through com.apple.eio.FileManager.openURL, reached by reflection; on
 * Windows through rundll32's url.dll handler; elsewhere through the first browser found on the
 * path. Every failure in openUrl ends in an error dialog instead of an exception. HyperlinkOpener
 * connects this to Swing hyperlink events, and isWindows and isMac offer null-safe platform
 * checks.
 */
package app.ui;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class BrowserLauncher
{
	public static final String HTTP_PREFIX = "http://";
	public static final String WWW_PREFIX = "www.";
	public static final String HTTPS_PREFIX = "https://";

	private static final String LAUNCH_ERROR_MESSAGE = "Error attempting to launch web browser";
	private static final String WINDOWS_OS = "Windows";
	private static final String MAC_OS = "Mac";

	public static void openUrl(String url)
	{
		// If os.name is unset, startsWith throws inside the try, and the catch below shows the
		// error dialog.
		String osName = System.getProperty("os.name");
		try
		{
			if (osName.startsWith("Mac OS"))
			{
				Class fileMgr = Class.forName("com.apple.eio.FileManager");
				Method openURL = fileMgr.getDeclaredMethod("openURL",
						new Class[]
						{ String.class });
				// Text that isn't a URL is taken as a file path. The file must exist and is passed
				// on as its file: URI.
				if (!isUrl(url))
				{
					File file = new File(url);
					if (!file.exists())
						throw new IOException("File '" + file.getName() + "' not found.");
					openURL.invoke(null, new java.lang.Object[]
					{ file.toURI().toString() });
				}
				else
					openURL.invoke(null, new java.lang.Object[]
					{ url });
			}
			else if (osName.startsWith(WINDOWS_OS))
				Runtime.getRuntime().exec(
						"rundll32 url.dll,FileProtocolHandler " + url);
			else
			{
				String[] browsers =
				{ "firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" };
				String browser = null;
				// Tries each name in order with which and stops at the first exit status of 0.
				// With firefox absent and opera present, opera is launched.
				for (int count = 0; count < browsers.length && browser == null; count++)
					if (Runtime.getRuntime().exec(new String[]
					{ "which", browsers[count] }).waitFor() == 0)
						browser = browsers[count];
				if (browser == null)
					throw new Exception("Could not find web browser");
				else
					Runtime.getRuntime().exec(new String[]
					{ browser, url });
			}
		}
		catch (Exception e)
		{
			// The parent is null, so the dialog is not tied to any window.
			JOptionPane.showMessageDialog(null, LAUNCH_ERROR_MESSAGE + ":\n" + e.getLocalizedMessage());
		}
	}

	public static boolean isWindows()
	{
		String osName = System.getProperty("os.name");
		if ((osName != null) && (osName.startsWith(WINDOWS_OS)))
			return true;
		return false;
	}

	public static boolean isMac()
	{
		String osName = System.getProperty("os.name");
		if ((osName != null) && (osName.startsWith(MAC_OS)))
			return true;
		return false;
	}

	public static HyperlinkListener createHyperlinkListener()
	{
		return new HyperlinkOpener();
	}

	private static boolean isUrl(String url)
	{
		// These schemes match without parsing. Anything else counts only if java.net.URL accepts
		// it, so a plain path such as docs/help.html is treated as a file.
		if (url.startsWith("http:") ||
				url.startsWith("https:") ||
				url.startsWith("file:") ||
				url.startsWith("ftp:") ||
				url.startsWith("soap:"))
			return true;
		try
		{
			new URL(url);
			return true;
		}
		catch (MalformedURLException e)
		{
			return false;
		}
	}

	private static class HyperlinkOpener implements HyperlinkListener
	{
		@Override
		public void hyperlinkUpdate(HyperlinkEvent e)
		{
			// Only clicks act, not hover enter or exit. The description is the raw link text, so
			// relative links reach openUrl as file paths.
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
				openUrl(e.getDescription());
		}
	}
}
