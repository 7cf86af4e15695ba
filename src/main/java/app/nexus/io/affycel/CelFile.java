/*
 * Reads a CEL file through the Fusion CEL reader, copying every cell intensity into a flat float
 * array together with the chip type and grid size, then closes and clears the reader.
 */
package app.nexus.io.affycel;

import affymetrix.fusion.cel.FusionCELData;

import app.util.AppException;

import java.io.File;

public class CelFile {
	
	public final String chipType;
	public final float[] intensities;
	public final int rows, cols;
	
	public CelFile(File celFile) {
		String path = celFile.getAbsolutePath();
		FusionCELData cel = new FusionCELData();
		cel.setFileName(path);
		if(!cel.read()) {
			String msg = cel.getError();
			// A null reader error is replaced by a generic note that the file may be corrupt.
			msg = msg != null ? "\n" + msg : "\nCEL file '" + celFile.getName() + "' may be corrupt.";
			throw new AppException("Unable to read cel file " + path + msg);
		}
		chipType = cel.getChipType();
		intensities = new float[cel.getCells()];
		// Failures while fetching intensities are rethrown as AppException carrying the reader's
		// error text.
		try {for(int i = 0; i < intensities.length; ++i) 
			intensities[i] = cel.getIntensity(i);
		} catch(Exception e) {
			String msg = cel.getError();
			throw new AppException(e, "Unable to read cel file :" + path + (msg != null ? "\n"+msg : ""));
		}
		rows = cel.getRows();
		cols= cel.getCols();
		cel.close();
		cel.clear();
	}

	/**
	 * Returns cols*col + row; with cols 10, row 3 and col 2 this gives 23.
	 */
	public int index(int row, int col) {
		return cols*col + row;
	}
	
	public double intensityAt(int row, int col) {
		return intensities[index(row, col)];
	}
	
	public static void main(String[] args) {
		File celFile = new File(args[0]);
		CelFile r = new CelFile(celFile);
		System.out.println("chip type = " + r.chipType);
	}

}
