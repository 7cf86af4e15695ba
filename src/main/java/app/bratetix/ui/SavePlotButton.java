/*
 * A button that exports a given component as an image using the shared ImageOptions. A click calls
 * prepareSave at once, then defers the export to the Swing event queue. The export receives the
 * stored file name and a change listener that calls notifySaved, which by default tells the
 * PlotListener to update.
 */
package app.bratetix.ui;

import bd.bratetix.ui.options.ImageOptions;
import app.ui.ImageExporter;
import app.ui.ImageResources;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SavePlotButton extends JButton 
{
    private JComponent plotComponent;
    /**
     * Suggested file name handed to the exporter; it stays empty until setFileName is called.
     */
    private String fileName;
    private ImageOptions plotData;
    private PlotListener listener;
    
    public SavePlotButton(JComponent plotComponent, ImageOptions plotData, PlotListener listener)
    {
        super(ImageResources.loadImageIcon("plot_save.gif"));
        this.plotComponent = plotComponent;
        this.fileName = "";
        this.plotData = plotData;
        this.listener = listener;
        installTooltip();
        installClickHandler();
    }
    
    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }
    
    private void installTooltip()
    {
       addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                // The tooltip is chosen on each mouse entry, so it follows the current image type:
                // it reads copy to clipboard when that type is selected, and save image otherwise.
                String tip = "Copy to clipboard".equalsIgnoreCase(plotData.getImageType()) ? "Copy to clipboard" : "Save Image";
                SavePlotButton.this.setToolTipText(tip);
            }   
        }); 
    }
    
    /**
     * Override this to supply data before the image is written
     */
    protected void prepareSave()
    {
        // default does nothing
    }
    
    /**
     * Override this to notify that the image was written
     */
    protected void notifySaved()
    {
        // A subclass that overrides notifySaved without calling super stops this notification.
        listener.notifyUpdate();
    }
    
    
    private void installClickHandler()
    {
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Runs before the export is queued, so any data a subclass supplies is in place
                // before the exporter uses the component.
                SavePlotButton.this.prepareSave();
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        ImageExporter.exportImageWithOptions(plotComponent, plotComponent, "Save Plot as", fileName, 
                            new ChangeListener() {
                                public void stateChanged(ChangeEvent e) {
                                    SavePlotButton.this.notifySaved();
                                }
                            }, plotData);
                    }       
                });
            }    
        });

    }   
}
