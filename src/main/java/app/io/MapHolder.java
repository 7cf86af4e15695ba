/*
 * Lets callers read and replace the untyped Map an object holds.
 */
package app.io;

import java.util.Map;

public interface MapHolder {
	@SuppressWarnings("rawtypes")
	Map getMap();

	@SuppressWarnings("rawtypes")
	void setMap(Map map);
}
