/*
 * Exact rational numbers on BigInteger with lazy reduction. Constructors and arithmetic store the
 * raw numerator and denominator, and reduce() rewrites them to lowest terms with the sign on the
 * numerator. reduce() runs the first time a getter, comparison, hash, conversion or toString needs
 * it. Arithmetic reads the raw fields of both operands, so its results stay unreduced until
 * something asks. Each arithmetic call returns a new instance; only reduce() changes fields, and
 * it changes the representation, never the value.
 */
package app.math;

import app.util.Pair;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

public class Fraction implements Comparable<Fraction> {
	private BigInteger numerator;
	private BigInteger denominator;
	/**
	 * When true, reduce() skips its work, so any constructor that sets it must be given values
	 * already in lowest terms with the sign on the numerator, as n/1 is.
	 */
	private boolean reduced;

	public Fraction(int whole) {
		this(BigInteger.valueOf(whole), BigInteger.ONE, true);
	}

	public Fraction(int numerator, int denominator) {
		this(BigInteger.valueOf(numerator), BigInteger.valueOf(denominator));
	}

	public Fraction(BigInteger numerator, BigInteger denominator) {
		this(numerator, denominator, false);
	}

	public Fraction(Fraction source) {
		this(source.numerator, source.denominator, source.reduced);
	}

	/**
	 * The two parts of the pair from divideWithRemainder become numerator and denominator directly
	 * and are marked reduced, so reduce() never normalizes them.
	 */
	public Fraction(PrimeFactorization numeratorSource, PrimeFactorization denominatorSource) {
		Pair<PrimeFactorization, PrimeFactorization> wholeAndRemainder =
				numeratorSource.divideWithRemainder(denominatorSource);
		numerator = wholeAndRemainder.first.toBigInteger();
		denominator = wholeAndRemainder.second.toBigInteger();
		reduced = true;
	}

	private Fraction(BigInteger numerator, BigInteger denominator, boolean reduced) {
		this.numerator = numerator;
		this.denominator = denominator;
		this.reduced = reduced;
	}

	public BigInteger getNumerator() {
		reduce();
		return numerator;
	}

	public BigInteger getDenominator() {
		reduce();
		return denominator;
	}

	/**
	 * Cross-multiplies over the product of the denominators with no search for a common one: 1/2 +
	 * 1/3 gives 5/6, and 1/2 + 1/2 gives 4/4, which reduces to 1/1 only when read.
	 */
	public Fraction add(Fraction rightSide) {
		BigInteger normalizedNumerator = numerator.multiply(rightSide.denominator);
		BigInteger normalizedOtherNumerator = denominator.multiply(rightSide.numerator);
		BigInteger normalizedDenominator = denominator.multiply(rightSide.denominator);
		return new Fraction(normalizedNumerator.add(normalizedOtherNumerator), normalizedDenominator);
	}

	public Fraction subtract(Fraction rightSide) {
		BigInteger normalizedNumerator = numerator.multiply(rightSide.denominator);
		BigInteger normalizedOtherNumerator = denominator.multiply(rightSide.numerator);
		BigInteger normalizedDenominator = denominator.multiply(rightSide.denominator);
		return new Fraction(normalizedNumerator.subtract(normalizedOtherNumerator), normalizedDenominator);
	}

	public Fraction multiply(Fraction rightSide) {
		return new Fraction(numerator.multiply(rightSide.numerator), denominator.multiply(rightSide.denominator));
	}

	/**
	 * Multiplies by the right side's reciprocal, so 1/2 divided by 3/4 is stored as 4/6.
	 */
	public Fraction divide(Fraction rightSide) {
		return new Fraction(numerator.multiply(rightSide.denominator), denominator.multiply(rightSide.numerator));
	}

	/**
	 * min and max return copies; when the values are equal, the copy is of rightSide.
	 */
	public Fraction min(Fraction rightSide) {
		return compareTo(rightSide) < 0 ? new Fraction(this) : new Fraction(rightSide);
	}

	public Fraction max(Fraction rightSide) {
		return compareTo(rightSide) > 0 ? new Fraction(this) : new Fraction(rightSide);
	}

	public Fraction abs() {
		return new Fraction(numerator.abs(), denominator.abs());
	}

	public Fraction reciprocal() {
		return new Fraction(denominator, numerator);
	}

	public Fraction negate() {
		// Flipping the numerator's sign keeps lowest terms, so the reduced flag carries over
		// unchanged.
		return new Fraction(numerator.negate(), denominator, reduced);
	}

	@Override
	public int compareTo(Fraction rightSide) {
		// Both operands are reduced first, which also rewrites rightSide's fields, so equal values
		// have identical fields and later cross products use positive denominators: comparing 1/3
		// with 1/2 compares 1·2 with 3·1.
		reduce();
		rightSide.reduce();
		return numerator.equals(rightSide.numerator) && denominator.equals(rightSide.denominator)
				? 0
				: numerator.multiply(rightSide.denominator).compareTo(denominator.multiply(rightSide.numerator));
	}

	public boolean isEqual(Fraction rightSide) {
		return compareTo(rightSide) == 0;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Fraction && isEqual((Fraction)obj);
	}

	@Override
	public int hashCode() {
		// Hashing the reduced fields gives 2/4 and 1/2 the same hash, matching equals.
		reduce();
		return 31 * numerator.hashCode() + denominator.hashCode();
	}

	public static String format(Fraction value) {
		return value.toString();
	}

	@Override
	public String toString() {
		reduce();
		String result = "";
		// divideAndRemainder truncates toward zero: -7/2 gives -3 and -1 and prints "-3 1/2". 3/4
		// has no whole part and prints "3/4". 4/1 prints "4 0/1".
		BigInteger[] wholeAndRemainder = numerator.divideAndRemainder(denominator);
		if (!wholeAndRemainder[0].equals(BigInteger.ZERO)) {
			result += wholeAndRemainder[0].toString() + " ";
			result += wholeAndRemainder[1].abs().toString();
		} else {
			result += numerator.toString();
		}
		result += "/" + denominator.toString();
		return result;
	}

	public int toInt() {
		reduce();
		// BigInteger.divide truncates toward zero and intValue keeps only the low 32 bits, so -7/2
		// gives -3.
		return numerator.divide(denominator).intValue();
	}

	public long toLong() {
		reduce();
		return numerator.divide(denominator).longValue();
	}

	public float toFloat() {
		return toBigDecimal(15).floatValue();
	}

	public double toDouble() {
		return toBigDecimal(30).doubleValue();
	}

	/**
	 * The result's scale is 2 plus extra plus the estimated decimal digits by which the
	 * denominator outgrows the numerator. For 1/3 with extra 15, the bit lengths are 1 and 2, and
	 * ceil(1 · 0.301) is 1, giving scale 18. A numerator much larger than the denominator makes
	 * the estimate negative and lowers the scale.
	 */
	public BigDecimal toBigDecimal(int extra) {
		reduce();
		int integerLength = numerator.abs().bitLength();
		int fractionLength = denominator.bitLength();
		// Decimal digits needed to show the value, estimated from the bit lengths
		int otherPrecisionInDecimal = (int)Math.ceil((fractionLength - integerLength)
				* Math.log(2) / Math.log(10));
		int desiredPrecision = 2 + otherPrecisionInDecimal + extra;
		return new BigDecimal(numerator).divide(new BigDecimal(denominator), desiredPrecision, RoundingMode.HALF_UP);
	}

	public Fraction normalize() {
		reduce();
		return this;
	}

	public void reduce() {
		if (reduced) {
			return;
		}
		BigInteger normalizedNumerator;
		BigInteger normalizedDenominator;
		// Signs move to the numerator: -2/-4 becomes 1/2 and 2/-4 becomes -1/2. A zero numerator
		// takes the else branch and ends as 0/1, because the gcd then equals the denominator.
		if (numerator.signum() == denominator.signum()) {
			normalizedNumerator = numerator.abs();
			normalizedDenominator = denominator.abs();
		} else {
			normalizedNumerator = numerator.abs().negate();
			normalizedDenominator = denominator.abs();
		}
		BigInteger gcd = normalizedNumerator.gcd(normalizedDenominator);
		numerator = normalizedNumerator.divide(gcd);
		denominator = normalizedDenominator.divide(gcd);
		reduced = true;
	}
}
