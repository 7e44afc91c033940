// Stand-in for the Impact client's launcher (the real game client can't be had here): it defines the
// generated a.* classes in its class loader, reads the world from the scenario file named on the command
// line (keys: see World), opens the game window with the client's canvas and runs the game thread, which
// calls the main class a.o's game-loop method Z() every cycle.
package local.loader;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public final class Launcher {
    public static volatile ClassLoader loader;
    /** The a.o instance, its window and its canvas. */
    public static volatile Object client;
    public static volatile JFrame frame;
    public static volatile Canvas canvas;

    private Launcher() {}

    public static void main(String[] args) throws Exception {
        Properties scenario = new Properties();
        if (args.length > 0) {
            try (InputStream in = new FileInputStream(args[0])) {
                scenario.load(in);
            }
        }
        GameClassLoader classes = new GameClassLoader(Launcher.class.getClassLoader());
        loader = classes;
        Class<?> main = Class.forName("a.o", true, classes);
        Object game = main.getConstructor().newInstance();
        World.create(game, scenario);
        Canvas gameCanvas = new GameCanvas();
        gameCanvas.setPreferredSize(new Dimension(765, 503));
        Object holder = Host.type("a.vo").getConstructor().newInstance();
        Host.set(holder, "M", Canvas.class, gameCanvas);
        Host.set(game, "M", Host.type("a.vo"), holder);
        SwingUtilities.invokeAndWait(() -> {
            JFrame window = new JFrame(scenario.getProperty("title", "Impact"));
            window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            window.getContentPane().add(gameCanvas, BorderLayout.CENTER);
            window.pack();
            window.setVisible(true);
            frame = window;
        });
        canvas = gameCanvas;
        client = game;
        Method loop = main.getMethod("Z");
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    loop.invoke(game);
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                } catch (InvocationTargetException | IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }, "Impact game thread");
        thread.setDaemon(true);
        thread.start();
        System.out.println("CLIENT started");
    }

    /** Applies scenario keys (as in the file) on the game thread; returns once they are in. */
    public static void change(Properties changes) throws InterruptedException {
        World.change(changes);
    }

    static final class GameCanvas extends Canvas {
        private static final long serialVersionUID = 1L;

        @Override
        public void paint(Graphics g) {
            g.setColor(new Color(20, 24, 20));
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(Color.LIGHT_GRAY);
            g.drawString("Impact stand-in, cycle " + Host.cycles, 10, 20);
        }

        @Override
        public void update(Graphics g) {
            paint(g);
        }
    }
}
