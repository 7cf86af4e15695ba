package nexus.ui.db;

/**
 * Marker interface with no members.
 */
interface EmptyMarker
{

}
