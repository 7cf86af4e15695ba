/*
 * Unit tests for SampleFilterOptions covering the summary and filter text built from include and
 * exclude terms and region flags, which region type wins when several flags are set, the XML round
 * trip of the settings, and how a DatabaseOptionsPanel leaves the options after being built and
 * read. Each test starts from a fresh options object, so defaults come into play wherever a setter
 * is not called.
 */
package nexus.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.util.XmlUtils;
import nexus.ui.db.RegionFilterPanel;

import java.awt.Component;
import java.awt.Container;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.JRadioButton;

import org.junit.Test;
import org.w3c.dom.Node;

public class SampleFilterOptionsTest {

	@Test
	public void queryTextCarriesTheRegionTerms() {
		SampleFilterOptions options = new SampleFilterOptions();
		// The double comma and the space in "foo,, bar" check that the empty term is dropped and
		// spaces are trimmed, giving " +foo +bar".
		options.setIncludeFilter("foo,, bar");
		options.setExcludeFilter("baz");
		options.setQueryCompleteOverlaps(true);
		options.setUseSpecificSize(true);
		options.setRegionSize(500);

		assertEquals(" +foo +bar -baz", options.getFilterSummary());
		// Passing true leaves out the queryCompleteOverlaps term but keeps regionSize<500.
		assertEquals("[queryCompleteOverlaps,regionSize<500]", options.getFilterText(false));
		assertEquals("[regionSize<500]", options.getFilterText(true));
	}

	@Test
	public void noTermsGiveEmptyText() {
		SampleFilterOptions options = new SampleFilterOptions();
		options.setUseSpecificSize(true);
		// With specific size on but a size of 0 and no terms, both texts come out empty, so a zero
		// size adds no regionSize term.
		options.setRegionSize(0);
		assertEquals("", options.getFilterText(false));
		assertEquals("", options.getFilterSummary());
	}

	@Test
	public void pointQueryComesBeforeCompleteOverlaps() {
		SampleFilterOptions options = new SampleFilterOptions();
		assertEquals(SampleFilterOptions.RegionType.ANYWHERE, options.getRegionType());
		options.setQueryCompleteOverlaps(true);
		assertEquals(SampleFilterOptions.RegionType.COMPLETE_REGION, options.getRegionType());
		// With both flags set the type is POINT_REGION, so the point query takes precedence over
		// complete overlaps.
		options.setUsePointBasedQuery(true);
		assertEquals(SampleFilterOptions.RegionType.POINT_REGION, options.getRegionType());
	}

	@Test
	public void settingsSurviveTheOptionsFile() {
		SampleFilterOptions options = new SampleFilterOptions();
		options.setIncludeFilter("tumor");
		options.setExcludeFilter("");
		options.setUseSpecificSize(true);
		options.setRegionSize(1200);
		options.setMinSamples(3);
		options.setFilteredOutGroups(Arrays.asList("a", "b"));
		Node node = options.toXml(XmlUtils.createDocument("NexusOptions"));

		SampleFilterOptions read = new SampleFilterOptions();
		read.readXml(node);
		assertEquals("tumor", read.getIncludeFilter());
		assertEquals(1200, read.getRegionSize());
		assertEquals(3, read.getMinSamples());
		// The maximum was never set, so it reads back as Integer.MAX_VALUE, and the unset lists
		// read back as empty lists rather than null.
		assertEquals(Integer.MAX_VALUE, read.getMaxSamples());
		assertEquals(Arrays.asList("a", "b"), read.getFilteredOutGroups());
		assertEquals(Collections.emptyList(), read.getFilteredOutPlatforms());
		assertEquals(Collections.emptyList(), read.getSelectedMyProjects());
	}

	@Test
	public void theDatabaseOptionsKeepTheSizeLimit() {
		SampleFilterOptions options = new SampleFilterOptions();
		options.setUseSpecificSize(true);
		options.setRegionSize(5000);
		DatabaseOptionsPanel panel = new DatabaseOptionsPanel(options, false);
		panel.buildPanel(null);
		panel.isActive();
		assertTrue(options.isUseSpecificSize());
		assertEquals(5000, options.getRegionSize());
	}

	@Test
	public void theDatabaseOptionsKeepThePointOfMouseClick() {
		SampleFilterOptions options = new SampleFilterOptions();
		DatabaseOptionsPanel panel = new DatabaseOptionsPanel(options, false);
		panel.buildPanel(null);
		// The region panel is found by position, as the fifth child of the panel's first
		// container, so a layout change breaks this cast.
		RegionFilterPanel regionPanel = (RegionFilterPanel) ((Container) panel.getComponent(0)).getComponent(4);
		for (Component c : regionPanel.getComponents())
			if (c instanceof JRadioButton && ((JRadioButton) c).getText().equals("Point of mouse click"))
				((JRadioButton) c).doClick();
		panel.isActive();
		assertEquals(SampleFilterOptions.RegionType.POINT_REGION, options.getRegionType());
	}
}
