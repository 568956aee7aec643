/*
 * Stand-in for the framework's ServiceLifecycle.
 */
package org.galvirio.ccs;

/**
 * A service that the framework calls before the agent starts.
 */
public interface ServiceLifecycle {

    void preStart();
}
