/*
 * Holds the shared captions and messages for the options screens. The HTML captions use a line
 * break so that each two-word title is split over two lines.
 */
package nexus.ui.options;

import java.awt.Color;

public class OptionsLabels {
    public static final String aggregateLabel="<html>Aggregate<br>Defaults</html>";
    public static final String trackSelectionLabel="<html>Track<br>Selection</html>";
    public static final String filterDataLabel="<html>Filter<br>Data</html>";
    public static final String methylationLabel="<html>Methylation<br>Parameters</html>";
    public static final String analysisLabel="<html>Analysis<br>Options</html>";
    public static final String databaseLabel="<html>Database <br> Options</html>";
    public static final String factorLabel="<html>Factor<br>Options</html>";
    public static final String displayLabel="<html>Display<br>Options</html>";
    public static final String dataFolderLabel="<html>Data<br>Folder</html>";
    public static final String enrichmentLabel="<html>Enrichment<br>Sets</html>";
    public static final String noProjectMessage="A project must be open to modify track selections.";
    /**
     * Unlike the strings, this field is not final, so any code can replace the shared color.
     */
    public static Color highlightColor=new Color(213, 213, 255);
}
