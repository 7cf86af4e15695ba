/*
 * Loess-based two-channel normalization: it smooths one channel against the other over positions
 * where both are present, then splits each smoothed value evenly between the channels. Equality
 * depends only on the smoothing parameter, and hashCode is constant to stay consistent with it.
 */
package bd.norvitia.operations;

import bd.bratetix.operations.LoessSmoother;
import app.norvitia.ArrayStore;
import app.ui.InputField;
import app.util.ArrayUtils;
import app.util.Pair;

import java.util.List;

public class SmoothingNormalizer extends LoessSmoother implements Normalizer
{
	/**
	 * The default smoothing parameter is 0.2
	 */
	public SmoothingNormalizer()
	{
		this(0.2);
	}

	public SmoothingNormalizer(double param)
	{
		super(param);
	}

	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof SmoothingNormalizer)) {return false;}
		SmoothingNormalizer algorithm = (SmoothingNormalizer) other;
		return getSmoothing() == algorithm.getSmoothing();
	}

	@Override
	public Pair<double[],double[]> normalize(String[] genes, double[] valuesOne, double[] valuesTwo)
	{
		// only positions where both values are present take part in smoothing
		boolean[] mask = ArrayUtils.andMasks(ArrayUtils.nonNaNMask(valuesOne),
											ArrayUtils.nonNaNMask(valuesTwo));

		double[] yVals = ArrayUtils.selectDoubles(valuesOne, mask);
		double[] xVals = ArrayUtils.selectDoubles(valuesTwo, mask);
		// The same selections are made a second time as separate arrays for the smoother's second
		// pair of arguments.
		double[] newYVals = ArrayUtils.selectDoubles(valuesOne, mask);
		double[] newXVals = ArrayUtils.selectDoubles(valuesTwo, mask);

		double[] smoothedData = smoothSorted(yVals, xVals, newYVals, newXVals, getSmoothing());

		// now put values into an array the size of the original
		smoothedData = ArrayUtils.maskDoubles(smoothedData, mask, Double.NaN);

		double[] errorOne = new double[valuesOne.length];
		double[] errorTwo = new double[valuesOne.length];

		// Each fitted value is halved, taken from channel one and added to channel two, so 5 and 3
		// with a fit of 2 both become 4; positions dropped by the mask get NaN in both outputs.
		for (int i=0; i<errorOne.length; i++)
		{
			errorOne[i] = valuesOne[i]-(smoothedData[i]/2.0);
			errorTwo[i] = valuesTwo[i]+(smoothedData[i]/2.0);
		}
		return new Pair<>(errorOne, errorTwo);
	}

	@Override
	public int hashCode()
	{
		return 3;
	}

	@Override
	public boolean requiresGroups()
	{
		return false;
	}

	@Override
	public void applyTo(List<ArrayStore> arrays, InputField field)
	{
		throw new UnsupportedOperationException();
	}
}
