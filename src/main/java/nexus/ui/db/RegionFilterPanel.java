/*
 * A panel of radio buttons for how a query region matches calls and whether call length is
 * limited, with a size field in kilobytes. The region buttons exist only when showRegion is true;
 * when they are absent, the region getters return fixed answers. applySettings loads saved choices
 * by clicking the buttons, so the same listeners run as for a user click.
 */
package nexus.ui.db;

import app.ui.IntField;
import nexus.ui.options.SampleFilterOptions;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class RegionFilterPanel extends JPanel
{
	private JRadioButton completeRegionButton;
	private JRadioButton anywhereRegionButton;
	private JRadioButton pointButton;
	private IntField sizeField;
	private JRadioButton lessThanButton;
	private JRadioButton anyLengthButton;
	/**
	 * When false, the three region buttons are never created and must not be touched.
	 */
	private boolean showRegion;

	public RegionFilterPanel()
	{
		this(true);
	}

	public RegionFilterPanel(boolean showRegion)
	{
		this.showRegion = showRegion;
		buildLayout();
	}

	private void buildLayout()
	{
		setLayout(new MigLayout("", "[left]10[grow, fill]", "[]5[]"));

		if (showRegion)
		{
			ButtonGroup regionGroup = new ButtonGroup();
			completeRegionButton = new JRadioButton("Complete region");
			anywhereRegionButton = new JRadioButton("Anywhere in the  region");
			pointButton = new JRadioButton("Point of mouse click");
			pointButton.setToolTipText("The query region is the point of mouse click not a call region.\nThe query will return any calls in that region");
			
			regionGroup.add(completeRegionButton);
			regionGroup.add(anywhereRegionButton);
			regionGroup.add(pointButton);
			add(new JLabel("Region:"), "span, wrap");
			add(completeRegionButton, "span, wrap");
			add(anywhereRegionButton, "span, wrap");
			add(pointButton, "span, wrap");
		}

		ButtonGroup lengthGroup = new ButtonGroup();
		lessThanButton = new JRadioButton("Less than (KB)");
		// The size field can be edited only while "Less than" is selected. The listener reads
		// sizeField when it fires, after it is assigned below.
		lessThanButton.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e)
			{
				sizeField.setEditable( lessThanButton.isSelected() );
			}

		});
		anyLengthButton = new JRadioButton("Any length");
		lengthGroup.add(lessThanButton);
		lengthGroup.add(anyLengthButton);
		sizeField = new IntField();
		add(new JLabel("Size Filter:"), "span, wrap");
		add(lessThanButton);
		add(sizeField, "wrap");
		add(anyLengthButton, "wrap");
	}

	public boolean isCompleteRegionSelected()
	{
		if( showRegion )
			return completeRegionButton.isSelected();
		else
			return false;
	}
	
	public boolean isSizeLimited() 
	{
		return lessThanButton.isSelected();
	}
	
	/**
	 * With the region choice hidden, point-of-click is reported as selected.
	 */
	public boolean isPointRegionSelected()
	{
		if( showRegion )
			return pointButton.isSelected();
		else
			return true;
	}

	/**
	 * Converts kilobytes to units by multiplying by 1000, so 5 becomes 5000.
	 */
	public int getSizeLimit()
	{
		return sizeField.getValue() * 1000;
	}

	public void applySettings(SampleFilterOptions.RegionType type, boolean sizeLimited, int sizeLimit)
	{
		if( showRegion )	
		{
			// Any other type, including null, selects the point-of-click button.
			if( SampleFilterOptions.RegionType.COMPLETE_REGION == type )
				completeRegionButton.doClick();
			else if( SampleFilterOptions.RegionType.ANYWHERE == type )
				anywhereRegionButton.doClick();
			else
				pointButton.doClick();
		}
		
		if( sizeLimited )
		{
			lessThanButton.doClick();
		}
		else
		{
			anyLengthButton.doClick();
			// Clicking "Any length" fires the "Less than" listener only if "Less than" was
			// selected before, so the field is locked here in any case.
			sizeField.setEditable( false );
		}
		
		// Integer division drops the remainder: a limit of 2500 shows as 2, which getSizeLimit
		// reads back as 2000.
		sizeField.getModel().setValue(sizeLimit / 1000);
	}
}
