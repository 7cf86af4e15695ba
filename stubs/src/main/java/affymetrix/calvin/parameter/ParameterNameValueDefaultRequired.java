// Stands in for the Affymetrix Fusion/Calvin file SDK: a user attribute of an array file.
package affymetrix.calvin.parameter;

/**
 * A user attribute of an array (ARR) file, held as text.
 */
public class ParameterNameValueDefaultRequired extends ParameterNameValue {

    public ParameterNameValueDefaultRequired(String name, String value) {
        super(name, ParameterType.TextType, value);
    }
}
