/*
 * Opens an Illumina final report as a table, using a comma separator for names ending in .csv and
 * a tab otherwise. The header section before the [Data] marker is scanned for the Num SNPs count,
 * and the line right after the marker becomes the column index. getNumSnps returns that count, or
 * -1 when it was absent or not an integer.
 */
package app.nexus.io;

import app.bratetix.io.TableReader;
import app.util.AppException;
import app.util.MapUtils;
import app.util.TextUtil;

import java.io.File;
import java.io.IOException;

public class IlluminaFinalReportReader extends TableReader
{
    private int numSnps = -1;

    public IlluminaFinalReportReader(final File file)
    {
        super(file);
        separator = file.getName().endsWith(".csv") ? ',' : '\t';

        String prefix = "Num SNPs" + separator;
        try
        {
            String line = reader.readLine();
            while(line != null && !line.startsWith("[Data]"))
            {
                // The prefix includes the separator, so a label that only begins with Num SNPs,
                // such as one followed by more words, does not match.
                if(line.startsWith(prefix))
                {
                    try
                    {
                        // The value starts one character past the label, after the separator; e.g.
                        // "Num SNPs", a tab, then " 1200 " parses to 1200 once trimmed.
                        numSnps = Integer.parseInt(line.substring("Num SNPs".length() + 1).trim());
                    }
                    catch(NumberFormatException nfe)
                    {
                        // the count stays -1
                    }
                }
                line = reader.readLine();
            }

            if(line == null) throw new AppException("File " + file + "\n is not an illumina final report file");
            columnIndex = MapUtils.arrayToIndexMap(TextUtil.split(reader.readLine(), separator));
        }
        catch(IOException ioe)
        {
            throw new AppException(ioe);
        }
    }

    public int getNumSnps()
    {
        return numSnps;
    }
}
