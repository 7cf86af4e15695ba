/*
 * Single-method contract returning a Color for a group and category name; how the color is chosen
 * is left to implementers.
 */
package app.ui;

import java.awt.Color;

/**
 * Looks up colors for a particular category within a group.
 */
public interface ColorLookup
{
	Color lookup(String grpName, String catName);
}
