// Stand-in for the RXPS game window class.
package rs.gui;

import javax.swing.JFrame;

public class u extends JFrame {
    public u(String title) {
        super(title);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
    }
}
