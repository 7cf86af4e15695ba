// Stands in for the Affymetrix Fusion/Calvin file SDK: the contents of an array (ARR) file.
package affymetrix.calvin.array;

import affymetrix.calvin.parameter.ParameterNameValueDefaultRequired;

import java.util.ArrayList;
import java.util.List;

/**
 * What an array file tells of its arrays; filled by
 * {@link affymetrix.calvin.parsers.ArrayFileReader}.
 */
public class ArrayData {

    /**
     * Only user attributes here; the SDK's ArrayData also lists physical array attributes.
     */
    private final List<ParameterNameValueDefaultRequired> userAttributes = new ArrayList<ParameterNameValueDefaultRequired>();

    /**
     * @return the user attributes in file order
     */
    public List<ParameterNameValueDefaultRequired> getUserAttributes() {
        return userAttributes;
    }
}
