package com.elsatia.util.management;

import com.elsatia.util.ClassUtil;
import com.elsatia.util.StringUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.Descriptor;
import javax.management.DescriptorRead;
import javax.management.ImmutableDescriptor;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.StandardMBean;
import javax.management.openmbean.OpenMBeanAttributeInfo;
import javax.management.openmbean.OpenMBeanAttributeInfoSupport;
import javax.management.openmbean.OpenMBeanOperationInfo;
import javax.management.openmbean.OpenMBeanOperationInfoSupport;
import javax.management.openmbean.OpenMBeanParameterInfo;
import javax.management.openmbean.OpenMBeanParameterInfoSupport;
import javax.management.openmbean.OpenType;

/**
 * Custom management bean implementation. It provides the ability to modify some {@link MBeanInfo} components.
 * In particular, it sets the field <code>legalValues</code> to the enum constant names when
 * <code>originalType</code> is an enum type.
 * Special fields <code>description</code>, <code>name</code> and <code>impact</code>, if
 * present, are used to override the corresponding fields of the info, operations,
 * attributes and parameters.
 */

public class CustomMBean extends StandardMBean
{
    /**
     * Default factory for custom MBeans.
     */
    public static final CustomMBean.Factory DEFAULT_FACTORY = new CustomMBean.Factory() {
        // The MBean gets no explicit loader, so it keeps the context class loader of the thread
        // that calls the factory.
        @Override
        public CustomMBean newMBean(Object impl, Class<?> iface)
        {
            return new CustomMBean(impl, iface);
        }
    };

    /**
     * Set of "ignored" class names.
     */
    private static final Set<String> IGNORED_TYPES = new HashSet<String>();
    /**
     * List of collection class names.
     */
    private static final List<String> COLLECTION_TYPES = Arrays.asList(
            List.class.getName(), Set.class.getName());
    /**
     * MBeanInfo cache.
     */
    private static final Map<Class<?>, MBeanInfo> cachedMBeanInfoMap;
    static {
        // Open-type class names and primitive names can never be enums, so listing them lets
        // customizeValues skip class loading for the most common attribute and parameter types.
        IGNORED_TYPES.addAll(OpenType.ALLOWED_CLASSNAMES_LIST);
        for (Class<?> primClass : Arrays.asList(
                boolean.class, byte.class, char.class, short.class,
                int.class, long.class, float.class, double.class)
                )
        {
            IGNORED_TYPES.add(primClass.getName());
        }
        cachedMBeanInfoMap = new HashMap<Class<?>, MBeanInfo>();
    }

    /**
     * Classloader to use.
     */
    private final ClassLoader _cl;


    /**
     * Creates and initializes new mbean instance.
     *
     * @param impl
     *          implementation object
     * @param iFace
     *          management interface class
     */
    public CustomMBean(Object impl, Class<?> iFace)
    {
        this(impl, iFace, null);
    }

    /**
     * Creates and initializes new mbean instance.
     *
     * @param impl
     *          implementation object
     * @param iFace
     *          management interface class
     * @param loader
     *          classloader to use (if <code>null</code>, the current thread's
     *          {@link Thread#getContextClassLoader()} will be used)
     */
    public CustomMBean(Object impl, Class<?> iFace, ClassLoader loader)
    {
        // Passing true makes StandardMBean treat the interface as an MXBean. Types are then mapped
        // to open types, and descriptors gain the originalType field that customizeValues reads.
        super(impl, (Class<Object>)iFace, true);
        // The fallback loader is captured once, at construction, and is not looked up again on
        // each call.
        _cl = (loader != null) ? loader : Thread.currentThread().getContextClassLoader();
    }

    /**
     * See {@link javax.management.MBeanRegistration#preRegister(MBeanServer, ObjectName)}.
     */
    @Override
    public ObjectName preRegister(MBeanServer server, ObjectName name)
            throws Exception
    {
        // Every registration, attribute and operation callback runs with _cl as the context
        // loader, so classes reached through the implementation resolve against it. The finally
        // block restores the caller's loader even when the call throws.
        ClassLoader oldClassLoader = ClassUtil.pushContextClassLoader(_cl);
        try
        {
            return super.preRegister(server, name);
        }
        finally
        {
            ClassUtil.restoreContextClassLoader(oldClassLoader);
        }
    }

    /**
     * See {@link javax.management.MBeanRegistration#postRegister(Boolean)}.
     */
    @Override
    public void postRegister(Boolean registrationDone)
    {
        ClassLoader oldClassLoader = ClassUtil.pushContextClassLoader(_cl);
        try
        {
            super.postRegister(registrationDone);
        }
        finally
        {
            ClassUtil.restoreContextClassLoader(oldClassLoader);
        }
    }

    /**
     * See {@link javax.management.MBeanRegistration#preDeregister()}.
     */
    @Override
    public void preDeregister() throws Exception
    {
        ClassLoader oldClassLoader = ClassUtil.pushContextClassLoader(_cl);
        try
        {
            super.preDeregister();
        }
        finally
        {
            ClassUtil.restoreContextClassLoader(oldClassLoader);
        }
    }

    /**
     * See {@link javax.management.MBeanRegistration#postDeregister()}.
     */
    @Override
    public void postDeregister()
    {
        ClassLoader oldClassLoader = ClassUtil.pushContextClassLoader(_cl);
        try
        {
            super.postDeregister();
        }
        finally
        {
            ClassUtil.restoreContextClassLoader(oldClassLoader);
        }
    }

    /**
     * See {@link javax.management.DynamicMBean#getAttribute(String)}.
     */
    @Override
    public Object getAttribute(String attribute)
            throws AttributeNotFoundException, MBeanException,
            ReflectionException
    {
        ClassLoader oldClassLoader = ClassUtil.pushContextClassLoader(_cl);
        try
        {
            return super.getAttribute(attribute);
        }
        finally
        {
            ClassUtil.restoreContextClassLoader(oldClassLoader);
        }
    }

    @Override
    public void setAttribute(Attribute attribute)
            throws AttributeNotFoundException, InvalidAttributeValueException,
            MBeanException, ReflectionException
    {
        ClassLoader oldClassLoader = ClassUtil.pushContextClassLoader(_cl);
        try
        {
            super.setAttribute(attribute);
        }
        finally
        {
            ClassUtil.restoreContextClassLoader(oldClassLoader);
        }
    }

    /**
     * See {@link javax.management.DynamicMBean#getAttributes(String[])}.
     */
    @Override
    public AttributeList getAttributes(String[] attributes)
    {
        ClassLoader oldClassLoader = ClassUtil.pushContextClassLoader(_cl);
        try
        {
            return super.getAttributes(attributes);
        }
        finally
        {
            ClassUtil.restoreContextClassLoader(oldClassLoader);
        }
    }

    /**
     * See {@link javax.management.DynamicMBean#setAttributes(AttributeList)}.
     */
    @Override
    public AttributeList setAttributes(AttributeList attributes)
    {
        ClassLoader oldClassLoader = ClassUtil.pushContextClassLoader(_cl);
        try
        {
            return super.setAttributes(attributes);
        }
        finally
        {
            ClassUtil.restoreContextClassLoader(oldClassLoader);
        }
    }

    /**
     * See {@link javax.management.DynamicMBean#invoke(String, Object[], String[])}.
     */
    @Override
    public Object invoke(String actionName, Object[] params, String[] signature)
            throws MBeanException, ReflectionException
    {
        ClassLoader oldClassLoader = ClassUtil.pushContextClassLoader(_cl);
        try
        {
            return super.invoke(actionName, params, signature);
        }
        finally
        {
            ClassUtil.restoreContextClassLoader(oldClassLoader);
        }
    }

    /**
     * Returns value of the specified
     * descriptor field or given default value if it's not found.
     *
     * @param info
     *          mbean info component
     * @param fieldName
     *          field name (case insensitive)
     * @param defaultValue
     *          default value
     *
     * @return field value or default
     */
    protected static String getOverrideField(DescriptorRead info, String fieldName,
            String defaultValue)
    {
        String result = defaultValue;

        if (info != null)
        {
            Descriptor desc = info.getDescriptor();
            String override = null;
            if (desc != null)
            {
                // Blank or whitespace-only values count as absent, so the default is returned.
                // Non-string values are converted with StringUtil.toString first.
                override =
                    StringUtil.trimToNull(StringUtil.toString(desc.getFieldValue(fieldName)));
                if (override != null)
                {
                    result = override;
                }
            }
        }

        return result;
    }

    /**
     * Removes the specified field from the map and returns its value (trimmed, if it's a string)
     * or given default value if it's missing or blank.
     */
    protected static Object getOverrideField(Map<String, Object>infoMap, String fieldName,
            Object defaultValue)
    {
        Object result = defaultValue;

        // Removing the field consumes the override, so it is not copied into the descriptor built
        // from this map. Non-string values, such as an Integer impact, are returned unchanged. A
        // blank string falls back to the default.
        Object override = infoMap.remove(fieldName);
        if (override instanceof String)
        {
            override = StringUtil.trimToNull((String)override);
        }

        if (override != null)
        {
            result = override;
        }

        return result;
    }

    /**
     * See {@link StandardMBean#getMBeanInfo()}.
     */
    @Override
    public MBeanInfo getMBeanInfo()
    {
        // check super cache
        MBeanInfo cachedInfo = getCachedMBeanInfo();
        // There are two caches: the per-instance StandardMBean cache, and a static map shared by
        // every CustomMBean with the same interface. The customized info of the first instance
        // built, including its class name, is reused for later instances of that interface. Map
        // entries are never removed.
        if (cachedInfo == null)
        {
            Class<?> iface = getMBeanInterface();
            // check custom cache
            synchronized (CustomMBean.class)
            {
                // The class lock makes the lookup and the put atomic, so each interface is
                // customized once even under concurrent calls.
                cachedInfo = cachedMBeanInfoMap.get(iface);
                if (cachedInfo == null)
                {
                    cachedInfo = customizeMBeanInfo(super.getMBeanInfo());
                    cachedMBeanInfoMap.put(iface, cachedInfo);
                }
            }
            // cache it in super cache
            cacheMBeanInfo(cachedInfo);
        }

        return cachedInfo;
    }

    /**
     * Create customized MBeanInfo copy of the original MBeanInfo.
     *
     * @param oldInfo
     *          original info
     * @return
     *          customized info copy
     */
    private static MBeanInfo customizeMBeanInfo(MBeanInfo oldInfo)
    {
        String cname = oldInfo.getClassName();
        // Constructors and notifications are carried over unchanged; only attributes, operations
        // and the descriptor are rebuilt.
        MBeanConstructorInfo[] ctors = oldInfo.getConstructors();
        MBeanAttributeInfo[] attrs = customizeAttributes(oldInfo.getAttributes());
        MBeanOperationInfo[] ops = customizeOperations(oldInfo.getOperations());
        MBeanNotificationInfo[] ntfs = oldInfo.getNotifications();
        Map<String, Object> descMap = toMap(oldInfo);
        // immutableInfo=true declares that this info never changes, which matches it being cached.
        descMap.put("immutableInfo", Boolean.TRUE.toString());
        String text = (String)getOverrideField(descMap, ManagementUtil.DESCRIPTION_FIELD,
                oldInfo.getDescription());
        Descriptor desc = new ImmutableDescriptor(descMap);

        return new MBeanInfo(cname, text, attrs, ctors, ops, ntfs, desc);
    }

    /**
     * Create customized MBeanAttributeInfo array copy of the original MBeanAttributeInfo array.
     *
     * @param oldAttrs
     *          original array
     * @return
     *          customized array copy
     */
    private static MBeanAttributeInfo[] customizeAttributes(MBeanAttributeInfo[] oldAttrs)
    {
        if (oldAttrs == null)
        {
            return null;
        }
        // The copy keeps the input order and length, and a null element stays null.
        MBeanAttributeInfo[] attrs = new MBeanAttributeInfo[oldAttrs.length];
        for (int i = 0; i < oldAttrs.length; i++)
        {
            attrs[i] = customizeAttribute(oldAttrs[i]);
        }
        return attrs;
    }

    /**
     * Create customized MBeanAttributeInfo from the original MBeanAttributeInfo.
     *
     * @param oldAttr
     *          original attribute info
     * @return
     *          customized attribute info
     */
    private static MBeanAttributeInfo customizeAttribute(MBeanAttributeInfo oldAttr)
    {
        if (oldAttr == null)
        {
            return null;
        }
        MBeanAttributeInfo result;
        Map<String, Object> descMap = toMap(oldAttr);
        String desc = (String)getOverrideField(descMap, ManagementUtil.DESCRIPTION_FIELD,
                oldAttr.getDescription());
        // May add legalValues for enum-typed attributes, replacing any value set through
        // RangeInfo.
        customizeValues(descMap);
        if (oldAttr instanceof OpenMBeanAttributeInfo)
        {
            result = new OpenMBeanAttributeInfoSupport(
                    oldAttr.getName(), desc,
                    ((OpenMBeanAttributeInfo)oldAttr).getOpenType(),
                    oldAttr.isReadable(), oldAttr.isWritable(),
                    oldAttr.isIs(), new ImmutableDescriptor(descMap));
        }
        else
        {
            result = new MBeanAttributeInfo(
                    oldAttr.getName(), oldAttr.getType(), desc,
                    oldAttr.isReadable(), oldAttr.isWritable(),
                    oldAttr.isIs(), new ImmutableDescriptor(descMap));
        }

        return result;
    }

    /**
     * Create customized MBeanOperationInfo array copy of the original MBeanOperationInfo array.
     *
     * @param oldOps
     *          original array
     * @return
     *          customized array copy
     */
    private static MBeanOperationInfo[] customizeOperations(MBeanOperationInfo[] oldOps)
    {
        if (oldOps == null)
        {
            return null;
        }
        MBeanOperationInfo[] ops = new MBeanOperationInfo[oldOps.length];
        for (int i = 0; i < oldOps.length; i++)
        {
            ops[i] = customizeOperation(oldOps[i]);
        }
        return ops;
    }

    /**
     * Create customized MBeanOperationInfo from the original MBeanOperationInfo.
     *
     * @param oldOp
     *          original operation info
     * @return
     *          customized operation info
     */
    private static MBeanOperationInfo customizeOperation(MBeanOperationInfo oldOp)
    {
        if (oldOp == null)
        {
            return null;
        }

        MBeanOperationInfo result;
        boolean isOpen = oldOp instanceof OpenMBeanOperationInfo;
        Map<String, Object> descMap = toMap(oldOp);
        String desc = (String)getOverrideField(descMap, ManagementUtil.DESCRIPTION_FIELD,
                oldOp.getDescription());
        // The impact field comes from the int OperationDisplayInfo.impact, so it is held as an
        // Integer. Any other value type under this key fails this cast.
        int impact = (Integer)getOverrideField(descMap, ManagementUtil.IMPACT_FIELD,
                oldOp.getImpact());
        MBeanParameterInfo[] params = customizeParameters(oldOp.getSignature(), isOpen);
        if (isOpen)
        {
            result = new OpenMBeanOperationInfoSupport(
                    oldOp.getName(), desc,
                    (OpenMBeanParameterInfo[])params,
                    ((OpenMBeanOperationInfo)oldOp).getReturnOpenType(),
                    impact, new ImmutableDescriptor(descMap));
        }
        else
        {
            result = new MBeanOperationInfo(
                    oldOp.getName(), desc, params,
                    oldOp.getReturnType(), impact, new ImmutableDescriptor(descMap));
        }

        return result;
    }

    /**
     * Create customized MBeanParameterInfo array copy of the original MBeanParameterInfo array.
     *
     * @param oldParams
     *          original array
     * @param isOpen
     *          <code>true</code> if parameters are open
     * @return
     *          customized array copy
     */
    private static MBeanParameterInfo[] customizeParameters(MBeanParameterInfo[] oldParams,
            boolean isOpen)
    {
        if (oldParams == null)
        {
            return null;
        }
        // Open operations cast this array to OpenMBeanParameterInfo[], so its runtime type must be
        // the open subtype. Storing a non-open parameter in it would throw ArrayStoreException.
        MBeanParameterInfo[] params = isOpen
                ? new OpenMBeanParameterInfoSupport[oldParams.length]
                        : new MBeanParameterInfo[oldParams.length];
        for (int i = 0; i < oldParams.length; i++)
        {
            params[i] = customizeParameter(oldParams[i]);
        }
        return params;
    }

    /**
     * Create customized MBeanParameterInfo from the original MBeanParameterInfo.
     *
     * @param oldParam
     *          original parameter info
     * @return
     *          customized parameter info
     */
    private static MBeanParameterInfo customizeParameter(MBeanParameterInfo oldParam)
    {
        if (oldParam == null)
        {
            return null;
        }

        MBeanParameterInfo result;
        Map<String, Object> descMap = toMap(oldParam);
        // ParameterDisplayInfo.name defaults to an empty string, which trims to null, so an unset
        // name keeps the original parameter name.
        String name = (String)getOverrideField(descMap, ManagementUtil.NAME_FIELD,
                oldParam.getName());
        String desc = (String)getOverrideField(descMap, ManagementUtil.DESCRIPTION_FIELD,
                oldParam.getDescription());
        customizeValues(descMap);
        if (oldParam instanceof OpenMBeanParameterInfo)
        {
            result = new OpenMBeanParameterInfoSupport(
                    name, desc,
                    ((OpenMBeanParameterInfo)oldParam).getOpenType(),
                    new ImmutableDescriptor(descMap));
        }
        else
        {
            result = new MBeanParameterInfo(
                    name, oldParam.getType(), desc, new ImmutableDescriptor(descMap));
        }

        return result;
    }

    /**
     * Set the <code>legalValues</code> field to the enum constant names
     * when <code>originalType</code> is an enum type.
     *
     * @param descMap
     *          descriptor field map
     */
    private static void customizeValues(Map<String, Object> descMap)
    {
        try
        {
            // MXBean descriptors hold the Java type name here, e.g.
            // java.util.List<java.lang.String> for a list-typed element.
            String originalType = (String)descMap.get("originalType");
            if (StringUtil.isBlank(originalType) ||
                    IGNORED_TYPES.contains(originalType) ||
                    isCollectionType(originalType))
            {
                return;
            }

            // Loading initializes the class. A name that cannot be loaded ends in the catch below
            // and leaves the map unchanged.
            Class<?> typeClass = Class.forName(originalType, true,
                            ClassUtil.getContextClassLoader(CustomMBean.class));
            if (typeClass.isEnum())
            {
                Enum<?>[] enumValues =
                    typeClass.asSubclass(Enum.class).getEnumConstants();
                String[] strValues = new String[enumValues.length];
                for (int i = 0; i < enumValues.length; i++)
                {
                    // These are constant names, not toString values; e.g. enum {RED, GREEN} gives
                    // ["RED", "GREEN"]. This replaces any legalValues set through RangeInfo.
                    strValues[i] = enumValues[i].name();
                }
                descMap.put("legalValues", strValues);
            }
        }
        catch (Throwable e)
        {
            // ignore, ClassNotFoundException is expected
        }
    }

    private static boolean isCollectionType(String type)
    {
        boolean result = false;
        for (String colType : COLLECTION_TYPES)
        {
            // A prefix match, so parameterized names such as java.util.Set<java.lang.Integer>
            // count as collections.
            if (type.startsWith(colType))
            {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Convert descriptor fields to modifiable map.
     *
     * @param descRead
     *          readable descriptor object
     * @return
     *          map with modifiable entries
     */
    private static Map<String, Object> toMap(DescriptorRead descRead)
    {
        return toMap(descRead != null ? descRead.getDescriptor() : null);
    }

    /**
     * Convert descriptor to modifiable field map.
     *
     * @param desc
     *          descriptor object
     * @return
     *          map with modifiable entries
     */
    private static Map<String, Object> toMap(Descriptor desc)
    {
        // This is a fresh map that callers may remove from and add to. A null descriptor gives an
        // empty map.
        Map<String, Object> map = new HashMap<String, Object>();
        if (desc != null)
        {
            for (String fieldName : desc.getFieldNames())
            {
                map.put(fieldName, desc.getFieldValue(fieldName));
            }
        }

        return map;
    }

    /**
     * Custom MBean factory used when registering JMX services.
     * Specified as part of {@link ManagementUtil#registerService} methods
     */
    public interface Factory
    {
        CustomMBean newMBean(Object impl, Class<?> iface);
    }

}
