/*
 * A checked exception with only the implicit no-argument constructor.
 */
package stats.errors;

public class RegressionException extends Exception {

}
