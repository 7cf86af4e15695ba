package app.bratetix;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ValueSelectionModelTest {

    private static Attributes2 item(final java.lang.String label, java.lang.String... pairs) {
        final Map<java.lang.String, java.lang.String> values = new HashMap<java.lang.String, java.lang.String>();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        return new Attributes2() {
            @Override
            public java.lang.String getAttribute(java.lang.String key) {
                return values.get(key);
            }

            @Override
            public Map<java.lang.String, java.lang.String> getValues() {
                return values;
            }

            @Override
            public java.lang.String getLabel() {
                return label;
            }
        };
    }

    @Test
    public void selectingAValueGroupsTheItemsByIt() {
        List<Attributes2> items = Arrays.asList(
                item("s1", "Sex", "M", "Stage", "I"),
                item("s2", "Sex", "F", "Stage", "I"),
                item("s3", "Sex", "M", "Stage", "II"));
        ValueSelectionModel<Attributes2> model = new ValueSelectionModel<Attributes2>("Factors", items);
        model.selectValue("Sex");

        List<AttributeView> groups = model.getGroups();
        assertEquals("[F (1), M (2)]", groups.toString());
        assertEquals(2, model.getGroupMap().get(groups.get(1)).size());
    }
}
