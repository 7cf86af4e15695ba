/*
 * Turns a typed location query into genomic ranges on one genome build. parseRegions tries an
 * explicit chromosome:start-end, or a start-end on a favored chromosome, then arm notation such as
 * 7q or 7p11-q21. When gene lookup is allowed, it finally tries a name search. The name search
 * builds its symbol index on first use, then tries probe mappings in the column order set in the
 * options. getLastFailedToken reports the arm token that most recently failed to resolve; it is
 * not reset on success.
 */
package app.nexus.ui;

import genome.valregs.GenomicRange;
import genome.valregs.Region;
import genome.valregs.RegionMap;
import nexus.data.BuildSource;
import bd.nexus.data.organsim.MappingSource;
import nexus.ui.options.OptionsManager;
import app.util.InvalidLocationException;
import app.util.RegionFormatException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegionParser
{
	/**
	 * Accepts one or two digits, or X or Y in either case.
	 */
	private static final String CHROMOSOME_PATTERN = "(\\d{1,2}|X|Y|x|y)";
	/**
	 * Commas are allowed inside the numbers, e.g. 1,000-2,000.
	 */
	private static final String RANGE_PATTERN = "([\\d,]+)-([\\d,]+)";
	/**
	 * An arm letter p or q with an optional band number and decimal sub-band, e.g. q21 or p11.2.
	 */
	private static final String ARM_PATTERN = "((p|q)(\\d+(\\.\\d+)?)?)";

	/**
	 * Maps an upper-cased symbol name to every range that carries it; it stays null until the
	 * first name lookup.
	 */
	private Map<String, List<GenomicRange>> regionsByName;
	private Map<String, List<GenomicRange>> mappingRegions;
	private BuildSource genome;

	private String lastFailedToken;

	private boolean allowGeneLookup = true;

	RegionParser(BuildSource genome)
	{
		this.genome = genome;
	}

	public RegionParser(BuildSource genome, boolean allowGeneLookup)
	{
		this(genome);
		this.allowGeneLookup = allowGeneLookup;
	}

	/**
	 * @param chromosome
	 *            a chromosome to favor ambiguous, unqualified queries
	 * @param query
	 *            e.g. "[chromosome:]start-end" or "geneName", or "mappingName"
	 * 
	 * @return the region matching the given query, on the given reference genome, favoring the given chromosome for ambiguous queries
	 */
	public GenomicRange[] parseRegions(String chromosome, String query)
	{
		// The two single-range parsers share this one-element array; the name lookup instead may
		// return several ranges, an empty array, or null when lookups are off.
		GenomicRange[] r = new GenomicRange[1];
		r[0] = parseChromosomeRange(chromosome, query);
		if (r[0] != null)
			return r;

		r[0] = parseDashedRange(chromosome, query);
		if (r[0] != null)
			return r;

		return allowGeneLookup ? lookupByName(query) : null;
	}

	public String getLastFailedToken()
	{
		return lastFailedToken;
	}

	/**
	 * @return  a region specified by a query of the form chromosome:start-end or start-end with a prespecified chromosome, or null
	 */
	public GenomicRange parseChromosomeRange(String favored, String query)
	{
		if (query == null || "".equals(query.trim()))
			return null;

		// A leading chr prefix in any case is dropped, so chr7:1-100 and 7:1-100 parse alike.
		if (query.toLowerCase().startsWith("chr"))
			query = query.substring(3);

		Matcher matcher = Pattern.compile("^" + CHROMOSOME_PATTERN + ":" + RANGE_PATTERN).matcher(query);

		try
		{
			// When a current build instance exists, the build's own location parser handles the
			// query with commas removed, and the regex paths below are not reached; its format
			// errors become null.
			if (BuildSource.getCurrentInstance() != null)
				return genome.parseLocation(query.replace(",", ""));

			// For example, 7:1,000-2,000 gives chr7 from 1000 to 2000, and x:5-9 gives chrX.
			if (matcher.matches())
				return GenomicRange.create("chr" + matcher.group(1).toUpperCase(), parseNumber(matcher.group(2)),
						parseNumber(matcher.group(3)));

			if (favored == null)
				return null;

			// A bare start-end with no chromosome part is placed on the favored chromosome.
			matcher = Pattern.compile("^" + RANGE_PATTERN).matcher(query);

			if (matcher.matches())
				return GenomicRange.create(favored, parseNumber(matcher.group(1)), parseNumber(matcher.group(2)));
		}
		catch (RegionFormatException e)
		{
			return null;
		}
		catch (InvalidLocationException e)
		{
			return null;
		}

		return null;
	}

	/**
	 * @return the region specified by the given query in the form armCode, to favor a particular chromosome
	 */
	private GenomicRange parseArmRegion(String favored, String query)
	{
		// The chromosome part is optional here, so a query such as q21 relies on the favored
		// chromosome.
		Matcher m = Pattern.compile("^" + CHROMOSOME_PATTERN + "?" + ARM_PATTERN).matcher(query);

		if (!m.matches())
			return null;

		String chromosome = genome.resolveChromosome(m.group(1));
		String region = m.group(2);

		// With neither a resolved chromosome nor a favored one, there is no chromosome to look the
		// arm up on.
		if (chromosome == null && favored == null)
			return null;

		return genome.getChromosome(chromosome == null ? favored : chromosome).getRegion(region);
	}

	private GenomicRange parseDashedRange(String preferred, String query)
	{
		// Splitting on the dash yields either one arm or a start arm and an end arm, e.g. 7p11-q21
		// becomes 7p11 and q21.
		String[] tokens = query.split("-");

		if (tokens.length > 2)
			return null;

		GenomicRange region = parseArmRegion(preferred, tokens[0]);

		if (region == null)
		{
			lastFailedToken = tokens[0];
			return null;
		}

		if (tokens.length == 1)
			return region;

		// The end arm is resolved on the start arm's chromosome, so it may leave out the
		// chromosome; the result runs from the start of the first arm to the end of the second.
		GenomicRange arm = parseArmRegion(region.getChromosomeName(), tokens[1]);

		if (arm != null && arm.getChromosome() == region.getChromosome())
			return new GenomicRange(region.getChromosome(), region.getStart(), arm.getEnd());
		else
			lastFailedToken = tokens[1];

		return null;
	}

	private double parseNumber(String number)
	{
		// Strips thousands separators before parsing, e.g. 1,200 becomes 1200.
		return Double.parseDouble(number.replaceAll(",", ""));
	}

	private static Map<String, List<GenomicRange>> indexByName(RegionMap<String> regions)
	{
		// A null map yields an empty index, which lookups treat as no match.
		if (regions == null)
			return new HashMap<String, List<GenomicRange>>();

		Map<String, List<GenomicRange>> directory = new HashMap<String, List<GenomicRange>>();

		for (Iterator<Region<String>> it = regions.allRegions().iterator(); it.hasNext();)
		{
			Region<String> o = it.next();
			// Names are upper-cased here and queries are upper-cased before lookup, so matching
			// ignores case; a repeated name collects all of its ranges.
			String name = o.getValue().toUpperCase();

			List<GenomicRange> matches = directory.get(name);

			if (matches == null)
				directory.put(name, matches = new ArrayList<GenomicRange>());

			matches.add(o.getRange());
		}

		return directory;
	}

	private GenomicRange[] lookupByName(String query)
	{
		if (query == null || "".equals(query.trim()))
			return null;

		// Both indexes are built once, on the first lookup, and reused afterward, so later changes
		// to the build's symbols are not seen.
		if (regionsByName == null)
		{
			regionsByName = indexByName(genome.getSymbols());
			// The build holds no alias regions, so the alias index stays empty.
			mappingRegions = indexByName(null);
		}

		List<GenomicRange> geneMatches = regionsByName.get(query.toUpperCase());

		if (geneMatches != null)
			return geneMatches.toArray(new GenomicRange[0]);

		List<GenomicRange> mappingMatches = mappingRegions.get(query.toUpperCase());

		if (mappingMatches != null)
			return mappingMatches.toArray(new GenomicRange[0]);

		// Probe mapping columns are tried in the options' order and the first match wins; this
		// search uses the query as typed, without upper-casing.
		String[] priority = OptionsManager.getInstance().getColumns();
		List<GenomicRange> result = new ArrayList<GenomicRange>();

		for (String name : priority)
		{
			MappingSource mapping = genome.getProbeMappings().getMapping(name);

			if (mapping == null)
				continue;

			GenomicRange match = mapping.getMapping().get(query);

			if (match != null)
			{
				result.add(match);

				break;
			}
		}

		// Returns an empty array, not null, when no source matches.
		return result.toArray(new GenomicRange[0]);
	}
};
