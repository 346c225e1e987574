/*
 * Standard MBean interface; getGlobalOnline becomes the read-only GlobalOnline attribute.
 */
package net.drasavel.bungee.service.jmx;

public interface GlobalOnlineMBean {
	int getGlobalOnline();
}
