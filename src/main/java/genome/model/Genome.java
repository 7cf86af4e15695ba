package genome.model;

public interface Genome {

    /**
     * The genome that positions are currently read against (see GenomicRange.setOrganism), or
     * null before one is set.
     */
    public static Genome getGenome() {
        return genome.valregs.GenomicRange.getOrganism();
    }

    public String[] getNames();
    public String getName(int chromIndex);

    public ChromosomeInfo getChromosome(int chromIndex);
    /**
     * returns the index of the named chromosome
     */
    public int indexOf(String chrName);

    public String getAssemblyName();
    /**
     * Takes the chromosome name, whereas getName and getChromosome(int) take an index.
     */
    public double getLengthOf(String chromName);
    public ChromosomeInfo getChromosome(String chrName);
    public ChromosomeInfo[] getChromosomes();
    public int getChromosomeCount();

}
