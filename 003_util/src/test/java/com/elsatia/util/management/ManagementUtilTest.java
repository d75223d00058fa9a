/*
 * Tests ManagementUtil and ServiceRegistry against the MBean server ManagementUtil returns:
 * registering services under JMX object names, reaching them through JMX calls, the descriptions
 * from the display annotations, registry rules on names and duplicates, failures that are logged
 * instead of thrown, and the top-N list. Every object name lies in one test domain, and
 * unregister() runs after each test to remove every name in it, so no test sees another's MBeans.
 */
package com.elsatia.util.management;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.MXBean;
import javax.management.ObjectName;
import javax.management.openmbean.OpenMBeanAttributeInfo;

import org.junit.After;
import org.junit.Test;

public class ManagementUtilTest
{
    /**
     * The domain under which every test name is built, matched as a whole by the pattern DOMAIN +
     * ":*".
     */
    private static final String DOMAIN = "elsatiaTest";
    private static final String REGISTRY_NAME = DOMAIN + ":type=Registry";
    private static final String DEMO_NAME = DOMAIN + ":type=Demo";

    /**
     * The enum attribute shows up with FAST and SAFE as its legal values.
     */
    public enum Mode
    {
        FAST, SAFE
    }

    /**
     * Returned as a composite value, which the dotted path "Info.tags.length" walks into.
     */
    public static class Info
    {
        public String[] getTags()
        {
            return new String[] { "a", "b", "c" };
        }
    }

    /**
     * The DisplayInfo annotations here and on the members must come back as descriptions in the
     * MBean info.
     */
    @MXBean
    @DisplayInfo("A demo service")
    public interface DemoMXBean extends ServiceMXBean
    {
        @DisplayInfo("The current mode")
        Mode getMode();

        Info getInfo();

        @OperationDisplayInfo(value = "Echoes a word", impact = MBeanOperationInfo.INFO)
        String echo(@ParameterDisplayInfo(value = "The word", name = "word") String word);
    }

    /**
     * stop always throws, which lets testFailuresAreContained check that stopService absorbs the
     * failure.
     */
    public static class Demo implements Service, DemoMXBean
    {
        private final String _name;

        public Demo(String name)
        {
            _name = name;
        }

        /**
         * The name returned here has to match the factory's service name; testRegistryRules builds
         * a case where it doesn't.
         */
        public String getName()
        {
            return _name;
        }

        public void stop()
        {
            throw new IllegalStateException("cannot stop " + _name);
        }

        public Mode getMode()
        {
            return Mode.SAFE;
        }

        public Info getInfo()
        {
            return new Info();
        }

        public String echo(String word)
        {
            return word;
        }
    }

    /** Registers every service it holds with the MBean server. */
    private static final class Registry extends ServiceRegistry
    {
        private Registry()
        {
            super("test");
        }

        /**
         * The registry instance serves as its own lock object.
         */
        @Override
        protected Object getLock()
        {
            return this;
        }

        /**
         * required is true, so a service the registry cannot register with JMX makes this call
         * throw.
         */
        @Override
        protected void registerManagementService(String serviceName, Service service)
        {
            ManagementUtil.registerService(serviceName, service, true);
        }
    }

    /**
     * Counts creations so a test can prove the registry creates only one service per name.
     */
    private static final class DemoFactory implements ServiceRegistry.Factory
    {
        private final String _name;
        private final AtomicInteger _created = new AtomicInteger();

        private DemoFactory(String name)
        {
            _name = name;
        }

        /**
         * Always DEMO_NAME; the Demo it creates carries _name, which can differ.
         */
        public String getServiceName()
        {
            return DEMO_NAME;
        }

        /**
         * The context is ignored; each call counts one creation and returns a new Demo.
         */
        public Service create(Object context)
        {
            _created.incrementAndGet();
            return new Demo(_name);
        }
    }

    /**
     * Runs after every test, even a failed one, so registrations never leak into the next test.
     */
    @After
    public void unregister()
    {
        ManagementUtil.unregisterServices(DOMAIN + ":*");
    }

    @Test
    public void testRegistryServicesAreManagedThroughJmx() throws Throwable
    {
        Registry registry = new Registry();
        // The registry is registered too, which exposes its ServiceNames attribute and get
        // operation over JMX.
        ManagementUtil.registerService(REGISTRY_NAME, registry, true);
        // The registry creates the Demo through the factory and registers it under DEMO_NAME.
        Service demo = registry.get(new DemoFactory(DEMO_NAME), null);

        MBeanServer server = ManagementUtil.getMBeanServer();
        ObjectName registryName = new ObjectName(REGISTRY_NAME);
        ObjectName demoName = new ObjectName(DEMO_NAME);
        assertArrayEquals(new String[] { DEMO_NAME }, (String[]) server.getAttribute(registryName, "ServiceNames"));
        // Called over JMX, get returns the service's ObjectName, not the service object.
        assertEquals(demoName, server.invoke(registryName, "get", new Object[] { DEMO_NAME },
                new String[] { String.class.getName() }));
        assertSame(demo, registry.get(DEMO_NAME));
        assertEquals("hi", server.invoke(demoName, "echo", new Object[] { "hi" }, new String[] { String.class.getName() }));

        // the display annotations reach the MBean info
        MBeanInfo info = server.getMBeanInfo(demoName);
        assertEquals("A demo service", info.getDescription());
        // MXBean attributes carry open-type info, which is where the enum's legal values appear.
        OpenMBeanAttributeInfo mode = (OpenMBeanAttributeInfo) Arrays.stream(info.getAttributes())
                .filter(a -> a.getName().equals("Mode")).findFirst().get();
        assertEquals("The current mode", mode.getDescription());
        assertEquals(new HashSet<Object>(Arrays.asList("FAST", "SAFE")), mode.getLegalValues());
        MBeanOperationInfo echo = Arrays.stream(info.getOperations()).filter(o -> o.getName().equals("echo")).findFirst().get();
        assertEquals("Echoes a word", echo.getDescription());
        assertEquals(MBeanOperationInfo.INFO, echo.getImpact());
        assertEquals("word", echo.getSignature()[0].getName());
        assertEquals("The word", echo.getSignature()[0].getDescription());

        // dotted names walk into composite values and arrays
        assertEquals(3, ManagementUtil.createGetter(DEMO_NAME, "Info.tags.length").get());
        assertEquals("SAFE", ManagementUtil.createGetter(DEMO_NAME, "Mode").get());
    }

    @Test
    public void testRegistryRules()
    {
        Registry registry = new Registry();
        DemoFactory factory = new DemoFactory(DEMO_NAME);
        Service demo = registry.get(factory, null);
        // A second get with the same factory returns the same instance, and the factory count
        // stays at 1.
        assertSame(demo, registry.get(factory, null));
        assertEquals(1, factory._created.get());
        try
        {
            // Registering another service under a name already in use fails.
            registry.register(new Demo(DEMO_NAME));
            fail("registered a second service under one name");
        }
        catch (IllegalStateException expected)
        {
        }
        // A different instance with the same name is not removed; only the registered one is.
        assertFalse(registry.unregister(new Demo(DEMO_NAME)));
        assertTrue(registry.unregister(demo));
        assertTrue(registry.getServiceNames().isEmpty());

        try
        {
            // This factory names the service type=Other, but the Demo it creates is named
            // DEMO_NAME, and the registry rejects the mismatch.
            registry.get(new DemoFactory(DOMAIN + ":type=Other"), null);
            fail("registered a service under another name than its own");
        }
        catch (IllegalStateException expected)
        {
        }
        // The rejected service leaves nothing registered under DEMO_NAME.
        assertNull(registry.get(DEMO_NAME));
    }

    @Test
    public void testFailuresAreContained() throws Exception
    {
        // not required: logged only
        ManagementUtil.registerService("no object name", new Demo("x"));
        try
        {
            // With required set, a malformed object name raises IllegalStateException.
            ManagementUtil.registerService("no object name", new Demo("x"), true);
            fail("required service registered under a malformed name");
        }
        catch (IllegalStateException expected)
        {
        }
        ManagementUtil.registerService(DEMO_NAME, new Demo(DEMO_NAME), true);
        // A second registration under a name already taken does not throw when the service is not
        // required.
        ManagementUtil.registerService(DEMO_NAME, new Demo(DEMO_NAME));
        // stopService does not pass on the exception from Demo.stop, and it accepts null.
        ManagementUtil.stopService(new Demo(DEMO_NAME));
        ManagementUtil.stopService(null);

        ManagementUtil.unregisterServices(DOMAIN + ":*");
        assertFalse(ManagementUtil.getMBeanServer().isRegistered(new ObjectName(DEMO_NAME)));
    }

    @Test
    public void testTopNListKeepsTheBestItems()
    {
        // With natural order and capacity 3, the list keeps the three smallest values seen.
        List<Integer> top = ManagementUtil.createTopNList(Comparator.<Integer>naturalOrder(), 3);
        // After 5, 1, 9 and 7 the list holds 1, 5, 7; 9 is dropped, yet addAll still returns true.
        assertTrue(top.addAll(Arrays.asList(5, 1, 9, 7)));
        // Adding 5 again returns false and leaves the list at 1, 5, 7.
        assertFalse(top.add(5));
        // 10 is larger than the current largest, 7, so it is refused.
        assertFalse(top.add(10));
        assertEquals(Arrays.asList(1, 5, 7), top);
        try
        {
            // Positional inserts would bypass the ordering, so they are unsupported.
            top.add(0, 0);
            fail("inserted out of order");
        }
        catch (UnsupportedOperationException expected)
        {
        }
    }
}
