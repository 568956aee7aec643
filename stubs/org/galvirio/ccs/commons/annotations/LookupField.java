/*
 * Stand-in for the framework's LookupField annotation.
 */
package org.galvirio.ccs.commons.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that the framework fills with an object of the agent.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LookupField {

    /**
     * Where the object is looked for.
     */
    enum Strategy {
        TREE
    }

    Strategy strategy();
}
