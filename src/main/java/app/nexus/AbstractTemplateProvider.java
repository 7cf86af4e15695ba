package app.nexus;

import app.nexus.ui.ColumnVisibility;
import bd.nexus.ui.loader.ColumnShowMode;
import app.ui.StateRegistry;

import java.util.HashSet;

public abstract class AbstractTemplateProvider implements NexusSettingsProvider {

  @Override
  public StateRegistry createStateRegistry() {

    // Defaults are applied first, and the saved column show modes are loaded over them. The
    // registry's second set starts empty.
    ColumnVisibility.VisibilityPolicy columns = createTemplateBuilder();
    columns.applyDefaults();

    columns.loadSettings(ColumnShowMode.getColumnShowModes());

    return new StateRegistry(columns.getSettings(), new HashSet());
  }

  protected abstract ColumnVisibility.VisibilityPolicy createTemplateBuilder();

}
