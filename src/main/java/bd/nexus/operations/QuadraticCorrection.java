/*
 * Removes a quadratic trend from the first series of a value pair, using correction columns read
 * from a file. A first pass gives a summarizer each finite value together with its matched
 * correction array. The result is read as an intercept plus linear and square coefficients for
 * each column, and a second pass subtracts that fitted value from each region. Regions with no
 * matching correction entry are left out, and the pair's second part passes through as it is.
 */
package bd.nexus.operations;

import genome.valregs.Region;
import genome.valregs.RegionFactory;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import app.math.SeriesSummarizer;
import app.nexus.process.ValuePair;
import app.util.Numbers;
import app.util.AppException;

import java.io.File;

public class QuadraticCorrection extends FileBasedCorrection
{
	public QuadraticCorrection(File f) { super(f); }
	
	@Override public boolean equals(Object o)
	{
		return (o instanceof QuadraticCorrection) &&
		((QuadraticCorrection) o).file.equals(file);
	}
	
	@Override public int hashCode() { return file.hashCode(); }
	
	@Override public ValuePair normalize(ValuePair data)
	{
		return new ValuePair(correct(data.first), data.second);
	}
	
	private RegionList<Double> correct(RegionList<Double> series)
	{
		RegionList<float[]> corr= loadCorrections();
		
		if (corr.size() == 0)
			throw new AppException("No correction terms");
		
		// The first entry's array length is taken as the column count for all entries.
		SeriesSummarizer summ = new SeriesSummarizer(corr.get(0).getValue().length);
		CorrectionCursor curs = new CorrectionCursor(corr);
		
		for (Region<Double> e : series)
		{
			float[] j = curs.lookup(e.getLocation());
			double x = e.getValue().doubleValue();
			
			if (j != null && Numbers.isFinite(x))
				summ.addFloatSample(j, x);
		}
		
		double[][] terms;
		
		try { terms = summ.summarize(); }
		catch (IllegalArgumentException e)
		{
			throw new AppException
			("Couldn't perform quadratic correction using file " +
			file.getName() + ".\n" +
			"The equations could not be solved uniquely.\n" +
			"This may be caused for example by two columns that are the same for " +
			"all rows,\n or a column that has the same value for all rows.");
		}
		
		// Rewinds the forward-only cursor for the second pass over the same series.
		curs.reset();
		RegionCollection list = SegmentStats.newListWithCapacity(series.size());
		
		for (Region<Double> e : series)
		{
			float[] j = curs.lookup(e.getLocation());
			
			if (j == null)
				continue;
			
			double corrected = applyCorrection(terms, j, e.getValue().doubleValue());
			Region r = RegionFactory.createDoubleRegion(e.getLocation(), corrected);
			list.add(r);
		}
		
		return list.build();
	}
	
	private double applyCorrection(double[][] terms, float[] j, double v)
	{
		// For intercept 1, linear 2, square 0.5 and a single column value 2, c = 1 + 4 + 2 = 7, so
		// 10 becomes 3.
		double c = 0;
		c += terms[0][0];
		double[] coeffs1 = terms[1];
		double[] coeffs2 = terms[2];
		
		for (int i=0; i<j.length; i++)
		{
			double sq = j[i] * j[i];
			c = c + j[i] * coeffs1[i] + sq * coeffs2[i];
		}
		
		return v - c;
	}
}
