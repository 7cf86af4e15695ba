/*
 * Reads a CEL intensity file and a CDF layout file, and prints summary statistics to standard
 * output. analyze first averages every cell intensity in the CEL file, then reads the CDF header
 * and walks each probe set, its groups and their cells, looking up each cell's intensity in the
 * CEL data by its x and y coordinates. The CEL file must read successfully before the CDF is
 * opened, and either read failure logs a message and returns early. Per-probe-set averages are
 * printed only for sets whose name starts with CN, and the run ends with counts of probe sets,
 * groups and probes.
 */
package app.client.analysis.cel;

import affymetrix.fusion.cdf.FusionCDFData;
import affymetrix.fusion.cdf.FusionCDFProbeGroupInformation;
import affymetrix.fusion.cdf.FusionCDFProbeInformation;
import affymetrix.fusion.cdf.FusionCDFProbeSetInformation;
import affymetrix.fusion.cel.FusionCELData;

import java.io.File;

public class CelIntensityReader {

	private static boolean loggingEnabled;

	public void analyze(String celFile, String cdfFile) {
		try {
			FusionCELData cel = new FusionCELData();
			cel.setFileName(celFile);

			if (!cel.read()) {
				log("Failed to read the CEL file.");
				return;
			}

			// Running double sum over every cell, divided by the cell count below. Zero cells gives
			// 0/0, which is NaN.
			double avg = 0;

			int totalCells = cel.getCells();
			
			for (int i = 0; i < totalCells; i++) {
				avg += cel.getIntensity(i);
			}

			avg /= (float) totalCells;

			log("The average intensity is " + avg);

			FusionCDFData cdf = new FusionCDFData();
			cdf.setFileName(cdfFile);

			if (!cdf.read()) {
					log("Failed to read the CDF file.\n" + cdf.getError());
					return;
			}

			int probeSets = cdf.getHeader().getNumProbeSets();
			int rows = cdf.getHeader().getRows();
			int cols = cdf.getHeader().getCols();
			
			log("Rows " + rows);
			log("Cols " + cols);
			log("Total " + rows * cols);

			int probeCount = 0;
			int groupCount = 0;
			
			// avg is reused for each probe set: it is reset to zero, summed over every cell of
			// every group in the set, then divided by the set's cell count.
			for (int i = 0; i < probeSets; i++) {

				avg = 0;

				FusionCDFProbeSetInformation ps = new FusionCDFProbeSetInformation();
				cdf.getProbeSetInformation(i, ps);

				int groups = ps.getNumGroups();
				
				for (int j = 0; j < groups; j++) {

					groupCount ++;
					
					FusionCDFProbeGroupInformation ci = new FusionCDFProbeGroupInformation();
					ps.getGroup(j, ci);

					int totals = ci.getNumCells();
					
					for (int k = 0; k < totals; k++) {

						FusionCDFProbeInformation pi = new FusionCDFProbeInformation();
						ci.getCell(k, pi);
						
						avg += cel.getIntensity(pi.getX(), pi.getY());

						
					}

					// probeCount grows by each group's cell count, so at the end it equals the
					// number of cells visited by the inner loop.
					probeCount += totals;
					
				}
				
				avg /= ps.getNumCells();
				
				if (cdf.getProbeSetName(i).startsWith("CN")) {
					log("The average intensity for probeset " + cdf.getProbeSetName(i) + " is " + avg);
				}
			}
			
			
			log("probe Set count = " + probeSets);
			log("group count = " + groupCount);
			log("probe count = " + probeCount);
			
		} catch (Exception ex) {
			log("Analysis failed: " + ex);
			ex.printStackTrace();
		}

	}

	private static void log(Object message) {
		System.out.println("AffyCellFileReader: " + message);
	}

	public static void main(String[] args) {

		File rootFolder = new File("/home/user/Desktop");
		
		File celFile = new File(rootFolder, "NA06985_GW6_C.CEL");
		File cdfFile = new File(rootFolder, "GenomeWideSNP_6.cdf");
		
		CelIntensityReader reader = new CelIntensityReader();
		
		reader.analyze(celFile.getPath(), cdfFile.getPath());
		
	}

}
