package app.ui.table;

import java.text.Format;

/**
 * A cell renderer for numbers which formats the value with the specified Format.
 */
public class NumberFormatColumn extends ArrayCellRenderer
{
    private Format format;

    public NumberFormatColumn(int valueIndex, Format _format)
    {
        super(valueIndex);
        format = _format;
        rightAligned = true;
    }

    @Override
    protected String elementToString(Object value)
    {
        // NaN doubles skip the Format and show the text "NaN".
        if(value instanceof Double && Double.isNaN((Double)value))
            return "NaN";
        return format.format(value);
    }
}
