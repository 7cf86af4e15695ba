package app.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 
 * Structure to query interval sets for overlap with a query interval.
 * Intervals represented as key -> array of points (2 per interval)
 * in non-decreasing order.
 * Interval index is created incrementally.
 */
public class IntervalIndex<T> {
    
   /**
    * Each value is [start0, end0, start1, end1, ...]: even indexes are starts, odd indexes are
    * ends. Insertion order is kept, and query results follow it.
    */
   private LinkedHashMap<T, double[]> intervalsByKey = new LinkedHashMap<T, double[]>();

   public void put(T key, double[] value) {
       if (value == null) {
           System.err.println("key "+key+" has null value");
           return;
       }
       // Runs only with assertions enabled; otherwise odd-length or unsorted arrays are stored
       // unchecked.
       assert (isValid(value));
       // An empty array is not stored, so get returns null for that key.
       if (value.length >= 2) { // skip zero length entries
           intervalsByKey.put(key, value);
       }
   }
   
   public double[] get(T key) {
       return intervalsByKey.get(key);
   }
   
   public void removeKeys(Set<T> keys) {
       intervalsByKey.keySet().removeAll(keys);
   }
   
   /** validate array contains even number of entries in increasing order*/
   private boolean isValid(double[] value) {
       if (value.length % 2 != 0) {
           System.err.println("entry length "+value.length);
           return false;
       }
       for(int i = 1; i < value.length; i++) {
           if (value[i-1] > value[i]) {
               for(int j = 0; j < value.length; j++) {
                   System.err.println(""+j+" "+value[j]);
               }
               return false;
           }
       }
       return true;
   }

   /** Return keys whose intervals satisfy the predicate for query interval [q1,q2]. 
    * 
    * @param q1 query interval start
    * @param q2 query interval end
    * @param minLen minimum length of the matching interval
    */
   private List<T> findKeys(IntervalPredicate predicate, double q1, double q2, int minLen) {
       List result = new ArrayList();
       // Linear scan over every key, with one binary search per key.
       for(Map.Entry<T,double[]> e : intervalsByKey.entrySet()) {
           if (predicate.matches(e.getValue(),q1,q2,minLen)) {
               result.add(e.getKey());
           }
       }
       return result;         
   }
   
   /** Query the intervals for overlap with [q1,q2].  
    * When qstarts is set, the query must lie within a single interval.
    */
    public List<T> query(double q1, double q2, boolean qstarts, int qlen) {
        if (qstarts) {
            return findKeys(closedPredicate, q1, q2, qlen);
        } else {
            return findKeys(openPredicate, q1, q2, qlen);
        }
    }
   
   /** Intersect query interval with the intervals of each of the given keys. 
    */
   public Map<T,double[]> intersectAll(List<T> keys, double q1, double q2) {       
       Map<T,double[]> result = new HashMap(keys.size()*2);
       // Every key must already be present in the index.
       for(Object key : keys) {
           result.put((T) key, intersectRange(intervalsByKey.get(key), q1, q2));
       }
       return result;
   }
   
   /** intersect a single set of intervals with given interval.  */
   private double[] intersectRange(double[] value, double q1, double q2) {        
       // inclusive p1.
       boolean inexact = false;
       // Example with value {1,3,5,8}: query [2,6] returns {1,3,5,8}, and query [4,6] returns
       // {5,8}. Overlapping intervals come back whole, not clipped to the query.
       int p1 = Arrays.binarySearch(value, q1);
       if (p1 < 0) {
           p1 = -p1 - 1;
           inexact = true;
       }
       // move to the leftmost point equal to q1
       while (p1 > 0 && value[p1 - 1] == q1) {
           p1--;           
       }
       // query starts after the last point
       if (p1 == value.length) {
           return new double[0];
       }
       // An odd position means q1 is strictly inside an interval, so its start is kept, or exactly
       // on its end, so that interval is skipped.
       if (p1 % 2 != 0) { // inside interval
           if (inexact) {
               p1--; // include start of interval
           } else {
               p1++; // exclude start of probe 
               if (p1 == value.length) {
                   return new double[0]; // start == last probe
               }             
           }
       }
       int p2 = Arrays.binarySearch(value, q2);
       boolean partial2 = false;
       if (p2 < 0) { //inexact
           partial2 = true;
           p2 = -p2 - 1;
       }
       // If q2 is beyond the last point, the final interval is kept.
       if (p2 == value.length) {
           p2--; // inclusive of end
       } else if (p2%2 == 0) {
           if (partial2) { // inexact
               p2--;
           } else {
               p2 ++; // query end further inside
           }
       }
       // p2 <= p1 means no interval overlaps the query.
       if (p2 > p1) {
            int len = p2-p1+1;
            double[] overlap = new double[len];            
            System.arraycopy(value, p1, overlap, 0, len);
           return overlap;
       } else {
           return new double[0];
       }       
   }

    private static interface IntervalPredicate {
        
        /**
         * minLen is compared with end minus start of the interval being matched.
         */
        boolean matches(double[] value, double q1, double q2, int minLen); 
        
    }

/** Matches when an interval at or after q1 overlaps the query. */
private static IntervalPredicate openPredicate = new IntervalPredicate() {
    
    public boolean matches(double[] value, double q1, double q2, int minLen) {
        int qpos = Arrays.binarySearch(value, q1);
        if (qpos < 0) {
            qpos = -qpos - 1; // actual insertion point
        }
        // go backwards to the leftmost entry equal to q1.
        while (qpos > 0 && value[qpos - 1] == q1) {
            qpos--;
        }
        if (qpos == value.length) {
            return false;
        }
        if (qpos %2 == 0) { // at start of an interval
            // q1 lies in a gap or on a start; qpos+1 exists because the length is even.
            return value[qpos] <= q2 && value[qpos + 1] - value[qpos] >= minLen;
        }
        if (value[qpos] == q1) { // q1 is the end of an interval, check the next one
            // qpos is odd and the length even, so a check for qpos+1 also guarantees qpos+2. The
            // next interval must start strictly before q2.
            return value.length > qpos + 1 && value[qpos + 1] < q2
                    && value[qpos + 2] - value[qpos + 1] >= minLen;
        }
        // inside an interval
        return value[qpos] - value[qpos-1] >= minLen;
    }  
};

   /** Matches when the query lies within a single interval. */
   private static IntervalPredicate closedPredicate = new IntervalPredicate() {
            public boolean matches(double[] value, double q1, double q2, int minLen) {
        boolean result = false;
        int pos = Arrays.binarySearch(value, q1);
        int qpos;
        if (pos < 0) { 
            qpos = -pos - 1; // insertion point 
        } else {
            qpos = pos;
        }
        // go backwards to leftmost point equal to q1.
        while(qpos > 0 && value[qpos-1] == q1) {
            qpos --; 
        }
        if (qpos == value.length) {
            return false;
        }
        
        if (qpos %2 == 0) {
            // From a gap, q1 is outside every interval, so it must equal this interval's start
            // exactly.
            result =  q1 ==  value[qpos] && 
                q2 <= value[qpos+1] &&
                value[qpos+1] - value[qpos] >= minLen;
        } else {
            if (q1 == value[qpos]) { // equals the end of an interval, next interval must start at q1
             // Touching intervals, one ending and the next starting at q1, still count as
             // containing the query.
             result = value.length > qpos+2 &&
                     value[qpos+1] == q1 &&
                     value[qpos+2] >= q2 &&
                     value[qpos+2] - value[qpos+1] >= minLen;
            } else if (q1 < value[qpos]) { // starts inside  
                // q1 is strictly inside this interval, whose start sits at qpos-1.
                result = q2 <= value[qpos] &&  
                        value[qpos]-value[qpos-1] >= minLen;
            } else {
                result = false;  // entirely to the right
            }            
        }
        return result;
    }
                
   };
   
   public static void benchmark(String[] args) {
       
         int tilesize = 1000;
         int ntiles = 10000;
         int binsize = 1000;
         IntervalIndex ii = new IntervalIndex();
         
         for(int i = 0; i < ntiles; i++) {
            // Sorting 2*tilesize random values gives tilesize valid intervals per key.
            double[] value = new double[2*tilesize];
            for(int j = 0; j < value.length; j++) {
                value[j] = Math.random();
            }
            Arrays.sort(value);
            ii.put(i, value);
         }
        
         System.err.println("Construction complete");
         long t1 = System.currentTimeMillis();
         for(int i = 0; i < binsize; i++) {
             double q1 = Math.random() + 1/(5*tilesize);
         }
         double delta = (System.currentTimeMillis()-t1)/1000.0;

         System.err.println("Total time="+delta);
         System.err.println("Time per query="+delta/(binsize));
       
   }

}
