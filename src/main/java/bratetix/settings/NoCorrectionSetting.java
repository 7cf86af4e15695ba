/*
 * Settings with no parameters whose operation is a CopyOperation. Applying XML fails if the stored
 * settings turn out to carry any named options.
 */
package bratetix.settings;

import bd.bratetix.operations.Corrector;
import bd.bratetix.process.CopyOperation;

import org.w3c.dom.Element;

/**
 * Settings for the Corrector class
 */
public class NoCorrectionSetting extends OperationSettingsBase<Corrector>{

    public NoCorrectionSetting(String name) {
        super(name);
    }

    @Override
    public Corrector createOperation() {
        // A CopyOperation is returned as the Corrector.
        return new CopyOperation();
    }
    
    @Override
    public String applyXml(Element xml){
        // The base class applies the XML first, so the check below sees the names it loaded.
        String results = super.applyXml(xml);
        String[] options = getNames();
        // These settings must have no options. The exception message gives the count after "L:".
        if (options.length > 0){
            // Thrown after the base class has already applied the XML.
            throw new IllegalStateException("L:"+options.length);
        }
        return results;
    }


}
