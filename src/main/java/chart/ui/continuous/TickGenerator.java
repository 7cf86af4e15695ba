/*
 * Picks a tick spacing of 1, 2, 2.5, 5 or 10 times a power of ten so that roughly count / ixInc
 * ticks span the range, and lists every multiple of it inside the range. generate does this
 * arithmetic and hands spacing and positions to TickSet, whose constructor builds the labels at
 * once as plain or scientific numbers, megabytes or percentages, depending on the two flags fixed
 * at construction.
 */
package chart.ui.continuous;

/**
 * Generate ticks between lo and hi, using nice numbers as steps.
 */
public class TickGenerator {
	
	/** Count units per desired tick */
	private final double ixInc;
	
	private final boolean rndFlag;
	
	private final boolean flagFlag;
	
	private final static double LN_10 = Math.log ( 10 );
	
	/**
	 * Candidate step mantissas; the parallel flags entry marks 2.5, whose labels need one more
	 * decimal digit than the spacing's power of ten suggests.
	 */
	private static double[] labels = { 1, 2, 2.5, 5, 10 };
	
	private static boolean[] flags = { false, false, true, false, false };
	
	public TickGenerator ( double it ) {
		this ( it, false );
	}
	
	public TickGenerator ( double it, boolean cf ) {
		this ( it, cf, false );
	}
	
	/**
	 * Construct a generator of ticks.  <code>itc</code> is the number of count units per
	 * desired tick, <code>cf</code> selects labels in megabytes and <code>ff</code>
	 * selects labels in percent.
	 */
	public TickGenerator ( double itc, boolean cf, boolean ff ) {
		rndFlag = cf;
		flagFlag = ff;
		ixInc = itc;
		
	}
	
	public TickSet generate ( double ob, double oc, int count ) {
		double lo = Math.min ( ob, oc );
		double hi = Math.max ( ob, oc );
		
		// An empty range yields no ticks and a NaN spacing instead of taking the logarithm of
		// zero.
		if ( hi - lo == 0 ) {
			return new TickSet ( Double.NaN, new double[0], false, rndFlag, flagFlag );
		}
		
		// qe is log10 of the ideal spacing: lo 0, hi 100, count 500 and ixInc 50 want 10 ticks, so
		// qe = 1, qi = 1, qf = 1, step 1, ptInc 10, giving ticks 0, 10, ..., 100.
		double qe = Math.log ( ( hi - lo ) / ( count / ixInc ) ) / LN_10;
		
		double qi = Math.floor ( qe );
		// qf is the mantissa in [1, 10); 2.3 snaps to 2.5, and a value near 10 snaps to 10, moving
		// up a decade.
		double qf = Math.exp ( LN_10 * ( qe - qi ) );
		
		int stepIx = nearestLabel ( qf );
		
		double ptInc = labels[stepIx] * Math.pow ( 10, qi );
		double nuLo = Math.ceil ( lo / ptInc ) * ptInc;
		
		// Counts the multiples of ptInc from nuLo up to and including hi.
		int canIx = 1 + ( int ) Math.floor ( ( hi - nuLo ) / ptInc );
		double[] steps = new double[canIx];
		
		for ( int i = 0; i < steps.length; i++ )
			steps[i] = nuLo + ptInc * i;
		
		return new TickSet ( ptInc, steps, flags[stepIx], rndFlag, flagFlag );
	}
	
	private int nearestLabel ( double value ) {
		double residue = Double.POSITIVE_INFINITY;
		int bestIx = 0;
		
		for ( int i = 0; i < labels. length; i++ ) {
			double newResidue = Math.abs ( value - labels[i] );
			
			// Strict < keeps the earlier entry on a tie, so 1.5 picks 1 over 2.
			if ( newResidue < residue ) {
				residue = newResidue;
				bestIx = i;
			}
		}
		
		return bestIx;
	}
	
	//----------------------------------------------------------------------
	
	public static class TickSet {
		double spacing;
		double[] center;
		String[] labels;
		
		private TickSet ( double ps, double[] p, boolean roundUp, boolean dataFlag, boolean percent ) {
			spacing = ps;
			center = p;
			labels = buildLabels ( roundUp, dataFlag, percent );
		}
		
		private String[] buildLabels ( boolean f, boolean gb, boolean ft ) {
			
			// For percent, centers are made absolute and scaled by 100 along with the spacing,
			// then suffixed with %.
			if ( ft ) {
				double[] scaledCenters = new double[center.length];
				
				for ( int i = 0; i < center.length; i++ )
					scaledCenters[i] = 100 * Math.abs ( center[i] );
				
				String[] scaledLabels = formatLabels ( scaledCenters, 100 * spacing, f, gb );
				
				for ( int i = 0; i < scaledLabels.length; i++ )
					scaledLabels[i] += "%";
				
				return scaledLabels;
			}
			else
				return formatLabels ( center, spacing, f, gb );
		}
		
		private static String[] formatLabels ( double[] xl, double dl, boolean rndFrag, boolean dataFlag )
		{ String[] yl = new String[xl.length];
			// exp is the number of decimal digits the spacing needs; the 0.01 nudge keeps a log10
			// just below an integer from flooring one too low. Spacing 0.25 gives exp 1, raised to
			// 2 for the 2.5 step, so a center of 0.5 becomes 50 with power -2 and prints as .50.
			int exp = -(int)Math.floor ( 0.01 + Math.log ( dl ) / LN_10 );
			
			if ( rndFrag ) exp++;
			
			double lexp = Math.exp ( LN_10 * exp );
			
			for ( int i = 0; i < yl. length; i++ ) {
				long val = Math.round ( lexp * xl[i] );
				
				if ( dataFlag )
					yl[i] = formatMegabytes ( val, -exp );
				else
					yl[i] = formatScientific ( val, -exp );
			}

			return yl;
		}
		
		private static String formatMegabytes ( long num, int power ) {
			String sign = "";
			
			if ( num < 0 ) {
				num = -num;
				sign = "-";
			}
			
			String cn = Long.toString ( num );
			
			if ( num == 0 ) return "0";
			
			// Shifts by six decades to express the value in units of 10^6: num 25 with power 5
			// gives mbPower -1 and 2.5 Mb, while num 5 with power 3 pads to 0.005 Mb.
			int mbPower = power - 6;
			
			if ( mbPower >= 0 )
				return sign + cn + zeros ( mbPower ) + " Mb";
			
			if ( cn.length () > -mbPower )
				return sign + insertPoint ( cn, mbPower ) + " Mb";
			
			int leadZeros = -mbPower - cn.length ();
			return sign + "0." + zeros ( leadZeros ) + cn + " Mb";
		}
		
		private static String zeros ( int ct ) {
			StringBuffer zBuff = new StringBuffer ( ct );
			
			for ( int i = 0; i < ct; i++ )
				zBuff. append ( '0' );
			
			return zBuff. toString ();
		}
		
		private static String insertPoint ( String s, int power ) {
			int pt = s.length () + power;
			return s.substring ( 0, pt ) + '.' + s.substring ( pt );
		}
		
		private static String formatScientific ( long value, final int power )
		{ String sign = "";
			
			if ( value < 0 ) {
				value = -value;
				sign = "-";
			}
			
			String cn = Long.toString ( value );
			
			if ( value == 0 ) return "0";
			
			// rem is the exponent suffix; plain digits are used only while the zeros they need are
			// fewer than its characters, so 5 with power 3 gives 5000 but with power 4 gives
			// 5.0e4.
			String rem = cn.length () == 1 ? ( ".0e" + ( power + cn.length () - 1 ) ) : ( "e" + ( power + cn.length () - 1 ) );
			int dt = power >= 0 ?
				power :
				Math.max ( 0, -cn.length () - power );
			
			if ( dt < rem.length () ) {
				if ( power >= 0 ) {
					StringBuffer digits = new StringBuffer ( cn.length () + dt + 1 );
					digits. append ( sign ); digits.append ( cn );
					
					for ( int i = 0; i < dt; i++ )
						digits. append ( '0' );
					
					return digits. toString ();
				}
				else {
					StringBuffer zBuff = new StringBuffer ( cn.length () + dt + 2 );
					zBuff. append ( sign );
					
					// leadF is the count of digits before the point; below zero it becomes leading
					// zeros, so 5 with power -3 gives .005.
					int leadF = cn.length () + power;
					
					if ( leadF < 0 ) {
						zBuff. append ( '.' );
						
						for ( int i = 0; i < -leadF; i++ )
							zBuff. append ( '0' );
						
						zBuff. append ( cn );
						
						return zBuff. toString ();
					}
					else {
						zBuff. append ( cn.substring ( 0, leadF ) );
						zBuff. append ( '.' );
						zBuff. append ( cn.substring ( leadF ) );
						
						return zBuff. toString ();
					}
				}
			}
			
			return cn.length () == 1 ? ( sign + cn + rem ) :
				   ( sign + cn.charAt ( 0 ) + '.' + cn.substring ( 1 ) + rem );
		}
	}
}
