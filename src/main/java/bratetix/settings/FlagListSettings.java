/*
 * Holds one comma-separated "Flags" parameter, turns it into a ControlFilter's flagged list, and
 * after loading XML checks that this parameter is still the only one.
 */
package bratetix.settings;

import bd.bratetix.operations.ControlFilter;
import app.util.TextUtil;

import java.util.Arrays;

import org.w3c.dom.Element;

/**
 * Settings for the ControlFilter class
 */
public class FlagListSettings extends OperationSettingsBase<ControlFilter>{

    public FlagListSettings(String name, String flagNames) {
        super(name);
        createParam("Flags", flagNames);
    }

    @Override
    public ControlFilter createOperation() {
        ControlFilter filter = new ControlFilter();
        // The stored value is cast to String, so the parameter must hold text when this runs.
        filter.setFlagged(Arrays.asList(TextUtil.split((String)getValue("Flags"), ',')));
        return filter;
    }
    
    @Override
    public String applyXml(Element xml){
        String results = super.applyXml(xml);
        String[] options = getNames();
        // Any other name set, such as two parameters or a renamed one, throws instead of returning
        // the load results.
        if (options.length != 1 || !options[0].equals("Flags")){
            throw new IllegalStateException();
        }
        return results;
    }


}
