package solritec.core;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Timer;

class WatchlistCloseListener extends WindowAdapter {
    final WatchlistPanel panel;
    final Timer timer;
    WatchlistCloseListener(WatchlistPanel panel,Timer timer){ this.panel=panel; this.timer=timer; }
    @Override
    public void windowClosed(WindowEvent event){ timer.stop(); }
}
