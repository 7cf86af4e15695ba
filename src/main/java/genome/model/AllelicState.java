package genome.model;

import app.util.ArrayUtils;

import java.util.Map;

public class AllelicState {

      //allelic state

      
      public static final int TOTAL_LOSS_CODE=0;
      public static final int LOH_CODE=1;
      public static final int NORMAL_BALANCE_CODE=2;
      public static final int IMBALANCE_CODE=3;
      
      public static final String IMBALANCE_LABEL="Allelic Imbalance";
      public static final String LOH_LABEL="LOH";//Loss of Heterozygosity
      public static final String TOTAL_LOSS_LABEL="Total Allelic Loss";
      /**
       * STATE_CODES and STATE_LABELS are parallel: the label at each index belongs to the code at
       * the same index, so a new state must be added to both in the same position.
       */
      private static final int STATE_CODES[]={TOTAL_LOSS_CODE,LOH_CODE,NORMAL_BALANCE_CODE,IMBALANCE_CODE};
      private static final String STATE_LABELS[]={
      		  TOTAL_LOSS_LABEL, LOH_LABEL,"Normal Allelic Balance", IMBALANCE_LABEL
      };
      
      
      /**
       * Translate state code to name, for display. 
       */
      public static String stateLabel(int code) {
    		  // Relies on the parallel arrays; the index found among the codes picks the label.
    		  return STATE_LABELS[ArrayUtils.indexOfInt(STATE_CODES,code)];
      }
      
      /*
       * For detecting events that violate allelic balance 
       */
      public static boolean isImbalance(int state) {
    	  	return state == IMBALANCE_CODE;
      }
      
      /**
       * Returns the matching label itself, not a code. An unknown label throws
       * IllegalArgumentException, and a null label throws NullPointerException.
       */
      public static String parseState(String label) {
    	   	  for (String s : STATE_LABELS) {
    	  		  if (label.equals(s)) return s;
    	  	  }
    		  	throw new IllegalArgumentException(label);
      }
      
	/**
	 * Registers the labels of the LOH and imbalance states with their codes.
	 *
	 * @param partition map from state label to state code
	 */
    public static void registerLabels(Map<String, Integer> partition) {
    	// Only the LOH and imbalance states are registered, and any existing entries under these
    	// labels are replaced.
    	partition.put(stateLabel(LOH_CODE), LOH_CODE);
    	partition.put(stateLabel(IMBALANCE_CODE), IMBALANCE_CODE);
  }
 


	
}
