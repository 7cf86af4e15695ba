/*
 * Turns a CHP file into three parallel arrays: probe set names, signal values, and one string per
 * signal. The constructor registers three reader kinds. readData reads the file generically, tries
 * each typed view in turn, and hands the first match to a SignalSource. The PSI file given
 * alongside supplies the names, but only for the legacy format.
 */
package bd.bratetix.io.affy;

import affymetrix.fusion.chp.FusionCHPData;
import affymetrix.fusion.chp.FusionCHPDataReg;
import affymetrix.fusion.chp.FusionCHPLegacyData;
import affymetrix.fusion.chp.FusionCHPQuantificationData;
import affymetrix.fusion.chp.FusionCHPQuantificationDetectionData;
import affymetrix.fusion.psi.FusionPSIData;

import app.util.AppException;
import app.util.Pair;
import app.util.Triple;

import java.io.File;

/** Reads signal data and probeset names from CHP and PSI files */
public class CHPFileReader {
	private File file;
	private File psiFile;
	
	/**
	 * Creates an instance to read data from the give files
	 * @param file CHP file to read
	 * @param psiFile PSI file to match
	 */
	public CHPFileReader(File file, File psiFile) {
		this.file = file;
		this.psiFile = psiFile;
		
		// These registrations are made here, ahead of readData, so that its generic read can
		// produce the three kinds tried there.
		FusionCHPLegacyData.registerReader();
		FusionCHPQuantificationData.registerReader();
		FusionCHPQuantificationDetectionData.registerReader();
	}
	
	/**
	 * Reads data from the file given to the constructor.
	 */
	public Triple<String[], double[], String[]> readData() {
		FusionCHPData base = FusionCHPDataReg.read(file.toString());
		if (base == null)
			throw new AppException("Failed to read CHP file "+ file.getName());

		// The PSI file is read before the format is known. An unreadable PSI file therefore fails
		// the call even for the quantification formats, which never use these names.
		String[] psNames = readProbeSetNames();
		
		FusionCHPLegacyData legacy;
		FusionCHPQuantificationData quantitation;
		FusionCHPQuantificationDetectionData quantificationDetection;
		
		// fromBase yields null when the data is not of that kind, so the branches are tried in
		// order and the first non-null view wins.
		if ((legacy = FusionCHPLegacyData.fromBase(base)) != null) {// legacy CHP data
			int format = legacy.getHeader().getAssayType();
			SignalSource src = createSource(format, legacy);
			Pair<double[], String[]> signals = src.readSignals();
			// Legacy results carry only signals and detection strings. The PSI names are paired
			// with them by position, and the lengths are not compared.
			return Triple.of(psNames, signals.first, signals.second);
			
		} else if ((quantitation = FusionCHPQuantificationData.fromBase(base)) != null) {
			Pair<double[], String[]> signals = new QuantificationSource(quantitation).readSignals(); 
			// Here names come from the entries themselves, and the third array is all nulls of
			// matching length; for example, 500 entries give 500 null strings.
			return Triple.of(signals.second, signals.first, new String[signals.first.length]);
			
		} else if ((quantificationDetection = FusionCHPQuantificationDetectionData.fromBase(base)) != null) {
			Pair<double[], String[]> signals = new QuantificationDetectionSource(quantificationDetection).readSignals();
			return Triple.of(signals.second, signals.first, new String[signals.first.length]);
			
		} else
			throw new AppException("Unsupported CHP file format");
	}
	
	private String[] readProbeSetNames() {
		FusionPSIData psi = new FusionPSIData();
		psi.setFileName(psiFile.getPath());
		if (!psi.read())
			throw new AppException("Failed to read PSI file " + psiFile.getName());

		int numNames = psi.getProbeSetCount();
		String[] names = new String[numNames];
		for (int i = 0; i < numNames; i++)
			names[i] = psi.getProbeSetName(i);
		return names;
	}
	
	/**
	 * Only assay type 0 yields a source. Types 1 and 2, type 3, and any other value each throw
	 * with their own message.
	 */
	private SignalSource createSource(int assayType, FusionCHPLegacyData legacy) {
		// assay types: 0 expression, 1 and 2 resequencing, 3 universal
		switch (assayType) {
		case 0:
			return new LegacyExpressionSource(legacy);
		case 1:
		case 2:
			throw new AppException("Cannot parse CHP file of a resequencing assay type.");
		case 3:
			throw new AppException("Cannot parse CHP file of an universal assay type.");
		default:
			throw new AppException("Cannot parse CHP file of an unknown assay type.");
		}
	}
}
