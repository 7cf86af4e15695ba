/*
 * Imports segments and calls from an ImaGene summary report when the sample has no loaded settings
 * or no stored calls. Each data row becomes a log-ratio region and an integer call region over the
 * same genomic range. Reading stops at the end-of-data marker row, and the two lists are stored as
 * segments and calls.
 */
package app.nexus.process;

import genome.valregs.RegionMap;
import genome.valregs.GenomicRange;
import genome.valregs.RegionFactory;
import genome.io.RegionMapper;
import nexus.data.Sample;
import bd.nexus.settings.ProcessSettings;
import app.ui.InputField;
import app.util.RegionException;
import app.util.AppException;
import app.bratetix.io.ImaGeneReader;
import genome.model.RegionCollection;
import genome.model.SegmentStats;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Import data from an ImaGene Summary report file.
 */
public class SummaryLoader extends AbstractProcessStep {

      @Override
      public void run ( Sample s, InputField x ) {
        ProcessSettings settings = SettingsLoader.loadSettings(s);
        Map settingsData = s.getSettings( );

        // When settings load and calls are already stored, nothing is read or written.
        if ( settings == null || !s.hasData("calls") ) {
            File file = readFile( settingsData );

            ImaGeneReader reader = new ImaGeneReader( file );

            RegionCollection logratios = SegmentStats.newList();
            RegionCollection calls = SegmentStats.newList();

            for ( Map row : reader ) {
                try {
                    // The marker is in the column with an empty header, and no row after it is
                    // read.
                    if ( "End Raw Data".equals((String)row.get("")) ) break;
                    
                    // A Chromosome value of 7 becomes chr7.
                    String chrName = "chr" + (String)row.get("Chromosome");
                    double start = Double.parseDouble((String)row.get("Start"));
                    double end   = Double.parseDouble((String)row.get("End"));
                    double logratio = Double.parseDouble((String)row.get("Cluster"));
                    // Call is parsed as a double and then rounded, so 1.6 gives 2 and -0.4 gives
                    // 0.
                    int call     = (int) Math.round(
                        Double.parseDouble((String)row.get("Call"))  );

                    GenomicRange d = GenomicRange.create( chrName, start, end );
                    logratios.add ( RegionFactory.createDoubleRegion(d, logratio) );
                    calls.add ( RegionFactory.createIntegerRegion(d,  call) );
                } catch ( NullPointerException e ) {
                    throw new AppException("Not an ImaGene CGH Summary Report file");
                } catch ( NumberFormatException e ) {
                    throw new AppException("Not an ImaGene CGH Summary Report file");
                } catch ( RegionException e ) {
                    // skip rows whose region cannot be created
                }
            }

            try {
                // Log ratios are written before the calls, so if this write fails, no calls are
                // saved.
                s.writeDoubles(
                    new RegionMap<Double>( logratios.build() ),
                    "segments"
                );
            } catch ( IOException e ) {
                throw new AppException(e);
            }
            s.saveRecords(
                "calls",
                calls.build(),
                RegionMapper.INTEGER_VALUE_TYPE
            );
        }
    }
 }
