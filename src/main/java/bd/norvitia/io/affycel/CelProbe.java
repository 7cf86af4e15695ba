/*
 * Loads probe records, each with a probe set, a sequence and x and y positions, from a text file
 * whose first line names the columns. Column positions are found once from the lowercased header,
 * then each later line becomes one immutable CelProbe. The estimator uses x and y to read a
 * probe's cell and the cell below it from a CEL intensity grid.
 */
package bd.norvitia.io.affycel;

import app.io.TextColumns;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CelProbe {

	private CelProbe(String aProbeSetId, String aProbeSequence, int aProbeX,
			int aProbeY) {
		super();
		probeSetId = aProbeSetId;
		probeSequence = aProbeSequence;
		probeX = aProbeX;
		probeY = aProbeY;
	}

	public final String probeSetId;
	public final String probeSequence;
	public final int probeX;
	public final int probeY;
	
	public static List<CelProbe> readProbes(File probeFile) {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(probeFile));
			
			// Only the header is lowercased, so column names match regardless of case while data
			// values keep theirs.
			String headerLine = reader.readLine().toLowerCase();
			int psColumn = TextColumns.columnIndex(headerLine, "probe set id");
			// Files without a "probe set id" column fall back to "probe set name".
			if (psColumn < 0) {
				psColumn = TextColumns.columnIndex(headerLine, "probe set name");
			}
			int seqColumn = TextColumns.columnIndex(headerLine, "probe sequence");
			int xColumn =  TextColumns.columnIndex(headerLine, "probe x");
			int yColumn =  TextColumns.columnIndex(headerLine, "probe y");
			
			List<CelProbe> probes = new ArrayList<CelProbe>();
			
			String currentLine = reader.readLine();
			
			while (currentLine != null) {
				// Every line after the header is parsed; a non-integer x or y throws
				// NumberFormatException.
				CelProbe p = new CelProbe(new String(TextColumns.valueAt(currentLine, psColumn)),
						new String(TextColumns.valueAt(currentLine, seqColumn)),
						Integer.parseInt(TextColumns.valueAt(currentLine, xColumn)),
						Integer.parseInt(TextColumns.valueAt(currentLine, yColumn)));
				probes.add(p);
				currentLine = reader.readLine();
			}
			
			return probes;
			
		} catch (IOException e) {
			// I/O failures are rethrown unchecked, so callers need no throws clause.
			throw new RuntimeException(e);
		} 

	}
	
	public static void main(String args[]) {
		List<CelProbe> probes = CelProbe.readProbes(new File(args[0]));
		System.err.println("count : " + probes.size());
	}
}
