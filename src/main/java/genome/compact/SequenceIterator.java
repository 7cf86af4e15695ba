/*
 * An iterator that can also show the next element without advancing.
 */
package genome.compact;

import java.util.Iterator;

interface SequenceIterator<T> extends Iterator<T> {

    T peek();

}
