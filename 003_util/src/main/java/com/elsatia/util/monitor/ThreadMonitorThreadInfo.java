/*
 * Formats one thread's ThreadInfo as text close to the JDK dump format, without its frame limit.
 * threadInfoToString writes a header, then walks the frames from the top, putting the awaited lock
 * under the first frame and each locked monitor under the frame that took it. It ends with the
 * ownable synchronizers. Only what the ThreadInfo holds is written, so monitors and synchronizers
 * appear only if they were captured with it.
 */
package com.elsatia.util.monitor;

import java.lang.management.LockInfo;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;

/**
 * Renders a {@link ThreadInfo} for the enhanced thread dump. Unlike {@link ThreadInfo#toString()}, which stops after a
 * few frames, every frame the ThreadInfo holds is written.
 */
public final class ThreadMonitorThreadInfo
{
    private ThreadMonitorThreadInfo()
    {
    }

    /**
     * Appends the thread's header line, its stack with the monitors locked at each frame, and the ownable
     * synchronizers it holds. Each line, including the last, ends with a line break.
     *
     * @param buf
     *            The (non-<code>null</code>) buffer to append to.
     * @param info
     *            The (non-<code>null</code>) thread information.
     */
    public static void threadInfoToString(StringBuilder buf, ThreadInfo info)
    {
        // Gives a header such as "worker" Id=12 BLOCKED on java.lang.Object@abc owned by "main"
        // Id=1, with the lock and owner parts only when set.
        buf.append('"').append(info.getThreadName()).append("\" Id=").append(info.getThreadId()).append(' ')
                .append(info.getThreadState());
        if (info.getLockName() != null)
        {
            buf.append(" on ").append(info.getLockName());
        }
        if (info.getLockOwnerName() != null)
        {
            buf.append(" owned by \"").append(info.getLockOwnerName()).append("\" Id=").append(info.getLockOwnerId());
        }
        if (info.isSuspended())
        {
            buf.append(" (suspended)");
        }
        if (info.isInNative())
        {
            buf.append(" (in native)");
        }
        buf.append('\n');

        StackTraceElement[] stack = info.getStackTrace();
        MonitorInfo[] monitors = info.getLockedMonitors();
        for (int i = 0; i < stack.length; i++)
        {
            buf.append("\tat ").append(stack[i]).append('\n');
            // The lock the thread waits for belongs to the top frame.
            if (i == 0 && info.getLockInfo() != null)
            {
                // States other than these three get no line for the awaited lock, even when lock
                // info is present.
                switch (info.getThreadState())
                {
                case BLOCKED:
                    buf.append("\t-  blocked on ").append(info.getLockInfo()).append('\n');
                    break;
                case WAITING:
                case TIMED_WAITING:
                    buf.append("\t-  waiting on ").append(info.getLockInfo()).append('\n');
                    break;
                default:
                    break;
                }
            }
            for (MonitorInfo mi : monitors)
            {
                // getLockedStackDepth is the index of the frame that locked the monitor, so
                // matching it against i puts the line under that frame; the monitors array is
                // scanned once per frame.
                if (mi.getLockedStackDepth() == i)
                {
                    buf.append("\t-  locked ").append(mi).append('\n');
                }
            }
        }

        LockInfo[] synchronizers = info.getLockedSynchronizers();
        // Nothing is written when the thread holds none, which includes synchronizers that were
        // not captured.
        if (synchronizers.length > 0)
        {
            buf.append("\n\tNumber of locked synchronizers = ").append(synchronizers.length).append('\n');
            for (LockInfo li : synchronizers)
            {
                buf.append("\t- ").append(li).append('\n');
            }
        }
    }
}
