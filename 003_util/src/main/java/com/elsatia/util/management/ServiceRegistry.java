package com.elsatia.util.management;

import com.elsatia.util.LogUtil;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A service registry. Maintains a map of Services by name. Services can be retrieved by name or instantiated by
 * a {@link Factory}.
 */
public abstract class ServiceRegistry implements ServiceRegistryMXBean {
	
	/**
	 * A factory for producing services.
	 */
	public interface Factory {
		/**
		 * Returns the name of the service.
		 * @return a non empty String name
		 */
		String getServiceName();
		
		/**
		 * Creates a service from a context object.
		 * @param object the context from which to create the service
		 * @return the service created
		 */
		Service create(Object object);
	}
	
	
	private static final Logger LOG = LogUtil.getLogger(ServiceRegistry.class);
	
	private final ConcurrentMap<String, Service> _services= new ConcurrentHashMap<String, Service>();
	
	private final String _id;
	
	/**
	 * Constructs a new, empty ServiceRegistry.
	 * @param id a String identifying this ServiceRegistry
	 */
	public ServiceRegistry(String id) {
		// The bracketed form prefixes every log line and the toString output, so messages from
		// several registries can be told apart.
		_id = "ServiceRegistry[" + id + "]";
	}
	
	/**
	 * Returns a Set of all names of services registered in this ServiceRegistry.
	 * {@inheritDoc}
	 */
	@Override
	public Set<String> getServiceNames() {
		// The view is backed by the live map, so it shows later registrations and removals, while
		// callers cannot change the registry through it.
		return Collections.unmodifiableSet(_services.keySet());
	}
	
	/**
	 * Returns the {@link Service} in this ServiceRegistry with a given name.
	 * @param serviceName The name of the service to retrieve.
	 * @return the service with the given name, if any, or null otherwise.
	 */
	@Override
	public Service get(String serviceName) {
		return _services.get(serviceName);
	}
	
	/**
	 * Returns the {@link Service} available from a given {@link Factory}, identified by the factory's {@link Factory#getServiceName() key}.
	 * If the service has not been instantiated, it will be instantiated eagerly by the factory and registered with this registry.
	 * @param factory a factory that can create the desired service
	 * @param context some context object that will be supplied to the factory to determine how the service should be created
	 * @return a non-null service
	 */
	public Service get(Factory factory, Object context) {
		// The first lookup takes no lock, so existing services are returned cheaply; the private
		// register method checks again under the lock before creating anything.
		String serviceName = factory.getServiceName();
		Service service = get(serviceName);
		if ( service == null ) {
			service = register(serviceName, factory, context);
		}
		return service;
	}
	
	/**
	 * Publishes a Service in this ServiceRegistry under its own name.
	 * If a service is already registered under that name, this method will throw an IllegalStateException.
	 * @param service the service to register
	 * @return the registered service
	 */
	public Service register(Service service) {
		String serviceName = service.getName();
		// putIfAbsent makes the check and the insert one atomic step, so when two callers register
		// the same name without a lock, exactly one succeeds and the other throws.
		Object oldService = _services.putIfAbsent(serviceName, service);
		if ( oldService != null ) {
			throw new IllegalStateException("Multiple instances of service named " + serviceName + ", new instance " + service);
		}
		if ( LOG.isLoggable(Level.FINE) )
		{
			LOG.fine(_id + " registered " + serviceName + " to " + service);
		}
		// The management hook runs only after the insert has succeeded; unregister calls no
		// matching hook.
		registerManagementService(serviceName, service);
		return service;
	}
	
	/**
	 * Removes a Service from this registry.
	 * @param service The service to remove.
	 * @return true if the service was removed
	 */
	public boolean unregister(Service service) {
		if ( service == null ) {
			return false;
		}
		String serviceName = service.getName();
		// The two-argument remove drops the entry only while the name still maps to this service,
		// so a different service registered under the same name stays in place.
		boolean unregistered = _services.remove(serviceName, service);
		if ( unregistered && LOG.isLoggable(Level.FINE) ) {
			LOG.fine( _id + " unregistered " + serviceName + " from " + service );
		}
		return unregistered;
	}
	
	private Service register(String serviceName, Factory factory, Object context) {
		// Holding the subclass lock means that, among callers of get(Factory, Object), the factory
		// runs at most once per name.
		synchronized ( getLock() ) {
			Service service = _services.get(serviceName);
			if ( service != null ) {
				return service;
			} else {
				service = create(serviceName, factory, context);
			}
			// A service whose own name differs from the factory's name is discarded unregistered,
			// because later lookups by either name would disagree.
			if ( !serviceName.equals(service.getName()) ) {
				throw new IllegalStateException("Service created from factory with name " + service.getName() + " does not match provided name " +	serviceName);
			}
			// register(Service) takes no lock, so a service can still appear under this name
			// between the check above and this insert.
			if ( _services.putIfAbsent(serviceName, service) != null ) {
				throw new IllegalStateException("Factory " + serviceName + " already registered with " + _services.get(serviceName) + "?");
			}
			if ( LOG.isLoggable(Level.FINE) )
			{
				LOG.fine(_id + " registered " + serviceName + " to " + service);
			}
			registerManagementService(serviceName, service);
			return service;
		}
	}
	
	/**
	 * Subclasses may override this to wrap creation; the result must be non-null, because its name
	 * is read straight afterwards.
	 */
	protected Service create(String serviceName, Factory factory, Object context) {
		return factory.create(context);
	}
	
	protected void registerManagementService(String serviceName, Service service) {
		// subclasses may override to hook for registering for management to the MBeanServer
	}
	
	/**
	 * Returns the lock on which to synchronize when creating new services via a factory
	 * @return a non-null object
	 */
	protected abstract Object getLock();
	
	@Override
	public String toString() {
		return _id + ": " + _services;
	}
}
