/*
 * Builds Swing containers for charts. combine wraps one or more chart elements in a white
 * DiagramPanel with a flat axis border and a zoom tool, and createGrid lays such panels out in a
 * grid. The two frame methods put either result in a sized frame.
 */
package chart.ui.continuous;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import app.ui.continuous.tool.ZoomTool;

public class DiagramFrames
{

    public static JFrame createFrame(ChartElement... elements)
    {
        return wrapInFrame( combine(elements) );
    }


    /**
     * Only the size, position and content are set; the caller must make the frame visible and
     * choose its close behaviour.
     */
    private static JFrame wrapInFrame(JComponent diagram)
    {
        JFrame frame = new JFrame();
        Container container = frame.getContentPane();
        container.setLayout(new BorderLayout());
        container.add(diagram, BorderLayout.CENTER);
        frame.setSize(500, 500);
        frame.setLocation(200, 200);
        return frame;
    }
    
    
    public static DiagramPanel combine(ChartElement... elements)
    {
        // A single element is used as it is, while any other count, including none, is merged into
        // a CompositeChart.
        ChartElement chart =
            (elements.length == 1) ? elements[0] : new CompositeChart(elements);

        final boolean xLabels = false;
        DiagramPanel diagram = new DiagramPanel(chart, xLabels, true);
        diagram.setBackground(Color.white);
        // The left and bottom insets leave room for the border's labels, and 75 pixels is passed
        // as the tick spacing for both axes.
        Insets insets = new Insets(10, 60, 30, 10);
        double tickSpacing = 75;
        diagram.setBorder(Borders.createFlatBorder(diagram.getRange(), insets, tickSpacing, tickSpacing));
        diagram.addListener(new ZoomTool(diagram, true, true));
        return diagram;
    }

    
    public static JFrame createGridFrame(ChartElement[][] elements)
    {
        return wrapInFrame(createGrid(elements));
    }


    public static JPanel createGrid(ChartElement[][] elements)
    {
        int rows, columns;
        rows = elements.length;
        // The column count is the length of the longest row. elements needs at least one row, or
        // elements[0] throws.
        columns = elements[0].length;
        for (int i = 1; i < elements.length; i++)
            columns = Math.max(columns, elements[i].length);

        JPanel panel = new JPanel();
        panel.setLayout(new GridLayout(rows, columns));
        for (int rowIndex = 0; rowIndex < elements.length; rowIndex++) {
            // GridLayout places components in the order they are added, row by row, so null cells
            // and the short rows are padded with empty labels to keep later cells in their
            // columns.
            for (int colIndex = 0; colIndex < elements[rowIndex].length; colIndex++)
                if (elements[rowIndex][colIndex] == null)
                    panel.add(new JLabel(""));
                else
                    panel.add(combine(elements[rowIndex][colIndex]));
            for (int colIndex = elements[rowIndex].length; colIndex < columns; colIndex++)
                panel.add(new JLabel(""));
        }
        return panel;
    }
}
