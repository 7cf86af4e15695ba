/*
 * Concrete registry that fills itself at construction. It resolves a sample's result type by the
 * name recorded in that sample's descriptor.
 */
package bd.nexus.settings.expresults;

import app.framework.license.LicenseManager2;
import nexus.data.Sample;

public class ExpressionResultsSettings extends ExpressionResultsBase {

    public ExpressionResultsSettings() { save(); }

    @Override
    public ExpResultType resolveResultType(Sample sample) {
        String name = getResultTypeName(sample);

        return (name == null) ? null : loadNamed(name);
    }

    @Override
    public void save() {
        // Each save rebuilds the registry: it clears it, then registers the two built-in types
        // only when single-sample licensing is enabled, so without that license the registry stays
        // empty.
        clearTypes();
        if (LicenseManager2.isSingleSampleEnabled()) {
            register(new AffymetrixHtaAedResultType());
            register(new GeneExpressionTxtResultType());
        }
    }
}
