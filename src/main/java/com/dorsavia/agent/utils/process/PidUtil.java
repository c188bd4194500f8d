/*
 * Finds the OS process id of a java.lang.Process, choosing one lookup strategy once per JVM and
 * caching it. On runtimes whose java.version does not start with 1.8, it calls Process.pid() by
 * reflection. On 1.8 it reads a private field of the Process implementation: the pid field off
 * Windows, or on Windows the native handle, which Kernel32 turns into a pid. Any failure makes
 * getPid return -1.
 */
package com.dorsavia.agent.utils.process;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public abstract class PidUtil {

    private static final Log log = Logging.get(PidUtil.class);

    private static PidImpl pidImpl;

    public static int getPid(Process ps) {
        try {
            return getPidImpl().getPid(ps);
        } catch (Exception e) {
            return -1;
        }
    }

    public static boolean isSuccess(int returnStatus) {
        // Uses KillUtil's KillImpl, so exit codes are judged by the same OS rule as the kill
        // commands.
        return KillUtil.getKillImpl().isSuccess(returnStatus);
    }

    private static synchronized PidImpl getPidImpl() {
        if (pidImpl == null) {
            pidImpl = initPidImpl();
        }
        return pidImpl;
    }

    private static PidImpl initPidImpl() {
        String jvmVersion = System.getProperty("java.version");
        // For example 11.0.2 or 17 takes the reflective path and 1.8.0_292 the field path.
        if (!jvmVersion.startsWith("1.8")) {
            return new JDK9PidImpl();
        } else {
            String osName = System.getProperty("os.name");
            if (osName.startsWith("Windows")) {
                return new PidUtil.WindowsImpl();
            } else {
                return new PidUtil.LinuxImpl();
            }
        }
    }

    interface PidImpl {

        int getPid(Process ps) throws Exception;
    }

    static class JDK9PidImpl implements PidImpl {

        private final Method pidMethod;

        public JDK9PidImpl()  {
            try {
                pidMethod = Process.class.getMethod("pid");
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public int getPid(Process ps) throws Exception {
            // pid() returns a long; intValue keeps only its low 32 bits.
            return ((Number) pidMethod.invoke(ps)).intValue();
        }
    }


    abstract static class PlatformSpecificImpl implements PidImpl {

        protected Field pidField;
    }

    static class LinuxImpl extends PlatformSpecificImpl {

        private void initIfNeeded(Process ps) throws Exception {
            if (pidField == null) {
                // The field is looked up on the first Process's runtime class and cached, then
                // reused for every later Process.
                pidField = ps.getClass().getDeclaredField("pid");
                pidField.setAccessible(true);
            }
        }

        @Override
        public synchronized int getPid(Process ps) throws Exception {
            initIfNeeded(ps);
            return (int) pidField.get(ps);
        }
    }

    static class WindowsImpl extends PlatformSpecificImpl {

        private Kernel32 kernel;
        private WinNT.HANDLE handle;

        static {
            // Calling a static method of Native makes that class load and initialize when
            // WindowsImpl is first initialized; the returned value is discarded.
            Native.getDefaultStringEncoding();
        }

        @Override
        public synchronized int getPid(Process ps) throws Exception {
            initIfNeeded(ps);
            long h = pidField.getLong(ps);
            // The one HANDLE object is repointed on every call; getPid is synchronized so calls do not overlap.
            handle.setPointer(Pointer.createConstant(h));
            return kernel.GetProcessId(handle);
        }

        private void initIfNeeded(Process ps) throws Exception {
            if (pidField == null) {
                pidField = ps.getClass().getDeclaredField("handle");
                pidField.setAccessible(true);
                kernel = Kernel32.INSTANCE;
                handle = new WinNT.HANDLE();
            }
        }
    }
}
