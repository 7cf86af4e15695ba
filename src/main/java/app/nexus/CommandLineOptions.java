/*
 * Parses the program's command-line arguments with jopt-simple and exposes each option through a
 * getter. nolog and batch are flags with no value, and every other option requires one argument.
 * Each value getter returns the option's argument after passing it through TextUtil.unquote.
 * extraArgs are kept exactly as passed and are never parsed. Invalid input ends the process inside
 * the constructor, so any instance that exists holds a parsed OptionSet.
 */
package app.nexus;

import app.util.TextUtil;

import java.io.IOException;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

public class CommandLineOptions {
  private static final String NOLOG_OPTION = "nolog";
  private static final String NEW_PROJECT_OPTION = "newproject";
  private static final String SAMPLES_OPTION = "samples";
  private static final String ORGANISM_OPTION = "organism";
  private static final String BUILD_OPTION = "build";
  private static final String OPEN_PROJECT_OPTION = "openproject";
  private static final String BATCH_OPTION = "batch";
  private static final String EXPORT_TABLE_OPTION = "exporttable";
  private static final String SETTINGS_OPTION = "settings";

  private OptionSet options;

  private String[] extraArgs;

  public CommandLineOptions(final String[] args) {

    // With no extra arguments given, getExtraArgs returns an empty array rather than null.
    this(args, new String[]{});
  }

  public CommandLineOptions(final String[] args, String[] extraArgs) {
    this.extraArgs = extraArgs;

    OptionParser parser = new OptionParser();

    // A flag option: it is either present or absent, and no value is read for it.
    parser.accepts(NOLOG_OPTION, "sends output messages to stdout instead of log file");

    parser.accepts(NEW_PROJECT_OPTION, "creates a new project at the location specified")
        .withRequiredArg();

    parser.accepts(ORGANISM_OPTION, "specifies the organism type")
        .withRequiredArg();

    parser.accepts(BUILD_OPTION, "specifies the build version")
        .withRequiredArg();

    parser.accepts(SAMPLES_OPTION, "specifies the sample config file to load")
        .withRequiredArg();

    parser.accepts(OPEN_PROJECT_OPTION, "opens an existing project at the location specified.")
        .withRequiredArg();

    parser.accepts(BATCH_OPTION, "process all samples and then shuts off");

    parser.accepts(EXPORT_TABLE_OPTION, "exports calls table after processing to a file and then shuts off")
        .withRequiredArg();

    parser.accepts(SETTINGS_OPTION, "specified settings file to load")
        .withRequiredArg();

    // jopt-simple reports an unknown option, or a required value that is missing, by throwing a
    // RuntimeException. Catching it here lets the program print help before exiting.
    try {
      options = parser.parse(args);
    } catch (RuntimeException e) {
      e.printStackTrace();
      System.err.println("\n\n");
      // An IOException while printing help is ignored, so System.exit(-1) below is still reached.
      try {
        System.err.println("Bad command line option");
        System.err.println("Allowed options:");
        parser.printHelpOn(System.err);
        System.err.println("Unable to continue");
      } catch (IOException e_) {
        // bury
      }

      // Exiting keeps the constructor from returning with options left null.
      System.exit(-1);
    }

  }

  public String getNewProjectPath() {
    // argumentOf gives null when the option was not given. Otherwise it gives the single argument
    // that withRequiredArg demanded, and that value is handed to TextUtil.unquote.
    return TextUtil.unquote(options.argumentOf(NEW_PROJECT_OPTION));
  }

  public String getSamplesPath() {
    return TextUtil.unquote(options.argumentOf(SAMPLES_OPTION));

  }

  public String getOrganism() {
    return TextUtil.unquote(options.argumentOf(ORGANISM_OPTION));
  }

  public String getBuild() {
    return TextUtil.unquote(options.argumentOf(BUILD_OPTION));
  }

  public boolean isLoggingEnabled() {
    // Logging is on by default and is turned off only when nolog appears among the arguments.
    return !this.options.wasDetected(NOLOG_OPTION);
  }

  public boolean isBatchMode() {
    return this.options.wasDetected(CommandLineOptions.BATCH_OPTION);
  }

  public String getOpenProjectPath() {
    return TextUtil.unquote(options.argumentOf(OPEN_PROJECT_OPTION));
  }

  public String getExportTablePath() {
    return TextUtil.unquote(options.argumentOf(EXPORT_TABLE_OPTION));
  }
  
  public String getSettingsPath() {
	  return TextUtil.unquote(options.argumentOf(SETTINGS_OPTION));
  }
  
  /**
   * Returns the stored array itself, so changes made by a caller are seen by later callers.
   */
  public String[] getExtraArgs() {
    return extraArgs;
  }
}
