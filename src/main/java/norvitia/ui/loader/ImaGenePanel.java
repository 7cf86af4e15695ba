/*
 * Collects experiment and control files for two-channel ImaGene arrays through a file selection
 * panel and turns each pair into a FileSpec. The selection panel reports changes through
 * onFilesChanged, which forwards them to setHasFiles, and buildRows pairs the two file lists by
 * position.
 */
package norvitia.ui.loader;

import app.bratetix.FileSpec;
import app.bratetix.ui.FileSelectionPanel;
import app.ui.FileDialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;

public abstract class ImaGenePanel extends LoaderPanel
{
    private FileSelectionPanel pairSelector;

    public ImaGenePanel()
    {
        setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );

        pairSelector = new FileSelectionPanel( false )
        {
            @Override
            protected void onFilesChanged( boolean hasFiles )
            {
                ImaGenePanel.this.setHasFiles( hasFiles );
            }
        };
        add( pairSelector );
    }


    @Override
    public List<FileSpec> buildRows( String tag, String manufacturer )
    {
        List<File> experimentFiles = pairSelector.getExperimentFiles();
        List<File> controlFiles = pairSelector.getControlFiles();

        // Files are paired by index, and the extra files of the longer list are dropped, e.g. 3
        // experiment and 2 control files give 2 specs.
        int numSpecs = Math.min( experimentFiles.size(), controlFiles.size() );
        List<FileSpec> specs = new ArrayList( numSpecs );

        for ( int i = 0; i < numSpecs; i++ )
        {
            Map<String, String> columnData = new HashMap<String, String>();
            // Both sample names come from the experiment file, e.g. base name P gives CH1_P and
            // CH2_P; the tag argument is unused, and the spec tag is always ImaGene.
            String filePrefix = FileDialogs.baseName( experimentFiles.get( i ).getName() );
            columnData.put( "Channel 1", experimentFiles.get( i ).getPath() );
            columnData.put( "Channel 2", controlFiles.get( i ).getPath() );
            columnData.put( "Channel 1 Sample", "CH1_" + filePrefix );
            columnData.put( "Channel 2 Sample", "CH2_" + filePrefix );

            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put( "Manufacturer/Array Type:", manufacturer );
            specs.add( new FileSpec( filePrefix, "ImaGene", parameters, columnData ) );
        }
        return specs;
    }
}
