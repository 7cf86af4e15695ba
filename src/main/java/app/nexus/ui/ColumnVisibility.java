/*
 * Builds a map from column key to a ColumnStateTable.Visibility ordinal that decides which sample
 * table columns are shown. applyDefaults seeds the map from the SampleQcMetrics key lists and a
 * fixed set of summary names. loadSettings then layers stored values on top, with each entry
 * routed through a per-category hook. DefaultVisibilityRules stores every value as given, while
 * SpecialVisibilityRules forces all but a few quality columns to permanent hiding. Every write
 * goes through putVisibility, so a HIDE_PERMANENT entry is never overwritten by a later step.
 */
package app.nexus.ui;

import nexus.data.SampleQcMetrics;
import app.ui.table.ColumnStateTable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rules deciding the default visibility of sample table columns.
 */
public class ColumnVisibility
{
	public interface VisibilityPolicy
	{
		void applyDefaults();
		void loadSettings(Map<String,Integer> visibilities);
		Map<String,Integer> getSettings();
	}	// VisibilityPolicy

	private static abstract class VisibilityRulesBase implements VisibilityPolicy
	{
		/**
		 * Values are ordinals of ColumnStateTable.Visibility, not enum constants; getSettings
		 * hands out this same map.
		 */
		private Map<String,Integer> visibilities = new HashMap<String,Integer>();

		final Integer hidePermanent = ColumnStateTable.Visibility.HIDE_PERMANENT.ordinal();
		final Integer hideAlways = ColumnStateTable.Visibility.HIDE_ALWAYS.ordinal();

		// A column once hidden permanently keeps that state
		void putVisibility(String key, Integer visibility)
		{
			Integer existing = visibilities.get(key);
			// Example: in SpecialVisibilityRules, applyDefaults stores "% LOH" as permanently
			// hidden. A stored AUTOMATIC value for it in loadSettings is then ignored.
			if ( existing == null || existing != hidePermanent )
			{
				visibilities.put(key, visibility);
			}
		}

		/**
		 * When a key appears in more than one category, the later call decides, unless an earlier
		 * call made the key permanent.
		 */
		public void applyDefaults()
		{
			int hideAlwaysOrdinal = ColumnStateTable.Visibility.HIDE_ALWAYS.ordinal();
			int automaticOrdinal = ColumnStateTable.Visibility.AUTOMATIC.ordinal();

			for ( String key : SampleQcMetrics.QC_KEYS )
			{
				setAutomaticVisibility(key, automaticOrdinal);
			}

			for ( String key : SampleQcMetrics.HIDDEN_KEYS )
			{
				setHiddenVisibility(key, hideAlwaysOrdinal);
			}

			for ( SampleQcMetrics.ChipSummaryField chipSummaryField : SampleQcMetrics.CHIP_SUMMARY_FIELDS )
			{
				setFormVisibility(chipSummaryField.key, automaticOrdinal);
			}

			setSummaryVisibility("Total CN aberrations", automaticOrdinal);
			setSummaryVisibility("% LOH", automaticOrdinal);
			setSummaryVisibility("% Genome Changed", automaticOrdinal);
			setSummaryVisibility("Owner", automaticOrdinal);
			setSummaryVisibility("Database Sample Id", automaticOrdinal);
			setSummaryVisibility("OS-Y gender call", hideAlwaysOrdinal);
			setSummaryVisibility("OS-ndCount", hideAlwaysOrdinal);
		}	// applyDefaults

		protected abstract void setAutomaticVisibility(String key, Integer visibility);
		protected abstract void setHiddenVisibility(String key, Integer visibility);
		protected abstract void setFormVisibility(String key, Integer visibility);
		protected abstract void setSummaryVisibility(String key, Integer visibility);
		protected abstract void setMetadataVisibility(String key, Integer visibility);

		/**
		 * Every stored entry goes through the metadata hook, whichever category the key belonged
		 * to in applyDefaults.
		 */
		public void loadSettings(Map<String,Integer> s)
		{
			for ( Map.Entry<String,Integer> e : s.entrySet() )
			{
				setMetadataVisibility(e.getKey(), e.getValue());
			}
		}	// loadSettings

		/**
		 * Returns the live map, so a caller's changes affect later putVisibility checks.
		 */
		public Map<String,Integer> getSettings()
		{
			return visibilities;
		}	// getSettings
	}	// VisibilityRulesBase

	public static class DefaultVisibilityRules extends VisibilityRulesBase
	{
		protected void setAutomaticVisibility(String key, Integer visibility) { putVisibility(key, visibility); }
		protected void setHiddenVisibility(String key, Integer visibility) { putVisibility(key, visibility); }
		protected void setFormVisibility(String key, Integer visibility) { putVisibility(key, visibility); }
		protected void setSummaryVisibility(String key, Integer visibility) { putVisibility(key, visibility); }
		protected void setMetadataVisibility(String key, Integer visibility) { putVisibility(key, visibility); }
	}	// DefaultVisibilityRules

	public static class SpecialVisibilityRules extends VisibilityRulesBase
	{
		/**
		 * QC columns that keep the visibility passed in; every other QC key is hidden permanently.
		 */
		private static final List<String> qualityKeys = Arrays.asList(
			"Total CN aberrations", "Quality", "Total reads", "Mapped reads", "% Mapped", "Usable reads", "Mt DNA load %");
		/**
		 * Hidden permanently even when stored settings give them another value.
		 */
		private static final List<String> metadataKeys = Arrays.asList(
			"Data Type", "Seq. Variation Data Type", "Expression Data Type",
			"Seq. Variation Status", "Agilent SNP Reference", "BAM Reference File");

		protected void setAutomaticVisibility(String key, Integer visibility)
		{
			if ( qualityKeys.contains(key) ) putVisibility(key, visibility);
			else putVisibility(key, hidePermanent);
		}

		protected void setHiddenVisibility(String key, Integer visibility)
		{
			boolean show = key.equals("Total CN aberrations") || key.equals("Quality");
			putVisibility(key, show ? visibility : hidePermanent);
		}

		/**
		 * Chip summary columns are hidden permanently whatever value is passed.
		 */
		protected void setFormVisibility(String key, Integer visibility) { putVisibility(key, hidePermanent); }

		protected void setSummaryVisibility(String key, Integer visibility)
		{
			boolean show = key.equals("Total CN aberrations") || key.equals("Quality");
			putVisibility(key, show ? visibility : hidePermanent);
		}

		protected void setMetadataVisibility(String key, Integer visibility)
		{
			if ( metadataKeys.contains(key) ) putVisibility(key, hidePermanent);
			else putVisibility(key, visibility);
		}

		public void loadSettings(Map<String,Integer> s)
		{
			super.loadSettings(s);
			// Put after the stored settings so Gender ends up HIDE_ALWAYS unless it is already
			// permanent. Unlike HIDE_PERMANENT, later writes can still change it.
			putVisibility("Gender", hideAlways);
		}	// loadSettings
	}	// SpecialVisibilityRules

}	// ColumnVisibility
