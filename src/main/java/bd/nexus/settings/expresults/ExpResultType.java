/*
 * Base for expression-result formats that are kept as processing settings. Subclasses supply the
 * file extension, the sample-name extraction and the result writer. This class defines equality as
 * a matching type name plus an optional property model.
 */
package bd.nexus.settings.expresults;

import app.bratetix.FileSpec;
import bratetix.settings.ProcessingSettings;
import app.nexus.process.expresults.ExpResultWriter;
import app.ui.table.PropertyModel;
import app.util.AppException;

import java.io.File;
import java.util.List;

public abstract class ExpResultType extends ProcessingSettings {
    protected PropertyModel properties;

    protected ExpResultType(String name) { super(name); }

    @Override
    public boolean equals(Object other) {
        // A null argument compares unequal, but any argument that is not an ExpResultType throws
        // AppException instead of returning false.
        if (other == null) {
            return false;
        } else if (!(other instanceof ExpResultType)) {
            throw new AppException("illegal parameter to compare MutationProcessing types");
        } else {
            ExpResultType that = (ExpResultType)other;
            // Two types are equal only when their names match and either both property models are
            // null or both exist and sameAs agrees.
            return getTypeName().equals(that.getTypeName()) &&
                    (properties == null & that.properties == null || properties != null && that.properties != null && properties.sameAs(that.properties));
        }
    }

    @Override
    public int hashCode() { return (properties == null) ? 0 : properties.hashCode(); }

    @Override
    public void validateSpec(FileSpec specs) { }

    public abstract List<String> getSampleNames(File baseDir);

    public abstract String getExtension();

    public abstract ExpResultWriter getProcess();
}
