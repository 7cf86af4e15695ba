/*
 * Fits a one-covariate Cox proportional hazards model to survival data given as parallel arrays of
 * times, event flags and covariate values, indexed by subject. Each likelihood, log-likelihood or
 * score builder first collects the distinct event times and returns a function of beta that loops
 * over them, summing over the subjects still at risk (time at or after the event time).
 * safeEfronTest drops rows with a non-finite time or value and standardizes the covariate. It then
 * finds the beta where the Efron score crosses zero and compares log-likelihoods at that beta and
 * at zero. The bracketing helpers start from a point and double their step until a sign or slope
 * change is enclosed.
 */
package stats.math.regression;

import static java.lang.Double.NaN;
import static java.lang.Math.exp;
import static java.lang.Math.log;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.pow;

import app.math.DoubleVector;
import app.util.ArrayUtils;
import app.util.CsvReader;
import app.util.DoubleList;
import app.util.IntArrayList2;
import app.util.Numbers;
import app.util.Pair;
import app.util.Triple;

import cern.jet.stat.Probability;

import java.io.IOException;
import java.util.TreeSet;

import org.apache.commons.math.ConvergenceException;
import org.apache.commons.math.FunctionEvaluationException;
import org.apache.commons.math.analysis.UnivariateRealFunction;
import org.apache.commons.math.analysis.solvers.UnivariateRealSolver;
import org.apache.commons.math.analysis.solvers.UnivariateRealSolverFactory;
import org.apache.commons.math.optimization.GoalType;
import org.apache.commons.math.optimization.UnivariateRealOptimizer;
import org.apache.commons.math.optimization.univariate.BrentOptimizer;

public class CoxRegression {
  /* 
   * returns a pair of beta and pvalue
   * pvalue is the upper
   * tail probability that a chi-square variable with 
   * one degree of freedom is above the likelihood ratio test value
   * answers the question : how likely is a trend of this strength or
   * greater to be observed by chance?
   */
  public static Pair<Double, Double> safeEfronTest(double[] time,
      boolean[] death, double[] value) {
    // The three arrays are read with one shared index, so time, death and value must be at least
    // as long as time; when every time and value is finite the input arrays themselves come back.
    Triple<double[], boolean[], double[]> cleanData = cleanData(time, death, value);
    // value is replaced so that the mean and standard deviation below come from the cleaned rows
    // only.
    value = cleanData.third;

    // An empty cleaned set yields (NaN, NaN) before any standardization or solving.
    if (value.length == 0) {
      return Pair.of(NaN, NaN);
    }

    DoubleVector valueVector = new DoubleVector(value);
    double[] scaledValue = new double[value.length];
    // Scaling to mean 0 and unit spread keeps exp(beta * value) moderate while bracketing from
    // beta 0 in steps of 0.1; values 10, 20, 30 have mean 20 and map to -10/sd, 0 and 10/sd. If
    // every value is equal, sd is 0 and the scaled values are NaN.
    double valueStd = valueVector.stdDev();
    for (int i = 0; i < scaledValue.length; ++i) {
      scaledValue[i] = (value[i] - valueVector.mean) / valueStd;
    }
    try {
      // The zero of the score (the derivative of the log partial likelihood) is the
      // maximum-likelihood beta on the standardized scale.
      final double root = solveRoot(efronScore(cleanData.first, cleanData.second, scaledValue));
      final UnivariateRealFunction cox = efronLogLikelihood(cleanData.first, cleanData.second, scaledValue);
      // Likelihood-ratio statistic, twice the log-likelihood gain from beta 0 to the fitted beta;
      // 0L is widened to 0.0, and the constant starting value of the log-likelihood sum cancels in
      // the difference.
      final double lr = 2 * (cox.value(root) - cox.value(0L));
      // Upper tail of a chi-square with one degree of freedom; a statistic near 3.84 gives a
      // p-value near 0.05.
      final double pvalue = Probability.chiSquareComplemented(1, lr);
      // beta * (value - mean) / sd equals (beta / sd) * value minus a constant, and constants
      // cancel in the partial likelihood, so dividing by valueStd puts the coefficient in the
      // covariate's original units.
      return Pair.of((root / valueStd), pvalue);
    } catch (ConvergenceException e) {
      return Pair.of(NaN, NaN);
    } catch (FunctionEvaluationException e) {
      return Pair.of(NaN, NaN);
    }
  }

  /**
   * Scans for the first non-finite time or value and only then pays for the filtered copy; death
   * flags are not checked.
   */
  private static Triple<double[], boolean[], double[]> cleanData(
      double[] times, boolean[] death, double[] value) {
    for (int i = 0; i < times.length; ++i) {
      if (!Numbers.isFinite(times[i]) || !Numbers.isFinite(value[i])) {
        return removeMissing(times, death, value);
      }
    }
    return Triple.of(times, death, value);
  }

  private static Triple<double[], boolean[], double[]> removeMissing(
      double[] times, boolean[] death, double[] value) {
    // Holds the indices of rows whose time and value are both finite, in original order; times {1,
    // NaN, 3} with finite values keep indices 0 and 2.
    IntArrayList2 ba =
        new IntArrayList2(times.length);
    for (int i = 0; i < times.length; i++) {
      if (Numbers.isFinite(times[i]) && Numbers.isFinite(value[i])) {
        ba.append(i);
      }
    }
    double[] cleanTime = new double[ba.size()];
    boolean[] cleanDeath = new boolean[ba.size()];
    double[] cleanValue = new double[ba.size()];
    for (int i = 0; i < cleanTime.length; i++) {
      final int index = ba.get(i);
      cleanTime[i] = times[index];
      cleanDeath[i] = death[index];
      cleanValue[i] = value[index];
    }
    return Triple.of(cleanTime, cleanDeath, cleanValue);
  }

  /**
   * The TreeSet drops duplicate event times and sorts them ascending; censored times are left out,
   * so with no events the array is empty and each builder returns its initial sum or product.
   */
  private static double[] uniqueEventTimes(
      double[] times, boolean[] death) {
    TreeSet<Double> eventTimes = new TreeSet<Double>();
    for (int i = 0; i < times.length; i++) {
      if (death[i]) {
        eventTimes.add(times[i]);
      }
    }
    return new DoubleList(eventTimes).copyData();
  }

  /**
   * Breslow partial likelihood, a product over distinct event times of exp(beta * summed covariate
   * of the subjects dying then) divided by the risk-set sum of exp(beta * value) raised to the
   * number of those deaths.
   */
  private static UnivariateRealFunction breslowLikelihood(
      final double[] times, final boolean[] death, final double[] value) {

    final double[] eventTimes = uniqueEventTimes(times, death);

    return new UnivariateRealFunction() {
      @Override
      public double value(double beta) throws FunctionEvaluationException {
        DoubleList L = new DoubleList(eventTimes.length);
        double ret = 1;
        for (double t : eventTimes) {
          double numerator = 0;
          int m = 0;
          for (int i = 0; i < times.length; i++) {
            if (times[i] == t && death[i]) {
              numerator += value[i];
              ++m;
            }
          }
          numerator = exp(beta * numerator);
          double denominator = 0;
          for (int i = 0; i < times.length; i++) {
            // The risk set uses >=, so it holds censored subjects still under observation and the
            // subjects dying at t themselves.
            if (times[i] >= t) {
              denominator += exp(beta * value[i]);
            }
          }
          // Each tied death reuses the same risk-set sum; two deaths at t with risk-set sum 5 give
          // a denominator of 25.
          denominator = pow(denominator, m);
          final double term = numerator / denominator;
          L.appendValue(term);
          ret *= term;
        }
        return ret;
      }
    };
  }

  /**
   * Derivative in beta of the log of breslowLikelihood: per event time, summed covariate of the
   * deaths minus m times the exp(beta * value)-weighted mean covariate of the risk set.
   */
  private static UnivariateRealFunction breslowScore(final double[] times,
      final boolean[] death, final double[] value) {
    final double[] eventTimes = uniqueEventTimes(times, death);
    return new UnivariateRealFunction() {
      @Override
      public double value(double beta) throws FunctionEvaluationException {
        DoubleList L = new DoubleList(eventTimes.length);
        double ret = 0;
        for (double t : eventTimes) {
          double term1 = 0;
          int m = 0;
          for (int i = 0; i < times.length; i++) {
            if (times[i] == t && death[i]) {
              term1 += value[i];
              ++m;
            }
          }
          double num = 0;
          double denom = 0;
          for (int i = 0; i < times.length; i++) {
            if (times[i] >= t) {
              double expFixedBeta = exp(beta * value[i]);
              num += value[i] * expFixedBeta;
              denom += expFixedBeta;
            }
          }
          // With one death of value 1 and risk set {1, 0} at beta 0: num 1, denom 2, term 1 - 0.5
          // = 0.5.
          final double term = (term1 - m * num / denom);
          L.appendValue(term);
          ret += term;
        }
        return ret;
      }
    };
  }

  /**
   * Efron's tie handling: for m tied deaths the i-th denominator factor keeps the other at-risk
   * weight in full and (m - i)/m of the dying subjects' weight.
   */
  private static UnivariateRealFunction efronLikelihood(
      final double[] times, final boolean[] death, final double[] value) {

    final double[] eventTimes = uniqueEventTimes(times, death);

    return new UnivariateRealFunction() {
      @Override
      public double value(double beta) throws FunctionEvaluationException {
        DoubleList L = new DoubleList(eventTimes.length);
        double ret = 1;
        for (double t : eventTimes) {
          double term2 = 0;
          int m = 0;
          double term1_sum = 0;
          double term3_sum = 0;
          for (int i = 0; i < times.length; i++) {
            if (times[i] == t && death[i]) {
              term2 += value[i];
              m++;
              term1_sum += exp(beta * value[i]);
            } else if (times[i] >= t) {
              term3_sum += exp(beta * value[i]);
            }
          }
          double numerator = exp(beta * term2);
          double denominator = 1;
          for (int i = 0; i < m; i++) {
            // With m = 2, term3_sum 3 and term1_sum 2 the factors are 5 and 4, so 20, against 25
            // under Breslow.
            denominator *= term3_sum + (m - i) * term1_sum / m;
          }
          final double term = numerator / denominator;
          L.appendValue(term);
          ret *= term;
        }
        return ret;
      }
    };
  }

  /**
   * Same per-time quantities as efronLikelihood, but summing logs instead of multiplying ratios,
   * so many event times do not drive the result to zero or infinity.
   */
  private static UnivariateRealFunction efronLogLikelihood(
      final double[] times, final boolean[] death, final double[] value) {

    final double[] eventTimes = uniqueEventTimes(times, death);

    return new UnivariateRealFunction() {
      @Override
      public double value(double beta) throws FunctionEvaluationException {
        DoubleList L = new DoubleList(eventTimes.length);
        double ret = 1;
        for (double t : eventTimes) {
          double term2 = 0;
          int m = 0;
          double term1_sum = 0;
          double term3_sum = 0;
          for (int i = 0; i < times.length; i++) {
            if (times[i] == t && death[i]) {
              term2 += value[i];
              m++;
              term1_sum += exp(beta * value[i]);
            } else if (times[i] >= t) {
              term3_sum += exp(beta * value[i]);
            }
          }
          double numerator = (beta * term2);
          double logDenominator = 0;
          for (int i = 0; i < m; i++) {
            logDenominator += log(term3_sum + (m - i) * term1_sum / m);
          }
          final double term = numerator - logDenominator;
          L.appendValue(term);
          ret += term;
        }
        return ret;
      }
    };
  }

  /**
   * Derivative in beta of efronLogLikelihood; safeEfronTest and solveRoot search for its zero.
   */
  private static UnivariateRealFunction efronScore(final double[] times,
      final boolean[] death, final double[] value) {

    final double[] eventTimes = uniqueEventTimes(times, death);

    return new UnivariateRealFunction() {
      @Override
      public double value(double beta) throws FunctionEvaluationException {
        DoubleList L = new DoubleList(eventTimes.length);
        double ret = 0;
        for (double t : eventTimes) {
          double denom1 = 0;
          double num1 = 0;
          double denom3 = 0;
          double num3 = 0;
          double term1 = 0;
          int m = 0;
          for (int i = 0; i < times.length; i++) {
            if (times[i] >= t) {
              final double inner = value[i];
              final double outer = exp(inner * beta);
              if (times[i] == t && death[i]) {
                term1 += inner;
                ++m;
                denom3 += outer;
                num3 += outer * inner;
              } else {
                // at risk, but not an event at time t
                denom1 += outer;
                num1 += outer * inner;
              }
            }
          }
          double tmp = term1;
          // The counter is a double so (m - i) / m divides in floating point, giving Lambda = 1,
          // (m-1)/m, ..., 1/m to match the log-likelihood's factors.
          for (double i = 0; i < m; i++) {
            final double Lambda = (m - i) / m;
            // Each factor subtracts a weighted covariate mean where dying subjects' weights are
            // scaled by Lambda; one death of value 1 with others {0, 2} at beta 0 gives 1 - (2 +
            // 1)/(2 + 1) = 0.
            tmp -= (num1 + Lambda * num3) / (denom1 + Lambda * denom3);
          }
          final double term = tmp;
          L.appendValue(term);
          ret += term;
        }
        return ret;
      }
    };
  }

  /**
   * attempt to bracket a maximum.
   * suppose a function f has its maximum at x*
   * because of the way we use this function, f may (and does) contain one maximum
   * if we start at x somewhat close or beyond x*, f will decrease.
   * so all we need to do is advance x while f keeps increasing :
   *   f(x-1) < f(x) and f(x) < f(x+1)
   * */
  private static Pair<Double, Double> bracketExtremum(
      UnivariateRealFunction f, double x, double step)
      throws FunctionEvaluationException {

    double a = x - step;
    double b = x;
    double c = x + step;

    double fa = f.value(a);
    double fb = f.value(b);
    double fc = f.value(c);

    // When f falls from a to b the walk goes the other way: a and c trade places and values and
    // the step flips sign, so the loop always moves from a toward c.
    if (fa > fb) {// swap parameters if needed.
      double tmpf = fa;
      double tmpp = a;
      fa = fc;
      fc = tmpf;
      a = c;
      c = tmpp;
      step = -step;
    }

    // Step doubles before c advances, so c moves 2, 4, 8 times the first step; the loop stops once
    // f no longer rises from b to c, leaving b at least as high as both ends.
    while (fa < fb && fb < fc) {// advance one step at a time
      step *= 2;
      a = b;
      b = c;
      c += step;
      fa = fb;
      fb = fc;
      fc = f.value(c);
    }

    // After the swap a may lie above c, so the ends are ordered for the optimizer.
    return Pair.of(min(a, c), max(a, c));
  }

  /**
   * brackets a root, searching downwards if f(x) is negative and upwards otherwise.
   * */
  private static Pair<Double, Double> bracketRoot(
      final UnivariateRealFunction f, double x, double step)
      throws FunctionEvaluationException {

    // Walks toward the sign change of a function that decreases in x, such as a score: below zero
    // it moves down, otherwise up, doubling the step each time.
    final double fx = f.value(x);
    if (fx < 0) {
      double a = x;
      double b = x - step;
      double fb = f.value(b);
      while (fb < 0) {
        step *= 2;
        a = b;
        b -= step;
        fb = f.value(b);
      }
      // The lower point is returned first so the solver gets an ordered interval.
      return Pair.of(b, a);
    } else {
      double a = x;
      double b = a + step;
      double fb = f.value(b);
      while (fb > 0) {
        step *= 2;
        a = b;
        b = a + step;
        fb = f.value(b);
      }
      return Pair.of(a, b);
    }
  }

  /**
   * Reads one data set and prints Efron and Breslow estimates by maximizing the likelihood and by
   * zeroing the score, on raw and standardized covariates, for side-by-side comparison.
   */
  public static void main(String[] args)
      throws FunctionEvaluationException, ConvergenceException, IOException {
    Triple<double[], boolean[], double[]> d = loadData("/home/analyst/x.csv");
    final double[] time = d.first;
    final boolean[] death = d.second;
    final double[] value = d.third;

    DoubleVector vec = new DoubleVector(value);
    final double mean = vec.mean;
    final double std = vec.stdDev();
    // standardize values.
    final double[] stdValue = new double[value.length];
    for (int i = 0; i < stdValue.length; i++) {
      stdValue[i] = (value[i] - mean) / std;
    }

    double[] time2 = new double[time.length];
    final double maxTime = ArrayUtils.maxDouble(time);
    System.err.println("maximum time = " + maxTime);
    // Dividing by a positive maximum keeps the order and ties of times, the only thing the
    // risk-set tests use, so the superscaled line below should match the scaled one.
    for (int i = 0; i < time2.length; i++) {
      time2[i] = time[i] / maxTime;
    }

    System.err.println("mean = " + mean);
    System.err.println("std = " + std);
    System.err.println("efronL :" + maximize(efronLikelihood(time, death, value)));
    System.err.println("safe efron :" + safeEfronTest(time, death, value));
    System.err.println("efronDLL :"
                           + solveRoot(efronScore(time, death, value)));
    // Dividing by std returns the standardized fit to raw units, comparable with the unscaled
    // efronDLL line.
    System.err.println("scaled efronDLL :"
                           + solveRoot(efronScore(time, death, stdValue))
                           / std);
    System.err.println("superscaled efronDLL :"
                           + solveRoot(efronScore(time2, death, stdValue)) / std);
    System.err.println("breslowL :"
                           + maximize(breslowLikelihood(time, death, value)));
    System.err.println("breslowDLL :"
                           + solveRoot(breslowScore(time, death, value)));
  }

  /**
   * The CSV is row-oriented: row 0 times, row 1 death flags, row 2 values, each with a label in
   * column 0 and one subject per later column; the asserts only run when assertions are enabled.
   */
  private static Triple<double[], boolean[], double[]> loadData(String path)
      throws IOException {
    final String[][] data = CsvReader.parse(path);
    assert data[0][0].equals("time");
    assert data[1][0].equals("dead");
    assert data[2][0].equals("value");
    final double[] time = new double[data[0].length - 1];
    final boolean[] death = new boolean[time.length];
    final double[] value = new double[time.length];
    for (int i = 0; i < time.length; ++i) {
      time[i] = Double.parseDouble(data[0][i + 1]);
      // A subject counts as dead only for the trimmed text 1; any other entry is censored.
      death[i] = data[1][i + 1].trim().equals("1");
      value[i] = Double.parseDouble(data[2][i + 1]);
    }
    return Triple.of(time, death, value);
  }

  /**
   * Brackets the zero from beta 0 with step 0.1, then refines it with the library's default solver
   * to a relative accuracy of 1e-4.
   */
  private static double solveRoot(UnivariateRealFunction f)
      throws ConvergenceException, FunctionEvaluationException {
    final double step = 0.1D;
    Pair<Double, Double> bracket =
        bracketRoot(f, 0, step);
    UnivariateRealSolver solver =
        UnivariateRealSolverFactory.newInstance().newDefaultSolver();
    solver.setRelativeAccuracy(1e-4);
    double root =
        solver.solve(f, bracket.first, bracket.second);
    return root;
  }

  /**
   * Brackets the maximum around beta 0 and refines it with Brent's method to a relative accuracy
   * of 1e-4.
   */
  private static double maximize(UnivariateRealFunction f)
      throws FunctionEvaluationException, ConvergenceException {
    UnivariateRealOptimizer optR = new BrentOptimizer();
    optR.setRelativeAccuracy(1e-4);
    final Pair<Double, Double> bracket =
        bracketExtremum(f, 0, 0.1D);
    final double solution =
        optR.optimize(f, GoalType.MAXIMIZE, bracket.first, bracket.second);
    return solution;
  }

  /**
   * Starting at 13.1 with step 1: f(12.1) = 41.9, f(13.1) = 49.9, f(14.1) = 37.9, so no swap, no
   * step, and the bracket is (12.1, 14.1) around the peak at 13.
   */
  private static void demoBracketExtremum() throws FunctionEvaluationException {
    UnivariateRealFunction f =
        new UnivariateRealFunction() {
          @Override
          public double value(double x) throws FunctionEvaluationException {
            return 50 - 10 * (x - 13) * (x - 13);
          }
        };
    final Pair<Double, Double> bracket =
        bracketExtremum(f, 13 + 0.1, 1);
    System.err.println(bracket);
    System.err.println("f(low)="
                           + f.value(bracket.first));

    System.err.println("f(high)="
                           + f.value(bracket.second));
  }

  /**
   * From 1000 with step 1 the lower point goes 999, 997, 993, ..., 489, -23; f(-23) = 280 is the
   * first non-negative value, so the bracket is (-23, 489) around the root 5.
   */
  private static void demoBracketRoot() throws FunctionEvaluationException {
    UnivariateRealFunction f =
        new UnivariateRealFunction() {
          @Override
          public double value(double x) throws FunctionEvaluationException {
            return 50 - 10 * x;
          }
        };
    final Pair<Double, Double> bracket =
        bracketRoot(f, 1e3, 1);
    System.err.println(bracket);
    System.err.println("f(low)=" + f.value(bracket.first));
    System.err.println("f(high)=" + f.value(bracket.second));
  }
}
