/*
 * Asks the user to confirm a reset of the chosen samples, then hands the keys to SampleService.
 * resetSamples splits the keys into copy-number keys (a typed sample exists) and variation keys
 * (the sample has mutation data). When both lists are non-empty, check boxes pick which kinds to
 * reset; when only one is, a plain yes/no confirmation is shown. The copy-number path refuses
 * outright if any sample uses Database Processing Type, and asks again when source files are
 * missing.
 */
package bd.nexus.ui.loader;

import app.nexus.ProjectManager;
import app.nexus.SampleService;
import app.ui.ApplicationUi;
import app.ui.DialogUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.border.EtchedBorder;

public class SampleResetDialog {
    /**
     * Keeps the names whose processing type is not "NoProcessingType". Each name must resolve to a
     * sample, or the call throws.
     */
    private List<String> removeNoProcessingSamples(List<String> rows)
    {
        List<String> result = new ArrayList<String>();
        SampleService sampleService = ProjectManager.getInstance().getSampleService();
        for (String sampleName: rows)
            if(!sampleService.getProject().getSampleByName(sampleName).getProcessingType().equals("NoProcessingType"))
                result.add(sampleName);
        return result;
    }

    public void resetSamples(List<String> resetKeys)
    {
        List<String> resetCopyNumberKeys = new ArrayList<String>();
        List<String> resetVariationKeys = new ArrayList<String>();

        SampleService sampleService = ProjectManager.getInstance().getSampleService();

        for (String resetKey : resetKeys)
        {
            // A key can land in both lists when it is a typed sample and also has mutation data.
            if (sampleService.getProject().getTypedSample(resetKey) != null)
                resetCopyNumberKeys.add(resetKey);
            nexus.data.Sample sample = sampleService.getProject().getSampleByName(resetKey);
            if (sample != null && sample.hasMutationData())
                resetVariationKeys.add(resetKey);
        }

        final String copyNumberButtonName = "Copy number processing";
        final String sSeqVariationProcessingButtonName = "Seq. Variation Processing";
        final String question = "Are you sure you want to reset the selected samples for";

        // With nothing to reset, the method returns without asking anything.
        if (resetCopyNumberKeys.isEmpty() && resetVariationKeys.isEmpty())
            return;
        else if (!resetCopyNumberKeys.isEmpty() && !resetVariationKeys.isEmpty())
        {

            JCheckBox copyNumberProcessing = new JCheckBox(copyNumberButtonName);
            copyNumberProcessing.setAlignmentX(Component.LEFT_ALIGNMENT);
            JCheckBox variationProcessing = new JCheckBox(sSeqVariationProcessingButtonName);
            variationProcessing.setAlignmentX(Component.LEFT_ALIGNMENT);
            JLabel label = new JLabel(question);
            Box options = Box.createVerticalBox();

            // border
            options.setBorder(BorderFactory.createTitledBorder(
                    new EtchedBorder(), question));


            options.add(copyNumberProcessing);
            options.add(variationProcessing);
            // The question label is never added. It only sets the filler width, so the box is at
            // least as wide as the question text.
            int width = label.getPreferredSize().width;
            options.add(new Box.Filler(new Dimension(0,0), new Dimension(width,0),
                    new Dimension(width,0)));

            int result = JOptionPane.showOptionDialog(null, options, "Input",
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);

             // The dialog uses YES_NO_OPTION, and OK_OPTION has the same value as YES_OPTION, so
             // "Yes" passes. An unticked box clears its list, so if both are unticked nothing is
             // reset.
             if (result != JOptionPane.OK_OPTION)
                 return;
             else
             {
                 if (!copyNumberProcessing.isSelected())
                     resetCopyNumberKeys.clear();

                 if (!variationProcessing.isSelected())
                     resetVariationKeys.clear();
             }
        }
        else
        {
            final String resetQuestion = "Are you sure you want to reset the selected samples";

            int answer = JOptionPane.showConfirmDialog(null, resetQuestion, "Input",
                    JOptionPane.YES_NO_OPTION);
            if (answer != JOptionPane.YES_OPTION)
                    return;
        }

        // Copy-number reset runs before variation reset.
        if (!resetCopyNumberKeys.isEmpty())
            resetCopyNumberSamples(resetCopyNumberKeys);

        if (!resetVariationKeys.isEmpty())
            resetVariationSamples(resetVariationKeys);

    }

    private void resetVariationSamples(List<String> resetVariationKeys)
    {
        ProjectManager.getInstance().getSampleService().resetSeqVariationSamples(resetVariationKeys);
    }

    private void resetCopyNumberSamples(List<String> resetCopyNumberKeys)
    {
        SampleService sampleService = ProjectManager.getInstance().getSampleService();

        // check input
        boolean onlyDataBaseDataTypes = false;
        // The flag turns true at the first key whose type is "Database Processing Type" and stays
        // true. For example, keys A (normal) and B (database) set it, and the whole copy-number
        // reset is refused, including A.
        for (String resetKey : resetCopyNumberKeys)
            if (onlyDataBaseDataTypes || "Database Processing Type".
                    equals(sampleService.getProject().getSampleByName(resetKey).getProcessingType()))
            {
                onlyDataBaseDataTypes = true;
            }


        if (resetCopyNumberKeys.size() > 0)
        {
            String title = "Sample Reset";
            if (onlyDataBaseDataTypes)
            {
                String msg = "Data type for some of the selected samples is Database Processing Type.\n" +
                        "Samples of this data type cannot be reset.\n" +
                        "Please unselect these samples and try again.";
                ApplicationUi.getInstance().showMessage(msg, title);
                return;
            }
            String count = (resetCopyNumberKeys.size()==1) ? " sample?" : " " + resetCopyNumberKeys.size() + " samples?";

            // When source files are missing, their names are listed in the warning. Only "Yes"
            // (option 0) goes on to the reset.
            List<String> missingSourceFiles = sampleService.getMissingSourceFiles(resetCopyNumberKeys);
            if(!missingSourceFiles.isEmpty()) // display warning message
            {
                String warnMessage = "<html>The sources files of following samples are absent<br>" +
                        "The new analysis will use already preprocessed probe level data.<br>Do you want to continue?</html>";

                StringBuilder sb = new StringBuilder();
                for(String name: missingSourceFiles)
                {
                    sb.append(name).append("\n");
                }
                String listString = sb.toString();
                if (DialogUtils.showOptionDialog(warnMessage, listString, "Warning", new String[] {"Yes", "No"}) != 0)
                    return;
            }

            sampleService.resetCopyNumberSamples(resetCopyNumberKeys);
        }
    }
}
