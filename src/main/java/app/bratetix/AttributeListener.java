/*
 * Callback that AbstractAttributes.putAttribute calls once for every stored value.
 */
package app.bratetix;

/**
 * Told of one attribute of an Attributes that changed, with its previous and its new value.
 */
public interface AttributeListener {

    void accept(Attributes attributes, String key, String oldValue, String newValue);
}
