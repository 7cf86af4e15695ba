/*
 * Declares accessors for a record's source name, column names and current text line.
 */
package bd.nexus.data.organsim;

public interface LineSink {
    public String getSource();

    public void setSource(String s);

    public String[] getColumns();

    public String getLine();

    public void setLine(String col);
}
