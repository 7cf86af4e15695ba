/*
 * Implements every TransformedMouseListener callback as an empty method, so a subclass overrides
 * only the callbacks it needs.
 */
package app.ui.continuous.event;

public class TransformedMouseAdapter implements TransformedMouseListener {
	
	 /**
	  * Each body ignores its event, so any callback left unoverridden has no effect.
	  */
	 @Override
	 public void onDelegateDrag(TransformedMouseEvent event) {}
	 
	 @Override
	 public void onDrag(TransformedMouseEvent event) {}
	 
	 @Override
	 public void onClick(TransformedMouseEvent event) {}
	 
	 @Override
	 public void onDelegateRelease(TransformedMouseEvent event) {}
	 
	 @Override
	 public void onDelegatePress(TransformedMouseEvent event) {}
	 
	 @Override
	 public void onPress(TransformedMouseEvent event) {}
	 
	 @Override
	 public void onRelease(TransformedMouseEvent event) {}
}
