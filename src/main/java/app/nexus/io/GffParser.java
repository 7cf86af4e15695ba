/*
 * Reads a tab-separated GFF file line by line and turns each data line's sequence name, start, end
 * and score columns into a double-valued region, building the collected regions at the end. Lines
 * starting with '#' are skipped, and a data line with fewer than six columns aborts parsing with
 * an AppException. Progress is pushed to the input field as the fraction of file bytes read.
 */
package app.nexus.io;

import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import genome.valregs.GenomicRange;
import genome.valregs.RegionFactory;
import app.ui.InputField;
import app.util.AppException;
import app.util.InvalidCoordinateException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class GffParser
{
    private static final int SEQNAME_COLUMN = 0;
    private static final int START_COLUMN = 3;
    private static final int END_COLUMN = 4;
    private static final int SCORE_COLUMN = 5;

    public static RegionList<Double> parseGff(File file, InputField progress)
            throws IOException
    {
        RegionCollection<Double> regions = SegmentStats.newList();
        BufferedReader reader = new BufferedReader(new FileReader(file));
        long length = file.length();
        String line = null;
        double bytesRead = 0, progressReport = 0;
        int lineNbr = 0;

        while ((line = reader.readLine()) != null)
        {
            lineNbr++;
            // A line that raises InvalidCoordinateException is dropped, and its progress update is
            // skipped with it.
            try
            {
                // Line terminators are not counted, so the reported fraction ends below 1; for
                // example, 10 lines of 9 characters in a 100-byte file end at 0.9.
                bytesRead += line.getBytes().length;
                String[] columns = line.split("\t");
                // empty lines and comment lines only advance the progress
                if (0 != columns.length && !columns[SEQNAME_COLUMN].startsWith("#"))
                {
                    // Six columns are required because the score column is index 5.
                    if (columns.length < 6)
                        throw new AppException("\nPlease make sure that file " +
                                               "\"" + file.getName() + "\" is a valid GFF file.\n" +
                                               "Found " + columns.length + " columns when expecting " +
                                               "at least 6 columns at line number " + lineNbr + ".");
                    String chromosome = columns[SEQNAME_COLUMN];
                    double start = Double.parseDouble(columns[START_COLUMN]);
                    double end = Double.parseDouble(columns[END_COLUMN]);
                    double score = Double.parseDouble(columns[SCORE_COLUMN]);
                    regions.add(RegionFactory.createDoubleRegion(GenomicRange.requireChromosomeIndex(chromosome), start, end, score));
                }
                progressReport = bytesRead / length;
                progress.setValue(progressReport);
            }
            catch (InvalidCoordinateException ex)
            {
            }
        }

        reader.close();
        return regions.build();
    }
}
