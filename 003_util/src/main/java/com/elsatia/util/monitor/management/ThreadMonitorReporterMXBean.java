package com.elsatia.util.monitor.management;

import com.elsatia.util.management.DisplayInfo;
import com.elsatia.util.management.OperationDisplayInfo;
import com.elsatia.util.management.ServiceMXBean;

import javax.management.MBeanOperationInfo;
import javax.management.MXBean;

/**
 * The interface for the MBean that provides access to the thread monitor service.
 *
 */
@MXBean
@DisplayInfo("Service that provides access to ThreadMonitor activity.")
public interface ThreadMonitorReporterMXBean extends ServiceMXBean {

    /**
     * Requests that a thread dump along with current ThreadStatus selections are written to the application log.
     */
    @OperationDisplayInfo(value = "Requests a thread dump along with ThreadStatus ACTIVITYs to be written to the " +
            "application logger", impact = MBeanOperationInfo.ACTION)
    void requestEnhancedThreadDump();

    /**
     * Starts the ThreadMonitorReporter service.
     */
    @OperationDisplayInfo(value = "Starts the service", impact = MBeanOperationInfo.ACTION)
    void start();

    /**
     * Development-only switch: true turns on logging of every thread status and false turns it
     * off.
     */
    @OperationDisplayInfo(value = "ONLY FOR DEVELOPMENT TESTING PURPOSES ONLY - turn on logging of each status",
            impact = MBeanOperationInfo.ACTION)
    void enableLoggingForThisDevelopmentEnvironment(boolean enable);

    /**
     * Development-only; the level arrives as a plain String, so which values it accepts is decided
     * by the implementation.
     */
    @OperationDisplayInfo(value = "ONLY FOR DEVELOPMENT TESTING PURPOSES ONLY - set logging level of each status",
            impact = MBeanOperationInfo.ACTION)
    void setLoggingLevelForThisDevelopmentEnvironment(String level);
}
