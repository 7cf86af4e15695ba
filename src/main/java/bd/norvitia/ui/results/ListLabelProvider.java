/*
 * Supplies axis labels from a list: index i yields the toString of element i.
 */
package bd.norvitia.ui.results;

import java.util.List;

public class ListLabelProvider extends ChangeSource {

	private List items;

	public ListLabelProvider(List items) {
		this.items = items;
	}

	@Override
	public String getLabel(int i) {
		return items.get(i).toString();
	}
}
