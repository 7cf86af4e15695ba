/*
 * Represents a non-negative integer as two parallel arrays: ascending distinct primes and their
 * positive exponents, with a separate flag for zero. Values come either from trial division or,
 * for a whole range, from multiplying two smaller entries that were already factored.
 * Multiplication and division merge two sorted prime lists, so every operation depends on the
 * primes staying ascending. Division gives a reduced fraction, and toBigInteger rebuilds the plain
 * number.
 */
package app.math;

import app.util.IntArrayList2;
import app.util.Pair;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PrimeFactorization {
    /**
     * These are shared constants. ZERO has null arrays, so every method checks the zero flag
     * before it reads primes or exponents. ONE has empty arrays.
     */
    public static PrimeFactorization ZERO = new PrimeFactorization(true, null, null);
    public static PrimeFactorization ONE = new PrimeFactorization(false, new int[0], new int[0]);
    private boolean zero;
    private int[] primes;
    private int[] exponents;
    
    private PrimeFactorization(boolean zero, int[] primes, int[] exponents) {
        this.zero = zero;
        this.primes = primes;
        this.exponents = exponents;
    }
    
    /**
     * Uses trial division from 2 upward. Any divisor that leaves a positive exponent must be
     * prime, because all smaller primes were already divided out, and the primes come out in
     * ascending order. Example: 12 gives 2^2 with rest 3, then 3^1 with rest 1, so the primes are
     * [2,3] and the exponents [2,1]. Negative input throws, and 0 and 1 return the shared
     * constants.
     */
    public static PrimeFactorization factorize(int value) {
        if (value < 0)
            throw new IllegalArgumentException();
        else if (0 == value)
            return ZERO;
        else if (1 == value)
            return ONE;
        int rest = value;
        int i = 2;
        IntArrayList2 primes = new IntArrayList2();
        IntArrayList2 exponents = new IntArrayList2();
        while (rest > 1) {
            int exponent = 0;
            while (rest % i == 0) {
                rest /= i;
                exponent += 1;
            }
            // Only divisors that actually divide are recorded, so no zero exponent is stored.
            if (exponent > 0) {
                primes.append(i);
                exponents.append(exponent);
            }
            i += 1;
        }
        return new PrimeFactorization(false, primes.toIntArray(), exponents.toIntArray());
    }
    
    @Override
    public String toString() {
        // ZERO prints as "0", 12 prints as "{ 2^2 3^1}", and ONE prints as "{}".
        if (zero)
            return "0";
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        for (int i=0; i<primes.length; ++i) {
            builder.append(" ");
            builder.append(primes[i]);
            builder.append("^");
            builder.append(exponents[i]);
        }
        builder.append("}");
        return builder.toString();
    }
    
    @Override
    public boolean equals(Object that) {
        if (that instanceof PrimeFactorization)
            return sameAs((PrimeFactorization)that);
        else
            return false;
    }
    
    @Override
    public int hashCode() {
        // Zero hashes to 0, and because zero equals only zero, this stays consistent with equals.
        if (zero)
            return 0;
        return 31 * Arrays.hashCode(primes) + Arrays.hashCode(exponents);
    }

    /**
     * Zero equals only zero. Otherwise two factorizations match when their prime and exponent
     * lists agree entry by entry, which identifies the same integer because the lists are
     * ascending and hold no zero exponents.
     */
    public boolean sameAs(PrimeFactorization that) {
        if (this.zero || that.zero)
            if (this.zero && that.zero)
                return true;
            else
                return false;
        else if (this.primes.length != that.primes.length)
            return false;
        else {
            for (int i=0; i<this.primes.length; ++i) {
                if (this.primes[i] != that.primes[i] 
                        || this.exponents[i] != that.exponents[i])
                    return false;
            }
            return true;
        }
    }

    /**
     * Returns the product of this and that, by merging the prime factors. 
     */
    public PrimeFactorization multiply(PrimeFactorization that) {
        if (this.zero || that.zero)
            return ZERO;
        // Merges the two ascending prime lists into arrays sized exactly by countUnion, and a
        // prime found in both lists gets the sum of its exponents. Example: {2^1 3^2} times {3^1
        // 5^1} counts 3 distinct primes and yields {2^1 3^3 5^1}.
        int thisIndex = 0;
        int thatIndex = 0;
        int product = this.countUnion(this.primes, that.primes);
        int[] primes = new int[product];
        int[] exponents = new int[product];
        int productIndex = 0;
        while (thisIndex < this.primes.length 
                && thatIndex < that.primes.length) {
            int minimum = Math.min(
                    this.primes[thisIndex],
                    that.primes[thatIndex]);
            primes[productIndex] = minimum;
            // Both branches can run for the same minimum, so a shared prime advances both indices
            // and adds both exponents into a slot that starts at zero.
            if (this.primes[thisIndex] == minimum) {
                exponents[productIndex] += this.exponents[thisIndex];
                thisIndex += 1;
            }
            if (that.primes[thatIndex] == minimum) {
                exponents[productIndex] += that.exponents[thatIndex];
                thatIndex += 1;
            }
            productIndex += 1;
        }
        // At most one of the two tail loops copies anything, because the merge loop ends only once
        // one list is used up.
        while (thisIndex < this.primes.length) {
            primes[productIndex] = this.primes[thisIndex];
            exponents[productIndex] = this.exponents[thisIndex];
            productIndex += 1;
            thisIndex += 1;
        }
        while (thatIndex < that.primes.length) {
            primes[productIndex] = that.primes[thatIndex];
            exponents[productIndex] = that.exponents[thatIndex];
            productIndex += 1;
            thatIndex += 1;
        }
        return new PrimeFactorization(false, primes, exponents);
    }

    /**
     * Returns a reduced fraction equal to this divided by divisor. The first part holds the primes
     * whose exponent is larger in this, and the second part holds those larger in divisor.
     * Example: 12/18, that is {2^2 3^1} over {2^1 3^2}, gives (2, 3). The second part is ONE
     * exactly when divisor divides this, and zero over any nonzero divisor gives (ZERO, ONE).
     */
    public Pair<PrimeFactorization,PrimeFactorization> divideWithRemainder(PrimeFactorization divisor) {
        if (divisor.zero)
            throw new IllegalArgumentException("division by 0");
        else if (this.zero)
            return Pair.of(ZERO, ONE);
        return divideFactors(this.primes, this.exponents, divisor.primes, divisor.exponents);
    }
    
    /**
     * The arrays are sized first by countTerms, which must follow the same branching as the loop
     * below; otherwise the arrays come out too short, or too long with trailing empty entries.
     */
    private Pair<PrimeFactorization, PrimeFactorization> divideFactors(
            int[] dividendPrimes, int[] dividendExponents,
            int[] divisorPrimes, int[] divisorExponents) {
        int dividendIndex = 0;
        int divisorIndex = 0;
        Pair<Integer,Integer> terms = countTerms(dividendPrimes, dividendExponents,
                divisorPrimes, divisorExponents);
        int quotientIndex = 0;
        int remainderIndex = 0;
        int[] quotientPrimes = new int[terms.first];
        int[] quotientExponents = new int[terms.first];
        int[] remainderPrimes = new int[terms.second];
        int[] remainderExponents = new int[terms.second];
        while (dividendIndex < dividendPrimes.length
                && divisorIndex < divisorPrimes.length) {
            // Because both lists ascend, the smaller current prime cannot appear later in the
            // other list, so it goes to its own side unchanged.
            int minimum = Math.min(
                    dividendPrimes[dividendIndex],
                    divisorPrimes[divisorIndex]);
            if (dividendPrimes[dividendIndex] == divisorPrimes[divisorIndex]) {
                // overlap of prime factor between divisor and dividend
                int exponentDifference = 
                        dividendExponents[dividendIndex] - divisorExponents[divisorIndex];
                // insert difference term into correct factor
                if (exponentDifference > 0) {
                    quotientPrimes[quotientIndex] = minimum;
                    quotientExponents[quotientIndex] = exponentDifference;
                    quotientIndex += 1;
                } else if (exponentDifference < 0) {
                    remainderPrimes[remainderIndex] = minimum;
                    remainderExponents[remainderIndex] =  -exponentDifference;
                    remainderIndex += 1;
                } else {
                    // zero-difference terms just drop off out
                }
                dividendIndex += 1;
                divisorIndex += 1;
            } else if (minimum == dividendPrimes[dividendIndex]) {
                // term only from dividend goes into quotient
                quotientPrimes[quotientIndex] = dividendPrimes[dividendIndex];
                quotientExponents[quotientIndex] = dividendExponents[dividendIndex];
                dividendIndex += 1;
                quotientIndex += 1;
            } else {
                // term only from divisor goes into remainder
                remainderPrimes[remainderIndex] = divisorPrimes[divisorIndex];
                remainderExponents[remainderIndex] = divisorExponents[divisorIndex];
                divisorIndex += 1;
                remainderIndex += 1;
            }
        }
        // Remaining dividend primes go to the quotient and remaining divisor primes go to the
        // remainder; at most one of these two loops runs.
        while (dividendIndex < dividendPrimes.length) {
            quotientPrimes[quotientIndex] = dividendPrimes[dividendIndex];
            quotientExponents[quotientIndex] = dividendExponents[dividendIndex];
            dividendIndex += 1;
            quotientIndex += 1;
        }
        while (divisorIndex < divisorPrimes.length) {
            remainderPrimes[remainderIndex] = divisorPrimes[divisorIndex];
            remainderExponents[remainderIndex] = divisorExponents[divisorIndex];
            divisorIndex += 1;
            remainderIndex += 1;
        }
        PrimeFactorization quotient = new PrimeFactorization(false, quotientPrimes, quotientExponents);
        PrimeFactorization remainder = new PrimeFactorization(false, remainderPrimes, remainderExponents);
        return Pair.of(quotient, remainder);
    }
    
    /**
     * Multiplies the prime powers into long chunks and starts a new chunk once the current one
     * reaches Integer.MAX_VALUE. A chunk below that bound times an int prime fits in a long, so no
     * chunk overflows. The chunks are then multiplied in pairs, round after round, so each
     * BigInteger product combines operands of similar size.
     */
    public BigInteger toBigInteger() {
        if (zero)
            return BigInteger.ZERO;
        List<BigInteger> products = new ArrayList<BigInteger>();
        long reduction = 1;
        for (int i = 0; i < primes.length; ++i) {
            for (int j = 0; j < exponents[i]; ++j) {
                reduction *= primes[i];
                if (reduction >= Integer.MAX_VALUE) {
                    products.add(BigInteger.valueOf(reduction));
                    reduction = 1;
                }
            }
        }
        if (reduction > 1)
            products.add(BigInteger.valueOf(reduction));
        // Reached when there are no prime factors, that is, for ONE.
        if (products.size() == 0)
            return BigInteger.ONE;
        while (products.size() > 1) {
            List<BigInteger> reducedProducts = 
                new ArrayList<BigInteger>(products.size()/2 + 1);
            for (int i = 1; i < products.size(); i += 2) {
                BigInteger left = products.get(i - 1);
                BigInteger right = products.get(i);
                BigInteger product = left.multiply(right);
                reducedProducts.add(product);
            }
            // An odd chunk left over is carried unchanged to the next round; for example, five
            // chunks become three, then two, then one.
            if (products.size() % 2 == 1)
                reducedProducts.add(products.get(products.size() - 1));
            products = reducedProducts;
        }
        return products.get(0);
    }
    
    /**
     * Counts the quotient and remainder entries that divideFactors will produce, using the same
     * comparisons. Example: {2^2 3^1} against {2^1 3^2} gives (1, 1), and {2^1} against {2^1}
     * gives (0, 0).
     */
    private static Pair<Integer,Integer> countTerms(int[] dividendPrimes, int[] dividendExponents,
            int[] divisorPrimes, int[] divisorExponents) {
        int dividendIndex = 0;
        int divisorIndex = 0;
        int quotientCount = 0;
        int remainderCount = 0;
        while (dividendIndex < dividendPrimes.length
                && divisorIndex < divisorPrimes.length) {
            int minimum = Math.min(
                    dividendPrimes[dividendIndex],
                    divisorPrimes[divisorIndex]);
            if (dividendPrimes[dividendIndex] == divisorPrimes[divisorIndex]) {
                // overlap of prime factor between divisor and dividend
                int exponentDifference = 
                        dividendExponents[dividendIndex] - divisorExponents[divisorIndex];
                // insert difference term into correct factor
                if (exponentDifference > 0) {
                    quotientCount += 1;
                } else if (exponentDifference < 0) {
                    remainderCount += 1;
                } else {
                    // zero-difference terms just drop off out
                }
                dividendIndex += 1;
                divisorIndex += 1;
            } else if (minimum == dividendPrimes[dividendIndex]) {
                // term only from dividend goes into quotient
                dividendIndex += 1;
                quotientCount += 1;
            } else {
                // term only from divisor goes into remainder
                divisorIndex += 1;
                remainderCount += 1;
            }
        }
        if (dividendIndex < dividendPrimes.length) {
            quotientCount += dividendPrimes.length - dividendIndex;
        }
        if (divisorIndex < divisorPrimes.length) {
            remainderCount += divisorPrimes.length - divisorIndex;
        }
        return Pair.of(quotientCount, remainderCount);
    }
    
    /**
     * Counts the distinct primes across two ascending lists, counting a shared prime once; for
     * example, [2,3] and [3,5] give 3. It reads no instance state.
     */
    private int countUnion(int[] leftPrimes, int[] rightPrimes) {
        int leftIndex = 0;
        int rightIndex = 0;
        int count = 0;
        while (leftIndex < leftPrimes.length
                && rightIndex < rightPrimes.length) {
            int minimum = Math.min(
                    leftPrimes[leftIndex],
                    rightPrimes[rightIndex]);
            if (minimum == leftPrimes[leftIndex])
                leftIndex += 1;
            if (minimum == rightPrimes[rightIndex])
                rightIndex += 1;
            count += 1;
        }
        if (leftIndex < leftPrimes.length)
            count += leftPrimes.length - leftIndex;
        if (rightIndex < rightPrimes.length)
            count += rightPrimes.length - rightIndex;
        return count;
    }

    /**
     * Builds the factorizations of 0 through limit in one pass, each entry reusing earlier ones,
     * so index i holds the factorization of i. The limit must be at least 1, because indexes 0 and
     * 1 are always written.
     */
    public static PrimeFactorization[] factorizeRange(int limit) {
        PrimeFactorization[] factors = new PrimeFactorization[limit+1];
        factors[0] = ZERO;
        factors[1] = ONE;
        for (int i=2; i<=limit; ++i) {
            factors[i] = factorizeNext(factors, i);
        }
        return factors;
    }
    
    /**
     * Finds the smallest divisor j of product, which is prime, and multiplies the stored
     * factorizations of j and product/j; both are below product, so they were filled in earlier.
     * Example: 12 uses j=2 and 6, giving {2^1} times {2^1 3^1} = {2^2 3^1}. If no divisor is found
     * below product, product is prime.
     */
    private static PrimeFactorization factorizeNext(PrimeFactorization[] lessFactors, int product) {
        for (int j = 2; j < product; ++j) {
            if (product%j==0) {
                return lessFactors[j].multiply(lessFactors[product/j]);
            }
        }
        return new PrimeFactorization(false, new int[] { product }, new int[] { 1 }); 
    }
}
