/*
 * Collects the user's choices for copy-number calling in a guided loader and turns them into a
 * filled-in Setting. The user picks mosaic or non-mosaic samples, a stringency of Lenient, Average
 * or Stringent, and optionally an array file for systematic correction. isSelectionComplete is
 * wired to the optional Action, so that action is enabled only once the choices are sufficient.
 * setArrayTypes fills the array list before correction can be chosen. loadSettings reads a guide
 * XML file chosen by the mosaic choice, derives the significance threshold from that file's
 * min/max pair and the slider, and then either points the correction step at the array file or
 * turns it off.
 */
package bd.nexus.ui.loader;

import app.framework.ProductInfo;
import bratetix.settings.OperationSettings;
import bratetix.settings.SettingsIO;
import bratetix.settings.Setting;
import bratetix.settings.SettingsStep;
import app.nexus.ProviderRegistry;
import nexus.data.BuildSource;
import app.ui.DialogUtils;
import app.ui.ImageResources;
import app.ui.FileDialogs;
import app.util.AppException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.Hashtable;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;

import net.miginfocom.swing.MigLayout;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class CallingSettingsPanel extends JPanel
{
    public static final Icon HELP_ICON = ImageResources.loadImageIcon("help.png");
    private JRadioButton mosaicButton;
    private JRadioButton nonMosaicButton;
    private JComboBox arrayTypeCombo;
    private JSlider stringencySlider;
    /**
     * Optional. When null, no selection listeners are installed and the choices here enable or
     * disable nothing.
     */
    private Action action;
    /**
     * Used as a folder name both under the guide settings directory and under the organism
     * directory, so it must match both folders.
     */
    private String platform;
    /**
     * Key of the registered Setting that loadSettings fills in and returns.
     */
    private String settingsName;
    private JButton mosaicHelpButton;
    private JButton correctionHelpButton;
    private JButton stringencyHelpButton;
    private JCheckBox correctionCheckBox;

    public CallingSettingsPanel(Action action, String platform, String settingsName)
    {
        this.action = action;
        this.platform = platform;
        this.settingsName = settingsName;
        buildLayout();
    }


    private void buildLayout()
    {
        // Row gaps are 5 pixels between the two radio rows, 20 before the stringency row, 20
        // before the correction check box and 5 before the array type row.
        setLayout(new MigLayout("", "", "[]5[]20[]20[]5[]"));

        Icon HelpIcon = HELP_ICON;
        final int iconHeight = HelpIcon.getIconHeight();
        final int iconWidth = HelpIcon.getIconWidth();

        mosaicButton = new JRadioButton("For mosaic samples such as cancer (possible increased false-positive rate)");
        nonMosaicButton = new JRadioButton("For non-mosaic samples");

        mosaicHelpButton = new JButton(new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                showInfo("This selection adjusts the thresholds used to make calls. For example, if your samples are heterogeneous (e.g. mix of cancer and normal samples), the thresholds are lowered from what one would expect a theoretical single copy gain or loss threshold to be.");
            }
        });
        mosaicHelpButton.setIcon(HelpIcon);
        // Caps the button at the icon's size so the help buttons do not widen their rows.
        mosaicHelpButton.setMaximumSize(new Dimension(iconWidth, iconHeight));
        mosaicHelpButton.setContentAreaFilled(false);

        ButtonGroup group = new ButtonGroup();
        group.add(mosaicButton);
        group.add(nonMosaicButton);

        // The help button spans two columns and two rows so it sits beside both radio buttons.
        add(mosaicHelpButton, "span 2 2");
        add(mosaicButton, "span, wrap");
        add(nonMosaicButton, "span, wrap");

        // The range is 0 to 10, starting at 5. With major ticks every 5 and snapping on, the
        // intended values are 0, 5 and 10, which are the only ones computeThreshold accepts.
        stringencySlider = new JSlider(JSlider.HORIZONTAL, 0, 10, 5);
        stringencySlider.setPaintLabels(true);
        stringencySlider.setSnapToTicks(true);

        Hashtable<Integer, JLabel> labelTable = new Hashtable<Integer, JLabel>();
        labelTable.put(0, new JLabel("Lenient"));
        labelTable.put(5, new JLabel("Average"));
        labelTable.put(10, new JLabel("Stringent"));
        stringencySlider.setLabelTable(labelTable);
        stringencySlider.setMajorTickSpacing(5);
        stringencySlider.setPaintTicks(true);

        stringencyHelpButton = new JButton(new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                showInfo("This selection adjusts the significance threshold of the calling algorithm. You should always review your results and can manually adjust this threshold to fit your data type afterwards by going into the Settings window and changing this parameter. You will need to reset your samples and reprocess them to see the effect of your change.");
            }
        });
        stringencyHelpButton.setIcon(HelpIcon);
        stringencyHelpButton.setMaximumSize(new Dimension(iconWidth, iconHeight));
        stringencyHelpButton.setContentAreaFilled(false);
        add(stringencyHelpButton, "gapright 10");
        add(new JLabel("Stringency: "), "split 2, span");
        add(stringencySlider, "wrap");

        // Checked by default. setArrayTypes unchecks it when no array types exist.
        correctionCheckBox = new JCheckBox("Perform Systematic Correction", true);
        arrayTypeCombo = new JComboBox();
        // Disables the array list whenever correction is off, since no array file is needed then.
        correctionCheckBox.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent event)
            {
                arrayTypeCombo.setEnabled(correctionCheckBox.isSelected());
            }
        });

        correctionHelpButton = new JButton(new AbstractAction(){
            @Override
            public void actionPerformed(ActionEvent event)
            {
                String msg = "This selection allows the software to apply a systematic correction (wave correction) to the data. As this correction is based on the probes used, the specific array being used is needed. If you don't find your array in the list, you can unselect this step and continue or contact Corvantis support at "+ProductInfo.getSupportEmailAddress()+" to obtain the correct file.";
                showInfo(msg);
            }
        });

        correctionHelpButton.setIcon(HelpIcon);
        correctionHelpButton.setMaximumSize(new Dimension(iconWidth, iconHeight));
        correctionHelpButton.setContentAreaFilled(false);
        add(correctionHelpButton, "gapright 10");

        add(correctionCheckBox, "span, wrap");
        // Indents the label by twice the icon width so it sits clear of the help button column.
        add(new JLabel("Array Types: "), "gapleft "+iconWidth*2+",split 2,span");
        add(arrayTypeCombo, "wrap");

        if (action != null)
        {
            // Re-evaluates completeness after every choice, so the caller's action is enabled only
            // while isSelectionComplete holds.
            ActionListener selectionListener = new ActionListener(){
                @Override
                public void actionPerformed(ActionEvent event)
                {
                    action.setEnabled(isSelectionComplete());
                }
            };
            mosaicButton.addActionListener(selectionListener);
            nonMosaicButton.addActionListener(selectionListener);
            arrayTypeCombo.addActionListener(selectionListener);
            correctionCheckBox.addActionListener(selectionListener);
        }

        // Shows array file names in a readable form. The items themselves stay file names, and
        // getCorrectionFile uses them to build the path.
        arrayTypeCombo.setRenderer(new DefaultListCellRenderer(){
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
                // An empty selection (index -1) renders as blank text.
                if (value == null)
                {
                    setText(null);
                    return this;
                }
                if (isSelected)
                {
                    setBackground(list.getSelectionBackground());
                    setForeground(list.getSelectionForeground());
                }
                else
                {
                    setBackground(list.getBackground());
                    setForeground(list.getForeground());
                }
                String text = FileDialogs.removeExtension(value.toString());
                // Cuts everything from "_correction" onward, but only when it is not at the very
                // start. For example, "Chip_X_correction_v2" becomes "Chip_X", and then "Chip X"
                // once underscores become spaces.
                int correctionIndex = text.indexOf("_correction");
                if (correctionIndex > 0)
                {
                    text = text.substring(0, correctionIndex);
                }
                text = text.replaceAll("_", " ");                                
                setText(text);
                return this;
            }
        });
    }

    /**
     * Replaces the array list. With exactly one type, that type is preselected; otherwise nothing
     * is selected and the user must choose. Correction is ticked only when at least one type
     * exists, so an empty list leaves correction off and the selection can still be complete.
     */
    public void setArrayTypes(String[] arrayTypes)
    {
        arrayTypeCombo.setModel(new DefaultComboBoxModel(arrayTypes));
        if (arrayTypes.length == 1)
        {
            arrayTypeCombo.setSelectedIndex(0);
        }
        else
        {
            arrayTypeCombo.setSelectedIndex(-1);
        }
        correctionCheckBox.setSelected(arrayTypes.length > 0);
    }

    public Setting loadSettings()
    {
        // When neither radio button is selected, the non-mosaic file name is used.
        String name = mosaicButton.isSelected() ? "subpopulationsetting.xml" : "majoritysetting.xml";
        File settingsFile = new File("GuideSettings"+File.separator+platform+File.separator+name);
        if (!settingsFile.exists())
        {
            boolean fallback = false;
            // For this one platform value, retries a folder spelled with different capitals before
            // giving up. In that case the error message reports the second path tried.
            if ("NimbleGen".equals(platform))
            {
                settingsFile = new File("GuideSettings"+File.separator+"Nimblegen"+File.separator+name);
                fallback = settingsFile.exists();
            }
            if (!fallback)
            {
                throw new AppException("Unable to locate settings file\n"+settingsFile.getAbsolutePath()+"\nthat is used by the guide.\n\nPlease contact Corvantis at "+ProductInfo.getSupportEmailAddress());
            }
        }
        try
        {
            // A malformed file raises SAXException, which is reported below as a corrupted
            // settings file.
            Document document = SettingsIO.readXml(settingsFile);

            // Looks up the registered settings object by name. It is changed in place and then
            // returned.
            Setting setting = ProviderRegistry.getProvider().getSettingsRegistry().getOrNull(settingsName);
            // Declare the min/max thresholds so they can be read from the guide file
            OperationSettings[] operationsList = setting.getOption("Analysis").getOperations();
            for (OperationSettings operationSettings : operationsList)
            {
                operationSettings.addTypedProperty("Min Significance Threshold", Double.class);
                operationSettings.addTypedProperty("Max Significance Threshold", Double.class);
            }
            // Fills the setting from the guide file's root element, including the temporary min
            // and max values declared just above.
            setting.readValue(document.getDocumentElement());


            SettingsStep step1 = setting.getOption("Systematic Correction");
            // With correction on, the step's "File" value is set to the chosen array file. With
            // correction off, the step's operation is switched to "None".
            if (correctionCheckBox.isSelected())
            {
                File arrayTypeReference = getCorrectionFile();
                step1.getSettings().setValue("File", arrayTypeReference);
            }
            else
            {
                step1.setOperation("None");
            }
            SettingsStep step2 = setting.getOption("Analysis");

            // Both values come from the guide file through the temporary properties and are
            // unboxed to double.
            double min = (Double) step2.getSettings().getValue("Min Significance Threshold");
            double max = (Double) step2.getSettings().getValue("Max Significance Threshold");
            // The stored threshold depends on the slider position; see computeThreshold.
            step2.getSettings().setValue("Significance Threshold", computeThreshold(min, max));
            
            // The temporary min/max thresholds are not kept in the settings
            operationsList = setting.getOption("Analysis").getOperations();
            // Runs only after the threshold is computed, because that computation reads the
            // temporary values.
            for (OperationSettings operationSettings : operationsList)
            {
                operationSettings.removeProperty("Min Significance Threshold");
                operationSettings.removeProperty("Max Significance Threshold");
            }

            return setting;
        }
        catch (SAXException e)
        {
            // Only XML parse failures are wrapped here. The missing-file error is thrown before
            // the try block.
            throw new AppException(e, "Corrupted settings file,\n"+settingsFile.getPath());
        }

    }


    /**
     * Switches every control, help buttons included. Enabling also enables the array list even
     * when correction is unchecked.
     */
    public void setControlsEnabled(boolean enabled)
    {
        mosaicButton.setEnabled(enabled);
        nonMosaicButton.setEnabled(enabled);
        arrayTypeCombo.setEnabled(enabled);
        stringencySlider.setEnabled(enabled);
        mosaicHelpButton.setEnabled(enabled);
        correctionHelpButton.setEnabled(enabled);
        stringencyHelpButton.setEnabled(enabled);
        correctionCheckBox.setEnabled(enabled);
    }

    /**
     * True when a sample type is chosen and either correction is off or an array type is selected.
     * The slider always has a value, so it plays no part.
     */
    public boolean isSelectionComplete()
    {
        return (mosaicButton.isSelected() || nonMosaicButton.isSelected())
                && (!correctionCheckBox.isSelected() || (correctionCheckBox.isSelected() && arrayTypeCombo.getSelectedItem() != null));
    }

    /**
     * Maps the slider to a threshold: 0 gives min, 10 gives max, and 5 gives a value between them
     * on a log scale.
     */
    private double computeThreshold(double min, double max)
    {
        switch (stringencySlider.getValue())
        {
            case 0:
                return min;
            case 5:
                // Roughly halfway between the two thresholds on a logarithmic scale
                double number = Math.abs(Math.log10(min)) + Math.abs(Math.log10(max));
                if (number % 2 == 0)
                {
                    return 1 / Math.pow(10, number / 2);                    
                }
                else
                {
                    // Odd sums land here. For example, min 1e-2 and max 1e-7 give 9, floor(4.5) is
                    // 4, and the result is 0.5 / 10^4 = 5e-5. A sum with a fractional part, such
                    // as when a bound is not a power of ten, also lands here.
                    return 0.5 / Math.pow(10, Math.floor(number / 2));
                }
            case 10:
                return max;
            // Any slider value other than 0, 5 or 10 is rejected.
            default:
                throw new AppException("UnSupported Stringency Value");
        }
    }


    /**
     * Returns null when correction is off. Otherwise it returns the absolute path <organism
     * dir>/<platform>/<selected array file name>, so an array type must already be selected.
     */
    public File getCorrectionFile()
    {
        File file = null;
        if (correctionCheckBox.isSelected())
        {
            File dir = new File(BuildSource.getCurrentInstance().getOrganismDir(), platform);
            file = new File(dir, arrayTypeCombo.getSelectedItem().toString()).getAbsoluteFile();
        }
        return file;
    }

    private void showInfo(String message)
    {
        // The help dialog is owned by the window that contains this panel.
        DialogUtils.showTextDialog((Window)getTopLevelAncestor(), null, message, "Information");
    }


}
