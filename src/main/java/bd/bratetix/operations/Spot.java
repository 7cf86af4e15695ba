/*
 * Holds a spot's plate position (plate name, row, column) plus its sector and block; the fields
 * are package-visible so grouping code can compare them directly.
 */
package bd.bratetix.operations;

public class Spot {

	String plateName;
	int row, column;
	int sector, block;
	
	public Spot(String plateName, int row, int column, int sector, int block) {
		this.plateName = plateName;
		this.row = row;
		this.column = column;
		this.sector = sector;
		this.block = block;
	}
	
}
