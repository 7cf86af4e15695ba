/*
 * Parses the command line with jopt-simple: a nolog flag, plus two options, newproject and arrays,
 * that each need a value. A bad option prints the stack trace and the help text to standard error
 * and ends the process with status -1, so the getters only ever see a parsed option set.
 */
package app.norvitia;

import app.util.TextUtil;

import java.io.IOException;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

public class CommandLineArgs {
    private static final String NO_LOG_OPTION = "nolog";
    private static final String NEW_PROJECT_OPTION = "newproject";
    private static final String ARRAYS_OPTION = "arrays";

    private OptionSet optionSet;

    public CommandLineArgs(String[] args) {
        OptionParser parser = new OptionParser();
        parser.accepts(NO_LOG_OPTION, "sends output messages to stdout instead of log file");
        parser.accepts(NEW_PROJECT_OPTION, "creates a new project at the location specified").withRequiredArg();
        parser.accepts(ARRAYS_OPTION, "specifies the array config file to load").withRequiredArg();
        try {
            optionSet = parser.parse(args);
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            System.err.println("\n\n");
            // Any IOException from printing the help text is ignored, so the exit still happens.
            try {
                System.err.println("Bad command line option");
                System.err.println("Allowed options:");
                parser.printHelpOn(System.err);
                System.err.println("Unable to continue");
            } catch (IOException e) {
            }
            System.exit(-1);
        }
    }

    /**
     * Output is logged to a file unless nolog was given.
     */
    public boolean isLogToFile() {
        return !optionSet.wasDetected(NO_LOG_OPTION);
    }

    public String getProjectPath() {
        return TextUtil.unquote(optionSet.argumentOf(NEW_PROJECT_OPTION));
    }

    public String getArrayConfigPath() {
        return TextUtil.unquote(optionSet.argumentOf(ARRAYS_OPTION));
    }
}
