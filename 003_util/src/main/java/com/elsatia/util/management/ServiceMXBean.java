package com.elsatia.util.management;

import javax.management.MBeanOperationInfo;
import javax.management.MXBean;

/**
 * A management interface that an MXBean should implement if it wishes to be registered to a {@link ServiceRegistry}.
 * 
 */
@MXBean
@DisplayInfo("A service")
public interface ServiceMXBean {
	/**
	 * Returns the name of this Service; typically the name by which it is mapped in the ServiceRegistry.
	 * 
	 * @return the name of this service
	 */
	@DisplayInfo("The name of the service, typically the name by which it is mapped in the ServiceRegistry")
	String getName();
	
	/**
	 * Stops the service.
	 */
	@OperationDisplayInfo(value="Stops the service", impact=MBeanOperationInfo.ACTION)
	void stop();
}
