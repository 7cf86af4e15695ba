package app.nexus.io;

import app.bratetix.io.SampleDescriptor;
import app.nexus.ProviderRegistry;
import nexus.data.Project;
import bd.nexus.ui.loader.ProjectSampleTableModel;

import java.util.Set;

/**
 * Specialised SampleDescriptor using a Project to find factor names and
 * normalise standard state values. The Project is given to the constructor.
 */
public class CopyStateNamer extends SampleDescriptor {

    private Project project;

    /**
     * Builds a namer for the provided project.
     */
    public CopyStateNamer(Project project) {
        super(ProviderRegistry.getProvider().getSettingsRegistry());
        this.project = project;
    }

    @Override
    protected Set<String> getReservedColumns() {
        // Read on every call, so later changes to the project's factor names are seen.
        return project.getFactorNames();
    }

    @Override
    protected String[] getReservedColumnNames() {
        return ProjectSampleTableModel.getHeaderNames();
    }

    /**
     * Returns the normalised copy state.
     *
     * @return the normalised value, or the same as value if no normalisation
     * was applied.
     */
    @Override
    protected String normalizeKey(String value) {
        // null and "" are returned unchanged. Matching ignores case, and unmatched values pass
        // through as given.
        if (value == null || "".equals(value)) {
            return value;
        }
        if (value.equalsIgnoreCase("Multiple losses")) {
            return "Two copy loss";
        }
        if (value.equalsIgnoreCase("One loss")) {
            return "One copy loss";
        }
        // Both labels map to the same standard state.
        if (value.equalsIgnoreCase("Multiple gains")
                || value.equalsIgnoreCase("Amplification")) {
            return "Two or more copy gain";
        }
        if (value.equalsIgnoreCase("One gain")) {
            return "One copy gain";
        }

        return value;
    }
}
