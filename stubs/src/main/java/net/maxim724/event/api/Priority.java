// Stand-in for the net.maxim724.event bus (not served by any registry), written for this project:
// the order subscribers are called in, LOWEST first, HIGHEST last.
package net.maxim724.event.api;

public enum Priority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST
}
