// Stand-in for the Workplace class of this name: holds the persons it is given.
package com.itac.mes.admin.domain;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.itac.util.text.Password;

public class PersonService {
    private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();

    public void addPerson(String userName, String password) {
        passwords.put(userName, password);
    }

    public boolean checkPassword(String userName, Password password) {
        String known = userName == null ? null : passwords.get(userName);
        return known != null && password != null && known.equals(password.getText());
    }
}
