/*
 * Supplies the JVM management beans used for diagnostics. It exists so callers can substitute
 * beans other than the platform defaults.
 */
package org.jalrenor.mc.support.bundle.collector;

import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;

public interface MxBeansProvider {
    ThreadMXBean getThreadBean();

    OperatingSystemMXBean getOperatingSystemMXBean();

    MemoryMXBean getMemoryMXBean();

    RuntimeMXBean getRuntimeMXBean();
}
