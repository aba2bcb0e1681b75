/*
 * Plain mutable holder for an app's label, name, index, size and icon URL.
 */
package app.util;

public final class AppInfo {
	public String label;
	public String name;
	public int index;
	public int size;
	public String iconUrl;
}
