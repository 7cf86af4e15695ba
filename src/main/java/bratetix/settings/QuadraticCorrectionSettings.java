/*
 * Names a file-based setting "Quadratic Correction" and turns its chosen file into a
 * QuadraticCorrection normalizer.
 */
package bratetix.settings;

import bd.nexus.operations.Normalizer;
import bd.nexus.settings.imagene.FileSettings;
import bd.nexus.operations.QuadraticCorrection;

public class QuadraticCorrectionSettings extends FileSettings {
    public static final String NAME = "Quadratic Correction";

    /**
     * The fixed name goes first and the caller's string second to FileSettings.
     */
    public QuadraticCorrectionSettings(String s) {
        super(NAME, s);
    }

    @Override
    public Normalizer createOperation() {
        return new QuadraticCorrection(getFile());
    }

}
