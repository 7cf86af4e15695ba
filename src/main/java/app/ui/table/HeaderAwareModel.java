/*
 * Declares one method through which a model is handed the JTableHeader of its table.
 */
package app.ui.table;

import javax.swing.table.JTableHeader;

/**
 * A table model that sets up the header of the table showing it, e.g. to sort on header clicks.
 */
public interface HeaderAwareModel {

    void configureHeader(JTableHeader header);
}
