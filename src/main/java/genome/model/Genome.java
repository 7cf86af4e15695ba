package genome.model;

public interface Genome {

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

}
