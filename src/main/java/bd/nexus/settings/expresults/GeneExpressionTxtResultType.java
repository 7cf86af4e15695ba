/*
 * Describes the plain-text gene-expression result format: the ".txt" extension, one sample name
 * per matching file, and a GeneExpressionTxt writer.
 */
package bd.nexus.settings.expresults;

import app.nexus.process.expresults.ExpResultWriter;
import app.nexus.process.expresults.GeneExpressionTxt;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class GeneExpressionTxtResultType extends ExpResultType{

    public static final String NAME = "Gene Expression TXT";
    public static final String EXTENSION = ".txt";

    public GeneExpressionTxtResultType() {
        super(NAME);
    }

    @Override
    public String getExtension() {
        return EXTENSION;
    }

    @Override
    public List<String> getSampleNames(File file) {
        // For "liver.txt" the list is ["liver"]. Names that do not end in ".txt", including
        // "liver.TXT", give an empty list.
        String fileName = file.getName();
        return fileName.endsWith(EXTENSION) ? Collections.singletonList(fileName.substring(0, fileName.length() - EXTENSION.length())) : Collections.emptyList();
    }

    @Override
    public ExpResultWriter getProcess() {
        return new GeneExpressionTxt();
    }
}
