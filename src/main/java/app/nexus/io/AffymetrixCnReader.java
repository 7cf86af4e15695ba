/*
 * Positions a table reader at the data of an Affymetrix cn.cnt file. It skips lines until the
 * tab-separated header that starts with ProbeSet, indexes that header's column names, then skips
 * one more line.
 */
package app.nexus.io;

import app.io.LineSplitter;
import app.bratetix.io.TableReader;
import app.util.AppException;
import app.util.MapUtils;

import java.io.File;
import java.io.IOException;

public class AffymetrixCnReader extends TableReader
{
    public AffymetrixCnReader(final File file)
    {
        super(file);
        String line;
        try
        {
            line = reader.readLine();
            while(line != null && !line.startsWith("ProbeSet\t"))
                line = reader.readLine();

            if(line == null) throw new AppException("File " + file + "\n is not a Affymetrix cn.cnt output file");
            columnIndex = MapUtils.arrayToIndexMap(LineSplitter.split(line));

            // The line right after the header is read and dropped, so later reads start one line
            // below it.
            reader.readLine();
        }
        catch(IOException ioe)
        {
            throw new AppException(ioe);
        }
    }
}
