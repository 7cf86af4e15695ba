/*
 * Holds one ASCAT fit (rho, psi, ploidy, gamma) with its score and a baseline score, and converts
 * between observed values and predicted copy numbers. Candidates sort by ascending score, but
 * equality and hashing use rho and psi alone, so a hash set keeps one candidate per rho/psi pair.
 */
package nexus.ascat;

public class AscatCandidate implements Comparable<AscatCandidate> {

    private double rho;
    private double psi;
    private double ploidy;
    private double gamma;
    private double score;
    /**
     * A reference score that only scorePercent reads; no getter exposes it.
     */
    private double baseline;

    public AscatCandidate(double rho, double psi, double ploidy, double gamma, double baseline, double score) {
        this.rho = rho;
        this.psi = psi;
        this.ploidy = ploidy;
        this.gamma = gamma;
        this.baseline = baseline;
        this.score = score;
    }

    @Override
    public int compareTo(AscatCandidate t) {
        // Casting the signum gives -1, 0 or 1, and a NaN score difference casts to 0.
        return (int) Math.signum(score - t.score);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AscatCandidate)) {
            return false;
        }
        AscatCandidate other = (AscatCandidate) obj;
        return rho == other.rho && psi == other.psi;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 37 * hash + (int) (Double.doubleToLongBits(this.rho) ^ (Double.doubleToLongBits(this.rho) >>> 32));
        hash = 37 * hash + (int) (Double.doubleToLongBits(this.psi) ^ (Double.doubleToLongBits(this.psi) >>> 32));
        return hash;
    }

    /**
     * With rho=1, psi=2, gamma=1 and logR=0 this returns 2*(1-baf); predictCopiesB uses baf where
     * this uses 1-baf.
     */
    public double predictCopiesA(double logR, double baf) {
        double pni = Math.pow(2, logR / gamma);
        return (rho - 1d + pni * (1 - baf) * (2 * (1 - rho) + rho * psi)) / rho;
    }

    /**
     * Uses the same model as predictCopiesA with baf in place of 1-baf. With the example
     * parameters and baf=0.3, A gives 1.4 and B gives 0.6.
     */
    public double predictCopiesB(double logR, double baf) {
        double pni = Math.pow(2, logR / gamma);
        return (rho - 1d + pni * baf * (2 * (1 - rho) + rho * psi)) / rho;
    }

    /**
     * Maps a copy number back to logR. With rho=1, psi=2 and gamma=1, copies=4 gives log2(4/2)=1
     * and copies=2 gives 0.
     */
    public double inverseLogR(double normalCopies, double copies) {
        return gamma * Math.log((normalCopies * (1d - rho) + rho * copies) / psi) / Math.log(2d);
    }

    /**
     * A score of 20 against a baseline of 80 gives 75. A zero baseline gives an infinite or NaN
     * percentage instead of an exception.
     */
    public double scorePercent() {
        return (1 - score / baseline) * 100;
    }

    public double getRho() {
        return rho;
    }

    public double getPsi() {
        return psi;
    }

    public double getPloidy() {
        return ploidy;
    }

    public double getGamma() {
        return gamma;
    }

    public double getScore() {
        return score;
    }

    @Override
    public String toString() {
        return "AscatCandidate{" + "rho=" + rho + ", psi=" + psi + ", ploidy=" + ploidy + ", gamma=" + gamma + ", score=" + score + '}';
    }
}
