/*
 * Stand-in for the framework's HasLifecycle.
 */
package org.galvirio.ccs.framework;

/**
 * An object that the framework starts and stops.
 */
public interface HasLifecycle {

    void init();

    void shutdown();
}
