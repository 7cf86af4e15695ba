/*
 * Picks a reader by operating system: Windows parses wmic output, macOS parses ioreg output, and
 * any other system reads the first non-empty DMI file under /sys. Commands go through run, which
 * collects trimmed output lines and absorbs launch failures. Each reader therefore returns null
 * rather than throwing when nothing is found. getSerialNumber turns null or empty into an
 * AppException, and otherwise caches the value in a static field for the life of the process.
 */
package app.framework.license;

import app.util.AppException;
import app.util.OsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the hardware serial number of this computer, which identifies it in activation
 * requests and which an activation code issued for a serial number must match.
 */
public class SerialNumberReader {

	/**
	 * Tried in order. The first readable file with non-blank text wins, so the product UUID is
	 * used only when both serial files fail.
	 */
	private static final String[] LINUX_FILES = {
		"/sys/class/dmi/id/product_serial",
		"/sys/class/dmi/id/board_serial",
		"/sys/class/dmi/id/product_uuid"
	};

	private static String serialNumber;

	/**
	 * Read once and kept. Throws AppException when the computer reports no serial number.
	 */
	public static synchronized String getSerialNumber() {
		// A failed read is not cached, so each later call tries again. Synchronization lets one
		// thread read while a second waits and then finds the cached value.
		if (serialNumber == null) {
			String result;
			if (OsUtils.isWindows()) {
				result = readWindows();
			} else if (OsUtils.isMac()) {
				result = readMac();
			} else {
				result = readLinux();
			}
			if (result == null || result.isEmpty()) {
				throw new AppException("The serial number of this computer cannot be read.");
			}
			serialNumber = result;
		}
		return serialNumber;
	}

	private static String readWindows() {
		// The first line is the column header "SerialNumber".
		for (String line : run("wmic", "bios", "get", "serialnumber")) {
			// Blank lines and the header are skipped, and the first other line is taken as it is.
			if (!line.isEmpty() && !line.equalsIgnoreCase("SerialNumber")) {
				return line;
			}
		}
		return null;
	}

	private static String readMac() {
		// The line reads: "IOPlatformSerialNumber" = "C02XXXXXXXXX"
		for (String line : run("ioreg", "-c", "IOPlatformExpertDevice", "-d", "2")) {
			if (line.contains("IOPlatformSerialNumber")) {
				// Takes the text between the last two quotes on the line, which is the value after
				// the equals sign rather than the quoted key before it.
				int end = line.lastIndexOf('"');
				int start = line.lastIndexOf('"', end - 1);
				// A line with fewer than two quotes fails this test, and the search goes on to
				// later lines.
				if (start >= 0 && end > start) {
					return line.substring(start + 1, end).trim();
				}
			}
		}
		return null;
	}

	private static String readLinux() {
		for (String name : LINUX_FILES) {
			File file = new File(name);
			if (file.canRead()) {
				try {
					// Trimmed so a trailing newline in the file does not become part of the
					// serial.
					String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim();
					if (!text.isEmpty()) {
						return text;
					}
				} catch (IOException e) {
					// A read error moves on to the next file instead of failing.
					System.err.println("Cannot read " + name + ": " + e.getMessage());
				}
			}
		}
		return null;
	}

	/**
	 * The trimmed output lines of the command; none when it cannot be run.
	 */
	private static List<String> run(String... command) {
		List<String> lines = new ArrayList<String>();
		try {
			// Standard error is merged into the output, so error text from the command also comes
			// back as lines for the reader to filter out.
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					lines.add(line.trim());
				}
			} finally {
				// All output is read before waitFor, so the process cannot stall on a full pipe.
				reader.close();
			}
			process.waitFor();
		} catch (IOException e) {
			System.err.println("Cannot run " + command[0] + ": " + e.getMessage());
		} catch (InterruptedException e) {
			// Restores the interrupt flag; the lines read so far are still returned.
			Thread.currentThread().interrupt();
		}
		return lines;
	}
}
