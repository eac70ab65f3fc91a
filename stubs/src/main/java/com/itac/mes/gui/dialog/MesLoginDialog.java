// Stand-in for the Workplace class of this name: the login dialog, owned by the main window.
package com.itac.mes.gui.dialog;

import java.awt.Frame;

import javax.swing.JDialog;

public class MesLoginDialog extends JDialog {
    public MesLoginDialog(Frame owner) {
        super(owner, "Login");
    }
}
