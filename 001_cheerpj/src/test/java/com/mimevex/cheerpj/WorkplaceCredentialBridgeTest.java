/*
 * Drives the credential bridge only through reflection on a freshly defined class: each case calls
 * its static offer(user, password, client), then polls getResultCode until it stops returning 0.
 * ServiceLocator, PersonService and MesContext come from the parent loader, so the login state
 * checked with MesContext.instance().getUser() is the same one the bridge acts on. setUp registers
 * a new person list and logs nobody in before every case, so no case inherits a session. As
 * asserted here, offer returns 1 when it takes the offer and 0 when it refuses it. Results are 1
 * for a login, 2 for a rejected one and 3 when a user is already logged in.
 */
package com.mimevex.cheerpj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Before;
import org.junit.Test;

import com.itac.artes.ihas.ServiceLocator;
import com.itac.mes.admin.domain.PersonService;
import com.itac.mes.gui.MesContext;
import com.itac.util.text.Password;

/**
 * Runs the hand-off against the Workplace stand-in. The bridge takes one offer per class load, so
 * each case loads the bridge class afresh while the stand-in stays shared.
 */
public class WorkplaceCredentialBridgeTest {
    private static final String BRIDGE = "com.mimevex.cheerpj.WorkplaceCredentialBridge";

    @Before
    public void setUp() {
        PersonService persons = new PersonService();
        persons.addPerson("alice", "secret");
        // Registering under the same type replaces the previous case's PersonService, so only
        // "alice" with "secret" is known.
        ServiceLocator.register(PersonService.class, persons);
        // A failed login leaves nobody logged in.
        MesContext.instance().doLogin(null, null, null);
    }

    @Test
    public void knownPersonIsLoggedIn() throws Exception {
        Class<?> bridge = freshBridge();
        // Taking the offer only starts the hand-off, so the outcome is polled separately.
        assertEquals(1, offer(bridge, "alice", "secret", "web"));
        assertEquals(1, awaitResult(bridge));
        assertEquals("alice", MesContext.instance().getUser());
    }

    @Test
    public void wrongPasswordAndExistingSessionAreReported() throws Exception {
        Class<?> bridge = freshBridge();
        assertEquals(1, offer(bridge, "alice", "wrong", "web"));
        // Code 2 for a rejected password, and the current user stays null.
        assertEquals(2, awaitResult(bridge));
        assertNull(MesContext.instance().getUser());

        // Logs alice in directly from another client, so a session already exists when the bridge
        // tries.
        MesContext.instance().doLogin("alice", new Password(Password.Encryption.NONE, "secret"), "desk");
        // A new class load is needed because the previous one has already used up its single
        // offer.
        bridge = freshBridge();
        assertEquals(1, offer(bridge, "alice", "secret", "web"));
        assertEquals(3, awaitResult(bridge));
    }

    @Test
    public void emptyFieldsAndSecondOfferAreRefused() throws Exception {
        Class<?> bridge = freshBridge();
        assertEquals(0, offer(bridge, "", "secret", "web"));
        assertEquals(0, offer(bridge, "alice", "", "web"));
        assertEquals(0, offer(bridge, "alice", "secret", ""));
        // "bob" is not a known person, so the accepted offer still ends in a failed login, code 2.
        assertEquals(1, offer(bridge, "bob", "secret", "web"));
        assertEquals(2, awaitResult(bridge));
        // The hand-off has ended, and still this class load takes no other offer.
        assertEquals(0, offer(bridge, "alice", "secret", "web"));
    }

    /** Defines the bridge class anew in a loader of its own; everything else comes from the parent. */
    private static Class<?> freshBridge() throws Exception {
        // Gets the class-path root the bridge was compiled into, so the new loader can define it
        // again from the same class file.
        URL classes = WorkplaceCredentialBridge.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader loader = new URLClassLoader(new URL[] {classes}, WorkplaceCredentialBridgeTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Every other class is delegated to the parent, which is what keeps MesContext and
                // ServiceLocator shared between cases.
                if (!BRIDGE.equals(name)) return super.loadClass(name, resolve);
                // Skips parent-first delegation for the bridge only; findLoadedClass prevents a
                // second definition in this loader, which would throw LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }
        };
        return loader.loadClass(BRIDGE);
    }

    private static int offer(Class<?> bridge, String user, String password, String client) throws Exception {
        // Reflection is needed because the freshly defined class is a different Class from the
        // WorkplaceCredentialBridge this test compiles against; the method is static, so the
        // target is null.
        return (Integer) bridge.getMethod("offer", String.class, String.class, String.class)
                .invoke(null, user, password, client);
    }

    private static int awaitResult(Class<?> bridge) throws Exception {
        // Polls every 100 ms for at most 10 s and returns 0 if no result came, which fails any
        // assertion that expects a nonzero code.
        long deadline = System.currentTimeMillis() + 10_000L;
        int result = 0;
        while (result == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            result = (Integer) bridge.getMethod("getResultCode").invoke(null);
        }
        return result;
    }
}
