/*
 * Abstract panel that shows a TableModel in a striped, unsortable JXTable inside a scroll pane,
 * with a button bar of subclass-supplied actions above it. Subclasses must supply createActions
 * and may override getExportTitle for the export header and onSelectionChanged to react to row
 * selection. The no-argument constructor builds nothing, so a subclass using it must set model and
 * call initTable itself. createExportAction offers a ready-made action that writes the model to a
 * text file chosen by the user.
 */
package app.ui;

import app.nexus.ui.LabelConstants;
import app.ui.table.TableCellSupport;
import app.ui.table.TableExporter;
import app.util.AppException;
import app.util.PropertyStore;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;

public abstract class TablePanel extends JPanel {
    protected JXTable table;
    protected TableModel model;
    
    public TablePanel() {
        super();
    }
    
    public TablePanel( TableModel model ) {
        super();
        
        this.model = model;

        initTable();
    }
    
    /**
     * Expects model to be set already. The one-argument constructor calls this before any subclass
     * constructor body runs, so createActions and createToolBar overrides cannot rely on subclass
     * fields assigned there.
     */
    protected void initTable() {
        setLayout( new BorderLayout());
        
        table = new JXTable( model );
        TableCellSupport.installDoubleRenderer(table);
        table.setSortable(false);
        table.setHighlighters(HighlighterFactory.createSimpleStriping( HighlighterFactory.QUICKSILVER ));
        
        if ( model instanceof app.ui.table.HeaderAwareModel ) {
            ((app.ui.table.HeaderAwareModel)model).configureHeader(table.getTableHeader());
        }
        add( new JScrollPane( table ), BorderLayout.CENTER);
        add( createToolBar(), BorderLayout.NORTH);
        
        table.getSelectionModel().addListSelectionListener( new ListSelectionListener() {
            public void valueChanged( ListSelectionEvent e ) {
                // Skips intermediate events so a drag selection reaches onSelectionChanged once,
                // when it settles.
                if ( e.getValueIsAdjusting() ) {
                    return;
                }
                
                // This local model is the table's selection model, not the TableModel field it
                // shadows.
                ListSelectionModel model = (ListSelectionModel)e.getSource();
                
                onSelectionChanged( model );
            }
        });
    }
    
    protected abstract Action[] createActions();
    
    protected JPanel createToolBar() {
        return (ButtonBar.createBar( createActions(), false, 4 ));
    }
    
    protected Action createExportAction() {
        return new AbstractAction( "Export TXT" ) {
            public void actionPerformed( ActionEvent event ) {
                String key = LabelConstants.UI_SETTINGS_FILE;
                String prop = "export.dir";
                
                try {
                    // Starts in the directory stored under UI_SETTINGS_FILE and "export.dir", and stores
                    // the chosen file's parent there after a successful export. A null result
                    // means the dialog was dismissed and nothing is written.
                    File saveFile = FileDialogs.chooseSaveFile(TablePanel.this,
                                                               PropertyStore.getProperty(LabelConstants.UI_SETTINGS_FILE, prop),
                                                               ".txt",
                                                               FileDialogs.txtFilter,
                                                               null);
                    if ( saveFile != null ) {
                        TableExporter exp = new TableExporter();
                        
                        // A null title leaves the exporter's own header prefix.
                        String prefix = getExportTitle();
                        if ( prefix != null ) exp.setHeaderPrefix( prefix );
                        
                        exp.exportModel( saveFile, model );
                        // Reached only after exportModel returns normally, so a failed export
                        // leaves the stored directory unchanged.
                        PropertyStore.setProperty(key, prop, saveFile.getParent());
                    }
                }
                catch (IOException e) {
                    // Rethrown unchecked with a message, since actionPerformed cannot declare
                    // IOException.
                    throw new AppException(e, "Unable to save file");
                }
            }
        };
    }
    
    protected String getExportTitle() {
        return (null);
    }
    
    /**
     * No-op hook for subclasses; it sees only settled selection changes.
     */
    protected void onSelectionChanged( ListSelectionModel model ) {
    }
}
