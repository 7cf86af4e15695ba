/*
 * Extends a mapping source with a settable search URL and search field, plus a map of string
 * settings.
 */
package bd.nexus.data.organsim;

import java.util.Map;

public interface EditableMappingSource extends MappingSource {
    void setSearchOptions(String url, String searchField);

    String getSearchUrl();

    String getSearchField();

    Map<String, String> getSettings();

}
