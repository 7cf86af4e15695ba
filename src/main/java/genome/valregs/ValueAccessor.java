/*
 * Read and write access to a single value of type T.
 */
package genome.valregs;

public interface ValueAccessor<T> {
	public T getValue();
	public void setValue(T value);
}
