/*
 * Segments paired value tracks in three stages: it estimates noise from neighbouring points,
 * scales each point by that noise and hands both scaled rows to a penalised joint segmentation,
 * then replaces each point with its segment mean. onSegmentsReady sets the noise levels and
 * penalty that scaleSamples and segmentGroup read, so it has to run first; until then these fields
 * hold 0. The second value of each pair is always folded into the lower half before use.
 */
package bd.cgh.segment;

import genome.model.RegionList;
import app.segmentation.PairAggregator;
import genome.valregs.RegionMap;
import nexus.data.BuildSource;
import app.ui.InputField;
import app.ui.UiException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AlleleSegmenter extends PairAggregator implements Segmenter<ValuePair, ValuePair> {

	double alpha;
	
	double weight;
	
	double penalty;
	
	double positionStdev;
	
	double bafStdev;
	
	RegionList<ValuePair> sampler;
	
	BuildSource sourceModel;
	
	public AlleleSegmenter(double szmb, int minSegm, double alpha, double weight, BuildSource sourceModel, RegionList<ValuePair> sampler) {
		// The first argument is multiplied by 1000 before reaching the superclass, so 2.5 becomes
		// 2500; penalty and both noise levels are not set here.
		super(szmb*1000, minSegm);
		
		this.alpha = alpha;
		this.weight = weight;
		this.sourceModel = sourceModel;
		this.sampler = sampler;
	}
	
	@Override
	protected void onSegmentsReady(RegionMap<ValuePair> segms) {
		
		double psum = 0, bsum = 0, wsum = 0;
		
		// noise levels are estimated from differences between neighbouring values
		for (Integer c : segms.chromosomeIds()) {
			RegionList<ValuePair> track = segms.regionsOf(c);
			
			for (int i = 1; i < track.size(); i++) {
				ValuePair index  = track.get(i).getValue();
				ValuePair index1 = track.get(i-1).getValue();
				
				if (Double.isNaN(index.first) || Double.isNaN(index1.first)
						|| Double.isNaN(index.second) || Double.isNaN(index1.second)) {
					System.out.println("Encountered NaN.");
					// Cancels this pair in advance, because the count added after the loop
					// includes every neighbouring pair of the track.
					wsum -= 1;
					continue;
				}
				
				double pdraw = index.first - index1.first;
				psum += pdraw*pdraw;
				
				double bdraw = foldAlleleFraction(index.second) - foldAlleleFraction(index1.second);
				bsum += bdraw*bdraw;
			}
			
			if (track.size() > 0) {
				wsum += track.size() - 1;
			}
		}
		
		// A difference of two neighbours with equal noise has twice the noise variance, hence the
		// 2 in the divisor; the floor keeps later division by the level away from zero, e.g. when
		// every difference is 0.
		positionStdev = Math.max(1E-5, Math.sqrt(psum/(2*wsum)));
		bafStdev      = Math.max(1E-5, Math.sqrt(bsum/(2*wsum)));
		
		// With alpha 0.01 the penalty is -2·ln 0.01 ≈ 9.21; a smaller alpha gives a larger
		// penalty.
		penalty = -2*Math.log(alpha);
		
		System.out.println("bafstdev = " + bafStdev);
		System.out.println("penalty = " + penalty);
		
	}
	
	protected double foldAlleleFraction(double af) {
		// Maps a fraction and its mirror to the same value, e.g. 0.7 and 0.3 both give 0.3.
		return af > 0.5? 1 - af : af;
	}
	
	protected double[][] scaleSamples(RegionList<ValuePair> track) {
		double[][] s = new double[2][track.size()];
		
		for (int i = 0; i < track.size(); i++) {
			ValuePair index = track.get(i).getValue();
			
			s[0][i] = index.first/positionStdev;
			s[1][i] = foldAlleleFraction(index.second)/bafStdev;
		}
		
		return s;
	}
	
	@Override
	protected RegionList<ValuePair> segmentGroup(RegionList<ValuePair> source, double domain, double cutoff) {
		double[][] samples = scaleSamples(source);
		
		int[] bounds = Segmenter.segmentWithPenalty(samples[0], samples[1], weight, penalty);
		List<ValuePair> smooth = new ArrayList<ValuePair>(source.size());
		
		// Consecutive bounds delimit the segment [bounds[i-1], bounds[i]); all of its points
		// receive one shared mean object, and equal bounds add nothing.
		for (int i = 1; i < bounds.length; i++) {
			double ssum = 0;
			double bsum = 0;
			
			for (int j = bounds[i-1]; j < bounds[i]; j++) {
				ValuePair index = source.get(j).getValue();
				ssum += index.first;
				bsum += foldAlleleFraction(index.second);
			}
			
			int n = bounds[i] - bounds[i-1];
			ValuePair mean = new ValuePair(ssum/n, bsum/n);
			
			for (int j = 0; j < n; j++) {
				smooth.add(mean);
			}
		}
		
		return buildRegions(source, smooth, domain, cutoff);
	}

	@Override
	public RegionList<ValuePair> segment(InputField progress) throws UiException {
		return computeSegments(sourceModel, sampler, progress);
	}

	@Override
	public String getOutOfBoundChromosomes() {
		return Segmenter.findOutOfBoundChromosomes(sourceModel, Collections.singletonList(sampler));
	}
	
}
