/*
 * Decides at startup whether the product may run, using an activation code kept in a per-product
 * file in the working directory. loadLicense reads and parses the file, and checkLicense turns the
 * decoded key into a status code. A non-negative code leads to a prompt, where the user can enter
 * a new code (promptActivation writes it back to the file), request a code by email, or exit or
 * continue. Codes are LicenseStatus ordinals: -1 means valid, and licenseWillExpire plus the days
 * left means near expiry. Codes below licenseWillExpire end the process unless a usable code is
 * entered.
 */
package app.framework.license;

import bd.nexus.affy.ActivationRequestDialog;
import bd.nexus.tool.affylicense.ActivationCodes;
import bd.nexus.tool.affylicense.ActivationCodes.DecodedKey;
import bd.nexus.tool.affylicense.ActivationDialog;
import app.ui.DialogUtils;
import app.ui.ImageResources;
import app.util.AppException;
import app.util.DateUtil;
import app.framework.ProductInfo;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public class LicenseManager3
{
	/**
	 * Indexed by LicenseStatus ordinal, so the order must match the enum; the last entry is a stem
	 * that getLicenseMessage completes with a day count.
	 */
	private static String[] licenseMessages =
	{
		"You do not have a valid license on this computer.",
		"The activation code you provided is invalid.",
		"Your license is expired.",
		"Your license file cannot be read this time, it may be busy.",
		"Your license file cannot be written. Please make sure your installation directory is not write-protected and try again.",
		"The license you have on your computer was not issued for this computer. Please contact Examplesoft for a new license.",
		"Your license will expire"
	};
	/**
	 * Only the ordinals are used: they index licenseMessages and promptMessages, and
	 * licenseWillExpire is the base to which checkLicense adds the days left.
	 */
	private enum LicenseStatus
	{
		licenseMissing,
		licenseInvalid,
		licenseExpired,
		licenseNotRead,
		licenseNotWritten,
		licenseWrongMacAddress,
		licenseWillExpire,
	}
	/**
	 * One prompt per LicenseStatus, in enum order; getPromptText joins one entry's lines with
	 * newlines.
	 */
	private static List<String[]> promptMessages = buildPromptMessages();

	private static List<String[]> buildPromptMessages()
	{
		List<String[]> messages = new ArrayList<String[]>();
		messages.add(new String[]
		{
			"Your license file is missing.",
			"If you have an activation code, please enter it and hit OK, ",
			"otherwise hit Cancel, restart the program and ",
			"request activation code by email."
		});
		messages.add(new String[]
		{
			"Your license is invalid.",
			"If you have an activation code, please enter it and hit OK, ",
			"otherwise hit Cancel, restart the program and ",
			"request activation code by email."
		});
		messages.add(new String[]
		{
			"Your license file is expired.",
			"If you have an activation code, please enter it and hit OK, ",
			"otherwise hit Cancel and restart the program, and",
			"request activation code by email."
		});
		messages.add(new String[]
		{
			"Your license file cannot be read this time.",
			"Please check if another program is using it and",
			"try again"
		});
		messages.add(new String[]
		{
			"Your license file could not be created.",
			"The drive or the installtion directory may be write-protected",
			"Please check if another program is using it and",
			"try again"
		});
		messages.add(new String[]
		{
			"The license file on your computer cannot be used by you",
			"It was given to someone else",
			"Please send and e-mail request to Examplesoft to activate your program."
		});
		messages.add(new String[]
		{
			"Your license file will expire in ",
			"If you have an activation code, please enter it and hit OK, ",
			"and program will be active for another period",
			"if not hit cancel and continue using the program.",
			"You are recommended to send and e-mail request to Examplesoft to reactivate."
		});
		return messages;
	}

	private static String getLicenseMessage(int code)
	{
		// Codes from licenseWillExpire up carry the days left, so code 18 gives the last message
		// followed by " in 12 days".
		int first = LicenseStatus.licenseWillExpire.ordinal();
		if (code < first)
		{
			return licenseMessages[code];
		}
		else
		{
			return licenseMessages[first] + " in " + Integer.toString(code - first) + " days";
		}
	}

	/**
	 * Matches when any interface's hardware address equals the key's bytes; interfaces without an
	 * address return null and never match. Addresses that don't match, and the wanted one, go to
	 * stderr, and a SocketException counts as no match.
	 */
	private static boolean hasMacAddress(byte[] encodedMacAddress)
	{
		try
		{
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();

			while (nis.hasMoreElements())
			{
				NetworkInterface ni = nis.nextElement();
				byte[] mac = ni.getHardwareAddress();
				if (Arrays.equals(mac, encodedMacAddress))
				{
					return true;
				}
				if (mac != null && mac.length > 0)
				{
					System.err.println("<=" + ActivationCodes.toHex(mac));
				}
			}
		}
		catch (SocketException e)
		{
			System.err.println("hasMacAddress trace");
			e.printStackTrace();
		}
		System.err.println("Mac failed " + ActivationCodes.toHex(encodedMacAddress));
		return false;
	}

	private static int checkLicense(DecodedKey decoded)
	{
		if (decoded == null)
		{
			return LicenseStatus.licenseInvalid.ordinal();
		}
		int daysLeft =  DateUtil.daysLeft(decoded.date);
		boolean ok = false;
		// The key is bound to the machine by a MAC address or, when it has none, by serial text
		// compared with SerialNumberReader's number; a key with neither fails. This runs before
		// the expiry test, so an expired key for another machine reports the wrong-machine status.
		if (decoded.macAddress != null)
		{
			ok = hasMacAddress(decoded.macAddress);
		}
		else
		if (decoded.serialText != null)
		{
			ok = decoded.serialText.equals(SerialNumberReader.getSerialNumber());
			System.err.println(decoded.serialText + ok);
		}
		if (!ok)
		{
			return LicenseStatus.licenseWrongMacAddress.ordinal();
		}
		// 0 days left is expired, 1 to 30 days gives licenseWillExpire plus the days (12 days
		// gives 18), and more than 30 returns -1, meaning valid.
		if (daysLeft == 0)
		{
			return LicenseStatus.licenseExpired.ordinal();
		}
		if (daysLeft <= 30)
		{
			return LicenseStatus.licenseWillExpire.ordinal() + daysLeft;
		}
		return -1;
	}

	private static void showMessage(Object message)
	{
		if (!GraphicsEnvironment.isHeadless())
		{
			JOptionPane.showMessageDialog(null, message);
		}
		else
		{
			System.err.println(message.toString());
		}
	}

	private static void logMessage(boolean UIEnabled, String messageText)
	{
		if (UIEnabled)
		{
			showMessage(messageText);
		}
		else
		{
			System.err.println(messageText);
		}
	}

	private static void logStatus(boolean UIEnabled, int code)
	{
		logMessage(UIEnabled, getLicenseMessage(code));
	}

	private static int showOptionDialog(Object message, String title, int optionType, int messageType, Icon icon,
										Object[] options, Object initialValue)
	{
		if (!GraphicsEnvironment.isHeadless())
		{
			return JOptionPane.showOptionDialog(null, message, title, optionType, messageType, icon, options, initialValue);
		}
		else
		{
			System.err.println(message.toString());
			// Headless, no choice can be made, so the last option is returned; loadLicense puts
			// its Exit or Continue button last.
			return options.length - 1;
		}
	}

	private static String getPromptText(int code)
	{
		int first = LicenseStatus.licenseWillExpire.ordinal();
		int days = code - first;
		// All near-expiry codes share the last prompt. For code 18, days is 12 and the first line
		// gets " in 12 days." appended; for code 2, days is -4, prompt 2 is used and nothing is
		// appended.
		String[] mlist = promptMessages.get((days >= 0) ? first : code);
		String textMessage = "";
		for (int i = 0; i < mlist.length; i++)
		{
			String s = mlist[i];
			if (i > 0)
			{
				textMessage += "\n";
			}
			textMessage += s;
			if ((i == 0) && (days > 0))
			{
				textMessage += " in " + Integer.toString(days) + " days.";
			}
		}
		return textMessage;
	}

	private static DecodedKey promptActivation(String productName, File licenseFile, boolean UIEnabled, int promptCode)
	{
		DecodedKey decoded = null;
		ActivationDialog d = new ActivationDialog();
		d.setIconImage(ImageResources.findImage(ProductInfo.getDistributionStatic()));
		d.setDisplayText(getPromptText(promptCode));
		d.setLocation(DialogUtils.getCenteredLocation(d));
		// A modal dialog makes setVisible block until it closes, so getCode reads the finished
		// input.
		d.setModal(true);
		d.setVisible(true);
		String licenseCode = d.getCode();
		if (licenseCode != null)
		{
			decoded = ActivationCodes.parseKey(productName, licenseCode);
			int promptCode2 = checkLicense(decoded);
			// A new code that itself fails is reported; a near-expiry result is only a warning,
			// and that code is still saved.
			if (promptCode2 >= 0)
			{
				logStatus(UIEnabled, promptCode2);
				if (promptCode2 < LicenseStatus.licenseWillExpire.ordinal())
				{
					// cannot be ignored
					System.exit(1);
				}
			}
		}
		else
		{
			// A null code means cancel: a blocking status exits, while a near-expiry one returns
			// null so the caller keeps the key it already loaded.
			if (promptCode < LicenseStatus.licenseWillExpire.ordinal())
			{
				System.exit(1);
			}
			else
			{
				return null;
			}
		}
		try
		{
			// The entered text replaces any earlier file content, so the next start reads this
			// code.
			licenseFile.createNewFile();
			FileWriter writer = new FileWriter(licenseFile);
			writer.write(licenseCode);
			writer.close();
			if (!licenseFile.exists())
			{
				logStatus(UIEnabled, LicenseStatus.licenseNotWritten.ordinal());
			}
		}
		catch (IOException ex)
		{
			logStatus(UIEnabled, LicenseStatus.licenseNotWritten.ordinal());
			System.exit(1);
		}
		return decoded;
	}

	private static String showRequestDialog(String productName)
	{
		String serialNumber = SerialNumberReader.getSerialNumber();
		ActivationRequestDialog d = new ActivationRequestDialog(productName);
		d.setRequestCode(serialNumber);
		d.setIconImage(ImageResources.findImage(ProductInfo.getDistributionStatic()));
		d.setLocation(DialogUtils.getCenteredLocation(d));
		d.setModal(true);
		d.setVisible(true);
		// A result of 0 counts as cancel; loadLicense exits on the null returned.
		if (d.getResult() == 0)
		{
			return null;
		}
		return d.getRequestText();
	}

	/**
	 * Get license for a file and verifies if it is valid for today. Also if needed shows UI for retrieving license.
	 * @param UIEnabled indicates whether any UI will be shown to the user.
	 * @param emailArr passed on to the license verification.
	 * @return the features of the decoded license.
	 */
	public static String loadLicense(boolean UIEnabled, String[] emailArr)
	{
		DecodedKey decoded = null;
		// Only product codes NA and NR are handled, each with its own license file name, resolved
		// against the working directory.
		String productName = ProductInfo.isProductCode("NA") ? "affy" :
			ProductInfo.isProductCode("NR") ? "rhs" : null;
		if (productName == null)
		{
			throw new IllegalArgumentException(ProductInfo.getProductNameStatic() + " not supported");
		}
		String licenseFileName = ("affy".equals(productName)) ? "affy_oncoscan_code.bin" :
			"nexus_rhs_code.bin";
		File licenseFile = new File(licenseFileName);
		int promptCode = -1;
		if (licenseFile.exists())
		{
			// The buffer is sized from the file length and filled by a single read; the key and
			// status come from the text read.
			char[] licenseCode = new char[(int)licenseFile.length()];
			try
			{
				FileReader fr = new FileReader(licenseFile);
				fr.read(licenseCode);
				String codeText = new String(licenseCode);
				decoded = ActivationCodes.parseKey(productName, codeText);
				promptCode = checkLicense(decoded);
				fr.close();
			}
			catch (IOException ex)
			{
				logStatus(UIEnabled, LicenseStatus.licenseNotRead.ordinal());
				System.exit(1);
			}
		}
		else
		{
			promptCode = LicenseStatus.licenseMissing.ordinal();
		}
		// if some error need prompting
		if (promptCode >= 0)
		{
			String promptMessage = getLicenseMessage(promptCode);
			// Without UI, any non-negative code, a near-expiry warning included, ends the process
			// after the message is printed.
			if (!UIEnabled)
			{
				System.err.println(promptMessage);
				System.exit(1);
			}
			else
			{
				final String ACTIVATE_NOW = "Activate now";
				final String REQUEST_REACTIVATION = "Request activation key via email";
				final String safeOption = (promptCode < LicenseStatus.licenseWillExpire.ordinal()) ? "Exit" : "Continue";
				String[] options = { ACTIVATE_NOW, REQUEST_REACTIVATION, safeOption };
				int ok = showOptionDialog(promptMessage, "Your program has to be activated because:",
					JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null,
					options, ACTIVATE_NOW);
				// Index 0 is Activate now; if promptActivation returns null, the key read from the
				// file stays in use.
				if (ok == 0)
				{
					DecodedKey decoded2 = promptActivation(productName, licenseFile, UIEnabled, promptCode);
					if (decoded2 != null)
					{
						decoded = decoded2;
					}
				}
				else
				if (ok == 1)
				{
					Exception expt = null;
					String requestText = null;
					try
					{
						// The recipient depends on the product; ampersands, spaces and newlines in
						// the request text are percent-encoded so it fits the mailto query before
						// the desktop mail client gets it.
						String toEmail = "mailto:" + (productName.equals("affy") ?
							"customerservice@examplesoft.example" : "support.au@vendor.example");
						requestText = showRequestDialog(productName);
						if (requestText == null)
						{
							System.exit(1);
						}
						String body = "&body=" + requestText.replace("&", "%26").replace(" ", "%20").replace("\n", "%0A");
						String subject = "?subject=" + (ProductInfo.getProductNameStatic() + " Activation Request").replace(" ", "%20");
						String email = toEmail + subject + body;
						Desktop.getDesktop().mail(new URI(email));
					}
					catch (AppException ex)
					{
						logMessage(UIEnabled, ex.getMessage());
					}
					catch (URISyntaxException | IOException exc)
					{
						expt = exc;
					}
					// When the mail client can't be started, the request text goes to the system
					// clipboard for pasting into a message by hand.
					if (expt != null)
					{
						expt.printStackTrace();
						String failureMessage = "Invoking your email client failed.";
						failureMessage += "\nPlease send email to customerservice@examplesoft.example";
						failureMessage += "\nThe email body already is copied into the clipbord (just paste it).";
						// Place email body in clipboard
						StringSelection selection = new StringSelection(requestText);
						Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, null);
						logMessage(UIEnabled, failureMessage);
					}
					// After an email request the program always exits, whether or not the mail
					// client opened.
					System.exit(1);
				}
				else
				{
					// cannot be ignored
					if (promptCode < LicenseStatus.licenseWillExpire.ordinal())
					{
						// Continue, Exit, or closing the dialog (which returns -1) lands here;
						// only blocking codes exit.
						System.exit(1);
					}
				}
			}
		}
		// verify license validity
		LicenseManager2.verifyLicense(UIEnabled, emailArr, decoded.serialNumber, decoded.date);
		// On each path that reaches here, decoded goes with its serial number and date to
		// LicenseManager2.verifyLicense before its features are returned.
		return decoded.features;
	}
}
