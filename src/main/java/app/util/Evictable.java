/*
 * Each implementation decides how many of its oldest entries one evictOldest call removes.
 */
package app.util;

/**
 * A cache that can give up part of its entries, oldest first, when memory runs short.
 */
public interface Evictable {

    void evictOldest();
}
