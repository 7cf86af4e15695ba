package nexus.ascat;

public class AscatCandidate implements Comparable<AscatCandidate> {

    private double rho;
    private double psi;
    private double ploidy;
    private double gamma;
    private double score;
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
        // The signum keeps score differences below 1 from truncating to 0, so candidates sort
        // ascending by score.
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
     * With rho=1, psi=2, gamma=1 and ni=0 this returns 2*(1-nb); predictBaf uses nb where this
     * uses 1-nb.
     */
    public double predictLogR(double ni, double nb) {
        double pni = Math.pow(2, ni / gamma);
        return (rho - 1d + pni * (1 - nb) * (2 * (1 - rho) + rho * psi)) / rho;
    }

    public double predictBaf(double ni, double nb) {
        double pni = Math.pow(2, ni / gamma);
        return (rho - 1d + pni * nb * (2 * (1 - rho) + rho * psi)) / rho;
    }

    public double inverseLogR(double logr, double ni) {
        // The log argument must be positive, or the result is NaN.
        return gamma * Math.log((logr * (1d - rho) + rho * ni) / psi) / Math.log(2d);
    }

    public double scorePercent() {
        // With score 25 and baseline 100 this gives 75; a baseline of 0 gives an infinite or NaN
        // result.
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
