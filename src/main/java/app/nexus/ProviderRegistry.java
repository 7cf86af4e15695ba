/*
 * Holds one process-wide NexusSettingsProvider in a static field, which stays null until
 * setProvider is called.
 */
package app.nexus;

public class ProviderRegistry {

  private static NexusSettingsProvider provider;

  public static NexusSettingsProvider getProvider() {
    return provider;
  }

  public static void setProvider(NexusSettingsProvider provider) {
    ProviderRegistry.provider = provider;
  }
}
