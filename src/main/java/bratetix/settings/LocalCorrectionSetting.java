/*
 * A background-correction option that creates a LocalCorrector. After the base class applies the
 * XML, it requires getNames() to be empty and throws IllegalStateException otherwise.
 */
package bratetix.settings;

import bd.bratetix.operations.Corrector;
import bd.bratetix.operations.LocalCorrector;

import org.w3c.dom.Element;

public class LocalCorrectionSetting extends OperationSettingsBase<Corrector> {
    public LocalCorrectionSetting(String name) {
        super(name);
    }

    @Override
    public Corrector createOperation() {
        return new LocalCorrector();
    }

    @Override
    public String applyXml(Element src) {
        String results = super.applyXml(src);
        String[] paramNames = getNames();
        if (paramNames.length > 0) {
            throw new IllegalStateException("L:" + paramNames.length);
        }
        return results;
    }
}
