package bratetix.settings;

import bd.bratetix.operations.SpotFilter;
import app.util.TextUtil;

import java.util.Arrays;

import org.w3c.dom.Element;

/**
 * Settings for the SpotFilter class
 */
public class FlagsSettings extends OperationSettingsBase<SpotFilter>{

    /**
     * Option for the flags
     */
    public static final String FLAGS = "Flags";
    
    public FlagsSettings(String name, String flags) {
        super(name);
        // The single Flags parameter holds a comma-separated list. For example, "A,B" gives
        // createOperation the flags A and B.
        createParam(FLAGS, flags);
    }

    public FlagsSettings(String name, String[] flagNames, String[] flagMatch) {
        super(name);
        // The Flags parameter lists the match text of each named flag, comma-separated. flagMatch
        // is read by the same index, so it must be at least as long as flagNames.
        createParam(FLAGS, String.join(",", Arrays.copyOf(flagMatch, flagNames.length)));
    }
    
    @Override
    public SpotFilter createOperation() {
        SpotFilter filter = new SpotFilter();
        filter.setFlagged(Arrays.asList(TextUtil.split((String)getValue(FLAGS), ',')));
        return filter;
    }
    
    @Override
    public String applyXml(Element xml){
        String results = super.applyXml(xml);
        String[] options = getNames();
        // After the XML is applied, exactly one option named Flags must remain, or an
        // IllegalStateException is thrown.
        if (options.length != 1 || !options[0].equals(FLAGS)){
            throw new IllegalStateException();
        }
        return results;
    }
}
