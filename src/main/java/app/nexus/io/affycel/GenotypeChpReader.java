/*
 * Reads a CHP file into two parallel arrays, probe-set names and allele call bytes, where entry i
 * of one matches entry i of the other. The constructor does all the work. A file that yields
 * multi-data is read entry by entry, with names and calls taken from the file. Any other readable
 * file is treated as legacy: names come from the CDF by position, and each call must be one of
 * four known codes. Both readers are registered at class load so the registry can recognise either
 * format.
 */
package app.nexus.io.affycel;

import affymetrix.calvin.data.CHPMultiDataData;
import affymetrix.calvin.data.ProbeSetMultiDataGenotypeData;
import affymetrix.calvin.exception.UnsignedOutOfLimitsException;
import affymetrix.calvin.parameter.ParameterNameValue;
import affymetrix.fusion.chp.FusionCHPData;
import affymetrix.fusion.chp.FusionCHPDataReg;
import affymetrix.fusion.chp.FusionCHPLegacyData;
import affymetrix.fusion.chp.FusionCHPMultiDataData;
import affymetrix.fusion.chp.FusionGenotypeProbeSetResults;

import app.util.AppException;
import app.util.Pair;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class GenotypeChpReader {

    static {
        // registers the parsers for affymetrix formats
        FusionCHPMultiDataData.registerReader();
        // also for legacy CHP files
        FusionCHPLegacyData.registerReader();

    }
    // allele call codes
    public static final byte CALL_CODE_6 = 6;
    public static final byte CALL_CODE_8 = 8;
    public static final byte CALL_CODE_7 = 7;
    public static final byte CALL_CODE_11 = 11;
    /**
     * Same length as alleleCalls; index i names the probe set whose call is alleleCalls[i].
     */
    public final String[] probeSetNames;
    public final byte[] alleleCalls;

    public GenotypeChpReader(File chpFile, CdfFile cdf) {
        // Missing files, and files no registered reader accepts, are reported as AppException.
        if (!chpFile.exists()) {
            throw new AppException("file " + chpFile.getPath() + " does not exist");
        }

        FusionCHPData base_data = FusionCHPDataReg.read(chpFile.getPath());
        if (base_data == null) {
            throw new AppException("File " + chpFile.getName() + " is not a valid CHP file.");
        }

        FusionCHPMultiDataData multi_data = FusionCHPMultiDataData.fromBase(base_data);



        Pair<String[], byte[]> result = null;
        // A null from fromBase sends the file down the legacy path.
        if (multi_data != null) {
            result = readGenotypeEntries(multi_data);
        } else {
            FusionCHPLegacyData legacy_data = FusionCHPLegacyData.fromBase(base_data);
            result = readLegacyGenotypes(legacy_data, cdf);
        }
        probeSetNames = result.first;
        alleleCalls = result.second;


    }

    private static Pair<String[], byte[]> readLegacyGenotypes(FusionCHPLegacyData legacy_data, CdfFile cdf) {

        int num_probe_sets = legacy_data.getHeader().getNumProbeSets();
        // Legacy entries carry no names, so names are taken from the CDF by index. A count
        // mismatch would misalign names and calls, so the read stops here with an unchecked
        // exception.
        if (cdf.probeSetNames.size() != num_probe_sets) {
            throw new RuntimeException("CHP CDF mismatch");
        }
        String[] probeSetNames = new String[num_probe_sets];
        byte[] alleleCalls = new byte[num_probe_sets];
        // One results object is refilled on each iteration rather than allocated per probe set.
        FusionGenotypeProbeSetResults results = new FusionGenotypeProbeSetResults();
        try {
            for (int i = 0; i < num_probe_sets; i++) {
                legacy_data.getGenotypingResults(i, results);
                probeSetNames[i] = cdf.probeSetNames.get(i);
                // Only codes 6, 7, 8 and 11 are kept. Any other code throws
                // IllegalArgumentException, which neither catch below handles, so it reaches the
                // caller unwrapped.
                switch (results.getAlleleCall()) {
                    case 6:
                        alleleCalls[i] = CALL_CODE_6;
                        break;
                    case 7:
                        alleleCalls[i] = CALL_CODE_7;
                        break;
                    case 8:
                        alleleCalls[i] = CALL_CODE_8;
                        break;
                    case 11:
                        alleleCalls[i] = CALL_CODE_11;
                        break;
                    default:
                        throw new IllegalArgumentException();
                }


            }
        }
        catch (UnsignedOutOfLimitsException e) {
            // Checked read errors are rethrown as AppException naming the file.
            throw new AppException(e, "Error parsing file " + legacy_data.getFileName());
        }
        catch (IOException e) {
            throw new AppException(e, "Error parsing file " + legacy_data.getFileName());
        }

        return Pair.of(probeSetNames, alleleCalls);
    }

    private static Pair<String[], byte[]> readGenotypeEntries(FusionCHPMultiDataData multi_data) {


        int num_genotype_entries = multi_data.getEntryCount(CHPMultiDataData.MultiDataType.GenotypeMultiDataType);
        // data for probesets
        String[] probeSetNames = new String[num_genotype_entries];
        byte[] alleleCalls = new byte[num_genotype_entries];
        try {
            for (int i = 0; i < num_genotype_entries; i++) {

                ProbeSetMultiDataGenotypeData genotype_entry = null;


                genotype_entry = multi_data.getGenotypeEntry(CHPMultiDataData.MultiDataType.GenotypeMultiDataType, i);

                List metrics = genotype_entry.getMetrics();
                probeSetNames[i] = genotype_entry.getName();
                // The call byte is copied as stored, without the code check used on the legacy
                // path.
                alleleCalls[i] = genotype_entry.getCall();

                for (Object metric : metrics) {
                    ParameterNameValue metrpnv = (ParameterNameValue) metric;
                    metrpnv.getName();
                    metrpnv.getParameterType();
                }

            }
        } catch (UnsignedOutOfLimitsException e) {
            throw new AppException(e, "Error parsing file " + multi_data.getFileName());
        } catch (IOException e) {
            throw new AppException(e, "Error parsing file " + multi_data.getFileName());
        }
        return Pair.of(probeSetNames, alleleCalls);
    }
}
