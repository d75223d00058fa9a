package com.elsatia.util.management;

import java.util.Set;

import javax.management.MBeanOperationInfo;
import javax.management.MXBean;

/**
 * The management interface of a {@link ServiceRegistry}.
 *
 */
@MXBean
@DisplayInfo("A registry for services")
public interface ServiceRegistryMXBean {

	/**
	 * Returns a set of the names of all services registered in this registry.
	 * @return a possibly empty set.
	 */
	Set<String> getServiceNames();
	
	/**
	 * Returns the service identified by a given name, if any. 
	 * @param name the name with which the service has been registered
	 * @return a service registered with the specified name; {@code null} if there is none
	 */
	@OperationDisplayInfo(value="Returns the service with the given name, if any", impact=MBeanOperationInfo.INFO)
	ServiceMXBean get(@ParameterDisplayInfo(value="The name of the service to retrieve", name="serviceName") String name);
}
