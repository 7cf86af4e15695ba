/*
 * Declares a member-less annotation that serves only as a tag.
 */
package app.nexus.collections;

public @interface Marker {

}
