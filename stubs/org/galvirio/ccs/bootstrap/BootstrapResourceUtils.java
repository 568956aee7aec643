/*
 * Stand-in for the framework's BootstrapResourceUtils: bootstrap resources come from the
 * classpath, and bootstrap properties are the system properties.
 */
package org.galvirio.ccs.bootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Access to the bootstrap resources and properties.
 */
public abstract class BootstrapResourceUtils {

    /**
     * @param name the resource name, relative to the classpath root
     * @param clazz the class asking for it, whose class loader is used
     * @return the resource, or null when there is none
     */
    public static InputStream getBootstrapResource(String name, Class<?> clazz) {
        return clazz.getClassLoader().getResourceAsStream(name);
    }

    /**
     * @param fileName the name of a properties resource
     * @return its properties, empty when there is no such resource
     */
    public static Properties getBootstrapProperties(String fileName) {
        Properties p = new Properties();
        try (InputStream in = getBootstrapResource(fileName, BootstrapResourceUtils.class)) {
            if (in != null) {
                p.load(in);
            }
        } catch (IOException x) {
            throw new UncheckedIOException(x);
        }
        return p;
    }

    public static Properties getBootstrapSystemProperties() {
        return System.getProperties();
    }
}
