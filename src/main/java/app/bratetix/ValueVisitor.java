package app.bratetix;

/**
 * Receives one key and value of an Attributes2 together with a parent string.
 */
public interface ValueVisitor {

    void accept(Attributes2 a, String key, String value, String parent);
}
