package com.elsatia.util;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.DomainCombiner;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PermissionUtil {
    private static final Logger LOG = LogUtil.getLogger(PermissionUtil.class);

    private PermissionUtil() {
        // util
    }

    /**
     * Constructs a new {@link AccessControlContext} with permissions that enhance the current permissions of an
     * existing {@link AccessControlContext}.
     *
     * This method calls {@link AccessController#getContext()} and
     * {@link AccessController#doPrivileged(PrivilegedAction, AccessControlContext)}
     * to create the new context.
     *
     * @param acc
     *         the context to enhance.
     * @param perms
     *         the permissions to enhance with. A null or empty value simply
     *         returns <code>acc</code>.
     *
     * @throws java.security.AccessControlException
     *         if the caller is not granted one of the permissions.
     */
    public static AccessControlContext enhanceContext(
            final AccessControlContext acc, List<? extends Permission> perms) {

        // No permission check is made on this path.
        if (perms == null || perms.isEmpty()) {
            return acc;
        }

        // The list is copied so changes to the caller's list after the checks cannot alter what
        // Enhancer adds, since Enhancer keeps the list without copying.
        perms = new ArrayList<Permission>(perms);

        // If any permission is denied to the caller, this throws an exception
        // and prevents us from creating this context
        AccessControlContext curAcc = AccessController.getContext();
        // Every permission must already be held by the caller, and one failure aborts before any
        // context is built.
        for (Permission perm : perms) {
            // throws AccessControlException if the Permission is not permitted
            curAcc.checkPermission(perm);
        }

        final Enhancer e = new Enhancer(perms);

        // Calling getContext inside doPrivileged with a context carrying the Enhancer combiner
        // makes the runtime call combine, so the returned context holds the enhanced domains.
        AccessControlContext enhancedAcc = AccessController.doPrivileged(
                new PrivilegedAction<AccessControlContext>() {
                    @Override
                    public AccessControlContext run() {
                        return AccessController.getContext();
                    }
                }, new AccessControlContext(acc, e));

        // Drops the combiner from the context
        return new AccessControlContext(enhancedAcc, null);
    }

    /**
     * Dumps the permissions assigned to the protection domains to the log,
     * including the permissions in <code>acc</code>.
     *
     * @param acc
     *            the context with the permissions.
     */
    public static void dumpPermissions(final AccessControlContext acc) {
        // Nothing is computed unless FINE is enabled.
        if (LOG.isLoggable(Level.FINE)) {
            final Printer p = new Printer(acc);

            // This uses the same approach: the call exists only so combine hands the assigned
            // domains to the Printer.
            AccessController.doPrivileged(new PrivilegedAction<Void>() {
                @Override
                public Void run() {
                    AccessController.getContext();
                    return null;
                }
            }, new AccessControlContext(acc, p));

            String msg = AccessController
                    .doPrivileged(new PrivilegedAction<String>() {
                        @Override
                        public String run() {
                            return p.toString();
                        }
                    });

            LOG.fine(msg);
        }
    }

    private static final class Printer implements DomainCombiner {
        private final AccessControlContext _acc;

        private ProtectionDomain[] _assignedDomains;

        private Printer(AccessControlContext acc) {
            _acc = acc;
        }

        @Override
        public ProtectionDomain[] combine(
                ProtectionDomain[] currentDomains,
                ProtectionDomain[] assignedDomains) {

            _assignedDomains = assignedDomains;

            return assignedDomains;
        }

        @Override
        public String toString() {
            Formatter fmt = new Formatter();
            fmt.format("Permissions for %s%n", _acc);

            // null when the context has no assigned domains, or combine was never called
            if (_assignedDomains != null) {
                for (ProtectionDomain pd : _assignedDomains) {
                    PermissionCollection pc = pd.getPermissions();
                    fmt.format("%s: %s%n", pd, pc);
                }
            }

            return fmt.toString();
        }
    }

    /**
     * Enhances the assigned protection domains by adding the configured permissions.
     */
    private static final class Enhancer implements DomainCombiner {

        /**
         * Creates a new {@link PermissionUtil.Enhancer}.
         *
         * @param perms
         *            the list of permissions to use when enhancing the context.
         *            There is no defensive copy of this list.
         */
        private Enhancer(List<? extends Permission> perms) {
            _perms = perms;
        }

        /**
         * The permissions to enhance.
         */
        private final List<? extends Permission> _perms;

        /**
         * {@inheritDoc}
         */
        @Override
        public ProtectionDomain[] combine(
                ProtectionDomain[] currentDomains,
                ProtectionDomain[] assignedDomains) {

            // Null assigned domains pass through unchanged.
            if (assignedDomains == null) {
                return null;
            }

            ProtectionDomain[] enhancedDomains = new ProtectionDomain[assignedDomains.length];

            for (int i = 0; i < assignedDomains.length; i++) {
                ProtectionDomain assigned = assignedDomains[i];

                PermissionCollection pc = getPermissions(assigned);

                // Run the check to see if we need to modify the set of
                // Permissions.
                boolean needsUpdate = false;
                // A domain is rebuilt only if it lacks at least one permission. Domains that
                // already imply all of them are reused as-is.
                for (Permission p : _perms) {
                    if (!pc.implies(p)) {
                        needsUpdate = true;
                        break;
                    }
                }

                ProtectionDomain enhanced = assigned;

                if (needsUpdate) {
                    // A new collection is filled rather than adding to pc, so the original domain
                    // is not changed.
                    PermissionCollection epc = new Permissions();

                    for (Enumeration<Permission> e = pc.elements(); e.hasMoreElements();) {
                        epc.add(e.nextElement());
                    }

                    for (Permission p : _perms) {
                        epc.add(p);
                    }

                    // Besides epc, the four-argument constructor also consults the installed
                    // policy when permissions are checked.
                    enhanced = new ProtectionDomain(
                            assigned.getCodeSource(),
                            epc,
                            assigned.getClassLoader(),
                            assigned.getPrincipals());
                }

                enhancedDomains[i] = enhanced;

            }

            return enhancedDomains;
        }

        private PermissionCollection getPermissions(ProtectionDomain pd) {
            // always get the current permissions in case something was added
            PermissionCollection pc = pd.getPermissions();

            // A domain with no permissions gets an empty collection, so it implies nothing and
            // receives every added permission.
            return (pc != null) ? pc : new Permissions();
        }
    }
}
