package app.bratetix.ui;

/**
 * Names shared by the user interface.
 */
public interface UiConstants {

    /**
     * The settings file of the user interface, in the working directory. FrameworkLauncher opens
     * it through PropertyStore at start and saves it at exit; every group of UI settings is kept
     * in it.
     */
    public String UI_SETTINGS_FILE = "ui.properties";

}
