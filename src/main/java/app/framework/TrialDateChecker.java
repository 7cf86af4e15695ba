package app.framework;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.Date;

public class TrialDateChecker {

	// trick with file dates
	public static boolean checkAndStampFile(File dateFile) {

		if (!dateFile.exists()) {
			try {
				if (dateFile.createNewFile()) {
					// write the current time to the new file
					PrintWriter pw = new PrintWriter(new FileWriter(dateFile, false));
					pw.print(new Date().getTime() - 1);
					pw.close();
				} else {
					// we won't continue
					return false;
				}
			} catch (IOException e) {
				// some reason file creation failed
				e.printStackTrace();
				return false;
			}
		}
		// read date from file
		try {
			LineNumberReader r = new LineNumberReader(new FileReader(dateFile));
			// An empty file yields a null line, which parseLong rejects with
			// NumberFormatException, so the check fails.
			String time = r.readLine();
			r.close();
			Date checkDate = null;
			try {
				 checkDate = new Date(Long.parseLong(time));
			} catch (NumberFormatException nfe) {
				System.err.println("Invalid date format: " + time);
				return false;
			}
			Date today = new Date();
			if (checkDate.after(today)) {
				// stored date lies in the future
				System.out.println("WRONG DATE!");
				return false;
			} else {
				// write today's date
				PrintWriter pw = new PrintWriter(new FileWriter(dateFile, false));
				pw.print(new Date().getTime() - 1);
				pw.close();
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
