/*
 * Checks that choosing a factor in ValueSelectionModel splits the items into groups by their value
 * for it, labelled with the value and a count and ordered by value.
 */
package app.bratetix;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Test;

public class ValueSelectionModelTest {

    /**
     * Arguments alternate name and value; the LinkedHashMap keeps them in the order given.
     */
    private static Attributes item(String... pairs) {
        LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        return new AttributeView(values, 1);
    }

    @Test
    public void selectingAValueGroupsTheItemsByIt() {
        List<Attributes> items = Arrays.asList(
                item("Sex", "M", "Stage", "I"),
                item("Sex", "F", "Stage", "I"),
                item("Sex", "M", "Stage", "II"));
        ValueSelectionModel<Attributes> model = new ValueSelectionModel<Attributes>("Factors", items);
        model.selectValue("Sex");

        List<AttributeView> groups = model.getGroups();
        // F sorts before M, so groups.get(1) below is the M group holding the two male items.
        assertEquals("[F (1), M (2)]", groups.toString());
        assertEquals(2, model.getGroupMap().get(groups.get(1)).size());
    }
}
