package com.elsatia.util.management;

/**
 * Common service interface for MBeans.
 */
public interface Service extends ServiceMXBean
{
    /**
     * Obtain the service name used for JMX service lookup (see {@link ManagementUtil}).
     *
     * @return
     *          service name
     */
    @Override
    String getName();

    /**
     * Stop the service.
     */
    @Override
    void stop();
}
