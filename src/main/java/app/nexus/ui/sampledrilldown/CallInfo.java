/*
 * Holds one call's notes, classification and percent-normal text, and converts it to and from a
 * string map keyed by "Notes", "Classification" and "% Normal". mapCodec writes such a map from an
 * instance and callInfoCodec builds an instance from one, so the two must keep the same three
 * keys.
 */
package app.nexus.ui.sampledrilldown;

import genome.io.RegionMapper;
import app.io.RowFormat;
import app.util.Converter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CallInfo implements Comparable {

	public String notes;
	public String classification;
	public String percentNormal;

	public static RegionMapper.RegionFormat<CallInfo> mapCodec =
		new RegionMapper.RegionFormat<>(new RowFormat<CallInfo>() {
				@Override
				public String[] getColumns() {
					return new String[] {"Notes", "Classification", "% Normal"};
				}

				@Override
				public Map<String,String> apply(CallInfo v) {
					Map<String,String> map = new HashMap<>();
					// A null field is written as an empty string, so after a round trip through
					// callInfoCodec it comes back as "" rather than null.
					map.put("Notes", v.notes != null ? v.notes : "");
					map.put("Classification", v.classification != null ? v.classification : "");
					map.put("% Normal", v.percentNormal != null ? v.percentNormal : "");
					return map;
				}

			});

	public static RegionMapper.MapToRegion<CallInfo> callInfoCodec =
		new RegionMapper.MapToRegion<>(new Converter<Map<String,String>,CallInfo>() {
				@Override
				public CallInfo apply(Map<String,String> map) {
					return new CallInfo(map.get("Notes"), map.get("Classification"), map.get("% Normal"));
				}
			});

	public CallInfo(String notes, String classification) {
		this.notes = notes;
		this.classification = classification;
	}

	public CallInfo(String notes, String classification, String percentNormal) {
		this(notes, classification);
		this.percentNormal = percentNormal;
	}

	@Override
	public String toString() {
		return notes + ", " + classification;
	}

	/**
	 * The separator is appended only while fewer items than the collection size have been written,
	 * so A, B, C with ", " give "A, B, C". An empty collection gives "", and a null classification
	 * appears as the text null.
	 */
	public static String joinClassifications(Collection<CallInfo> collection, String separator) {
		int count = 0;
		StringBuilder classificationNames = new StringBuilder();

		for (CallInfo callInfo : collection) {
			classificationNames.append(callInfo.classification);
			++count;
			if (count < collection.size()) {
				classificationNames.append(separator);
			}
		}
		return classificationNames.toString();
	}

	@Override
	public int compareTo(Object o) {
		// First, sort by notes.
		// Then, sort by class names.
		if (!(o instanceof CallInfo)) {
			throw new ClassCastException("A CallInfo object is expected.");
		} else {
			CallInfo other = (CallInfo) o;
			// Notes decide only when both are non-null and differ; otherwise classifications
			// decide, and a null on either side makes the two equal.
			if (notes != null && other.notes != null && !notes.equals(other.notes))
				return notes.compareTo(other.notes);
			else if (classification == null || other.classification == null)
				return 0;
			else
				return classification.compareTo(other.classification);
		}
	}

}
