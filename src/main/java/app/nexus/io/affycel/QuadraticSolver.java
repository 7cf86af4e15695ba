package app.nexus.io.affycel;

import app.util.Pair;

/** Solves a quadratic equation.  */
class QuadraticSolver
{
    // roots of the difference of two quadratics
    static Pair<Double,Double> solveShifted(double a, double b, double c, double af, double bf, double cf)
    {
        // Subtracting the coefficients gives the x values where the two quadratics are equal.
        a-=af;
        b-=bf;
        c-=cf;
        return solveQuadratic(a, b, c);
    }

    // real roots of a*x^2 + b*x + c = 0, or null if there are none
    static Pair<Double, Double> solveQuadratic(double a, double b, double c)
    {
        if (a == 0) {
            if (b == 0) {
                // the quadratic becomes c=0 for all x's: return null
                return null;
            }
            
            // the quadratic becomes a linear equation bx+c = 0, whose root is -c/b
            
            return Pair.of(-c / b, -c / b);
        }
      
        double dm = b * b - 4 * a * c;
        
        if (dm < 0) {
             return null;
        }

        double d = Math.sqrt(dm);

        // With a > 0, r1 <= r2; a negative a swaps the order. For example, a=1, b=-3, c=2 gives
        // dm=1 and roots 1 and 2. A zero dm returns the same root twice.
        double r1 = (-b - d) / (2 * a);
        double r2 = (-b + d) / (2 * a);
        return Pair.of(r1, r2);
    }
}
