/*
 * Shows one labelled integer field, in Kb, for the shared methylation extend option. isActive
 * copies the field into that option on every call and always returns true.
 */
package bd.nexmeth.ui;

import app.bratetix.ui.PlotPanel;
import nexus.ui.options.OptionsManager;
import app.ui.BoundedIntModel;
import app.ui.IntField;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class MethylationOptionsPanel extends PlotPanel {
	public MethylationOptionsPanel() {
		setLayout(new MigLayout("fillx", "[left]rel[grow, fill]", "[]10[]"));
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		add(new JLabel("Extend regions up and down by"));
		add(extendField);
		add(new JLabel("Kb"), "wrap");
	}

	@Override
	public boolean isActive() {
		options.setExtendUpDown(extendField.getModel().getIntValue());
		return true;
	}
	
	@Override
	public String getLabel() {
		return "Methylation ";
	}
		
	/**
	 * Declared before extendField because field initializers run in order, and the field reads its
	 * starting value from options.
	 */
	private MethylationOptions options = OptionsManager.getInstance().getMethylationOptions();
	
	/**
	 * The field accepts values from 0 up to Integer.MAX_VALUE.
	 */
	private IntField extendField = new IntField(new BoundedIntModel(options.getExtendUpDown(), 0, 
			Integer.MAX_VALUE));		
}
