/*
 * Scores sets of matrix rows against a score vector and measures how extreme each set score is by
 * shuffling that vector. Each row gets a weighted sum of its entries, rows are ranked by it in
 * descending order, and a set's score is the largest running-sum deviation over its members'
 * ranks. bootstrap repeats this on shuffled copies, then computes exceedance fractions, rescales
 * original and shuffled scores by per-set directional means, and derives normalization factors.
 * items, sortedItems and setBuffer are overwritten by every scoring pass.
 */
package app.math;

import app.math.datamatrix.Matrix;
import app.math.datamatrix.StandardizedMatrix;
import app.ui.InputField;
import app.ui.UiException;
import app.util.ArrayUtils;
import app.util.Numbers;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class RankBootstrap {

	private static final int BOOTSTRAP_ROUNDS = 1000;
	private final StandardizedMatrix matrix;
	private final List<int[]> sets;
	/**
	 * One RankedValue per matrix row, indexed by row; sortedItems holds the same objects reordered
	 * by value.
	 */
	private final RankBootstrap.RankedValue[] items;
	private final RankBootstrap.RankedValue[] sortedItems;
	/**
	 * Scratch space sized to the largest set, so computeSetScore sorts members without allocating.
	 */
	private final RankBootstrap.RankedValue[] setBuffer;
	private final int setCount;
	private final int itemCount;
	
	public RankBootstrap(Matrix matrix, List<int[]> sets) {
		this.matrix = new StandardizedMatrix(matrix, true);
		this.sets = sets;
		setCount = sets.size();
		itemCount = this.matrix.rowCount();
		items = new RankBootstrap.RankedValue[itemCount];
		sortedItems = new RankBootstrap.RankedValue[itemCount];
		for (int i = 0; i < itemCount; i++) {
			items[i] = new RankedValue(i);
			sortedItems[i] = items[i];
		}
		setBuffer = new RankBootstrap.RankedValue[maxSetSize()];
	}
	
	private int maxSetSize() {
		int m = 0;
		for (int[] indSet : sets) {
			if (indSet.length > m) {
				m = indSet.length;
			}
		}
		return m;
	}
	
	
	
	public double[][] bootstrap(double[] scores, InputField perc) 
			throws UiException {
		double[] setScores = weightedSetScores(scores);
		double[][] bootstrapSetScores = new double[BOOTSTRAP_ROUNDS][];
		// Seed 0 repeats the random draws from run to run; each round shuffles the previous
		// round's permutation further.
		Random rand = new Random(0);
		double[] scoresReplicate = scores.clone();
		double frac = 1/(double)BOOTSTRAP_ROUNDS;
		int roundsDone = 0;
		for (int i = 0; i < BOOTSTRAP_ROUNDS; i++) {
			ArrayUtils.shuffleDoubles(scoresReplicate, rand);
			bootstrapSetScores[i] = weightedSetScores(scoresReplicate);
			double pComplete = frac*(i + 1);
			perc.setValue(pComplete);
			roundsDone++;
			// perc is also checked as a stop signal: past 200 rounds, and at two later points, a
			// UiException is thrown if perc reports itself editable.
			if (roundsDone > 200D && perc.isEditable()) {
				throw new UiException();
			}
		}
		// Uses the raw scores, before the rescaling below changes them in place.
		double[] freqGtrOrCloseToMid = exceedanceFractions(setScores, bootstrapSetScores);
		if (perc.isEditable()) {
			throw new UiException();
		}
		// Means are taken before scaling, since scaleByDirectionalMeans overwrites
		// bootstrapSetScores.
		double[][] means = directionalMeans(bootstrapSetScores);
		scaleByDirectionalMeans(setScores, means);
		for (int i = 0; i < bootstrapSetScores.length; i++) {
			scaleByDirectionalMeans(bootstrapSetScores[i], means);
		}
		if (perc.isEditable()) {
			throw new UiException();
		}
		double[] zFactor = normalizationFactors(setScores,
				bootstrapSetScores);
		// Scaled set scores, exceedance fractions and normalization factors, each indexed by set.
		return new double[][]{setScores, freqGtrOrCloseToMid, zFactor};
	}
	
	
	private double[] weightedSetScores(double[] scores) {
		// weightedRowSum reads weights.length columns, so the matrix needs at least as many
		// columns as scores has entries.
		double[] stdVec = DoubleVector.zScores(scores);
		for (int i = 0; i < itemCount; i++) {
			items[i].value = weightedRowSum(i, stdVec);
		}
		Arrays.sort(sortedItems, descendingByValue);
		// Rank 0 is the largest value; computeSetScore reads these ranks, so they must be set
		// first.
		for (int itemRank = 0; itemRank < itemCount; itemRank++) {
			sortedItems[itemRank].rank = itemRank;
		}
		double[] setScores = new double[setCount];
		for (int i = 0; i < setCount; i++) {
			setScores[i] = computeSetScore(sets.get(i));
		}
		return setScores;
	}
	
	private static Comparator<RankBootstrap.RankedValue> descendingByValue = new Comparator<RankBootstrap.RankedValue>() {
		public int compare(RankBootstrap.RankedValue rv1, RankBootstrap.RankedValue rv2) {
			return Double.compare(rv2.value, rv1.value);
		}
	};
	
	protected double computeSetScore(int[] indSet) {
		for (int i = 0; i < indSet.length; i++) {
			setBuffer[i] = items[indSet[i]];
		}
		Arrays.sort(setBuffer, 0, indSet.length, descendingByValue);
		double sum = 0.0D;
		for (int item = 0; item < indSet.length; item++) {
			sum += Math.abs(setBuffer[item].value);
		}
		double runningSum = 0.0D;
		double absMax = 0.0D;
		// Each non-member row passed costs 1/(itemCount - set size); a set holding every row loses
		// nothing.
		double otherInc = (itemCount == indSet.length) ? 0.0D : 
			1.0F/(itemCount - indSet.length);
		int itemRank = -1;
		for (int item = 0; item < indSet.length; item++) {
			// Example: 4 rows, members at ranks 0 and 2 with values 3 and 1: sum 4, step 0.5; the
			// first member lifts the sum to 0.75, the rank-1 non-member drops it to 0.25, the
			// second member lifts it to 0.5, so 0.75 is returned.
			double tmp = runningSum - (setBuffer[item].rank -
					itemRank - 1)*otherInc;
			// Checking before and after each member catches dips as well as peaks; the sign of the
			// largest deviation is kept.
			if (Math.abs(tmp) > Math.abs(absMax)) {
				absMax = tmp;
			}
			itemRank = setBuffer[item].rank;
			runningSum = tmp + Math.abs(setBuffer[item].value)/sum;
			if (Math.abs(runningSum) > Math.abs(absMax)) {
				absMax = runningSum;
			}
		}
		return absMax;
	}
	
	private double weightedRowSum(int i, double[] weights) {
		double sum = 0.0D;
		for (int j = 0; j < weights.length; j++) {
			sum += matrix.getValue(i, j)*weights[j];
		}
		return sum;
	}

	private static double[] normalizationFactors(double[] originalNes,
			double[][] shuffledNesGroups) {
		// Assumes every replicate is as long as the first; each row is cleared in the caller's
		// array once copied.
		double[] mergeShuffled = new double[shuffledNesGroups.length*shuffledNesGroups[0].length];
		for (int i = 0; i < shuffledNesGroups.length; i++) {
			System.arraycopy(shuffledNesGroups[i], 0, mergeShuffled, i*shuffledNesGroups[i].length, shuffledNesGroups[i].length);
			shuffledNesGroups[i] = null; //release memory
		}
		Arrays.sort(mergeShuffled);
		double[] repOriginal = originalNes.clone();
		Arrays.sort(repOriginal);
		
		double originalNegMax = countAtOrBeyond(repOriginal, 0.0D, false);
		double originalPosMax = countAtOrBeyond(repOriginal, 0.0D, true);
		double shuffledNegMax = countAtOrBeyond(mergeShuffled, 0.0D, false);
		double shuffledPosMax = countAtOrBeyond(mergeShuffled, 0.0D, true);
		
		double[] zFactor = new double[originalNes.length];
		for (int ind = 0; ind < originalNes.length; ind++) {
			double nes = originalNes[ind];
			
			// Counts scores on the same side at or beyond nes: at or above for positive, at or
			// below otherwise.
			int originalCount = countAtOrBeyond(repOriginal, nes, (nes > 0));
			int shuffledCount = countAtOrBeyond(mergeShuffled, nes, (nes > 0));
			
			if (nes > 0) {
				// Compares the share of shuffled scores beyond nes, among those on its side of
				// zero, with the same share among the original scores.
				zFactor[ind] = (shuffledCount/shuffledPosMax)
						/(originalCount/originalPosMax);
			}
			else if (nes < 0) {
				zFactor[ind] = (shuffledCount/shuffledNegMax)
						/(originalCount/originalNegMax);
			}
			else {
				zFactor[ind] = 1.0D;
			}
		}
		/*
		 * just in case something from above has NaN values
		 */
		for (int i = 0; i < zFactor.length; i++) {
			// Zero counts yield 0/0 or infinities; such factors become 1.
			if (!Numbers.isFinite(zFactor[i])) {
				zFactor[i] = 1.0D;
			}
		}
		return zFactor;
	}
	
	private static int countAtOrBeyond(double[] arr, double v,
			boolean leftToRight) {
		// binarySearch may land on any of several equal entries, so the walks move to the first
		// equal when counting upward and past the last otherwise. Example: {-2, 0, 0, 3} with v =
		// 0 gives 3 either way.
		int ind = Arrays.binarySearch(arr, v);
		if (ind < 0) {
			ind = (-ind) - 1;
		}
		else {
			if (leftToRight) {
				while (ind > 0 && arr[ind - 1] == v) {
					ind--;
				}
			}
			else {
				while (ind < arr.length && arr[ind] == v) {
					ind++;
				}
			}
		}
		if (leftToRight) {
			return arr.length - ind;
		}
		else {
			return ind;
		}
	}

	private static void scaleByDirectionalMeans(double[] nes, double[][] means) {
		// Zero scores are left unchanged.
		for (int i = 0; i < nes.length; i++) {
			if (nes[i] > 0) {
				nes[i] = nes[i]/means[0][i];
			}
			else if (nes[i] < 0) {
				nes[i] = nes[i]/means[1][i];
			}
		}
	}

	private double[][] directionalMeans(double[][] nesDistro) {
		double[] posMeans = new double[nesDistro[0].length]; 
		double[] negMeans = new double[nesDistro[1].length];
		for (int i = 0; i < nesDistro[0].length; i++) {
			int posActive = 0;
			double posSum = 0.0D;
			int negActive = 0;
			double negSum = 0;
			for (int j = 0; j < nesDistro.length; j++) {
				double v = nesDistro[j][i];
				// A zero counts toward both means; a set with no values on one side gets 0/0, NaN,
				// for that side.
				if (v >= 0.0D) {
					posSum += v;
					posActive++;
				}
				if (v <= 0.0D) {
					negSum += v;
					negActive++;
				}
			}
			posMeans[i] = posSum/posActive;
			// Negated so the magnitude is positive and dividing a negative score by it keeps the
			// sign.
			negMeans[i] = -negSum/negActive;
		}
		return new double[][]{posMeans, negMeans};
	}

	/**
	 * compares the sign of the element in distro to that of origScores
	 * so that +&+ and -&- are compared
	 */
	private static double[] exceedanceFractions(double[] origScores, double[][] distro) {
		//use sign to pick groups of values to compare
		double[] outPValues = new double[origScores.length];
		for (int i = 0; i < origScores.length; i++) {
			int count = 0;
			int refCount = 0;
			double refValue = origScores[i];
			// Zero scores are compared with negative replicates; with no replicate on the matching
			// side refCount is 0 and the fraction is NaN.
			if (refValue > 0) {
				for (int j = 0; j < distro.length; j++) {
					double score = distro[j][i];
					if (score > 0.0D) {
						refCount++;
						if (score >= refValue) {
							count++;
						}
					}
				}
			}
			else {
				for (int j = 0; j < distro.length; j++) {
					double score = distro[j][i];
					if (score < 0.0D) {
						refCount++;
						if (score <= refValue) {
							count++;
						}
					}
				}
			}
			outPValues[i] = count/(double)refCount;
		}
		return outPValues;
	}
	
	/**
	 * value is the latest weighted row sum; rank its position in descending order.
	 */
	class RankedValue {
		int index;
		double value;
		int rank;
		
		RankedValue(int index) {
			this.index = index;
		}
	}
	
}
