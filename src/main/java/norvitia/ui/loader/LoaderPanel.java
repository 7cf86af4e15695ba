/*
 * Base panel for loaders: subclasses build FileSpec rows and report whether files are chosen.
 */
package norvitia.ui.loader;

import app.bratetix.FileSpec;

import java.util.List;

import javax.swing.JPanel;

public abstract class LoaderPanel extends JPanel
{
    public abstract List<FileSpec> buildRows( String tag, String arrayType );
    public abstract void setHasFiles(boolean hasFiles);
}
