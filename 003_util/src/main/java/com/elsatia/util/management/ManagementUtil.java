package com.elsatia.util.management;

import com.elsatia.util.CollectionUtil;
import com.elsatia.util.LogUtil;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.JMX;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

/**
 * Useful JMX utility methods.
 */
public class ManagementUtil
{
    /** Module logger. */
    private static final Logger LOG = LogUtil.getLogger(ManagementUtil.class);

    /**
     * Descriptor field used for descriptions or keys for descriptions.
     *
     * @see DisplayInfo
     */
    public static final String DESCRIPTION_FIELD = "description";

    /**
     * Descriptor field used to override name.
     *
     * @see ParameterDisplayInfo
     */
    public static final String NAME_FIELD = "name";

    /**
     * Descriptor field used to override operation impact; see OperationDisplayInfo.
     */
    public static final String IMPACT_FIELD = "impact";
    /**
     * Special '<code>length</code>' property name.
     */
    private static final String LENGTH_ATTR = "length";

    /**
     * Attribute type enumeration.
     */
    private static enum AttrType
    {
        /**
         * Special case of the <code>length</code>
         * attribute of arrays.
         */
        ARRAY_LENGTH,
        /**
         * Composite attribute.
         */
        COMPOSITE,
        /**
         * 'Java-beans' attribute. Requires reflection.
         */
        BEAN,
        ;

    }

    /**
     * Disallow instantiation.
     */
    protected ManagementUtil()
    {
        super();
    }

    /**
     * Obtain the JMX MBean server that can be shared by different
     * managed resources.
     * This method always returns the same server instance.
     *
     * @return
     *          shared MBean server instance
     */
    public static MBeanServer getMBeanServer()
    {
        return ManagementFactory.getPlatformMBeanServer();
    }

    /**
     * Register management service on MBeanServer using specified name.
     * The service is not required.
     *
     * @param serviceName
     *          service lookup name
     * @param managementService
     *          service instance
     */
    public static void registerService(String serviceName, Object managementService)
    {
        registerService(serviceName, managementService, false);
    }

    /**
     * Register management service on MBeanServer using specified name.
     *
     * @param serviceName
     *          service lookup name
     * @param managementService
     *          service instance
     * @param isRequired
     *          whether this service is required for proper operation of the
     *          running system (so that failure to register the service
     *          should cause non-recoverable failure of the system)
     */
    public static void registerService(String serviceName, Object managementService,
            boolean isRequired)
    {
        registerService(serviceName, managementService, isRequired,
                CustomMBean.DEFAULT_FACTORY);
    }

    /**
     * Register management service on MBeanServer using specified name.
     *
     * @param serviceName
     *          service lookup name
     * @param managementService
     *          service instance
     * @param isRequired
     *          whether this service is required for proper operation of the
     *          running system (so that failure to register the service
     *          should cause non-recoverable failure of the system)
     * @param mbeanFactory
     *          mbean factory to use
     */
    public static void registerService(String serviceName, Object managementService,
            boolean isRequired, CustomMBean.Factory mbeanFactory)
    {
        if (LOG.isLoggable(Level.FINE))
        {
            LOG.fine("Registering management service " + serviceName + " to " +
                    managementService);
        }
        try
        {
            MBeanServer mbs = getMBeanServer();
            // The factory receives a null interface when no MXBean interface is found in the class
            // hierarchy.
            mbs.registerMBean(mbeanFactory.newMBean(managementService,
                    findManagementInterface(managementService.getClass())),
                    new ObjectName(serviceName));
        }
        catch (Throwable t)
        {
            // Every failure is caught here, including a null service, a malformed name or a name
            // already registered. Required services rethrow it wrapped; others only log it.
            if (isRequired)
            {
                throw new IllegalStateException("Failed registering management service " +
                        serviceName, t);
            }
            LogUtil.warning(LOG, "Failed registering management service " + serviceName,
                    t);
        }
    }

    /**
     * Find management interface for the specified type.
     *
     * @param cl
     *          class to check interfaces
     * @return
     *          managementInterface class if found or <code>null</code>
     */
    private static Class<?> findManagementInterface(Class<?> cl)
    {
        // try interfaces
        for (; cl != Object.class && cl != null; cl = cl.getSuperclass())
        {
            // directly check this class' interfaces
            for (Class<?> iface : cl.getInterfaces())
            {
                // For each class, its direct interfaces are checked before any super-interfaces,
                // and its whole interface tree before its superclass, so the nearest MXBean
                // interface wins. For an interface, getSuperclass returns null, so the recursive
                // call scans it only once.
                if (JMX.isMXBeanInterface(iface))
                {
                    return iface;
                }
            }
            // check interfaces of inherited interfaces
            for (Class<?> iface : cl.getInterfaces())
            {
                Class<?> managementIFace = findManagementInterface(iface);
                if (managementIFace != null)
                {
                    return managementIFace;
                }
            }
        }

        // No MXBean interface anywhere in the hierarchy.
        return null;
    }

    /**
     * Unregister management services.
     *
     * @param namePattern
     *          name query pattern
     */
    public static void unregisterServices(String namePattern)
    {
        try
        {
            MBeanServer mbs = getMBeanServer();
            for (ObjectName serviceName : mbs.queryNames(new ObjectName(namePattern),
                    null))
            {
                if (LOG.isLoggable(Level.FINE))
                {
                    LOG.fine(
                            "Unregistering management service " + serviceName);
                }
                try
                {
                    // A failure for one name is logged, and the remaining matches are still
                    // unregistered.
                    mbs.unregisterMBean(serviceName);
                }
                catch (Throwable t)
                {
                    LogUtil.warning(LOG, "Failed unregistering management service " +
                            serviceName, t);
                }
            }
        }
        catch (Throwable t)
        {
            // Reached for a malformed pattern or a failed query; nothing is rethrown.
            LogUtil.warning(LOG, "Failed unregistering management services " +
                    namePattern, t);
        }
    }

    /**
     * Stop the specified service but don't fail if any exceptions are thrown.
     *
     * @param service
     *          service to stop
     */
    public static void stopService(Service service)
    {
        if (service != null)
        {
            try
            {
                // Exceptions from stop are logged and never propagated; a null service is ignored.
                service.stop();
            }
            catch (Throwable t)
            {
                LogUtil.warning(LOG,
                        "Failed stopping service " + service.getName(), t);
            }
        }
    }

    /**
     * Create list of top N items based on specified rank comparator.
     *
     * @param comparator
     *          item ranking comparator
     * @param maxNumItems
     *          max of items to return (N)
     * @return
     *          create rank list of top N items
     */
    public static <E> List<E> createTopNList(final Comparator<? super E> comparator,
            final int maxNumItems)
    {
        // Capacity is N+1 because add inserts before trimming, so the list briefly holds one extra
        // item.
        return new ArrayList<E>(maxNumItems + 1)
        {
            private static final long serialVersionUID = 20101220L;

            @Override
            public boolean add(E e)
            {
                // The list stays sorted by the comparator. An item the comparator ranks equal to
                // one already present counts as a duplicate and is rejected.
                int idx = Collections.binarySearch(this, e, comparator);
                if (idx >= 0)
                {
                    // item already in list, reject
                    return false;
                }
                else
                {
                    // This decodes binarySearch's -(point)-1 result. With N=3 and [1,5,9], adding
                    // 7 gives -3, so the point is 2; 7 goes in and 9 is trimmed. Adding 10 gives
                    // point 3 and is rejected. With N=0 every add is rejected.
                    idx = -idx - 1;
                    if (idx >= maxNumItems)
                    {
                        // new item is already irrelevant, reject
                        return false;
                    }
                    else
                    {
                        // Calls ArrayList's positional add directly, because this class's own
                        // add(int, E) throws.
                        super.add(idx, e);
                        trim();
                        return true;
                    }
                }
            }

            @Override
            public void add(int idx, E e)
            {
                // Positional inserts would break the sort order, so only add(E) may insert.
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean addAll(Collection<? extends E> c)
            {
                boolean result = false;
                for (E e : c)
                {
                    // Each element goes through add(E); the result is true if at least one was
                    // kept.
                    result |= add(e);
                }
                return result;
            }

            @Override
            public boolean addAll(int idx, Collection<? extends E> c)
            {
                throw new UnsupportedOperationException();
            }

            private void trim()
            {
                while (this.size() > maxNumItems)
                {
                    this.remove(this.size() - 1);
                }
            }
        };
    }

    /**
     * Create (dynamic) getter based on the MBean's attributes.
     *
     * @param objectName
     *          MBean object name
     * @param attrName
     *          MBean attribute name, dot-separated in case of multi-level indexing
     * @return
     *          new getter
     * @throws Exception
     *          if anything fails
     * @see #createGetter(ObjectName, String)
     */
    public static Getter createGetter(String objectName, String attrName)
        throws Exception
    {
        return createGetter(new ObjectName(objectName), attrName);
    }
    
    /**
     * Create (dynamic) getter based on the MBean's attributes.
     * This getter supports advanced indexing of <code>CompositeData</code> data and
     * plain beans, and can be used like the following:
     * <pre>
     * String attrValue = (String)<b>getter.get();</b>
     * </pre>
     * The {@link Getter#get()} method throws anything that the underlying
     * {@link MBeanServer#getAttribute(ObjectName, String)} could throw.
     * Apart from that, the getter itself can throw
     * {@link IllegalArgumentException} if some of the specified attributes are not found.
     * <p>
     * The attribute could be specified as "<code>foo.bar</code>" or "<code>foo.bar.length</code>"
     * and special attribute '<code>length</code>' is supported for arrays.
     *
     * @param objectName
     *          MBean object name
     * @param attrName
     *          MBean attribute name, dot-separated in case of multi-level indexing
     * @return
     *          new getter
     * @throws Exception
     *          if anything fails
     * @see Getter#get()
     */
    public static Getter createGetter(ObjectName objectName, String attrName)
        throws Exception
    {
        String baseAttrName = null;
        List<String> otherAttrs = null;
        // A dotted name is split only when the MBean has no attribute with that exact dotted name.
        if (attrName.indexOf('.') >= 0)
        {
            MBeanInfo mbi = getMBeanServer().getMBeanInfo(objectName);
            for (MBeanAttributeInfo ai : mbi.getAttributes())
            {
                if (ai.getName().equals(attrName))
                {
                    baseAttrName = attrName;
                    break;
                }
            }
            if (baseAttrName == null)
            {
                // E.g. "foo.bar.length" gives base attribute foo and remaining names [bar,
                // length].
                String[] attrs = attrName.split("\\.");
                baseAttrName = attrs[0];
                otherAttrs = Arrays.asList(attrs);
                otherAttrs = otherAttrs.subList(1, otherAttrs.size());
            }
        }
        else
        {
            baseAttrName = attrName;
        }

        // chain arbitrary getters
        Getter nextGetter = null;
        if (!CollectionUtil.isEmpty(otherAttrs))
        {
            // The links are built back to front, so the link for the first remaining name sits
            // directly after the base getter.
            for (String attr : CollectionUtil.reverseIterable(otherAttrs))
            {
                nextGetter = new AttrGetter(attr, nextGetter);
            }
        }
        return new ObjAttrGetter(objectName, baseAttrName, nextGetter);
    }

    /**
     * Dynamic getter.
     *
     * @see #get()
     * @see ManagementUtil#createGetter(ObjectName, String)
     */
    public abstract static class Getter
    {
        /**
         * Next getter in chain or <code>null</code>.
         */
        private final Getter _next;

        /**
         * Create new getter chain link.
         * If <code>next</code> is not <code>null</code> then the returned object of
         * this instance will be passed to it for processing.
         *
         * @param next
         *          next getter in chain or <code>null</code>
         */
        protected Getter(Getter next)
        {
            _next = next;
        }

        /**
         * Invoke getter and return the returned value.
         * Any exception could be thrown.
         *
         * @return
         *          the value - MBean attribute, attribute reference or <code>null</code>.
         * @throws Throwable
         *          if anything fails
         */
        public Object get() throws Throwable
        {
            // The first link always receives the platform MBean server, and each link's result is
            // passed to the next link's get(Object).
            Object res =
                get(ManagementUtil.getMBeanServer());
            for (Getter next = _next; next != null; next = next._next)
            {
                res = next.get(res);
            }
            return res;
        }
        
        /**
         * Actual implementation template method.
         *
         * @param value
         *          the input value (the {@link MBeanServer} for the first getter in chain)
         * @return
         *          the value
         * @throws Throwable
         *          if anything fails
         */
        protected abstract Object get(Object value) throws Throwable;
    }

    private final static class ObjAttrGetter extends Getter
    {
        /**
         * MBean object name.
         */
        private final ObjectName _objName;
        /**
         * MBean attribute.
         */
        private final String _attrName;

        /**
         * Initializing constructor.
         *
         * @param objName
         *          MBean object name
         * @param attrName
         *          MBean attribute name
         * @param next
         *          next getter in chain
         */
        private ObjAttrGetter(ObjectName objName, String attrName, Getter next)
        {
            super(next);
            _objName = objName;
            _attrName = attrName;
        }

        @Override
        protected Object get(Object value) throws Throwable
        {
            // This link is only valid first in a chain, where the value is the MBean server.
            MBeanServer mbeanServer = (MBeanServer)value;
            return mbeanServer.getAttribute(_objName, _attrName);
        }
    }

    /**
     * Supporting getter that operates on composite
     * data and plain beans.
     */
    private final static class AttrGetter extends Getter
    {
        /**
         * Attribute name to get.
         */
        private final String _attrName;
        /**
         * Type from the previous invocation.
         */
        private AttrType _type;
        /**
         * Read method for bean-type attribute.
         */
        private Method _readMethod;

        /**
         * Create new getter for specified attribute name and chain the
         * next attribute getter.
         *
         * @param attrName
         *          attribute name
         * @param next
         *          next getter
         */
        private AttrGetter(String attrName, Getter next)
        {
            super(next);
            _attrName = attrName;
        }

        @Override
        public Object get() throws Throwable
        {
            // A chained link has no value of its own to start from; it is only driven by the
            // preceding link.
            throw new UnsupportedOperationException();
        }

        @Override
        protected Object get(Object value) throws Throwable
        {
            if (value == null)
            {
                // A null intermediate value passes through as null.
                return value;
            }

            // The kind of access is decided once, from the first non-null value, and then reused,
            // so later values must have the same shape.
            if (_type == null)
            {
                Class<?> valueClazz = value.getClass();
                // length means the array length only when the value is an array; on a composite or
                // bean it is an ordinary name.
                if (valueClazz.isArray() && LENGTH_ATTR.equals(_attrName))
                {
                    _type = AttrType.ARRAY_LENGTH;
                }
                else if (value instanceof CompositeData)
                {
                    _type = AttrType.COMPOSITE;
                }
                else
                {
                    // should be java-bean. just find the
                    // property descriptor and the read method
                    BeanInfo bi = Introspector.getBeanInfo(valueClazz);
                    for (PropertyDescriptor pd : bi.getPropertyDescriptors())
                    {
                        if (pd.getName().equals(_attrName))
                        {
                            _readMethod = pd.getReadMethod();
                            break;
                        }
                    }
                    // No readable property has that name.
                    if (_readMethod == null)
                    {
                        throw new IllegalArgumentException(
                                "Could not find attribute " + _attrName +
                                " in " + valueClazz);
                    }

                    _type = AttrType.BEAN;
                }
            }

            switch (_type)
            {
                case ARRAY_LENGTH:
                    return Array.getLength(value);
                case COMPOSITE:
                    return ((CompositeData)value).get(_attrName);
                case BEAN:
                    try
                    {
                        return _readMethod.invoke(value);
                    }
                    catch (InvocationTargetException e)
                    {
                        // Unwrapped so callers see the exception thrown by the read method itself.
                        throw e.getCause();
                    }
                default:
                    throw new RuntimeException("Unknown type " + _type);
            }
        }
    }

}
