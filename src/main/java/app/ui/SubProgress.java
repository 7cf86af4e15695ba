/*
 * Maps a 0 to 1 progress value onto the slice from start to start + span of a parent InputField,
 * so one task's steps can drive part of a larger bar. Text, enabled and editable state pass
 * straight through to the parent. The constructor checks that the slice fits inside 0 to 1, and an
 * overshoot of up to 1e-6 is clamped away instead of rejected.
 */
package app.ui;

/**
 * Progress display for a sub section of the parent progress bar.
 */
public class SubProgress implements InputField {
	private InputField parent = null;
	private double start = Double.NaN;
	private double span = Double.NaN;
        /**
         * Allowed overshoot past 1 for start, or past 1 - start for span, which is clamped rather
         * than rejected.
         */
        private static final double TOLERANCE = 1e-6;
	
	public SubProgress(InputField parent, double start, double span) {
            if (parent == null) {
                    throw new IllegalArgumentException("parent must be specified");
            }
            this.parent = parent;
            if (Double.isNaN(start) || Double.isInfinite(start)) {
                    throw new IllegalArgumentException("start value " + start +
                                    " not allowed.");
            }
            if (start < 0.) {
                    throw new IllegalArgumentException("start must be >=0 not  "
                                    + start);
            }
            if (start > 1.) {
                // A start of 1.0000005 is snapped to 1, while a start of 1.01 is rejected.
                if (start > 1. + TOLERANCE) {
                    throw new IllegalArgumentException("start must be < 1 not "
                                    + start);
                }
                else {
                    start = 1;
                }
            }
            this.start = start;
            if (Double.isNaN(span) || Double.isInfinite(span)) {
                    throw new IllegalArgumentException("span value " + span +
                                    " not allowed.");
            }
            if (span < 0.) {
                    throw new IllegalArgumentException("span must be at least zero, not "
                                    + span);
            }
            // The slice may not reach past 1: a start of 0.4 allows a span up to 0.6, and a span
            // of 0.6000005 is snapped to 0.6.
            if (span > 1. - start) {
                if (span > 1. - start + TOLERANCE) {
                    throw new IllegalArgumentException("span must be less than"
                                    + (1. - start) + ", not " + span);
                } else {
                    span = 1. - start;
                }
            }
            this.span = span;
	}

	public SubProgress(InputField parent, double start, double span,
			String text) {
		this(parent, start, span);
		// The text goes to the parent and replaces whatever it showed.
		setText(text);
	}

	@Override
	public void setText(String text) {
		parent.setText(text);
	}
	
	@Override
	public String getText() {
		return parent.getText();
	}

	@Override
	public void setValue(double value) {
		// Scales the value into the slice: with start 0.25 and span 0.5, a value of 0.5 sends 0.5
		// to the parent and a value of 1 sends 0.75. The value itself is not range-checked.
		parent.setValue(start + value * span);
	}

	@Override
	public boolean isEditable() {
		return parent.isEditable();
	}

	@Override
	public void setEnabled(boolean b) {
		parent.setEnabled(b);
	}

	@Override
	public void setEditable(boolean b) {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
}
