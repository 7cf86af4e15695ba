/*
 * Singleton that warns, once per array-type name, about probe ids without annotations.
 * checkAnnotations finds the missing ids and hands them to showWarning through two scratch fields,
 * which are reset to null afterwards. If the user cancels the warning, a SilentException ends the
 * processing. clearFiltered forgets which names were checked.
 */
package app.norvitia;

import app.framework.SilentException;
import app.ui.ApplicationUi;
import app.ui.DialogUtils;

import java.util.HashSet;
import java.util.Set;

public class ProbeFilter {
    /**
     * Array-type names already checked. The type part is not included, so two types with the same
     * name share one entry.
     */
    private Set<String> filteredIds = new HashSet<String>();
    private Set<String> annotatedProbes;
    private Set<String> missingProbes;
    private static ProbeFilter instance;

    public static ProbeFilter getInstance() {
        if (instance == null) {
            instance = new ProbeFilter();
        }
        return instance;
    }

    private ProbeFilter() {
    }

    public void clearFiltered() {
        filteredIds.clear();
    }

    public void checkAnnotations(ArrayType arrayType, String[] probeIds) {
        if (filteredIds.contains(arrayType.getName())) {
            return;
        }
        annotatedProbes = arrayType.getAnnotations().getAllGenes();
        missingProbes = new HashSet<String>();
        StringBuffer probes = new StringBuffer();

        for (String testProbe : probeIds) {
            if (!annotatedProbes.contains(testProbe)) {
                missingProbes.add(testProbe);
            }
        }

        missingProbes.remove("");
        // Marked before the dialog, so a cancelled run is not warned again until clearFiltered.
        // Example: ids A, B and an empty id checked against annotations {A} leave B as the only
        // missing id.
        filteredIds.add(arrayType.getName());
        showWarning(probes);
    }

    private void showWarning(StringBuffer probes) {
        for (String name : missingProbes) {
            probes.append(name).append("\n");
        }

        int noOfMissingProbes = missingProbes.size();
        // The total shown adds missing ids to annotated ids: 2 missing and 10 annotated reads "2
        // of 12".
        int noOfAnnotatedProbes = annotatedProbes.size();

        annotatedProbes = null;
        missingProbes = null;

        // No missing ids means no dialog.
        if (probes.length() == 0)
            return;

        if (!DialogUtils.showContinueTextDialog(ApplicationUi.getInstance().getFrame(),
                "<html> <p style=\"font-size:110%\">Annotations for the following " + noOfMissingProbes + " of "
                        + (noOfMissingProbes + noOfAnnotatedProbes)
                        + " probes could not be found.<br>"
                        + "Please correct annotations file associated with the array type.<br>"
                        + "Click \"Continue\" to process anyway or \"Cancel\" to terminate processing.</p></html>",
                probes.toString(), "Warning")) {
            throw new SilentException();
        }
    }
}
