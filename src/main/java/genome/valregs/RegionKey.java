/*
 * Four getters that let code rank, score and name regions without knowing their class.
 */
package genome.valregs;

/**
 * The ranking keys of a region: rank, score, name and label.
 */
public interface RegionKey {

	float getRank();

	float getScore();

	String getName();

	String getLabel();
}
