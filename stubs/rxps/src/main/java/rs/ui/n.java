// Stand-in for the RXPS sidebar panel: plugins add their content to j().
package rs.ui;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class n extends JPanel {
    private final JPanel content = new JPanel();

    public n() {
        super(new BorderLayout());
        add(content, BorderLayout.CENTER);
    }

    public JPanel j() {
        return content;
    }
}
