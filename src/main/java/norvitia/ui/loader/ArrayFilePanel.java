/*
 * Lets the user pick array data files, works out which array names each file holds, and lists them
 * in a two-column table of array name and file path. Browsing checks that every chosen file
 * exists, then reads each file by the custom settings or else by the array type. RMA results take
 * names from the header row, Illumina files from columns ending in a signal suffix, and custom
 * files from columns ending in the control-signal suffix (or all non-probe columns when there is
 * none). Names found in one browse are merged into the panel's name-to-file map, and the sorted
 * name list behind the table is rebuilt from it. buildRows later turns each listed array into a
 * FileSpec.
 */
package norvitia.ui.loader;

import app.bratetix.FileSpec;
import app.bratetix.io.HeaderedTextReader;
import app.bratetix.io.LineSkipReader;
import bd.norvitia.settings.custom.CustomDataType;
import app.ui.FileDialogs;
import app.util.AppException;
import app.util.TextUtil;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.table.AbstractTableModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;

public abstract class ArrayFilePanel extends LoaderPanel
{
    /**
     * Array names shown as table rows, kept sorted; after each successful browse it is rebuilt
     * from fileMap's keys, so every name has a file.
     */
    private List<String> arrayNames;
    /**
     * Maps each listed array name to the file it was read from; later browses add to it, and a
     * name found again points to the newer file.
     */
    private HashMap<String,File> fileMap;

    AbstractTableModel tableModel;

    /**
     * Names found during the current browse only; browseFiles replaces it before loading, and
     * matchNames skips names already in it.
     */
    HashMap<String, File> loadedFiles;
    /**
     * Column suffix, separator included, fixed by the first matching column; once set, matchNames
     * rejects any other suffix, and no code in this class clears it, so it carries across browses.
     */
    String sampleSuffix;

    /**
     * When non-null, every browsed file is read as a custom file and the array type is not
     * consulted.
     */
    CustomDataType customSettings;

    /**
     * Selects the loader in browseFiles: "RMAExpress Results", "Illumina" and "Illumina
     * Methylation" are handled, and any other value makes browsing throw.
     */
    private String arrayType;

    Action browseAction = new AbstractAction( "Browse" )
    {
        @Override
        public void actionPerformed( ActionEvent event )
        {
            browseFiles();
        }
    };

    private AbstractTableModel fileTableModel = new AbstractTableModel()
    {

        @Override
        public int getRowCount()
        {
            return arrayNames.size();
        }

        @Override
        public int getColumnCount()
        {
            return 2;
        }

        @Override
        public Object getValueAt( int row, int col )
        {
            // The path column looks up the file by the row's name, which relies on arrayNames
            // holding only keys of fileMap.
            return col == 0 ? arrayNames.get( row ) : fileMap.get(arrayNames.get( row )).getPath();
        }

        @Override
        public String getColumnName( int col )
        {
            return col == 0 ? "Array" : "File";
        }
    };

    // - PUBLIC CONSTRUCTORS -

    public ArrayFilePanel( CustomDataType customSettings, String arrayType )
    {
        this.customSettings = customSettings;
        this.arrayType = arrayType;

        setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );

        // table

        arrayNames = new ArrayList<String>();
        // Both collections start empty, so the table shows no rows until a browse finds arrays.
        fileMap = new HashMap<String, File>();
        JXTable table = new JXTable( fileTableModel );
        table.setHighlighters( HighlighterFactory.createSimpleStriping( HighlighterFactory.QUICKSILVER ) );

        JScrollPane scrollPane = new JScrollPane( table );
        add( scrollPane );
    }

    /**
     * Creates a file spec for each loaded array.
     *
     * @param tag  the tag to be used
     * @param arrayType  the array type to be used
     * @return the list
     */

    @Override
    public List<FileSpec> buildRows( String tag, String arrayType )
    {
        // One spec per listed array, in sorted table order; the arrayType parameter, not the field
        // of the same name, goes into the parameters.
        int numRows = arrayNames.size();
        List<FileSpec> fileSpecs = new ArrayList<FileSpec>( numRows );
        for ( int i = 0; i < numRows; i++ ) {
            Map<String, String> map = new HashMap<String, String>();
            map.put( "File", fileMap.get(arrayNames.get( i )).getPath() );
            // With a control signal the array has two channels: for array A, experiment suffix E
            // and control suffix C the samples are AE and AC; otherwise the array name itself is
            // the single sample.
            if ( customSettings != null && customSettings.getControlSignal() != null )
            {
                map.put("Channel 1 Sample", arrayNames.get( i ) + customSettings.getExperimentSignal());
                map.put("Channel 2 Sample", arrayNames.get( i ) + customSettings.getControlSignal());
            }
            else
            {
                map.put("Channel 1 Sample", arrayNames.get( i ) );
            }
            Map<String, String> params = new HashMap<String, String>();
            params.put( "Manufacturer/Array Type:", arrayType );
            fileSpecs.add( new FileSpec( arrayNames.get( i ), tag, params, map ) );
        }
        return fileSpecs;
    }

    public Action getBrowseAction()
    {
        return browseAction;
    }

    /**
     * Checks if any array names end with the suffix specified.
     *
     * @param arrayFields  the field names of the array to be searched
     * @param suffix  the suffix to be found
     * @return the list of names found
     */

    private List<String> findNames( Set<String> arrayFields, String suffix )
    {
        // For suffix AVG_Signal, a column S1:AVG_Signal yields S1; a column such as S1.AVG_Signal
        // is tried only when no column matches with ':'.
        List<String> names;

        // first check for names separated from the suffix by ':'

        names = matchNames( arrayFields, ":" + suffix );

        // then for names separated by '.'

        if ( names.isEmpty() )  {
            names = matchNames( arrayFields, "." + suffix );
        }

        return names;
    }

    /**
     * Sets up the array and file names given the file (an Illumina file)
     */

    private void loadIlluminaFile ( final File f, final String startTag )
    {
        // onOpen reads line by line until a line starts with startTag; reaching the end without
        // it, or an I/O error, raises AppException naming the file.
        HeaderedTextReader reader = new HeaderedTextReader( f )
        {

            @Override
            public void onOpen()
            {
                try
                {
                    String line = this.reader.readLine();
                    while ( line != null && !line.startsWith( startTag ) )
                    {
                        line = this.reader.readLine();
                    }
                    if ( line == null || !line.startsWith( startTag ) )
                    {
                        throw new AppException( "File " + f.getPath() + "\ndoesn't contain " + startTag );
                    }
                }

                catch ( IOException e )
                {
                    throw new AppException( "Error reading header of file " + f.getPath() );
                }
            }
        };

        Set<String> fields = reader.getHeaders();
        List<String> names;

        // a sample suffix set by an earlier match is reused

        if ( sampleSuffix == null ) {
               // check for signal columns

               String col = "AVG_Signal";
               // Signal columns are tried as AVG, then MIN, then MAX, stopping at the first kind
               // that yields names; each try accepts ':' or '.' as separator.
               names = findNames( fields, col );

               if ( names.isEmpty() )
               {
                   col = "MIN_Signal";
                   names = findNames( fields, col );
               }

               if ( names.isEmpty() )
               {
                   col = "MAX_Signal";
                   names = findNames( fields, col );
               }
        }
        else
        {
              // A suffix fixed earlier, by a previous file or by the methylation branch, is
              // matched exactly as stored, separator included.
              names = matchNames( fields, sampleSuffix );
        }

        // Each name maps to this file; a file with no matching columns adds nothing.
        for ( String name : names )  {
            loadedFiles.put(name, f);
        }
    }

    private void loadCustomFile( File f )
    {
        LineSkipReader reader = new LineSkipReader( f, customSettings.getHeaderStarts() );
        Set<String> fields = reader.getHeaders();

        // skip file if the probe header is not there

        if ( !fields.contains( customSettings.getProbe() ) )return;

        // The probe column is dropped so only sample columns are matched; a file lacking it was
        // skipped above without any message.
        fields.remove( customSettings.getProbe() );
        // With no control signal the suffix is empty, so every remaining column name becomes an
        // array name unchanged.
        String suffix = customSettings.getControlSignal();
        if ( suffix == null )suffix = "";
        List<String> names = matchNames( fields, suffix );
        for ( String name : names )loadedFiles.put(name, f);
    }

    private void loadRmaFile( File f )
    {
        BufferedReader reader = null;
        String line = null;

        try
        {
            reader = new BufferedReader( new FileReader( f ) );
            // Lines starting with '#' are skipped; the first other line is the header, and a file
            // with no such line adds nothing.
            line = reader.readLine();
            while ( line != null && line.startsWith( "#" ) )line = reader.readLine();
            if ( line == null )return;
            String[] names = TextUtil.split( line, '\t' );
            // Column 0 of the tab-split header is skipped; each later column name becomes an array
            // name for this file, replacing any earlier file with that name in this browse.
            for ( int i = 1; i < names.length; i++ )loadedFiles.put(names[i], f);
        }
        catch ( IOException e )
        {
            throw new AppException( e, "Error reading file " + f.getName() );
        }
        finally
        {
            // Closing is attempted even after a read failure; a failed close is only printed.
            if ( reader != null )
            {
                try
                {
                    reader.close();
                }
                catch ( IOException e )
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Strips the suffix from each name ending in it, e.g. S1:AVG_Signal with suffix :AVG_Signal
     * gives S1; names that strip to empty, are already listed, or were already found in this
     * browse are left out.
     */
    private List<String> matchNames( Set<String> names, String suffix )
    {
        List<String> result = new ArrayList();

        // A suffix other than the one fixed earlier returns null instead of a list.
        if ( sampleSuffix != null && !sampleSuffix.equals(suffix) )
        {
            return null;
        }
        for ( String name : names) {

            if (name.endsWith(suffix)) {
                // The suffix is fixed on the first column that ends with it, even if that column's
                // name is then left out.
                sampleSuffix = suffix;

                name = name.substring(0, name.length() - suffix.length());

                if (name.length() == 0 ||
                        arrayNames.contains(name) ||
                        loadedFiles.keySet().contains(name))
                    continue;

                result.add(name);
            }
        }
        return result;
    }

    private void browseFiles()
    {
        // A null result ends the browse with nothing changed.
        final File[] files = FileDialogs.chooseMultipleFiles( this, true, null, "Add Array Data" );
        if ( files == null )
        {
            return;
        }
        // Every file is checked before any is read, so one missing file aborts the whole selection
        // after a message.
        for ( File f : files )
        {
            if ( !f.exists() )
            {
                JOptionPane.showMessageDialog( this, "The file " + f + " doesnt.exist" );
                return;
            }
        }
        // Fresh per browse, so duplicate checks compare only against this selection and the
        // existing table.
        loadedFiles = new HashMap<String,File>();

        for ( File file : files )
        {
            if ( customSettings == null )
            {
                if ( "RMAExpress Results".equals( arrayType ) )
                {
                    loadRmaFile( file );
                }
                else if ( "Illumina".equals( arrayType ) )
                {
                    loadIlluminaFile( file, "[Sample Probe Profile]" );
                }
                else if ( "Illumina Methylation".equals( arrayType ) )
                {
                    sampleSuffix = ":AVG_Beta";
                    loadIlluminaFile( file, "[Sample Methylation Profile]" );
                }
                else
                {
                   throw new AppException( "Load data is not supported for " + arrayType );
                }
            }
            else
            {
                loadCustomFile( file );
            }
        }

        // When nothing new was found, the table and the has-files state are left as they were.
        if ( !loadedFiles.isEmpty() )  {

            // Merging first and then rebuilding the sorted list from all keys keeps the rows and
            // fileMap in step.
            fileMap.putAll(loadedFiles);
            Set<String> keys = fileMap.keySet();
            arrayNames.clear();
            arrayNames.addAll(keys);
            Collections.sort(arrayNames);


            setHasFiles(arrayNames.size() > 0);
            fileTableModel.fireTableDataChanged();
        }
    }
}
