/*
 * Hands one username, password and client string from a caller to a host application's login
 * routine, reaching every host class by reflection. offer checks and stores the payload under the
 * class lock, then starts a daemon thread that runs runOnce. runOnce waits, polls a service
 * locator until a person service appears or the payload expires, and does nothing further if a
 * user is already logged in. Otherwise it takes the payload and calls doLogin. Each outcome passes
 * through report, which stores the code for getResultCode, prints it and forwards it to the native
 * hook.
 */
package com.mimevex.cheerpj;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * One-shot credential hand-off.
 *
 * Obtains the PersonService from ServiceLocator, checks the current
 * MesContext user, and invokes MesContext.doLogin with the pending payload.
 * It accepts a single in-memory payload and reports an integer result code
 * through nativeReport(int).
 */
public final class WorkplaceCredentialBridge {
    /**
     * The deadline is fixed once in offer, and both the polling loop and the final check under the
     * lock compare against it, so a service that has not appeared within two minutes yields code
     * 4.
     */
    private static final long TTL_MILLIS = 120_000L;
    private static final int RETRY_DELAY = 400;
    /**
     * Held as a char array so it can be overwritten with zeros before the reference is dropped.
     */
    private static char[] pending;
    private static String username;
    private static String client;
    private static long expires;
    /**
     * Set by the first accepted offer and never reset, so at most one call to offer per loaded
     * class returns 1.
     */
    private static boolean armed;
    /**
     * Written by the worker thread in report without the lock, so volatile makes the write visible
     * to getResultCode; it reads 0 until the first report.
     */
    private static volatile int result;

    private WorkplaceCredentialBridge() {}

    private static native void nativeReport(int resultCode);

    // Result codes: 1 login accepted, 2 login rejected, 3 a user is already logged in,
    // 4 service unavailable or payload expired, 5 error or interruption.
    private static void report(int result) {
        WorkplaceCredentialBridge.result = result;
        System.out.println("[MimeVex/WorkplaceAuth] RESULT_CODE=" + result);
        // Any Throwable from the native call is swallowed, so a failing hook cannot abort the
        // worker after the code is stored.
        try { nativeReport(result); } catch (Throwable ignored) {}
    }

    /**
     * Arms exactly one pending payload. Returns 1 if accepted, 0 otherwise.
     */
    public static synchronized int offer(String username, String password, String client) {
        // For example, a 1025-character password, an empty client or a name containing the NUL
        // character returns 0 and arms nothing.
        if (armed || pending != null || !valid(username, 120) || !valid(password, 1024) || !valid(client, 120)) return 0;
        WorkplaceCredentialBridge.username = username;
        pending = password.toCharArray();
        WorkplaceCredentialBridge.client = client;
        expires = System.currentTimeMillis() + TTL_MILLIS;
        armed = true;
        Thread thread = new Thread(WorkplaceCredentialBridge::runOnce, "hmi-workplace-auth-handoff");
        thread.setDaemon(true);
        thread.start();
        return 1;
    }

    public static synchronized int getResultCode() { return result; }

    private static boolean valid(String value, int maxLength) {
        return value != null && !value.isEmpty() && value.length() <= maxLength && value.indexOf(0) < 0;
    }

    private static void clearPending() {
        if (pending != null) Arrays.fill(pending, '\0');
        pending = null;
        username = null;
        client = null;
        expires = 0L;
    }

    private static void runOnce() {
        // If interrupted during the fixed 1.2 second start delay, the payload is wiped and code 5
        // is reported before any host class is loaded.
        try { Thread.sleep(1200); } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            synchronized (WorkplaceCredentialBridge.class) { clearPending(); }
            report(5);
            return;
        }

        try {
            ClassLoader classLoader = WorkplaceCredentialBridge.class.getClassLoader();
            Class<?> locator = Class.forName("com.itac.artes.ihas.ServiceLocator", true, classLoader);
            Class<?> personServiceClass = Class.forName("com.itac.mes.admin.domain.PersonService", false, classLoader);
            Method getService = locator.getMethod("getService", Class.class);
            Object personService = null;
            while (System.currentTimeMillis() < expires) {
                // An exception from getService counts the same as a null service, and the loop
                // retries every 400 ms until the deadline.
                try { personService = getService.invoke(null, personServiceClass); } catch (Exception ignored) {}
                if (personService != null) break;
                Thread.sleep(RETRY_DELAY);
            }
            if (personService == null) { report(4); return; }

            Class<?> mesContextClass = Class.forName("com.itac.mes.gui.MesContext", true, classLoader);
            Object mesContext = mesContextClass.getMethod("instance").invoke(null);
            Object currentUser = mesContextClass.getMethod("getUser").invoke(mesContext);
            // An existing session is left as is, and no login is attempted.
            if (currentUser != null) { report(3); return; }

            Class<?> passwordClass = Class.forName("com.itac.util.text.Password", true, classLoader);
            Class<?> encryptionClass = Class.forName("com.itac.util.text.Password$Encryption", true, classLoader);
            @SuppressWarnings({"rawtypes", "unchecked"})
            Enum none = Enum.valueOf((Class<? extends Enum>) encryptionClass, "NONE");
            Constructor<?> passwordCtor = passwordClass.getConstructor(encryptionClass, String.class);

            String u;
            String c;
            char[] p;
            synchronized (WorkplaceCredentialBridge.class) {
                // The payload is checked again here because time has passed while the host classes
                // were being resolved.
                if (pending == null || System.currentTimeMillis() >= expires) { report(4); return; }
                u = username;
                c = client;
                p = pending;
                // Nulling the fields hands the array to this method, so the finally below zeroes
                // it, and clearPending later finds nothing left to wipe.
                pending = null;
                username = null;
                client = null;
            }

            try {
                Object password = passwordCtor.newInstance(none, new String(p));
                Object ok = mesContextClass.getMethod("doLogin", String.class, passwordClass, String.class)
                        .invoke(mesContext, u, password, c);
                // Boolean.TRUE.equals maps a null or non-Boolean return from doLogin to code 2.
                report(Boolean.TRUE.equals(ok) ? 1 : 2);
            } finally {
                Arrays.fill(p, '\0');
            }
        } catch (Throwable t) {
            // Catches missing classes, reflection failures and an interrupt during the polling
            // sleep, and reports each of them as 5.
            report(5);
        } finally {
            // Runs on every exit path, including the early returns for codes 3 and 4, so any
            // payload still held is zeroed and expires resets to 0.
            synchronized (WorkplaceCredentialBridge.class) { clearPending(); }
        }
    }
}
