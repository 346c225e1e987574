/*
 * Standard MBean interface; getOnline becomes the read-only Online attribute.
 */
package net.drasavel.bungee.service.jmx;

public interface OnlineMBean {
	int getOnline();
}
