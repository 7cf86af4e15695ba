package app.util;

/**
 * A mutable holder for a single value.
 */
public class Holder<T> {
  /**
   * Starts as null with the no-arg constructor. Access is not synchronized.
   */
  private T value;
  
  public Holder() {}
  
  public Holder(T value) {
    this.value = value;
  }

  public T getValue() {
    return value;
  }

  public void setValue(T value) {
    this.value = value;
  }
}
