/*
 * Renders a Swing component into a raster image or an SVG document, then either writes it to a
 * JPEG, PNG, TIF or SVG file or puts it on the system clipboard. Both public entry points build a
 * private exporter that holds the component, format and resolution. They pick a target file
 * through a save dialog, or none for the clipboard, and then call saveImage. saveImage paints the
 * component on the calling thread, with double buffering switched off across the component tree
 * and restored afterwards, and hands encoding to a background task. That task's finish step copies
 * to the clipboard, reports errors, remembers the export directory and notifies the optional
 * listener; the static writers can also be called directly with an existing image.
 */
package app.ui;

import bd.bratetix.ui.options.ImageOptions;
import chart.ui.continuous.DiagramPanel;
import app.nexus.ui.LabelConstants;
import app.util.PropertyStore;
import app.util.Pair;
import app.util.AppException;

import ij.io.FileInfo;
import ij.io.TiffEncoder;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGHuffmanTable;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.plugins.jpeg.JPEGQTable;
import javax.imageio.stream.FileImageOutputStream;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

import net.miginfocom.swing.MigLayout;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

/**
 * Handles exporting of an image of a swing component
 * to the clipboard and/or to file in various formats.
 */
public class ImageExporter {

    /**
     * Property key under the UI settings file that holds the directory of the last successful file
     * export; both file choosers open in that directory.
     */
    private static final String exportDirKey = "export.dir";
    /**
     * Raised through AppException when rendering or the clipboard copy runs out of memory; pixel
     * count grows with the square of the resolution scale, so a lower dpi shrinks the allocation
     * quickly.
     */
    private static final String outOfMemoryMessage = "Out of memory. Use a lower resolution value.";

    /**
     * Owner for the file dialogs, the overwrite prompt and the background task.
     */
    private JComponent parent;
    private JComponent content;
    /**
     * Chooses the output path in saveImage by case-insensitive comparison with JPEG, PNG, TIF and
     * SVG; null or any other value means copy to the clipboard.
     */
    String format;
    double resolutionDpi;
    /**
     * Optional; when set it is told with a null event once a saveImage run finishes.
     */
    private ChangeListener listener;

    /**
     * Filled by saveImage on the calling thread before the background task starts, and read by
     * that task; only one of image and svgGraphics is set per export, matching the format.
     */
    private BufferedImage image = null;
    private SVGGraphics2D svgGraphics = null;

    /**
     * Every filter here also accepts directories so the chooser can still navigate into folders;
     * names are lower-cased first, so "PLOT.PNG" matches as well.
     */
    public static final FileFilter imageFilter = new FileFilter() {
        public boolean accept(File f) {
            return (f.getName().toLowerCase().endsWith(".jpg") || f.getName().toLowerCase().endsWith(".png") || f.isDirectory());
        }

        public String getDescription() {
            return ("Image Files (.jpg, .png)");
        }
    };

    public static final FileFilter jpgFilter = new FileFilter() {
        public boolean accept(File f) {
            return (f.getName().toLowerCase().endsWith(".jpg") || f.isDirectory());
        }

        public String getDescription() {
            return ("Image Files (.jpg)");
        }
    };

    public static final FileFilter jpegFilter = new FileFilter() {
        public boolean accept(File f) {
            return (f.getName().toLowerCase().endsWith(".jpg") || f.isDirectory());
        }

        public String getDescription() {
            return ("Image Files (.jpg)");
        }
    };

    public static final FileFilter pngFilter = new FileFilter() {
        public boolean accept(File f) {
            return (f.getName().toLowerCase().endsWith(".png") || f.isDirectory());
        }

        public String getDescription() {
            return ("Image Files (.png)");
        }
    };

    public static final FileFilter tifFilter = new FileFilter() {
        public boolean accept(File f) {
            return (f.getName().toLowerCase().endsWith(".tif") || f.isDirectory());
        }

        public String getDescription() {
            return ("Image Files (.tif)");
        }
    };

    public static final FileFilter svgFilter = new FileFilter() {
        public boolean accept(File f) {
            return (f.getName().toLowerCase().endsWith(".svg") || f.isDirectory());
        }

        public String getDescription() {
            return ("SVG Files (.svg)");
        }
    };

    private ImageExporter(JComponent parent, JComponent content) {
        this.parent = parent;
        this.content = content;
    }

    private ImageExporter(JComponent parent, JComponent content, ChangeListener listener) {
        this.parent = parent;
        this.content = content;
        this.listener = listener;

    }

    /**
     * Maps a format name, ignoring case, to its filter; null or an unknown name gives null, which
     * exportImage takes as a request to copy to the clipboard instead of asking for a file.
     */
    private static FileFilter filterForFormat(String format) {
        if ("JPEG".equalsIgnoreCase(format)) {
            return ImageExporter.jpegFilter;
        } else if ("PNG".equalsIgnoreCase(format)) {
            return ImageExporter.pngFilter;
        } else if ("TIF".equalsIgnoreCase(format)) {
            return ImageExporter.tifFilter;
        } else if ("svg".equalsIgnoreCase(format)) {
            return ImageExporter.svgFilter;
        }
        return null;
    }

    /**
     * @param image image
     * @param file  output file
     * @throws java.io.IOException
     */
    public static void writeJpeg(BufferedImage image, File file) throws IOException {
        // Uses the first registered JPEG writer; next() throws if the runtime provides none.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();

        // Set compression
        JPEGImageWriteParam param = (JPEGImageWriteParam) writer.getDefaultWriteParam();
        // Explicit compression mode is required before the quality value of 0.5 is taken into
        // account.
        float scale = .5f;
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(scale);
        // The quantization tables are rescaled by 0.75 (forceBaseline false) and set back together
        // with the unchanged Huffman tables only when the default parameters already carry tables;
        // otherwise the writer derives its own tables from the quality setting.
        if (param.areTablesSet()) {
            JPEGHuffmanTable[] ac = param.getACHuffmanTables();
            JPEGHuffmanTable[] dc = param.getDCHuffmanTables();
            JPEGQTable[] qTab = param.getQTables();
            for (int i = 0; i < qTab.length; ++i) {
                qTab[i] = qTab[i].getScaledInstance(.75f, false);
            }

            param.setEncodeTables(qTab, dc, ac);
        }

        // Write to file
        FileImageOutputStream imageos = new FileImageOutputStream(file);
        writer.setOutput(imageos);
        writer.write(null, new IIOImage(image, null, null), param);

        // Cleanup
        writer.dispose();
        imageos.close();
    }

    /**
     * @param image image
     * @param file  output file
     * @throws java.io.IOException
     */
    public static void writePng(BufferedImage image, File file) throws IOException {
        ImageIO.write(image, "png", file);
    }

    /**
     * @param img image
     * @param f   output file
     * @throws java.io.IOException
     */
    public static void writeTiff(Image img, File f) throws IOException {
        // Width and height are read with a null observer; for a BufferedImage, which is what
        // saveImage passes, both are known at once.
        int w = img.getWidth(null);
        int h = img.getHeight(null);
        int[] pixels = new int[w * h];

        // Copies the pixels into the int array as default RGB values with a scan width of w, so
        // pixel (x, y) lands at index y * w + x.
        PixelGrabber pg = new PixelGrabber(img, 0, 0, w, h, pixels, 0, w);
        try {
            pg.grabPixels();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Describes one RGB image over the grabbed array; TiffEncoder builds the header and pixel
        // data from this description.
        FileInfo fi = new FileInfo();
        fi.fileType = FileInfo.RGB;
        fi.nImages = 1;
        fi.pixels = pixels;
        fi.width = w;
        fi.height = h;

        FileOutputStream fos = new FileOutputStream(f);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(fos));
        TiffEncoder encoder = new TiffEncoder(fi);
        encoder.write(out);
        out.close();
        fos.close();
    }

    /**
     * Export the image.
     *
     * @param content    the component to print
     * @param parent     components used to find the parent frame. May be null
     * @param format     image format to export such as "JPEG" or "PNG".
     *                   Any other value exports to the clipboard.
     * @param dpi        resolution in DPI
     * @param dialogName modal dialog title
     */
    public static void exportImage(JComponent content, JComponent parent, String format,
                                   double dpi, String dialogName) {
        // Same export with no listener to notify.
        exportImage(content, parent, format, dpi, dialogName, null);
    }

    /**
     * Export the image.
     *
     * @param content    the component to print
     * @param parent     components used to find the parent frame. May be null
     * @param format     image format to export such as "JPEG" or "PNG".
     *                   Any other value exports to the clipboard.
     * @param dpi        resolution in DPI
     * @param dialogName modal dialog title
     * @param listener   optional listener that will be messaged following export
     */
    public static void exportImage(JComponent content, JComponent parent, String format,
                                   double dpi, String dialogName, ChangeListener listener) {

        ImageExporter exporter = new ImageExporter(parent, content, listener);
        exporter.resolutionDpi = dpi;
        exporter.format = format;

        File f = null;
        // A known format opens a save dialog, and a cancelled dialog ends the export without
        // notifying the listener; for any other format f stays null and saveImage copies to the
        // clipboard.
        FileFilter fileFilter = filterForFormat(exporter.format);
        if (fileFilter != null) {
            f = exporter.chooseFile(dialogName, fileFilter);
            if (f == null)
                return;
        }
        exporter.saveImage(f);
    }

    private File chooseFile(String dialogName, FileFilter fileFilter) {
        File returnValue = null;

        // Get the previous directory choosen
        JFileChooser fc = new JFileChooser(PropertyStore.getProperty(LabelConstants.UI_SETTINGS_FILE, exportDirKey));

        // Repeats the dialog until the user cancels or picks a file that is new or confirmed for
        // overwrite; the loop only continues while returnValue is null, so cancelling always
        // returns null, even after a declined overwrite.
        do {
            fc.setDialogTitle(dialogName);
            fc.addChoosableFileFilter(fileFilter);

            int selection = fc.showSaveDialog(this.parent);
            if (selection != JFileChooser.APPROVE_OPTION) {
                // Cancel
                break;
            }

            returnValue = fc.getSelectedFile();

            // Add file extension if needed.
            if (returnValue.getName().lastIndexOf('.') < 0) {
                // A name without any dot gets the lower-cased format as its extension, so "plot"
                // with format JPEG becomes "plot.jpeg"; a name containing any dot, such as "v1.2",
                // is kept as typed.
                returnValue = new File(returnValue.getParentFile(), returnValue.getName() + "." + format.toLowerCase());
            }

            if (returnValue.exists()) {
                int z = JOptionPane.showConfirmDialog(parent, "File exists.  Overwrite?", "Overwrite?", JOptionPane.YES_NO_OPTION);
                if (z != JOptionPane.YES_OPTION) {
                    returnValue = null;
                }
            }
        } while (returnValue == null);

        fc.setSelectedFile(null);
        return returnValue;
    }

    private void saveImage(final File file) {
        // Rendering paints Swing components, so it runs here on the calling thread before the task
        // starts; an OutOfMemoryError while allocating the image becomes an AppException that
        // suggests a lower resolution.
        try {
            if ("SVG".equalsIgnoreCase(format))
                svgGraphics = renderSvg(content, resolutionDpi);
            else
                image = renderImage(content, resolutionDpi);
        } catch (OutOfMemoryError error) {
            throw new AppException(outOfMemoryMessage);
        }

        // Encoding and writing happen in doWork; its return value, non-null only in the clipboard
        // case, is what getResult yields in onFinished.
        new BackgroundTask<Image, Object>(parent, false) {
            // Keeps an IOException caught in doWork so that onFinished can report it instead of
            // copying or storing the directory.
            private IOException failure;

            protected Image doWork(ProgressHandler handler) {
                try {
                    // Opening and closing an output stream first creates or empties the target, so
                    // a path that cannot be written fails here with an IOException before any
                    // encoding; with no file the step is skipped.
                    FileOutputStream fos = file != null ? new FileOutputStream(file) : null;
                    if (fos != null)
                        fos.close();
                    handler.setStatus("Rendering Image");
                    if ("JPEG".equalsIgnoreCase(format)) {
                        handler.setStatus("Saving as JPEG");
                        writeJpeg(image, file);
                    } else if ("PNG".equalsIgnoreCase(format)) {
                        handler.setStatus("Saving as PNG");
                        writePng(image, file);
                    } else if ("TIF".equalsIgnoreCase(format)) {
                        handler.setStatus("Saving as TIF");
                        writeTiff(image, file);
                    } else if ("SVG".equalsIgnoreCase(format)) {
                        handler.setStatus("Saving as SVG");
                        writeSvg(svgGraphics, file);
                    } else {
                        // Any format outside the four, null included, returns the rendered raster
                        // so onFinished can put it on the clipboard; the file branches fall
                        // through and return null.
                        handler.setStatus("Copying to Clipboard");
                        return image;
                    }
                } catch (IOException e) {
                    failure = e;
                }
                return null;
            }

            public void onFinished(boolean cancelled) {
                // On failure only the error dialog is shown; the clipboard and the stored
                // directory are left alone.
                if (failure != null) {
                    showSaveError(failure);
                } else {
                    Image image = getResult();
                    if (image != null) {
                        // Copy to clipboard
                        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                        try {
                            // ImageTransferable wraps the image for the clipboard; running out of
                            // memory here is reported with the same message as during rendering.
                            ImageTransferable transferable = new ImageTransferable(image);
                            clipboard.setContents(transferable, null);
                        } catch (OutOfMemoryError e) {
                            throw new AppException(outOfMemoryMessage);
                        }
                    }

                    // Only a file export updates the remembered directory, setting it to the
                    // parent of the written file for the next dialog.
                    if (file != null) {
                        PropertyStore.setProperty(LabelConstants.UI_SETTINGS_FILE, exportDirKey, file.getParent());
                    }
                }
                // The listener is called whether the export succeeded or failed, always with a
                // null event.
                if (listener != null)
                    listener.stateChanged(null);
            }
        }.start(false);
    }

    /**
     * Show a modal dialog to export an image.
     *
     * @param parent        components used to find the parent frame.
     * @param content       the component to print
     * @param dialogName    modal dialog title
     * @param defaultName   default filename to display in the dialog
     * @param listener      optional listener that will be messaged following export
     * @param exportOptions the default exports options
     */
    public static void exportImageWithOptions(final JComponent parent, JComponent content,
                                              String dialogName, String defaultName,
                                              final ChangeListener listener,
                                              ImageOptions exportOptions) {
        File file = null;
        String format = null;

        // The chooser carries the copyRequested flag set by the options panel, so a single dialog
        // serves both file export and clipboard copy.
        final ExportFileChooser chooser = new ExportFileChooser(
                PropertyStore.getProperty(LabelConstants.UI_SETTINGS_FILE, exportDirKey));

        ExportOptionsPanel panel = new ExportOptionsPanel() {
            // Copy sets the flag and cancels the dialog, so showSaveDialog returns a non-approve
            // value and the loop below ends with file still null.
            protected void onCopy() {
                chooser.copyRequested = true;
                chooser.cancelSelection();
            }

            // Changing the format in the panel swaps the chooser's filter; a null or unknown
            // format passes null as the filter.
            protected void onFormatChanged(String selectedFormat) {
                chooser.setFileFilter(filterForFormat(selectedFormat));
            }
        };

        chooser.setAccessory(panel);
        panel.setOptions(exportOptions);
        chooser.setSelectedFile(new File(defaultName));
        chooser.setDialogTitle(dialogName);

        // Each approved choice gets an extension if needed and an overwrite check; a declined
        // overwrite sets file to null and reopens the dialog, a new or confirmed file breaks out,
        // so leaving through cancel always leaves file null.
        while (chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
            file = chooser.getSelectedFile();
            format = panel.getFormat();

            // A name without a dot gets the extension of the chosen format, e.g. "plot" as PNG
            // becomes "plot.png"; SVG names are left as typed.
            if (format.equals("JPEG")) {
                if (file.getName().lastIndexOf('.') < 0) {
                    file = new File(file.getParentFile(), file.getName() + ".jpg");
                }
            } else if (format.equals("PNG")) {
                if (file.getName().lastIndexOf('.') < 0) {
                    file = new File(file.getParentFile(), file.getName() + ".png");
                }
            } else if (format.equals("TIF")) {
                if (file.getName().lastIndexOf('.') < 0) {
                    file = new File(file.getParentFile(), file.getName() + ".tif");
                }
            }

            if (file.exists()) {
                int z = JOptionPane.showConfirmDialog(parent, "File exists.  Overwrite?", "Overwrite?", JOptionPane.YES_NO_OPTION);
                if (z != JOptionPane.YES_OPTION) {
                    file = null;
                }
            }
            if (file != null)
                break;
        }

        // A plain cancel still notifies the listener, but nothing is exported and the options are
        // not updated.
        if (file == null && !chooser.copyRequested) {
            if (listener != null)
                listener.stateChanged(null);
            return;
        }

        // The resolution is written back to the options on both paths, but the image type only for
        // a file export, so a copy keeps the earlier type.
        exportOptions.setResolution(panel.getResolution());
        if (!chooser.copyRequested)
            exportOptions.setImageType(format);

        ImageExporter exporter = new ImageExporter(parent, content, listener);
        exporter.format = chooser.copyRequested ? null : format; //If null is passed in the image will be copied to the clipboard
        exporter.resolutionDpi = panel.getResolution();
        exporter.saveImage(file);
    }

    /**
     * Shows the exception message in the application's error dialog.
     */
    private void showSaveError(IOException e) {
        ApplicationUi.getInstance().showErrorDialog("Unable to save image\n" + e.getMessage(), "Error Saving Image");
    }

    private BufferedImage renderImage(JComponent content, double resolutionDpi) {
        // The dpi is divided by 9, rounded and divided by 8, giving steps of 1/8: 72 dpi gives 8/8
        // = 1, and 150 dpi gives round(16.67) = 17, so 17/8 = 2.125, which turns a 400x300
        // component into an 850x638 image.
        float scale = (int) Math.round(resolutionDpi / 9) / 8f;   // 72 dpi gives a scale of 1
        // TYPE_INT_RGB has no alpha channel and starts at all-zero pixels, so any area the
        // component leaves unpainted comes out black.
        BufferedImage image = new BufferedImage(Math.round(scale * content.getWidth()),
                Math.round(scale * content.getHeight()),
                BufferedImage.TYPE_INT_RGB);

        //Disable double buffering since the double buffer can't be used when creating the image
        Pair<Set<JComponent>, Set<DiagramPanel>> saved = disableDoubleBuffering(content);

        // The scale is concatenated onto the existing transform, so the component paints in its
        // usual coordinates while filling the enlarged image.
        Graphics2D g2 = (Graphics2D) image.getGraphics();
        AffineTransform transform = g2.getTransform();
        transform.concatenate(AffineTransform.getScaleInstance(scale, scale));
        g2.setTransform(transform);
        content.paint(g2);
        // The watermark, when one is installed, is drawn in the same scaled space over the
        // component's bounds.
        if (Watermark.instance != null)
            Watermark.instance.drawWatermark(g2, content.getBounds());

        //Restore double buffering
        restoreDoubleBuffering(saved);

        return image;
    }

    private SVGGraphics2D renderSvg(JComponent content, double resolutionDpi) {

        // Get a DOMImplementation.
        DOMImplementation domImpl =
                GenericDOMImplementation.getDOMImplementation();

        // Create an instance of org.w3c.dom.Document.
        String svgNS = "http://www.w3.org/2000/svg";
        Document document = domImpl.createDocument(svgNS, "svg", null);

        // Create an instance of the SVG Generator.

        SVGGraphics2D svgGenerator = new org.apache.batik.svggen.SVGGraphics2D(document) {
            {
                // Set in an instance initializer so they apply before any painting: text is
                // written as outlines and a custom extension handler is placed on the generator
                // context.
                this.textAsShapes = true; //Write text as shapes
                generatorCtx.setExtensionHandler(new SvgExtensionHandler());
            }
        };

        float scale = (int) Math.round(resolutionDpi / 9) / 8f;

        //Disable double buffering since the double buffer can't be used when creating the SVG
        Pair<Set<JComponent>, Set<DiagramPanel>> saved = disableDoubleBuffering(content);
        // The component paints straight into the SVG generator, which records the drawing as DOM
        // elements; double buffering is switched off around it, as for rasters.
        content.paint(svgGenerator);
        //Restore double buffering
        restoreDoubleBuffering(saved);

        return svgGenerator;
    }

    /**
     * Streams the recorded SVG through a UTF-8 writer; the stream call's second argument selects
     * CSS style attributes.
     */
    private void writeSvg(SVGGraphics2D svgGenerator, File f) throws IOException {
        // Finally, stream out SVG to the specified file.
        boolean useCSS = true; // we want to use CSS style attribute
        Writer out = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(f)), "UTF-8");
        svgGenerator.stream(out, useCSS);
        out.flush();
        out.close();
    }

    /**
     * Walks the whole component tree with an explicit stack, turns off double buffering on each
     * double-buffered JComponent, and sets always-redraw on each DiagramPanel that lacked it. Only
     * components actually changed are recorded, so a later restore leaves alone those that were
     * already unbuffered or always-redraw.
     */
    private Pair<Set<JComponent>, Set<DiagramPanel>> disableDoubleBuffering(JComponent content) {
        Set<JComponent> disabled = new HashSet<JComponent>();
        Set<DiagramPanel> suspended = new HashSet<DiagramPanel>();
        Stack<Component> stack = new Stack<Component>();
        stack.push(content);
        while (!stack.empty()) {
            Component c = stack.pop();
            // A double-buffered Component that is not a JComponent is left as it is, because only
            // JComponent has this setter.
            if (c.isDoubleBuffered()) {
                if (c instanceof JComponent) {
                    disabled.add((JComponent) c);
                    ((JComponent) c).setDoubleBuffered(false);
                }
            }
            if (c instanceof Container) {
                Container container = (Container) c;
                for (int i = 0; i < container.getComponentCount(); i++) {
                    stack.push(container.getComponent(i));
                }
            }

            if (c instanceof DiagramPanel) {
                DiagramPanel diagramPanel = (DiagramPanel) c;
                if (!diagramPanel.isAlwaysRedraw()) {
                    diagramPanel.setAlwaysRedraw(true);
                    suspended.add(diagramPanel);
                }
            }
        }
        return Pair.of(disabled, suspended);
    }

    /**
     * Undoes exactly what disableDoubleBuffering recorded: the first set gets double buffering
     * back and the second set has always-redraw cleared.
     */
    private void restoreDoubleBuffering(Pair<Set<JComponent>, Set<DiagramPanel>> saved) {
        for (JComponent c : saved.first) {
            c.setDoubleBuffered(true);
        }
        for (DiagramPanel diagramPanel : saved.second) {
            diagramPanel.setAlwaysRedraw(false);
        }
    }

    /**
     * Accessory shown beside the export file chooser, holding a resolution field, a format list
     * and a copy button; the two abstract hooks let the caller wire the copy button and format
     * changes to the chooser.
     */
    private abstract static class ExportOptionsPanel extends JPanel {

        private ModelTextField resolutionField;
        private JComboBox formatBox;
        private Action copyAction = new AbstractAction("Copy to clipboard") {
            public void actionPerformed(ActionEvent e) {
                ExportOptionsPanel.this.onCopy();
            }
        };

        ExportOptionsPanel() {
            setLayout(new MigLayout());

            add(new JLabel("Resolution (dpi)  "));
            resolutionField = new ModelTextField(new BoundedDoubleModel(72, 72, 10000));
            add(resolutionField, "growx, wrap");

            add(new JLabel("File Type  "));
            String[] formats = ImageIO.getWriterFormatNames();
            // The list is fixed to these four names, the same spellings that saveImage and
            // filterForFormat compare against.
            formats = new String[]{"PNG", "JPEG", "TIF", "SVG"};
            formatBox = new JComboBox(formats);
            // Every item event, whether selection or deselection, passes the current selection to
            // onFormatChanged.
            formatBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    onFormatChanged(getFormat());
                }
            });
            add(formatBox, "growx, wrap");
            JButton jb = new JButton(copyAction);
            add(jb, "span 2, growx");
            setBorder(new EmptyBorder(5, 5, 5, 5));
        }

        /**
         * Selecting null first forces a change event even when the stored type equals the current
         * item, so onFormatChanged always sees the stored format and the chooser's filter follows
         * it.
         */
        public void setOptions(ImageOptions options) {
            resolutionField.getModel().setValue(options.getResolution());
            formatBox.setSelectedItem(null);
            formatBox.setSelectedItem(options.getImageType());

        }

        /**
         * Returns null when nothing is selected.
         */
        public String getFormat() {
            Object item = formatBox.getSelectedItem();
            return item == null ? null : item.toString();
        }

        public double getResolution() {
            return resolutionField.getModel().getValue();
        }

        protected abstract void onCopy();

        protected abstract void onFormatChanged(String selectedFormat);
    }

    private static class ExportFileChooser extends JFileChooser {

        /**
         * Set by the options panel's copy button; each dialog builds a new chooser, so the flag
         * always starts false.
         */
        private boolean copyRequested;

        public ExportFileChooser(String s) {
            super(s);
        }
    }
}
