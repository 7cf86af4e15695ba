/*
 * Callback that receives a single boolean result when something completes.
 */
package bd.nexus.ui.loader;

public interface CompletionListener {
	
	void onComplete(boolean result);
}
