package app.nexus.process;

/**
 * Abstract segmenter class providing the enabled state.
 */
public abstract class AbstractSegmenter  {
    /**
     * False until setEnabled is called.
     */
    private boolean enabled;

    /**
     * Sets the enabled state for this segmenter.
     */
    public void setEnabled ( boolean enabled ) {
        this.enabled = enabled;
    }

    protected boolean isEnabled () { return enabled; }
}
