/*
 * Turns files of several formats into FileSpec entries for new samples. One instance keeps a
 * running list of specs and sample names across all its import calls. Each import method derives
 * sample ids from the files, skips ids the project already holds, and records the name and spec.
 * It then calls onSampleLoaded so the subclass can react to each accepted sample. The Illumina and
 * region imports return a message naming the files that could not be read; the other imports
 * report nothing.
 */
package bd.nexus.ui.loader;

import app.io.RecordReader;
import app.bratetix.FileSpec;
import nexus.data.Project;
import app.nexus.io.IlluminaFinalReportReader;
import bd.nexus.settings.affy.AffyMipSettings;
import bd.nexus.settings.affy.OncoScanSettings;
import bd.nexus.settings.custom.CustomDataType;
import app.ui.FileDialogs;
import app.util.AppException;
import app.util.ColumnAndSamples;
import app.util.FileParseException;
import app.util.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Support procedures to import data from files into projects and create new samples and proper file spec.
 */
abstract class SampleImporter
{
    private static final String SAMPLE_NAME_COLUMN = "Sample Name";
    private static final String SAMPLE_ID_COLUMN = "Sample ID";

    /**
     * Grows with every sample accepted by any import method and is not cleared here.
     */
    private ArrayList<FileSpec> specs;
    /**
     * The Affymetrix, region and custom imports use this to skip an id this importer already
     * accepted. The Illumina, genotype and base-name imports check only the project.
     */
    private ArrayList<String> loadedNames;
    private Project project;

    SampleImporter(Project project) {
        this.project = project;
        loadedNames = new ArrayList<String>();
        specs = new ArrayList<FileSpec>();
    }

    /**
     * This method is called every time the sample is loaded
     * @param sampleId
     * @param spec
     */
    abstract void onSampleLoaded(String sampleId, FileSpec spec);

    /**
     * Returns an empty string when every file parsed. Otherwise it returns one paragraph per error
     * kind, each listing the file names joined by ", ".
     */
    public String importIlluminaReports(File[] files, String processingType) {
        String msg = "";
        ArrayList<String> fileFormatError = new ArrayList<String>();
        ArrayList<String> columnFormatError = new ArrayList<String>();
        ArrayList<String> columnOrderError = new ArrayList<String>();

        for (File file : files) {
            try {
                ColumnAndSamples<String, List<String>> result = readSampleColumn(file);
                String column = result.first;
                for (String sid : result.second) {
                    // Only the project is consulted, so an id that appears in two files is added
                    // once per file.
                    if (project.getTypedSample(sid) == null) {
                        loadedNames.add(sid);
                        Map<String, String> fileMap = new HashMap<String, String>();
                        fileMap.put(SAMPLE_NAME_COLUMN, sid);
                        fileMap.put("File", file.getPath());
                        // Records which column held the id; for example, a report with a Sample ID
                        // column gets the key "File Sample ID".
                        fileMap.put("File " + column, sid);
                        FileSpec spec = new FileSpec(sid, new HashMap<String, String>(), processingType,
                                new HashMap<String, String>(), fileMap, new HashMap<String, String>());
                        specs.add(spec);
                        onSampleLoaded(sid, spec);
                    }
                }
            } catch (FileParseException fpe) {
                if (fpe.getMessage().startsWith("FileFormatException:"))
                    fileFormatError.add(fpe.getMessage().split(":")[1]);
                else if (fpe.getMessage().startsWith("ColumnFormatException:"))
                    columnFormatError.add(fpe.getMessage().split(":")[1]);
                else if (fpe.getMessage().startsWith("ColumnOrderException:"))
                    columnOrderError.add(fpe.getMessage().split(":")[1]);
            }
        }

        if (!fileFormatError.isEmpty()) {
            msg += "Following files are not illumina final report files.\n" +
                    TextUtil.joinObjects(fileFormatError, ", ") + "\n\n";
        }
        if (!columnFormatError.isEmpty()) {
            msg += "Following files are not in the expected Illumina format.\n" +
                    "One of columns " + SAMPLE_ID_COLUMN + " or " + SAMPLE_NAME_COLUMN + " should be there.\n" +
                    TextUtil.joinObjects(columnFormatError, ", ") + "\n\n";
        }
        if (!columnOrderError.isEmpty()) {
            msg += "Following files are not in the expected Illumina format. Not ordered by " +
                   SAMPLE_ID_COLUMN + " or " + SAMPLE_NAME_COLUMN + ".\n" +
                   TextUtil.joinObjects(columnOrderError, ", ");
        }

        return msg;
    }

    /**
     * Returns the chosen id column and the distinct sample ids in the order they first appear.
     * Throws FileParseException with a prefixed message in three cases: the file cannot be opened
     * as a final report, it lacks both id columns, or one sample's rows are split apart.
     */
    private static ColumnAndSamples<String, List<String>> readSampleColumn (File ff)
            throws FileParseException
    {
        LinkedHashSet<String> sampleSet = new LinkedHashSet<String>();
        IlluminaFinalReportReader freader = null;
        try {
            freader = new IlluminaFinalReportReader(ff);
        } catch (AppException e) {
            throw new FileParseException("FileFormatException:" + ff.getName());
        }
        final String sampleColumn;
        Set<String> columns = freader.getHeaders();
        // Sample ID is preferred when both columns exist.
        if (columns.contains(SAMPLE_ID_COLUMN))
            sampleColumn = SAMPLE_ID_COLUMN;
        else if (columns.contains(SAMPLE_NAME_COLUMN))
            sampleColumn = SAMPLE_NAME_COLUMN;
        else
            throw new FileParseException("ColumnFormatException:" + ff.getName());
        String lastParsedSid = null;
        for (Map row : freader) {
            String curSid = ((String) row.get(sampleColumn)).trim();
            // Blank ids are skipped without resetting lastParsedSid, so a blank row inside a
            // sample's block does not split it.
            if ("".equals(curSid))
                continue;
            // Each sample's rows must be contiguous. For ids A, A, B, A, the fourth row differs
            // from B and A is already in the set, so ColumnOrderException is thrown; A, A, B, B
            // yields [A, B].
            if (lastParsedSid != null && !lastParsedSid.equals(curSid)) {
                if (sampleSet.contains(curSid))
                    throw new FileParseException("ColumnOrderException:" + ff.getName());
            }
            if (lastParsedSid == null || !lastParsedSid.equals(curSid)) {
                sampleSet.add(curSid);
                lastParsedSid = curSid;
            }
        }
        return ColumnAndSamples.of(sampleColumn, new ArrayList<String>(sampleSet));
    }

    public void importAffyFiles(File[] files, String processingType)
    {
        for (File f : files) {
            String type = FileDialogs.getBaseName(f.getName());
            // Files whose base name ends with "_Assays" are skipped entirely.
            if (type.endsWith("_Assays"))  // assays files are skipped
                continue;

            List<FileSpec> fileSpecs = AffyMipSettings.collectCopyNumberSamples(new RecordReader(f), f.getPath(),
                    processingType);

            int numSamples = 0;  // loaded samples
            for (FileSpec spec : fileSpecs) {
                String sampleId = spec.name;
                // A sample is skipped when this importer already accepted it or the project
                // already holds it.
                if (!loadedNames.contains(sampleId) && project.getTypedSample(sampleId) == null) {
                    numSamples++;
                    loadedNames.add(sampleId);
                    specs.add(spec);

                    onSampleLoaded(sampleId, spec);
                }
            }
        }
    }

    /**
     * Returns the errors of the archives that could not be read, or an empty string when every
     * archive was read; the samples of the other archives are still added.
     */
    public String importRegionFiles(File[] files, OncoScanSettings rsets)
    {
        String msg = "";
        for (File f : files) {
            String ext = FileDialogs.getExtension(f.getName());
            // Only archives whose extension ends with "cbzip", in any letter case, are read; other
            // files are ignored without a message.
            if (ext.toLowerCase().endsWith("cbzip")) {
                // This local list shadows the field, which is why accepted specs are added through
                // this.specs.
                List<FileSpec> specs;
                try {
                    specs = rsets.readFile(f);
                } catch (AppException e) {
                    // A failed archive adds its error detail followed by a blank line, and the
                    // loop moves on to the next file.
                    msg += e.getDetail() + "\n\n";
                    continue;
                }
                if (specs!=null && !specs.isEmpty()) {
                    for (FileSpec spec : specs) {
                        String sid = spec.name;
                        if (!loadedNames.contains(sid) && project.getTypedSample(sid)==null) {
                            loadedNames.add(sid);
                            this.specs.add(spec);

                            onSampleLoaded(sid, spec);
                        }
                    }
                }
            }
        }
        return msg;
    }

    public void importCustomFiles (File[] files, CustomDataType cType, String probeType)
    {
        for (File f : files) {
            List<FileSpec> specs = cType.readRecords(f);
            for (FileSpec spec : specs) {
                String sid = spec.name;
                if (!loadedNames.contains(sid) && project.getTypedSample(sid)==null) {
                    // The probe type is written into the fileMap only for accepted samples. A null
                    // probe type leaves the map as the reader built it.
                    if (probeType!=null)
                        spec.fileMap.put("Probe Type", probeType);
                    loadedNames.add(sid);
                    this.specs.add(spec);

                    onSampleLoaded(sid, spec);
                }
            }
        }
    }

    public void importGenotypeFiles(File[] files, String processingType, String refGenotype)
    {
        for (File gtFile : files) {
            // The file's base name serves as both the sample id and its Sample Name, and only the
            // project is checked for an existing sample.
            String fileName = FileDialogs.getBaseName(gtFile.getName());
            if (project.getTypedSample(fileName) == null) {
                loadedNames.add(fileName);
                Map<String, String> fileMap = new HashMap<String, String>();
                fileMap.put("Sample Name", fileName);
                fileMap.put("File", gtFile.getPath());
                // The reference genotype is stored exactly as passed, so every accepted file in
                // one call shares the same value.
                fileMap.put("ReferenceGenotype", refGenotype);
                FileSpec spec = new FileSpec(fileName, new HashMap<String, String>(), processingType,
                        new HashMap<String, String>(), fileMap, new HashMap<String, String>());
                specs.add(spec);

                onSampleLoaded(fileName, spec);
            }
        }
    }

    public void importBaseNameFiles(File[] files, String processingType)
    {
        for (File f : files) {
            // Works like importGenotypeFiles without a reference genotype: the base name becomes
            // the id and the path goes under "File".
            String sid = FileDialogs.getBaseName(f.getName());
            if (project.getTypedSample(sid)==null) {
                loadedNames.add(sid);
                Map<String ,String> fileMap = new HashMap<String, String>();
                fileMap.put ("Sample Name", sid);
                fileMap.put("File", f.getPath());
                FileSpec spec = new FileSpec(sid, new HashMap<String, String>(), processingType, 
                                                                new HashMap<String, String>(), fileMap, new HashMap<String, String>());
                specs.add( spec );

                onSampleLoaded(sid, spec);
            }
        }
    }
}
