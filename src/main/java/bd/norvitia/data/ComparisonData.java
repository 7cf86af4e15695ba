/*
 * Adapts the project's sample model to the Dataset interface. The columns are sample labels; by
 * default they are the sorted distinct labels of the enabled samples. All factor values are read
 * through lookup, which asks the model for a column's value under a factor. The title names the
 * factor that getSamplesByGroup groups by and that getColors reads colors for; both methods throw
 * IllegalStateException when it is null. Methods that read header names, such as getHeaders,
 * getCensorColumn, hasColumn and getSampleNames, iterate the model's sample names instead.
 */
package bd.norvitia.data;

import app.bratetix.data.Dataset;
import app.norvitia.Project;
import app.norvitia.model.Sample;
import app.norvitia.model.SampleModel;
import app.util.TextUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ComparisonData extends Dataset {

  private Project experiment;
  List<String> columns;
  String title;

  public ComparisonData(Project experiment, String title, List<String> columns) {
    this.experiment = experiment;
    this.columns = columns;
    this.title = title;

    // A null list means "use all enabled samples"; the TreeSet sorts and removes duplicates, so
    // labels B, A, B become [A, B].
    if (this.columns == null) {
      List<Sample> samples = this.experiment.getModel().getEnabledSamples();
      TreeSet<String> columnSet = new TreeSet<String>();
      for (Sample sample : samples)
        columnSet.add(sample.getLabel());
      this.columns = new ArrayList<String>(columnSet);
    }
  }

  @Override
  public String getCensorColumn() {
    SampleModel sampleModel = experiment.getModel();
    int numColumns = sampleModel.getSampleCount();
    for (int i = 0; i < numColumns; i++) {
      // The first name matching "Event" in any case is returned with its original spelling; null
      // means there is no such name.
      if (sampleModel.getSampleName(i).equalsIgnoreCase("Event"))
        return sampleModel.getSampleName(i);
    }
    return null;
  }

  @Override
  public List<String> getFactorNames() {
    return columns;
  }

  @Override
  public Map<String, String> getFactorValues(String factor) {
    return experiment.getModel().getFactorMap(factor);
  }

  /**
   * A null or whitespace-only value counts as unknown and is excluded. The factor is numeric when
   * at least half of the known values parse as doubles, and false when every value is unknown.
   */
  public boolean isNumericColumn(String factor) {
    int isNumber = 0, isUnknown = 0;
    for (String column : columns) {
      String value = lookup(column, factor);
      if (value == null || value.trim().equals("")) {
        isUnknown++;
        continue;
      }

      // Known values that do not parse as doubles are counted only through knownLength.
      if (TextUtil.isDouble(value))
        isNumber++;
    }

    // Known values are counted from columns. For example, 10
    // columns, 2 blank and 4 numeric give 8 known, and 2 * 4 >= 8 is true.
    int knownLength = columns.size() - isUnknown;
    return knownLength != 0 && 2 * isNumber >= knownLength;
  }

  @Override
  public String[] getHeaders() {
    SampleModel sampleModel = experiment.getModel();
    int numColumns = sampleModel.getSampleCount();
    ArrayList<String> headerList = new ArrayList<String>();
    // Entry 0 is a prompt label, so the real header names start at index 1.
    headerList.add("Select time factor:");
    for (int i = 0; i < numColumns; i++) {
      String columnName = sampleModel.getSampleName(i);
      // The title factor is never offered, even if it is numeric. Each name costs one lookup per
      // column.
      if (!columnName.equals(title) && isNumericColumn(columnName)) {
        headerList.add(columnName);
      }
    }

    return headerList.toArray(new String[0]);
  }

  @Override
  public boolean hasColumn(String columnName) {
    SampleModel sampleModel = experiment.getModel();
    int numColumns = sampleModel.getSampleCount();
    for (int i = 0; i < numColumns; i++) {
      if (columnName.equals(sampleModel.getSampleName(i)))
        return true;
    }
    return false;
  }

  @Override
  public Map<String, List<String>> getSamplesByGroup(boolean includeUnknownColumns) {
    if (title == null) throw new IllegalStateException();
    Map<String, List<String>> groups = new HashMap<String, List<String>>();

    for (String column : columns) {
      String value = lookup(column, title);
      // Unlike in isNumericColumn, whitespace counts as a value here. When unknowns are included,
      // null values and empty values each form their own group, which is possible because HashMap
      // accepts a null key.
      boolean hasValue = value != null && value.length() > 0;
      if (!includeUnknownColumns && !hasValue) continue;

      List<String> group = groups.get(value);
      if (group == null) {
        group = new ArrayList<String>();
        groups.put(value, group);
      }

      group.add(column);
    }

    return groups;
  }

  @Override
  public Map<String, Color> getColors(Set<String> ignored) {
    if (title == null) throw new IllegalStateException();
    // Colors come from the SampleModel singleton's factor colors keyed by the title, not from this
    // experiment's model.
    return SampleModel.getInstance().getFactorColors().get(getTitle());
  }

  @Override
  public String getTitle() {
    return title;
  }

  @Override
  public String lookup(String column, String factor) {
    return experiment.getModel().getFactorValue(column, factor);
  }

  @Override
  public Set<String> getSampleNames() {
    SampleModel sampleModel = experiment.getModel();
    int numColumns = sampleModel.getSampleCount();
    // The TreeSet returns the names sorted and without duplicates.
    TreeSet<String> idSet = new TreeSet<String>();
    for (int i = 0; i < numColumns; i++) {
      String columnName = sampleModel.getSampleName(i);
      idSet.add(columnName);
    }

    return idSet;
  }
}
