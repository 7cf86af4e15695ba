package app.bratetix.enrichment;

import app.bratetix.data.Dataset;
import app.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EnrichmentCalculator
{
	private Map<String, List<String>> groups;
	private Dataset dataset;
	
	public EnrichmentCalculator(Dataset dataset)
	{
		this.dataset = dataset;
	}
	
	public Map<String, List<EnrichmentResult>> calculate()
	{
		// partition the points by group
		Map<String, List<EnrichmentResult>> entries = new HashMap<String, List<EnrichmentResult>>();
		groups = new HashMap<String, List<String>>();
		 
		// all points that have a title value
		List<String> list = new ArrayList<String>();

		// group the points by their title value
		for (String factor: dataset.getFactorNames())
		{
			// Each name is grouped by its title value. Names with a null or empty title value join
			// neither the selected list nor any group.
			String factorValue = dataset.lookup(factor, dataset.getTitle());
			
			// skip points without a title value
			if (factorValue == null || "".equals(factorValue))
				continue;
			
			list.add(factor);
			
			List<String> group = groups.get(factorValue);
			
			if (group == null)
			{
				group = new ArrayList<String>();
				groups.put(factorValue, group);
			}
			
			group.add(factor);
		}
		
		// Every group member is also in list, so each pair in a group's counts has a selected
		// count, and the unboxing below never meets null.
		Map<Pair<String, String>, Integer>  selectedCounts =  countFactors(list);
		int selectedSize = list.size();
		
		for (String group: groups.keySet())
		{
			List<EnrichmentResult> groupList = new ArrayList<EnrichmentResult>();
			
			int groupSize = groups.get(group).size();
			Map<Pair<String, String>, Integer> groupCounts = countFactors(groups.get(group));
			// compute the enrichment of each factor:value pair in the group
			for (Pair<String, String> fv : groupCounts.keySet())
			{
				// Pairs on the title factor, which defines the groups, are left out.
				if (fv.first.equals(dataset.getTitle()))
					continue;
				
				int countSelected = selectedCounts.get(fv);
				int countInGroup = groupCounts.get(fv);

				EnrichmentResult r = new EnrichmentResult(group, fv.first, fv.second, countInGroup, groupSize, countSelected, selectedSize);
				groupList.add(r);
			}
			
			// Within one group this orders by factor, then value.
			Collections.sort(groupList);

			entries.put(group, groupList);
		}

		return entries;
	}
	
	/**
	 * Compute group sizes for display purposes
	 */
	public Map<String, Integer> getGroupSizes()
	{
		// This is empty until calculate() has run, and afterwards it reflects the last run.
		Map<String, Integer> sizes = new HashMap<String, Integer>();
		if (groups == null)
			return sizes;
		for (String group : groups.keySet())
		{
			sizes.put(group, groups.get(group).size());
		}
		return sizes;
	}
	
	/**
	 * Count the occurrences of factor:value pairs within the data points.
	 * @return a map of such counts
	 */
	private Map<Pair<String, String>, Integer> countFactors(List<String> points)
	{
		Map<Pair<String, String>, Integer> counts = new HashMap<Pair<String, String>, Integer>();
		
		for (String attr : points)
		{
			for (Map.Entry<String, String> entry : dataset.getFactorValues(attr).entrySet())
			{
				// For example, points {a=x} and {a=x, b=y} give (a,x)=2 and (b,y)=1.
				Pair<String, String> fv = Pair.of(entry.getKey(), entry.getValue());
			
				if (counts.containsKey(fv))
				{
					counts.put(fv, 1 + counts.get(fv));
				}
				else
					counts.put(fv, 1);
			}
		}
		
		return counts;
	}
}
