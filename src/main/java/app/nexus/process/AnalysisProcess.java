/*
 * The contract of a processing step: run processes one sample and stores its results, and
 * getErrors then gives the non-fatal problems found.
 */
package app.nexus.process;

import app.ui.InputField;
import nexus.data.Sample;

import java.util.List;

/**
 * The processing a sample's settings create: it reads the sample's source data and stores its
 * results in the sample. Problems that do not stop the run are collected as errors.
 */
public interface AnalysisProcess {

    void run(Sample sample, InputField progress);

    List<String> getErrors();
}
