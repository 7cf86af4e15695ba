/*
 * Bundles one ProbeValues per source under the name of the first element; in merged rows every
 * element carries that name. An empty list fails on construction.
 */
package norvitia.analysis;

import java.util.List;

public class ProbeRow {

    private String name;

    private List<ProbeValues> elements;

    public ProbeRow(List<ProbeValues> elements) {
        this.elements = elements;
        name = this.elements.get(0).name;
    }

    public String getName() {
        return name;
    }

    public ProbeValues getElement(int index) {
        return elements.get(index);
    }

    @Override
    public String toString() {
        return super.toString() + "(" + name + ":" + elements.size() + ")";
    }

}
