/*
 * Scores a chain of paired states for a Viterbi-style segmenter. The constructor turns three
 * probabilities into logs, and transition, called through applyStep, uses them to update the score
 * array in place. Evaluator reads a frequency pair for each grid position, looks up threshold
 * arrays for both, and adds each row-column sum into the scores.
 */
package bd.cgh.segment;

import genome.model.RegionList;

import java.util.Arrays;

public class ChainPotential extends ViterbiSegmenter {
	
	private final int states;
	private final double logMiss, logHit, logTransition;
	
	public ChainPotential(int states, double eMiss, double eTrans) {
		if(eTrans > eMiss) {
			throw new IllegalArgumentException();
		} 
		if(states % 2 != 0) {
			throw new IllegalArgumentException();
		}
		this.states = states;
		
		// Staying gets whatever probability switching to the partner or to other states leaves;
		// e.g. 4 states, eTrans 0.01 and eMiss 0.05 give eHit = 1 - 2*0.01 - 0.05 = 0.93, which
		// must not fall below eMiss.
		double eHit = 1 - (states - 2) * eTrans - eMiss;
		if(eHit < eMiss) {
			throw new IllegalArgumentException();
		}
		
		logHit = Math.log(eHit);
		logTransition = Math.log(eTrans);
		logMiss = Math.log(eMiss);
	}
	
	/**
	 * States come in pairs. Each state takes the best of staying (logHit), switching to its
	 * partner state (logMiss) or a transition from the overall best state (logTransition).
	 */
	@Override
	protected void transition(double[] d, int emission) {

		//get max here:
		double dMax = Double.NEGATIVE_INFINITY;
		for(int i = 0; i < d.length; i++) {
			if(d[i] > dMax) dMax = d[i];
		}
		// dMax comes from the scores before any pair is rewritten, so every state's restart option
		// uses the previous step's best.
		double maxBias = dMax + logTransition;
		
		for(int i = 0; i < d.length; i+= 2) {
			// Both old values of a pair are read before either is written, because each new value
			// needs its partner's old score; d.length must be even.
			double mid = d[i];
			double sign = d[i + 1];
			d[i] = Math.max(maxBias, Math.max(mid + logHit, sign + logMiss));
			d[i + 1] = Math.max(maxBias, Math.max(sign + logHit, mid + logMiss));
		}
	}

	@Override
	protected void applyStep(double[] logPotentials, int step) {
		transition(logPotentials, step);
	}

	@Override
	protected double[] initialScores() {
		double[] ret = new double[states];
		Arrays.fill(ret, 1d / states);
		return ret;
	}
	
	public static class Evaluator implements ViterbiSegmenter.EmissionModel {

		private final RegionList<ValuePair> grid;
		
		private final int rowCount, columnCount;
		
		private final ThresholdCurves transitionModel, emissionModel;
		
		public Evaluator(ThresholdCurves emissionModel, ThresholdCurves transitionModel, 
				RegionList<ValuePair> grid) {			
			this.grid = grid;
			this.emissionModel = emissionModel;
			rowCount = emissionModel.lookup(0).length;
			this.transitionModel = transitionModel;
			columnCount = transitionModel.lookup(0).length;
		}

		@Override
		public void emit(double[] logPotentials, int index) {
			
			double emissionFreq = grid.get(index).getValue().first;
			double transitionFreq = grid.get(index).getValue().second;
			//fold the frequency into [0, 0.5]
			if(transitionFreq > .5) 
				transitionFreq = 1 - transitionFreq;
			
			double[] transitionThresholds = transitionModel.lookup(transitionFreq);
			double[] emissionThresholds = emissionModel.lookup(emissionFreq);
			
			// Scores are laid out row-major at index r * columnCount + c, so logPotentials needs
			// at least rowCount * columnCount entries.
			int cur = 0;
			for(int r = 0; r < rowCount; r++) {
				for(int c = 0; c < columnCount; c++) {
					logPotentials[cur++] += transitionThresholds[c] + emissionThresholds[r];
				}
			}
		}

		@Override
		public int length() {
			return grid.size();
		}
	}
}
