/*
 * Builds right-aligned SwingX table renderers that format Double and Float cells through either
 * the locale number format with fraction-digit bounds or a DecimalFormat pattern. Both factories
 * feed a NumberStringValue into a LabelProvider. A helper creates a JXDialog on a frame or dialog
 * owner.
 */
package app.ui.util;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingConstants;

import org.jdesktop.swingx.JXDialog;
import org.jdesktop.swingx.renderer.DefaultTableRenderer;
import org.jdesktop.swingx.renderer.LabelProvider;
import org.jdesktop.swingx.renderer.StringValue;

public class RendererFactory
{

	private static class NumberStringValue implements StringValue
	{
		/**
		 * Either a locale NumberFormat or a DecimalFormat, fixed at construction.
		 */
		NumberFormat format;

		private NumberStringValue(int minFractionDigits, int maxFractionDigits)
		{
			format = NumberFormat.getNumberInstance();
			// A negative bound keeps the locale default. For example, (2, -1) forces at least two
			// fraction digits but leaves the default maximum.
			if (minFractionDigits >= 0) {
				format.setMinimumFractionDigits(minFractionDigits);
			}
			if (maxFractionDigits >= 0) {
				format.setMaximumFractionDigits(maxFractionDigits);
			}
		}

		private NumberStringValue(String pattern)
		{
			format = new DecimalFormat(pattern);
		}

		public String getString(Object value)
		{
			if (value == null) {
				return null;
			} else if (value instanceof Double) {
				Double dblValue = (Double) value;
				if (dblValue.isNaN()) {
					return "NaN";
				} else if (dblValue == 1 || dblValue == 0) {
					return dblValue.toString();
				} else if (dblValue.equals(Double.POSITIVE_INFINITY)) {
					// Infinities are shown as the markers ++ and --.
					return "++";
				} else if (dblValue.equals(Double.NEGATIVE_INFINITY)) {
					return "--";
				} else {
					return format.format(dblValue);
				}
			} else if (value instanceof Float) {
				Float dblValue = (Float) value;
				if (dblValue.isNaN()) {
					return "NaN";
				} else if (dblValue == 1 || dblValue == 0) {
					return dblValue.toString();
				} else if (dblValue.equals(Float.POSITIVE_INFINITY)) {
					return "++";
				} else if (dblValue.equals(Float.NEGATIVE_INFINITY)) {
					return "--";
				} else {
					return format.format(dblValue);
				}
			} else {
				// Any other value type, including Integer, renders as ***.
				return "***";
			}
		}

	}

	public static DefaultTableRenderer createNumberRenderer(int minFractionDigits, int maxFractionDigits)
	{
		NumberStringValue stringValue = new NumberStringValue(minFractionDigits, maxFractionDigits);

		LabelProvider labelProvider = new LabelProvider(stringValue);
		labelProvider.setHorizontalAlignment(SwingConstants.RIGHT);
		return new DefaultTableRenderer(labelProvider);
	}

	public static DefaultTableRenderer createPatternRenderer(String pattern)
	{
		NumberStringValue stringValue = new NumberStringValue(pattern);

		LabelProvider labelProvider = new LabelProvider(stringValue);
		labelProvider.setHorizontalAlignment(SwingConstants.RIGHT);
		return new DefaultTableRenderer(labelProvider);
	}

	/**
	 * Throws IllegalArgumentException for a null owner or any window that is neither a Frame nor a
	 * JDialog.
	 */
	public static JXDialog createDialog(Window parent, JComponent child)
	{
		if (parent instanceof Frame) {
			return new JXDialog((Frame) parent, child);
		} else if (parent instanceof JDialog) {
			return new JXDialog((Dialog) parent, child);
		} else {
			throw new IllegalArgumentException();
		}
	}
}
