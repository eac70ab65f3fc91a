// Stand-in for the Workplace class of this name: the current session and its login.
package com.itac.mes.gui;

import com.itac.artes.ihas.ServiceLocator;
import com.itac.mes.admin.domain.PersonService;
import com.itac.util.text.Password;

public final class MesContext {
    private static final MesContext INSTANCE = new MesContext();

    private volatile String user;

    private MesContext() {}

    public static MesContext instance() {
        return INSTANCE;
    }

    /** The logged-in user's name, or null while nobody is logged in. */
    public String getUser() {
        return user;
    }

    /** Asks the registered PersonService; on a match the user becomes current, else nobody is. */
    public synchronized boolean doLogin(String userName, Password password, String client) {
        PersonService persons = ServiceLocator.getService(PersonService.class);
        boolean accepted = persons != null && persons.checkPassword(userName, password);
        user = accepted ? userName : null;
        return accepted;
    }
}
