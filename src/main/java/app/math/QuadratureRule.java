package app.math;

import app.util.Pair;
import app.util.Sorting;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Computes weights for a given size and count exactly from prime factored
 * products, then sums them into doubles with little round-off error.
 */
public class QuadratureRule {
    
    private final int size;
    private final int count;
    
    // prime factorizations of the integers 0..size
    private PrimeFactorization[] factorials;
    
    // products of the factorizations 1..j, that is j! in prime factored form, for j=0..size
    private PrimeFactorization[] prefixProducts;

    // to avoid recomputation, keep the full coefficient for the given size and count
    private PrimeFactorization coefficients;

    public QuadratureRule(int size, int count) {
        this.size = size;
        this.count = count;
        // Despite the name, entry i is the factorization of the integer i itself, not i!. Size
        // must be at least 1 for factorizeRange.
        this.factorials = PrimeFactorization.factorizeRange(size);
        this.prefixProducts = buildPrefixProducts(this.size);
        // Entry j is the falling product size*(size-1)*...*(size-j+1), so this is C(size, count)
        // in factored form.
        PrimeFactorization[] leftProducts = buildProducts(this.size, this.count);
        this.coefficients = quotient(leftProducts, this.size, this.count);
    }
    
    /**
     * Entry j holds offset*(offset-1)*...*(offset-j+1). With offset=5, entry 2 is 20. Once a
     * factor would be 0 or less, the product becomes ZERO. Offset must not exceed size, or the
     * factorials lookup goes past its end.
     */
    private PrimeFactorization[] buildProducts(final int offset, final int limit) {
        PrimeFactorization[] products = new PrimeFactorization[limit+1];
        products[0] = PrimeFactorization.ONE;
        for (int j = 1; j <= limit; ++j) {
            if (offset-j+1 > 0) {
                products[j] = products[j-1].multiply(factorials[offset-j+1]);
            } else {
                products[j] = PrimeFactorization.ZERO;
            }
        }
        return products;
    }
    
    public double[] computeWeights(int index) {
        Weights weights = new Weights(index);
        return weights.weights();
    }
    
    private PrimeFactorization[] buildPrefixProducts(final int limit) {
        PrimeFactorization[] products = new PrimeFactorization[limit+1];
        products[0] = PrimeFactorization.ONE;
        for (int j=1; j<=limit; ++j) {
            products[j] = products[j-1].multiply(factorials[j]);
        }
        return products;
    }
    
    private PrimeFactorization quotient(
            final PrimeFactorization[] products,
            final int offset,
            final int count) {
        if (count > offset)
            return PrimeFactorization.ZERO;
        // Uses the symmetry C(n, k) = C(n, n-k) to divide the shorter falling product. With
        // offset=5 and count=2, split is 2 and the result is 20/2! = 10. Split never exceeds
        // count, so products must have at least count+1 entries.
        int split = Math.min(count, offset-count);
        Pair<PrimeFactorization,PrimeFactorization> division =
                products[split].divideWithRemainder(prefixProducts[split]);
        // A binomial coefficient is an integer, so the division must leave remainder ONE.
        if (!division.second.sameAs(PrimeFactorization.ONE))
            throw new IllegalStateException();
        return division.first;
    }
    
    /**
     * Index is expected in 0..size. The terms are C(index, k) * C(size-index, count-k) / C(size,
     * count), and by Vandermonde's identity they sum to 1.
     */
    private class Weights {
        final int index;
        final PrimeFactorization[] leftPowers;
        final PrimeFactorization[] rightPowers;

        Weights(int index) {
            this.index = index;
            leftPowers = buildProducts(this.index, count);
            rightPowers = buildProducts(size-this.index, count);
        }

        /**
         * Computes and returns the weights in exact {@link Fraction} form, 
         * in-order (k=0..count).  
         */
        public Fraction[] terms() {
            Fraction[] result = new Fraction[count+1];
            for (int k = 0; k <= count; k++) {
                PrimeFactorization left = quotient(leftPowers, index, k);
                PrimeFactorization right = quotient(rightPowers, size-index, count-k);
                // Every numerator is built from the same factored parts, so only the final
                // Fraction step leaves factored form.
                result[k] = new Fraction(left.multiply(right), coefficients);
            }
            return result;
        }
        
        /**
         * Sums the terms in ascending order (smallest to largest term)
         * to minimize cumulative round off error, and returns for each
         * term the sum of all terms not larger than it, in an order
         * corresponding to the {@link #terms() terms} (order k=0..count).
         */
        public double[] weights() {
            // compute full rational numbers
            Fraction[] terms = terms();
            
            // convert full rational numbers to approximate decimal values
            BigDecimal[] decimals = new BigDecimal[terms.length];
            for (int j=0; j<terms.length; ++j)
                decimals[j] = terms[j].toBigDecimal(128);
            
            // sort by approximate values, falling back to exact values only as necessary
            Sorting.IndexComparator comparator = comparatorFor(terms, decimals);
 
            // get permutation from original order (k=0..count) to sorted order (smallest to largest weight)
            int[] order = Sorting.argsort(comparator, terms.length);
            
            // sum in ascending order to minimize cumulative round-off error
            double[] sums = new double[terms.length];
            BigDecimal cumulative = BigDecimal.ZERO;
            int sortedIndex = 0; // next sorted value to be accumulated into others
            // This relies on order listing indices from smallest to largest term. Equal terms all
            // receive the same sum, which includes every one of them. Terms 0.2, 0.5 and 0.3 give
            // sums 0.2, 1.0 and 0.5.
            for (int k = 0; k < order.length; k++) {
                // accumulate all values not larger than this one
                while (sortedIndex < order.length 
                        && comparator.compare(order[sortedIndex], order[k]) <= 0) {
                    // Rounding to DECIMAL128 (34 significant digits) after each addition keeps the
                    // running sum's precision bounded.
                    cumulative = cumulative.add(decimals[order[sortedIndex]])
                            .round(MathContext.DECIMAL128);
                    sortedIndex += 1;
                }
                sums[order[k]] = cumulative.doubleValue();
            }
            return sums;
        }
    } // class
    
    private Sorting.IndexComparator comparatorFor(
            final Fraction[] terms,
            final BigDecimal[] decimals) {
        return new Sorting.IndexComparator() {
            @Override
            public int compare(int a, int b) {
                int comparisonDecimal = decimals[a].compareTo(decimals[b]);
                if (comparisonDecimal != 0)
                    return comparisonDecimal;
                else
                    return terms[a].compareTo(terms[b]);
            }
        };
    }
} // class
