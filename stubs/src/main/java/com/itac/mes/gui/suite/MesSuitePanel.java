// Stand-in for the Workplace class of this name: the main window's content, a split pane.
package com.itac.mes.gui.suite;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class MesSuitePanel extends JPanel {
    public MesSuitePanel() {
        super(new BorderLayout());
        add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JPanel(), new JPanel()), BorderLayout.CENTER);
    }
}
