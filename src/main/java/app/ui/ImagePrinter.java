/*
 * Prints one Swing component as a single page through java.awt.print. printComponent first checks
 * that some print service accepts PNG byte arrays, then shows the print dialog and runs a
 * PrinterJob whose Printable is an ImagePrinter wrapping the component. createPrintButton wires
 * that call to an icon button with scale-to-fit on. print draws the component into the page's
 * imageable area, optionally scaled. It turns double buffering off around the paint and restores
 * it afterwards, and overlays the shared Watermark instance when one is set.
 */
package app.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.RepaintManager;

public class ImagePrinter implements Printable {
    private JComponent component;
    private boolean    scaleToFit;
    
    private ImagePrinter(JComponent component, 
                         boolean scaleToFit) {
        this.component = component;
        this.scaleToFit = scaleToFit;
    }
    
    @Override
    public int print(Graphics graphics, PageFormat format, 
                     int pageIndex) {
        // The print system keeps asking for pages until NO_SUCH_PAGE comes back, so this yields
        // exactly one page.
        if (pageIndex != 0) {
            return (NO_SUCH_PAGE);
        }
        Graphics2D g2 = (Graphics2D) graphics;
        
        // translate to print area
        g2.translate(format.getImageableX(), format.getImageableY());
        if (scaleToFit) {
            // scale to page
            double pageWidth = format.getImageableWidth();
            double pageHeight = format.getImageableHeight();
            // One factor for both axes keeps the aspect ratio. A 936x400 component on a 468x648
            // area gets min(0.5, 1.62) = 0.5, and components smaller than the area are enlarged.
            double scale = Math.min(pageWidth/component.getWidth(),
                                    pageHeight/component.getHeight());
            g2.scale(scale, scale);
        }
        // paint component
        boolean doubleBuffer = disableDoubleBuffering();
        component.print(g2);
        if (Watermark.instance != null) {
            Watermark.instance.drawWatermark(g2, component.getBounds());
        }
        restoreDoubleBuffering(doubleBuffer);
        
        return (PAGE_EXISTS);
    }
    
    private boolean disableDoubleBuffering() {
        RepaintManager manager = RepaintManager.currentManager(component);
        boolean wasDoubleBuffered = manager.isDoubleBufferingEnabled();
        manager.setDoubleBufferingEnabled(false);
        return wasDoubleBuffered;
    }

    private void restoreDoubleBuffering(boolean doubleBuffered) {
        RepaintManager
            .currentManager(component)
            .setDoubleBufferingEnabled(doubleBuffered);
    }
    
    public static JButton createPrintButton(final JComponent component) {
        ImageIcon header = ImageResources.loadImageIcon("plot_print.gif");
        JButton button = new JButton(header);
        button.setToolTipText("Print");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                printComponent(component, true);
            }
        });
        return (button);
    }
    
    public static void printComponent(JComponent component,
                                      boolean scaleToFit) {
        PrintService[] printers = PrintServiceLookup
            .lookupPrintServices(DocFlavor.BYTE_ARRAY.PNG,null);
        if ((printers == null) || (printers.length == 0)) {
            JOptionPane.showMessageDialog(component, 
                                          "The system does not have any printer " 
                                          + "supporting image printing", 
                                          "Unable to Print Image", 
                                          JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        PrinterJob printJob = PrinterJob.getPrinterJob();
        printJob.setPrintable(new ImagePrinter(component, scaleToFit));
        // A false result means the dialog was cancelled and nothing prints; a PrinterException is
        // only written to standard error.
        if (printJob.printDialog()) {
            try {
                printJob.print();
            }
            catch (PrinterException e) {
                e.printStackTrace();
            }
        }
    }
}
