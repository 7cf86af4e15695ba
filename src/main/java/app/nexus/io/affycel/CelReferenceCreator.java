/*
 * Builds and shows a Swing form that collects a CDF file, annotation CSV files, CEL/CHP
 * directories, an output directory and an output file name. It then hands these to
 * CelCdfPackager.buildCdfArchive in a background worker. One file chooser is shared by the add and
 * CDF browse buttons, and each button reconfigures it before use. Pressing Run copies the list
 * models, hides the form and opens a status window whose text area receives messages through an
 * InputField adapter. When the worker ends, the status text shows the returned reference or the
 * error, and on failure the form is shown again.
 */
package app.nexus.io.affycel;

import app.framework.FrameworkLauncher;
import app.ui.FileDialogs;
import app.ui.InputField;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.filechooser.FileFilter;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingworker.SwingWorker;

public class CelReferenceCreator
{

    public static void main(String[] args)
    {
        // Parent for the output-directory dialog; it is also the frame that Run later finds as the
        // panel's top-level window.
        final JFrame mainframe=new JFrame();
        // A relative path, so the log is written in the working directory; error messages point
        // the user to it.
        final File logfile=new File("ref.log");

        // Log redirection and the exception handler are set up before the first line is printed.
        FrameworkLauncher.redirectLog(logfile,"");
        FrameworkLauncher.installExceptionHandler();
        // The implementation version comes from the jar manifest; without one this prints "Build:
        // null".
        System.err.println("Build: "+CelReferenceCreator.class.getPackage().getImplementationVersion());
        // Shared by every add button and the CDF browse button. Selection mode, multi-selection
        // and filter persist between uses, so each handler sets all three before showing the
        // chooser.
        final JFileChooser chooser=new JFileChooser();
        final JPanel panel=new JPanel();
        // Three columns: labels, a growing middle for fields and lists, and a fixed button column.
        // Rows 3 and 6, counting from 0, grow so the two lists take the spare height.
        panel.setLayout(new MigLayout("", "[shrink 0][grow][shrink 0]", "[][][][grow][][][grow][]"));

        panel.add(new JLabel("CDF File"));
        final JLabel cdfFileLabel=new JLabel("");
        cdfFileLabel.setBorder(new BevelBorder(BevelBorder.LOWERED));
        panel.add(cdfFileLabel, "grow");
        final JButton browseButton=new JButton("...");
        browseButton.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                chooser.setMultiSelectionEnabled(false);
                chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                chooser.setFileFilter(new FileFilter()
                {

                    @Override
                    public boolean accept(File file)
                    {
                        // Directories stay visible so the user can navigate into them; the
                        // extension test ignores case, so ARRAY.CDF is accepted.
                        return file.isDirectory() || file.getName().toLowerCase().endsWith(".cdf");
                    }

                    @Override
                    public String getDescription()
                    {
                        return "*.cdf";
                    }
                });
                // Cancelling leaves the previous path in the label.
                if (chooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION)
                {
                    cdfFileLabel.setText(chooser.getSelectedFile().getAbsolutePath());
                }
            }
        });
        panel.add(browseButton, "growx, wrap");
        panel.add(new JLabel("Annotation Files"));
        final JList annotolist=new JList();
        final DefaultListModel annotoModel=new DefaultListModel();
        annotolist.setModel(annotoModel);
        // Spans one column and three rows, so the add and remove buttons stack beside the list.
        panel.add(annotolist, "span 1 3,grow");

        final JButton anotoadd=new JButton("add");
        anotoadd.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                chooser.setMultiSelectionEnabled(true);
                chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                chooser.setFileFilter(new FileFilter()
                {

                    @Override
                    public boolean accept(File file)
                    {
                        return file.isDirectory() || file.getName().toLowerCase().endsWith(".csv");
                    }

                    @Override
                    public String getDescription()
                    {
                        return "*.csv";
                    }
                });
                if (chooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION)
                {
                    for (File f : chooser.getSelectedFiles())
                    {
                        // Paths are appended in selection order; the same file can be added twice.
                        annotoModel.addElement(f.getAbsolutePath());
                    }

                }
            }
        });
        panel.add(anotoadd, "growx");

        final JButton anotoremove=new JButton("remove");
        anotoremove.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                int[] selects=annotolist.getSelectedIndices();
                // Deleting from the highest index down keeps the remaining indices valid. With
                // rows 1 and 3 selected, removing 1 first would move the old row 3 to row 2, and
                // the second removal would drop the wrong entry.
                Arrays.sort(selects);
                for (int i=selects.length-1; i >= 0; i--)
                {
                    annotoModel.remove(selects[i]);
                }

            }
        });
        // Placed explicitly in column 2, row 2, under the add button.
        panel.add(anotoremove, "cell 2 2, growx");

        panel.add(new JLabel("Cel and Chp Dirs"), "cell 0 4");
        final JList celdirlist=new JList();
        final DefaultListModel celDirModel=new DefaultListModel();
        celdirlist.setModel(celDirModel);
        panel.add(celdirlist, "span 1 3,grow");

        final JButton celdiradd=new JButton("add");
        celdiradd.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                chooser.setMultiSelectionEnabled(true);
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                // An accept-all filter replaces whatever CSV or CDF filter the previous handler
                // left on the shared chooser.
                chooser.setFileFilter(new FileFilter()
                {

                    @Override
                    public boolean accept(File file)
                    {
                        return true;
                    }

                    @Override
                    public String getDescription()
                    {
                        return "";
                    }
                });
                if (chooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION)
                {
                    for (File f : chooser.getSelectedFiles())
                    {
                        celDirModel.addElement(f.getAbsolutePath());
                    }

                }
            }
        });
        panel.add(celdiradd, "growx");
        final JButton celdirremove=new JButton("remove");
        celdirremove.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                int[] selects=celdirlist.getSelectedIndices();
                Arrays.sort(selects);
                for (int i=selects.length-1; i >= 0; i--)
                {
                    celDirModel.remove(selects[i]);
                }

            }
        });
        panel.add(celdirremove, "cell 2 5");


        panel.add(new JLabel("Output Directory"), "cell 0 7");
        final JTextField textField=new JTextField();
        // Only the Browse action fills this field, so it holds either nothing or a chosen
        // directory path.
        textField.setEditable(false);
        panel.add(textField, "grow");
        panel.add(new JButton(new AbstractAction("Browse")
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                File f=FileDialogs.chooseDirectory(mainframe, "Select ouput directory", null);
                if (f != null)
                {
                    // A null result leaves the field as it was.
                    textField.setText(f.getPath());
                }
            }
        }), "wrap");
        panel.add(new JLabel("Output Filename"), "cell 0 8");
        final JTextField textField_1=new JTextField();
        // Editable name for the output file, passed to the packager as typed.
        panel.add(textField_1, "grow, wrap");

        final JButton runButton=new JButton("Run");
        runButton.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent ae)
            {

                //CDF
                final File cdfFile=new File(cdfFileLabel.getText());
                //Anotation
                List<File> anoto=new ArrayList<File>();
                // The list models are copied into separate File lists on the event thread before
                // the worker starts, so later changes to the lists do not affect this run.
                for (int i=0; i < annotoModel.getSize(); i++)
                {
                    anoto.add(new File(annotoModel.get(i).toString()));
                }

                //celdirs
                List<File> celdirs=new ArrayList<File>();
                for (int i=0; i < celDirModel.getSize(); i++)
                {
                    celdirs.add(new File(celDirModel.get(i).toString()));
                }

                // The frame that holds the form; it is hidden during the run and shown again only
                // on failure.
                final JFrame sourceFrame=(JFrame) panel.getTopLevelAncestor();


                final JFrame job=new JFrame();
                JPanel statusPanel=new JPanel();
                statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.Y_AXIS));
                statusPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                final JTextArea ta=new JTextArea();
                ta.setWrapStyleWord(true);
                ta.setEditable(false);
                // Adapter that routes text to the status area. Progress values and enable changes
                // are ignored, and reading the text or changing editability throws.
                final InputField barField=new InputField()
                {
                    @Override
                    public void setValue(double value)
                    {
                    }

                    @Override
                    public void setText(String text)
                    {
                        ta.setText(text);
                    }

                    @Override
                    public boolean isEditable()
                    {
                        return false;
                    }

                    @Override
                    public void setEnabled(boolean b)
                    {
                    }

                    @Override
                    public String getText()
                    {
                        throw new UnsupportedOperationException("Not supported yet.");
                    }

                    @Override
                    public void setEditable(boolean bln)
                    {
                        throw new UnsupportedOperationException("Not supported yet.");
                    }
                };

                statusPanel.add(new JScrollPane(ta));
                job.getContentPane().add(statusPanel);


                // doInBackground runs on a worker thread, and done runs on the event thread after
                // the work finishes or fails.
                SwingWorker<Object, Object> refworker=new SwingWorker<Object, Object>()
                {
                    @Override
                    protected Object doInBackground() throws Exception
                    {

                        return CelCdfPackager.buildCdfArchive(cdfFile, anoto, celdirs, textField.getText(), textField_1.getText(), barField);
                    }

                    @Override
                    protected void done()
                    {
                        try
                        {
                            // get returns the packager's result or rethrows its failure wrapped in
                            // ExecutionException.
                            Object fin=get();
                            barField.setValue(1.0);
                            barField.setText("Finished.  Reference File :" + fin.toString());

                        }
                        catch (InterruptedException ex)
                        {
                            barField.setValue(0);
                            ex.printStackTrace();
                            barField.setText("An error has occured.  See " + logfile + " for details");
                        }
                        catch (ExecutionException ex)
                        {
                            ex.printStackTrace();
                            // The cause carries the packager's own message; the wrapper's message
                            // is the fallback when there is no cause.
                            Throwable t=ex.getCause();
                            String message=t != null ? t.getMessage() : ex.getMessage();

                            barField.setText("An error has occured.\n" + message + "\nSee " + logfile + " for details.");
                            // The input window comes back so the user can correct it; closing
                            // this status window then leaves the input window open.
                            job.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                            sourceFrame.setVisible(true);
                        }
                    }
                };
                // Started before the windows change. Both this handler and done use the event
                // thread, so done cannot run until this handler returns, and the form is therefore
                // hidden before a failure shows it again.
                refworker.execute();

                job.setSize(600, 150);
                job.setTitle("Affy reference creation status");
                // The input window is hidden, not disposed, until the run fails. Closing the
                // status window exits the whole application, including any work still running.
                sourceFrame.setVisible(false);
                job.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                job.setVisible(true);




            }
        });
        // Column 1, row 9, centred and not growing.
        panel.add(runButton, "cell 1 9,grow 0,center");

        // Closing the form ends the application.
        mainframe.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        mainframe.setTitle("Affy reference generator");
        mainframe.getContentPane().add(panel);
        mainframe.pack();
        // Keeps the packed height but widens the window to 700 pixels so the path labels have
        // room.
        mainframe.setSize(700, mainframe.getSize().height);

        mainframe.setVisible(true);

    }
}
