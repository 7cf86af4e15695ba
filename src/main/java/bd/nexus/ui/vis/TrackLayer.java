/*
 * Chart Layer that is also a Track, adding no members of its own.
 */
package bd.nexus.ui.vis;

import chart.ui.continuous.Layer;

public abstract class TrackLayer extends Layer implements Track
{
}
