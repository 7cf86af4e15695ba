package app.util;

import java.util.List;

/**
 * A named, typed column whose values are formatted from the items of a list.
 *
 * @param <T> the type of the list items
 */
public abstract class ListColumn<T> implements ColumnDescriptor {
  String name;
  Class type;
  List<T> items;

  public ListColumn(String name, Class type, List<T> items) {
    this.name = name;
    this.type = type;
    this.items = items;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Class getType() {
    return type;
  }

  /**
   * Subclasses turn one list item into the value shown for that row.
   */
  protected abstract java.lang.Object formatItem(T item);

  @Override
  public java.lang.Object getFormattedItem(int index) {
    // items is the list passed in, not a copy, so later changes to it show here. A bad index
    // throws from List.get.
    return formatItem(items.get(index));
  }
}
