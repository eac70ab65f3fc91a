// Stand-in for the Workplace class of this name: the main window.
package com.itac.mes.suite.presentation;

import javax.swing.JFrame;

import com.itac.mes.gui.suite.MesSuitePanel;

public class MesSuiteFrame extends JFrame {
    public MesSuiteFrame() {
        super("Workplace");
        setContentPane(new MesSuitePanel());
    }
}
