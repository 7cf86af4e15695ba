package nexus.externaldata;

/**
 * One probe-to-symbol mapping of a ProbeSymbolMappingRegistry.
 */
public interface ProbeSymbolMapping {

    /**
     * The gene symbol the probe maps to, or null when the mapping does not name the probe.
     */
    String getSymbol(String probeName);
}
