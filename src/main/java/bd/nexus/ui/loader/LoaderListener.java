/*
 * Extends the panel callbacks with a single notification that the loader changed.
 */
package bd.nexus.ui.loader;

import app.bratetix.ui.PanelCallbacks;

public interface LoaderListener extends PanelCallbacks {
    void onLoaderChanged();
}
