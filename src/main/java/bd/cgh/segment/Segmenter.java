package bd.cgh.segment;

import genome.model.ChromosomeInfo;
import genome.model.Genome;
import genome.model.RegionList;
import genome.valregs.Region;
import app.ui.InputField;
import app.ui.UiException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Given a list of copy number ratio observations (assumed equally spaced) we would like to reduce
 * the total number of data points by replacing equal runs with their mean value. <br> 
 * In detecting the general trend in such observations it is often advisable to smooth the data in 
 * some manner. This is usually done by segmenting the data and replacing each segment by its mean 
 * value. An arbitrary number of segments is not desirable since every data point will be replaced 
 * by itself. The approach taken here is to penalize each segment by a constant value in order to 
 * discourage a large number of unnecessary segments. The goal then is to minimize the sum of squared
 * deviations within each segment plus a fixed value per segment.
 */
public interface Segmenter<T, U> {

    /**
     * The name of the segmentation method; by default the class's simple name.
     */
    default String getName() {
        return getClass().getSimpleName();
    }

    /**
     * Segments the data the segmenter was built with.
     */
    RegionList<U> segment(InputField progress) throws UiException;

    /**
     * The names of the chromosomes where the data reaches past the chromosome's end, or null when
     * all of it lies within.
     */
    String getOutOfBoundChromosomes();

    /**
     * The names, comma separated, of the chromosomes of genome that a region of the tracks ends
     * past, or that genome does not know; null when there are none.
     */
    static String findOutOfBoundChromosomes(Genome genome, Collection<? extends RegionList<?>> tracks) {
        Set<String> names = new LinkedHashSet<String>();
        ChromosomeInfo[] chromosomes = genome.getChromosomes();
        for (RegionList<?> track : tracks) {
            for (Region<?> region : track) {
                int c = region.getChromosome();
                if (c < 0 || c >= chromosomes.length || chromosomes[c] == null) {
                    names.add(String.valueOf(c));
                } else if (region.getEnd() > chromosomes[c].size) {
                    names.add(chromosomes[c].getName());
                }
            }
        }
        return names.isEmpty() ? null : String.join(", ", names);
    }

    /**
     * The output holds the segment boundaries. Let A = output where output is the return value of this
     * method then the i'th segment starts at index A[i] (inclusive) and ends at index A[i + 1] 
     * (exclusive). Note the first segment starts with A[0] = 0 and the last segment ends at
     * A[A.length - 1] = values.length. 
     * The cost of a segment weights the squared deviations of values by alphaValue and those of
     * altFreq by (1 - alphaValue).
     */
    public static int[] segmentWithPenalty(double[] values, double[] altFreq, double alphaValue, double penalty) {
    	
    	// logOpt[i] is the least cost of segmenting the first i values, penalties included. Entry
    	// 0 is the empty prefix.
    	double[] logOpt = new double[values.length + 1];
    	// With prefix sums, the sum and square sum of any range s..i-1 cost two subtractions each,
    	// so the double loop below stays O(n^2) rather than O(n^3).
    	double[][] integrals = prefixSums(values);
    	double[] integral = integrals[0]; 
    	double[] integralSquare = integrals[1];
    	// altFreq is read at the same indices as values, so it must hold at least values.length
    	// entries. Extra entries are ignored.
    	double[][] alts = prefixSums(altFreq);
    	double[] alphaFreqIntegral = alts[0];
    	double[] alphaFreqIntegralSquare = alts[1];
    	
        Node2[] optCurve = new Node2[values.length + 1];
        logOpt[0] = 0; //no in point 0 to 0 segments
 
        //node[0] is the empty set!
        optCurve[0] = new Node2(0, null);
        
        for(int i = 1; i < logOpt.length; i++) {
            int argmin = -1;
            double bestSoFar = Double.POSITIVE_INFINITY;
            for(int s = 0; s < i; s++) {
            	double segSum = integral[i] - integral[s];
            	double segSquareSum = integralSquare[i] - integralSquare[s];
            	double segLen = i - s;
            	// Sum of squared deviations from the segment mean. Example: values 1 and 3 give 10
            	// - 4 * 4 / 2 = 2, which is (1-2)^2 + (3-2)^2.
            	double ft = segSquareSum - segSum * segSum / segLen;
            	
            	double at = alphaFreqIntegralSquare[i] - alphaFreqIntegralSquare[s]
            			- ((alphaFreqIntegral[i] - alphaFreqIntegral[s]) *(alphaFreqIntegral[i] - alphaFreqIntegral[s])) / segLen;
            	
            	// With alphaValue = 1 this is the cost used by segmentByPenalty. With 0.5 both
            	// terms count equally.
            	double temptOpt = alphaValue * ft + (1 - alphaValue) * at + logOpt[s];
                // The strict comparison keeps the earliest start on ties. If every cost is NaN,
                // argmin stays -1 and the lookup below throws.
                if(temptOpt < bestSoFar) {
                    bestSoFar = temptOpt;
                    argmin = s;
                }
            }
            // The penalty is added once per segment, so logOpt[n] equals the weighted deviation
            // plus penalty times the segment count.
            logOpt[i] = bestSoFar + penalty;
            // Each node links to the node where its last segment starts, so following previous
            // from the end recovers every boundary.
            optCurve[i] = new Node2(i, optCurve[argmin]);
        }
        // For empty values this returns {0}, which describes zero segments.
        return optCurve[optCurve.length - 1].toSegmentArray();
    }
    
    /**
     * For an input of length n this method returns an array of size 2 holding the prefix sums
     * and the prefix sums of squares, each of length n + 1.  
     */
    private static double[][] prefixSums(double[] x) {
    	double[] integral = new double[x.length + 1];
    	double[] integralSquare = new double[x.length + 1];
    	
    	for(int i = 0; i < x.length; i++) {
    		// Entry j holds the sum over x[0..j-1] and entry 0 stays 0, so the range s..i-1 is
    		// entry[i] - entry[s].
    		integral[i + 1] = integral[i] + x[i];
    		integralSquare[i + 1] = integralSquare[i] + x[i] * x[i];
    	}
    	return new double[][]{integral, integralSquare};
    }
    
    /**
     * Expects boundaries in the form returned by segmentWithPenalty and yields one mean per
     * segment. Equal neighbouring boundaries give a NaN mean.
     */
    public static double[] segmentMeans(int[] segment, double[] values) {
        double[] means = new double[segment.length - 1];
        for (int i = 0; i < segment.length - 1; i++) {
            means[i] = rangeMean(values, segment[i], segment[i + 1]);
        }
        return means;
    }
    
    public static List<Double> segmentMeansFor(Collection<Integer> boundries, double[] values) {
        LinkedList<Integer> segment = new LinkedList<>(boundries);
        // The comparisons unbox the Integer values. Boundaries are used in the collection's
        // iteration order and are expected to be ascending.
        if (segment.isEmpty() || segment.get(0) != 0) {
            segment.addFirst(0);
        }
        // A boundary already equal to 0 or values.length is not added a second time.
        if (segment.get(segment.size() - 1) != values.length) {
            segment.add(values.length);
        }
        List<Double> means = new ArrayList<>(segment.size() - 1);
        for (int i = 0; i < segment.size() - 1; i++) {
            // LinkedList.get walks the list, so this loop is quadratic in the number of
            // boundaries.
            means.add(rangeMean(values, segment.get(i), segment.get(i + 1)));
        }
        return means;
    }
    
    /**
     * start is inclusive and end is exclusive. start == end gives 0/0, which is NaN.
     */
    private static double rangeMean(double[] values, int start, int end) {
        double sum = 0;
        for (int i = start; i < end; i++) {
            sum += values[i];
        }
        return sum / (end - start);
    }
        
    /**
     * There is one node per prefix length. The chain from the node for n back to node 0 lists the
     * boundaries of the best segmentation in reverse.
     */
    static class Node2 {
    	
    	int index;
    	Node2 previous;
    	
    	Node2(int index,  Node2 previous) {
    		this.index = index;
    		this.previous = previous;
    	}
    	
    	/**
    	 * Creates int array of length given by the length of the linked list. Element i will correspond 
    	 * to the i'th value of index. If segment = {0, 2, 3} then the return array will have 3 elements
    	 * newArray[0] = 0, newArray[1] = 2, newArray[2] = 3; 
    	 */
    	int[] toSegmentArray() {
    		// The first pass counts nodes so the second can fill the array from the back, giving
    		// ascending order. Example: the chain 5 -> 2 -> 0 yields {0, 2, 5}.
    		int len = 1;
    		Node2 currentNode = previous;
    		while(currentNode != null) {
    			len += 1;
    			currentNode = currentNode.previous;
    		}
    		
    		int[] segment = new int[len];
    		currentNode = this;
    		for(int i = segment.length - 1; i >= 0; i--) {
    			segment[i] = currentNode.index;
    			currentNode = currentNode.previous;
    		} 
    		return segment;
    	}
    }
    
    /**
     * Same dynamic program as segmentWithPenalty without the altFreq term. The output has the same
     * form.
     */
    public static int[] segmentByPenalty(double[] values, double penalty) {
        double[] logOpt = new double[values.length + 1];
    	double[] integral = new double[logOpt.length]; 
    	double[] integralSquare = new double[logOpt.length]; 
    	for(int i = 0; i < values.length; i++) {
    		integral[i + 1] = integral[i] + values[i];
    		integralSquare[i + 1] = integralSquare[i] + values[i] * values[i];
    	}
    	
        Node2[] optCurve = new Node2[values.length + 1];
        logOpt[0] = 0; //no in point 0 to 0 segments
 
        //node[0] is the empty set!
        optCurve[0] = new Node2(0, null);
        
        for(int i = 1; i < logOpt.length; i++) {
            int argmin = -1;
            double bestSoFar = Double.POSITIVE_INFINITY;
            for(int s = 0; s < i; s++) {
            	double segSum = integral[i] - integral[s];
            	double segSquareSum = integralSquare[i] - integralSquare[s];
            	double segLen = i - s;
            	double ft = segSquareSum - segSum * segSum / segLen;
            	
                double temptOpt = ft + logOpt[s];
                if(temptOpt < bestSoFar) {
                    bestSoFar = temptOpt;
                    argmin = s;
                }
            }
            logOpt[i] = bestSoFar + penalty;
            optCurve[i] = new Node2(i, optCurve[argmin]);
        }
        return optCurve[optCurve.length - 1].toSegmentArray();
    }
    
    /**
     * Penalized segmentation like segmentByPenalty, but candidate start points are pruned every
     * pruneAt steps. Pruning statistics are printed to standard out.
     * 
     * The output has the same form as the output of segmentWithPenalty. 
     */
    public static int[] segmentPruned(double[] values, double penalty) {
      
        double[] logOpt = new double[values.length + 1];
        double[] integral = new double[logOpt.length]; 
        double[] integralSquare = new double[logOpt.length];
        // isDominated only feeds the printed counts. Candidates are removed by unlinking them from
        // the list.
        boolean[] isDominated = new boolean[logOpt.length];

        // nextCandidate and lastCandidate form a doubly linked list of the start points still
        // considered. -1 marks either end.
        int[] nextCandidate = new int[logOpt.length];
        int[] lastCandidate = new int[logOpt.length];

        lastCandidate[0] = -1;
        for(int i = 0; i < values.length; i++) {
            integral[i + 1] = integral[i] + values[i];
            integralSquare[i + 1] = integralSquare[i] + values[i] * values[i];
            nextCandidate[i] = i + 1;
            lastCandidate[i + 1] = i;
        }
        nextCandidate[nextCandidate.length - 1] = -1; //signals we reached the end.
        
        Node2[] optCurve = new Node2[values.length + 1];
        logOpt[0] = 0; //no in point 0 to 0 segments
 
        //node[0] is the empty set!
        optCurve[0] = new Node2(0, null);
        int firstConsideredPointIndex = 0; //initially the first point is 0
        
        // Pruning runs only when i is a multiple of pruneAt, so for 2500 values it runs every 50th
        // step. For one or more values this is at least 1, so the modulo never divides by zero.
        int pruneAt = (int) Math.round(Math.sqrt(values.length));
        
        int firstPruned = 0, doublePot = 0, firstWasPruned = 0, secondWasPruned = 0;
        int timesLikelihoodComputed = 0;
        for(int i = 1; i < logOpt.length; i++) {
            int minIndex = -1;
            double minLogLi = Double.POSITIVE_INFINITY;
            
            int prevPoint = -1;
            // Walks the candidate list rather than every s < i. Candidates unlinked by the forward
            // pass below are skipped by this walk, so they are not scored again, including for the
            // current i.
            for(int s = firstConsideredPointIndex; s < i; s = nextCandidate[s]) {
            	timesLikelihoodComputed++;
            	double segSum = integral[i] - integral[s];
            	double segSquareSum = integralSquare[i] - integralSquare[s];
            	double segLen = i - s;
            	double fli = segSquareSum - segSum * segSum / segLen;
            	
                double logLi = fli + logOpt[s];
                
                if(logLi < minLogLi) {
                	minLogLi = logLi;
                	minIndex = s;
                }
                //pruning happens here:
                if(i % pruneAt == 0) {
                	
                	// The current candidate s is the reference. The first loop removes later
                	// candidates it dominates, and the second removes earlier ones.
                	prevPoint = s;
                	boolean otherIsDominated = true;
                	while(otherIsDominated) {
                		otherIsDominated = false;
                		int u = nextCandidate[prevPoint];
                		// Only candidates that already lie before i are compared.
                		if(u >= i || u < 0) {
                			break;
                		}
                	
                		double usum = integral[u] - integral[prevPoint];
                		double usqsum = integralSquare[u] - integralSquare[prevPoint];
                		double uLen = u - prevPoint;
                	
                		double mean = usum / uLen;
                		double altLogLi;
                		// Example: penalty 20 and i - u = 5 give a band of 2 around the mean of
                		// u..i-1.
                		double stagePen = Math.sqrt(penalty / (i - u));
                		double iavg = (integral[i] - integral[u]) / (i - u);
                		//use the bound farther from the segment mean.
                		if(Math.abs(mean - (iavg + stagePen)) > Math.abs(mean - (iavg - stagePen))) 
                			altLogLi = uLen * (iavg + stagePen) * (iavg + stagePen) - 2 * usum * (iavg + stagePen) + usqsum;
                		else 
                			altLogLi = uLen * (iavg - stagePen) * (iavg - stagePen) - 2 * usum * (iavg - stagePen) + usqsum;
                		
                		// u is dropped when starting at prevPoint, with the segment fitted to the
                		// band edge, costs no more than logOpt[u].
                		if(logOpt[prevPoint] + altLogLi <= logOpt[u]) {
                			otherIsDominated = true;
                			if(!isDominated[u]) {
                				isDominated[u] = true;
                				firstPruned++;
                			} else firstWasPruned++;

                			//remove from linked list.
                			nextCandidate[prevPoint] = nextCandidate[u];
                			// Keeps the backward links in step so that the second loop sees the
                			// shortened list.
                			if(nextCandidate[prevPoint] != -1) lastCandidate[nextCandidate[prevPoint]] = prevPoint;
                		}
                	}
                	
                	//check against previous candidates here:
                	otherIsDominated = true;
                	while(otherIsDominated) {
                		otherIsDominated = false;
                		int u = lastCandidate[prevPoint];
                		if(u < 0) break;
                	
                		double usum = integral[prevPoint] - integral[u];
                		double usqsum = integralSquare[prevPoint] - integralSquare[u];
                		double uLen = prevPoint - u;
                		
                		double mean = usum / uLen;
                		double altLogLi;
                		
                		//go to the mean if it is between the two values.
                		double stagePen = Math.sqrt(penalty / (i - u));
                		double iavg = (integral[i] - integral[u]) / (i - u);
                		if(iavg - stagePen <= mean && mean <= iavg + stagePen) altLogLi = uLen * mean * mean - 2 * usum * mean + usqsum;
                		//the mean is not in range choose boundary, which ever is minimal to the current mean.
                		else if(mean < iavg - stagePen) altLogLi = uLen * (iavg - stagePen) * (iavg - stagePen) - 2 * usum * (iavg - stagePen) + usqsum;
                		else altLogLi = uLen * (iavg + stagePen) * (iavg + stagePen) - 2 * usum * (iavg + stagePen) + usqsum;
                				
                		// Here u is dropped when even the best level inside the band leaves it no
                		// cheaper than prevPoint.
                		if(logOpt[u] + altLogLi >= logOpt[prevPoint]) {
                			otherIsDominated = true;
                			
                			if(!isDominated[u]) {
                				isDominated[u] = true;
                				secondWasPruned++;
                			} else doublePot++;;
                			
                			lastCandidate[prevPoint] = lastCandidate[u];
                			
                			if(lastCandidate[prevPoint] != -1) {
                				nextCandidate[lastCandidate[prevPoint]] = prevPoint;
                			} else firstConsideredPointIndex = prevPoint; 
                		}
                	}
                }
            }
            logOpt[i] = minLogLi + penalty;
            optCurve[i] = new Node2(i, optCurve[minIndex]);
        }
        
        int cou = 0;
        for(int i = 0; i < isDominated.length; i++) {
        	if(isDominated[i]) cou++;
        }
        
        System.out.println("dominated count:" + cou);
        System.out.println("first dominated : " + firstPruned);
        System.out.println("second dominated : " + secondWasPruned);
        System.out.println("first duplicate dominated : " + firstWasPruned);
        System.out.println("second duplicate dominated : " + doublePot);
        System.out.println("total examined : " + timesLikelihoodComputed);
        // The cast to long keeps n * n from overflowing int. For example, 50000 values give 2.5e9.
        System.out.println("possible: " + (long) values.length * values.length);
        // print, not println, so this line ends without a newline.
        System.out.print("fraction computed :" + (double) timesLikelihoodComputed / ((long) values.length * values.length));
        return optCurve[optCurve.length - 1].toSegmentArray();
    }
    
    public static void main(String[] args) {
    	runBenchmark();
    }
    
    private static void runBenchmark() {
    	int testIter = 5, n = 500;
    	double[] rand = new double[testIter * n];
    	double[] altFreq = new double[testIter * n];
    	
    	for(int iter = 0; iter < testIter; iter++) {
    		int start = iter * n;
    		// Odd blocks are shifted by 0.25, so the generated data changes level at multiples of
    		// n.
    		double line = (iter % 2 == 0 ? 0 : .25);
    		for(int i = 0; i < n; i++) {
    			rand[i + start] = (line + Math.random());
    			altFreq[i + start] = Math.random() - line;
    		}
    	
    	}
    	
    	double penalty = 1;
    	
    	// The measured time also covers printing the boundaries.
    	long iniTime = System.currentTimeMillis();
    	int[] prunedRet = segmentWithPenalty(rand, altFreq, .5, penalty);
    	
    	
    	for(int i = 0; i < prunedRet.length; i++) {
    		System.out.println(prunedRet[i]);
    	}
    	
    	long endPrune = System.currentTimeMillis();
    	System.out.println("total time = " + ((double)((endPrune - iniTime)) / 1000));
    	
    }
    
    private static void runComparison() {
    	int testIter = 5, n = 2000;
    	double[] rand = new double[testIter * n];
    	
    	for(int iter = 0; iter < testIter; iter++) {
    		int start = iter * n;
    		double line = (iter % 2 == 0 ? 0 : .25);
    		for(int i = 0; i < n; i++) {
    			rand[i + start] = line + Math.random();
    		}
    	
    	}
    	
    	double penalty = 20;
    	
    	long iniTime = System.currentTimeMillis();
    	int[] prunedRet = segmentPruned(rand, penalty);
    	
    	
    	for(int i = 0; i < prunedRet.length; i++) {
    		System.out.println(prunedRet[i]);
    	}
    	
    	long endPrune = System.currentTimeMillis();
    	System.out.println("total time = " + ((double)((endPrune - iniTime)) / 1000));
    	
    	// Timed from endPrune, so the brute-force time excludes the pruned run and its printing.
    	int[] bruteRet = segmentByPenalty(rand, penalty);
    	long endBrute = System.currentTimeMillis();
    	for(int i = 0; i < bruteRet.length; i++) {
    		System.out.println(bruteRet[i]);
    	}
    	System.out.println("brute force = " + ((double)(endBrute - endPrune) / 1000));
    }
}
