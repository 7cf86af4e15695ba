/*
 * Mouse callbacks that each receive a TransformedMouseEvent holding both component and transformed
 * coordinates.
 */
package app.ui.continuous.event;

public interface TransformedMouseListener {	

	
	 /**
	  * Delegate variants exist for press, drag and release, but not for click.
	  */
	 public void onDelegateDrag(TransformedMouseEvent event);
	 
	 public void onDrag(TransformedMouseEvent event);
	 
	 public void onClick(TransformedMouseEvent event);
	 
	 public void onDelegateRelease(TransformedMouseEvent event);
	 
	 public void onDelegatePress(TransformedMouseEvent event);
	 
	 public void onPress(TransformedMouseEvent event);
	 
	 public void onRelease(TransformedMouseEvent event);
}
