/*
 * Describes the expression-result format whose files end in ".aed". It reports that extension,
 * derives one sample name from a matching file name, and supplies an AedExpResults writer for
 * processing.
 */
package bd.nexus.settings.expresults;

import app.nexus.process.expresults.AedExpResults;
import app.nexus.process.expresults.ExpResultWriter;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class AffymetrixHtaAedResultType extends ExpResultType {
    public static final String NAME = "Affymetrix HTA AED";
    public static final String EXTENSION = ".aed";

    public AffymetrixHtaAedResultType() { super(NAME); }

    @Override
    public String getExtension() { return EXTENSION; }

    @Override
    public List<String> getSampleNames(File file) {
        // For "tumor.aed" this returns ["tumor"]. Any other name gives an empty list, including
        // "tumor.AED", because endsWith is case-sensitive.
        String fileName = file.getName();
        return fileName.endsWith(EXTENSION) ?
                Collections.singletonList(fileName.substring(0, fileName.length() - EXTENSION.length())) :
                Collections.emptyList();
    }

    @Override
    public ExpResultWriter getProcess() { return new AedExpResults(); }
}
