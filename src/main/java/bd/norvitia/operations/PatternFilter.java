/*
 * Drops entries whose names match any of a set of case-insensitive patterns, or blanks them out
 * with NaN. setPatterns must be called first: it lowercases each pattern, turns any pattern
 * containing '*' into a substring match, and records that choice in the parallel wildcards array.
 * The two remove methods walk the names in order and consult findPatternIndex; one handles paired
 * value arrays and the other a single array.
 */
package bd.norvitia.operations;

import app.util.ListConverter;
import app.util.Pair;
import app.util.Triple;

import java.util.ArrayList;
import java.util.List;

public class PatternFilter
{
	private String[] patterns;
	private boolean[] wildcards;
	private int patternCount;

	public PatternFilter()
	{
	}

	public void setPatterns(String[] patterns)
	{
		this.patterns = new String[patterns.length];
		this.wildcards = new boolean[patterns.length];

		for (int i=0; i<patterns.length; i++)
		{
			String pattern = patterns[i].toLowerCase();
			if (pattern.indexOf("*") >= 0)
			{
				// Every '*' is removed wherever it sits, so "abc*", "*abc" and "a*bc" all match
				// names containing "abc", and a lone "*" becomes "" and matches every name.
				pattern = pattern.replaceAll("\\*", "");
				wildcards[i] = true;
			}
			this.patterns[i] = pattern;
		}
	}

	public Triple<String[],double[],double[]> removeMatching(String[] names, double[] valuesOne,
												 double[] valuesTwo, boolean includeNans)
	{
		List<String> filteredNames = new ArrayList<>();
		List<Double> filteredValuesOne = new ArrayList<>();
		List<Double> filteredValuesTwo = new ArrayList<>();

		// The names and both value arrays are read at the same index and must be aligned.
		for (int i=0; i<names.length; i++)
		{
			// check to see if the pattern excludes this gene (from the list of
			// patterns.
			int patternIndex = findPatternIndex(patterns,names[i]);
			// With includeNans a matched entry keeps its slot with NaN values, so the output stays
			// aligned with the input; otherwise it is dropped and later entries shift up.
			if (patternIndex < 0)
			{
				filteredNames.add(names[i]);
				filteredValuesOne.add(valuesOne[i]);
				filteredValuesTwo.add(valuesTwo[i]);
			}
			else if (includeNans) // don't remove, set values to NaN
			{
				filteredNames.add(names[i]);
				filteredValuesOne.add(Double.NaN);
				filteredValuesTwo.add(Double.NaN);
			}
		}

		return Triple.of(filteredNames.toArray(new String[0]), ListConverter.toDoubles(filteredValuesOne),
					ListConverter.toDoubles(filteredValuesTwo));
	}

	public Pair<String[],double[]> removeMatchingValues(String[] names, double[] values, boolean includeNaNs)
	{
		List<String> filteredNames = new ArrayList<>();
		List<Double> filteredValues = new ArrayList<>();

		for (int i=0; i<names.length; i++)
		{
			// check to see if the pattern excludes this gene (from the list of
			// patterns.
			int patternIndex = findPatternIndex(patterns,names[i]);
			if (patternIndex < 0)
			{
				filteredNames.add(names[i]);
				filteredValues.add(values[i]);
			}
			else if (includeNaNs) // don't remove, set values to NaN
			{
				filteredNames.add(names[i]);
				filteredValues.add(Double.NaN);
			}
		}

		return Pair.of(filteredNames.toArray(new String[0]), ListConverter.toDoubles(filteredValues));
	}

	private int findPatternIndex(String[] patterns, String name)
	{
		for (int i=0; i<patterns.length; i++)
		{
			// Returns the index of the first matching pattern, or -1 when none matches.
			if (wildcards[i])
			{
				if (name.toLowerCase().indexOf(patterns[i]) >= 0)
				{
					return i;
				}
			}
			else
			{
				if (name.equalsIgnoreCase(patterns[i]))
				{
					return i;
				}
			}
		}
		return -1;
	}


	private int findIndexOfPattern(String[] patterns, String name)
	{
		for (int i=0; i<patterns.length; i++)
		{
			String parsedPattern = patterns[i].toLowerCase();
			if (parsedPattern.indexOf("*") >= 0)
			{
				parsedPattern = parsedPattern.replaceAll("\\*", "");
				if (name.toLowerCase().indexOf(parsedPattern) >= 0)
				{
					return i;
				}
			}
			else
			{
				if (name.equalsIgnoreCase(parsedPattern))
				{
					return i;
				}
			}
		}
		return -1;
	}

}
