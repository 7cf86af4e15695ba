package app.bratetix;

/**
 * Receives one key and value of an Attributes together with a parent string.
 */
public interface ValueVisitor {

    void accept(Attributes a, String key, String value, String parent);
}
