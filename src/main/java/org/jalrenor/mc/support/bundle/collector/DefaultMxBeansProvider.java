/*
 * Returns the running JVM's platform thread, operating system, memory and runtime MXBeans straight
 * from ManagementFactory. It is the standard MxBeansProvider implementation.
 */
package org.jalrenor.mc.support.bundle.collector;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;

public class DefaultMxBeansProvider implements MxBeansProvider {
    @Override
    public ThreadMXBean getThreadBean() {
        return ManagementFactory.getThreadMXBean();
    }

    @Override
    public OperatingSystemMXBean getOperatingSystemMXBean() {
        return ManagementFactory.getOperatingSystemMXBean();
    }

    @Override
    public MemoryMXBean getMemoryMXBean() {
        return ManagementFactory.getMemoryMXBean();
    }

    @Override
    public RuntimeMXBean getRuntimeMXBean() {
        return ManagementFactory.getRuntimeMXBean();
    }
}
