package com.elsatia.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps one canonical instance per equal value while holding it only weakly, so an instance can be
 * collected once no caller refers to it.
 */
public final class InternedObjectManager<T>
{
    /** Live object managers, for garbage collection */
    private static final List<WeakReference<InternedObjectManager<?>>> LIVE_MANAGERS =
        new CopyOnWriteArrayList<WeakReference<InternedObjectManager<?>>>();

    /** Cleaner thread tuning parameters */
    private static final long NO_CLEANER_DELAY = 0;
    private static final long FAST_CLEANER_DELAY = 5000;
    private static final long SLOW_CLEANER_DELAY = 30000;
    private static final int MAX_CLEANER_ENTRIES = 100;

    /** Map of canonical references to weak references */
    private final ConcurrentMap<WeakObjReference<T>, WeakObjReference<T>> _referenceMap =
        new ConcurrentHashMap<WeakObjReference<T>, WeakObjReference<T>>();

    /** Reference queue for stale object cleanup */
    private final ReferenceQueue<T> _queue = new ReferenceQueue<T>();

    static {
        // A single cleaner thread serves every instance in the class loader.
        startCleaner();
    }

    public InternedObjectManager()
    {
        // Registered weakly so that the cleaner does not keep this manager alive.
        LIVE_MANAGERS.add(new WeakReference<InternedObjectManager<?>>(this));
    }

    /** Interns the object */
    public T intern(T t)
    {
        // Clearing stale keys here as well keeps the map from growing between cleaner runs.
        expungeStaleEntries();
        if (t == null) {
            return null;
        }

        // The strong probe avoids allocating a queued weak reference just for lookup. Equality
        // compares referents across both wrapper kinds.
        WeakObjReference<T> reference = _referenceMap.get(new StrongObjReference<T>(t));
        T referent = null;
        if (reference != null) {
            referent = reference.get();
            if (referent != null) {
                return referent;
            }
        }

        WeakObjReference<T> newReference = new WeakObjReference<T>(t, _queue);
        // A matching entry can be cleared between putIfAbsent and get. The loop retries until it
        // inserts the new reference or finds a live referent.
        for (;; referent = reference.get()) {
            reference = _referenceMap.putIfAbsent(newReference, newReference);
            if (reference == null) {
                // newly inserted - return the given t
                return t;
            }

            // check strength of existing reference
            referent = reference.get();
            if (referent != null) {
                break;
            }
        }

        return referent;
    }

    /** Expunges the stale entries in the queue */
    public void expungeStaleEntries()
    {
        expungeStaleEntries(Integer.MAX_VALUE);
    }

    /** Expunges stale entries in the queue, up to the given maximum */
    private int expungeStaleEntries(int maxCount)
    {
        Reference<? extends T> ref;
        int count = 0;
        // poll never blocks. maxCount caps the work done per call, so one manager cannot starve
        // the others.
        for (; (count < maxCount) && ((ref = _queue.poll()) != null); ++count) {
            // A cleared reference is found through its cached hash and matched by identity,
            // because its referent is now null.
            _referenceMap.remove(ref);
        }
        return count;
    }

    /** Returns the objects currently used by this manager */
    List<? extends Reference<T>> getObjects()
    {
        return new ArrayList<Reference<T>>(_referenceMap.keySet());
    }

    /** Returns the number of objects currently held by this manager */
    int size()
    {
        return _referenceMap.size();
    }

    /** Expunges all stale entries from all live instances, up to the max per instance */
    private static int expungeAllStaleEntries()
    {
        int total = 0;
        for (WeakReference<InternedObjectManager<?>> ref : LIVE_MANAGERS) {
            InternedObjectManager<?> iom = ref.get();
            if (iom == null) {
                // instance has been garbage collected
                LIVE_MANAGERS.remove(ref);
                continue;
            }

            total += iom.expungeStaleEntries(MAX_CLEANER_ENTRIES);
        }
        return total;
    }

    /** Starts the stale object cleanup thread for all instances */
    private static void startCleaner()
    {
        Thread t = new Thread(new Runnable() {

            public void run()
            {
                while (true) {
                    // find stale objects and clean the queue
                    int expunged = expungeAllStaleEntries();

                    // determine sleep time before next cleanup
                    long nextDelay = NO_CLEANER_DELAY;
                    if (expunged > 0) {
                        // recently expunged objects - go back to sleep "quickly"
                        nextDelay = (expunged >= MAX_CLEANER_ENTRIES) ? NO_CLEANER_DELAY : FAST_CLEANER_DELAY;
                    }
                    else {
                        // nothing queued - wait longer to check again
                        nextDelay = SLOW_CLEANER_DELAY;
                    }

                    try {
                        Thread.sleep(nextDelay);
                    }
                    catch (InterruptedException e) {
                        // interruption - wake up and do some cleaning
                    }
                }
            }
        }, "InternedObjectManager.Cleaner");
        // As a daemon it never keeps the JVM alive. Minimum priority keeps cleanup from competing
        // with real work.
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /** Common interface for the canonical object map keys and lookup references */
    private interface ObjReference<T>
    {
        T get();
    }

    /** Strong reference, for lookups */
    private static final class StrongObjReference<T> implements ObjReference<T>
    {
        private final T _obj;

        private StrongObjReference(T obj)
        {
            _obj = obj;
        }

        public T get()
        {
            return _obj;
        }

        public int hashCode()
        {
            // Never built with null, because intern returns early on null.
            return _obj.hashCode();
        }

        public boolean equals(Object o)
        {
            return (this == o) || ((o instanceof ObjReference) && ObjectUtil.equals(_obj,
                ((ObjReference<?>)o).get()));
        }
    }

    /** Weak reference, for insertions */
    private static final class WeakObjReference<T> extends WeakReference<T> implements ObjReference<T>
    {
        private final int _hash;

        private WeakObjReference(T obj, ReferenceQueue<? super T> q)
        {
            super(obj, q);
            // The hash is cached because the referent may be cleared later, and a map key's hash
            // must not change.
            _hash = obj.hashCode();
        }

        public int hashCode()
        {
            return _hash;
        }

        public boolean equals(Object o)
        {
            // Once cleared, get() is null, so the key no longer equals live probes.
            return (this == o) || ((o instanceof ObjReference) && ObjectUtil.equals(get(),
                ((ObjReference<?>)o).get()));
        }
    }
}
