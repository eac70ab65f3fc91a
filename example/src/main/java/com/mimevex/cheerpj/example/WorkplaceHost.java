/*
 * Builds a PersonService from arguments of the form user=password, shows a 1024x768 MesSuiteFrame
 * with a centred 360x200 MesLoginDialog, and then registers the persons. It then reads standard
 * input one line at a time, maps each line's first word to one static call on
 * WorkplaceCredentialBridge or WorkplaceResizeBridge, and prints the return value, or the
 * exception's message when the call fails. At end of input it exits the JVM.
 */
package com.mimevex.cheerpj.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.swing.SwingUtilities;

import com.itac.artes.ihas.ServiceLocator;
import com.itac.mes.admin.domain.PersonService;
import com.itac.mes.gui.dialog.MesLoginDialog;
import com.itac.mes.suite.presentation.MesSuiteFrame;
import com.mimevex.cheerpj.WorkplaceCredentialBridge;
import com.mimevex.cheerpj.WorkplaceResizeBridge;

/**
 * Does the page's part: starts the Workplace stand-in with the persons given as user=password,
 * then reads one bridge call a line from standard input and prints what it returns.
 */
public final class WorkplaceHost {
    private WorkplaceHost() {}

    public static void main(String[] args) throws Exception {
        PersonService persons = new PersonService();
        for (String person : args) {
            int split = person.indexOf('=');
            // Rejects a missing '=' (-1) and an empty user name (0). Only the first '=' splits, so
            // "alice=a=b" gives the password "a=b", and the password may be empty.
            if (split <= 0) throw new IllegalArgumentException("expected user=password: " + person);
            persons.addPerson(person.substring(0, split), person.substring(split + 1));
        }
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                MesSuiteFrame frame = new MesSuiteFrame();
                frame.setSize(1024, 768);
                frame.setVisible(true);
                MesLoginDialog login = new MesLoginDialog(frame);
                login.setSize(360, 200);
                login.setLocationRelativeTo(null);
                login.setVisible(true);
            }
        });
        ServiceLocator.register(PersonService.class, persons);

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            // A blank line trims to "" and splits into [""], which the next line skips.
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty()) continue;
            try {
                Object value = call(words);
                // Only "stop" returns null, so it prints nothing.
                if (value != null) System.out.println(value);
            } catch (Exception e) {
                // Too few words (ArrayIndexOutOfBoundsException) and a bad number
                // (NumberFormatException) end up here too. Only the message is printed, and the
                // loop goes on with the next line.
                System.out.println(e.getMessage());
            }
        }
        // An explicit exit is needed because the shown Swing windows would otherwise keep the JVM
        // running.
        System.exit(0);
    }

    private static Object call(String[] words) {
        // Each command takes the same words, in the same order, as the method it calls; words
        // beyond those are ignored.
        switch (words[0]) {
            case "offer": return WorkplaceCredentialBridge.offer(words[1], words[2], words[3]);
            case "result": return WorkplaceCredentialBridge.getResultCode();
            case "resize": return WorkplaceResizeBridge.resize(number(words[1]), number(words[2]));
            case "diagnose": return WorkplaceResizeBridge.diagnose();
            case "windows": return WorkplaceResizeBridge.diagnoseWindows(number(words[1]), number(words[2]));
            case "rescue": return WorkplaceResizeBridge.rescueOffscreenDialogs(number(words[1]), number(words[2]));
            case "monitor": return WorkplaceResizeBridge.startRuntimeMonitor(number(words[1]), number(words[2]), words[3]);
            case "stop": WorkplaceResizeBridge.stopRuntimeMonitor(); return null;
            default: throw new IllegalArgumentException("unknown command: " + words[0]);
        }
    }

    private static int number(String word) {
        // Accepts only decimal integers within int range; anything else throws
        // NumberFormatException, which main reports.
        return Integer.parseInt(word);
    }
}
