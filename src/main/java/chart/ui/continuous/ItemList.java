package chart.ui.continuous;

import java.util.ArrayList;
import java.util.List;

public class ItemList extends CompositeChart {
	
	public ItemList ( ChartElement... ses ) {
		super ( ses );
	}
	
	public ItemList ( List<ChartElement> ses ) {
		super ( ses );
	}
	
	public void setItems ( List<ChartElement> items ) {
		// Copies the list so later edits by the caller do not reach it.
		layers = new ArrayList<> ( items );
	}
}
