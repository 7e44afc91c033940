// Stand-in for the SpawnPK game client (the real one can't be had): the canvas, the fields and
// getters the agent reads, a world loaded from a scenario file, and a game thread that calls the
// registered loop listeners each cycle. Everything the agent sends is printed as an ACTION line.
package rs;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import rs.runelite.EventBus;
import rs.runelite.events.ChatMessage;
import rs.runelite.events.GameStateChanged;

public class Client extends Canvas {
    public EventBus p = new EventBus();
    public String fk;
    public String fl = "";
    public String fm = "";
    public int gameState;
    public boolean fc;
    public int[] eo = new int[25];
    public int[] ka = new int[25];
    public int[] kc = new int[25];
    public int[] kN = new int[25];
    public int[] kP = new int[25];
    public int cH = -1;
    public int eV;
    public String[] fx = new String[500];
    public int[] eI = new int[500];
    public int[] eJ = new int[500];
    public int[] eF = new int[500];
    public int[] eG = new int[500];
    public int hP = -1;
    public int hQ = -1;
    public int di;
    public int plane;
    public int regionX;
    public int regionY;
    public String at;
    public int[] dz = new int[100];
    public String[] dB = new String[100];
    public String[] dC = new String[100];
    public int fN;
    public int gd;
    public int ge;
    public Scene dF = new Scene();
    public Object hH;
    public Entity localPlayer;
    public Entity[] npcs = new Entity[0];
    public int[][][] heights = new int[4][105][105];

    public Client(Properties scenario) {
        setPreferredSize(new Dimension(765, 503));
        setMinimumSize(new Dimension(765, 503));
        setSize(765, 503);
        fk = scenario.getProperty("username", "");
        gameState = Integer.parseInt(scenario.getProperty("gameState", "30"));
        fc = gameState == 30;
        regionX = Integer.parseInt(scenario.getProperty("region.x", "3048"));
        regionY = Integer.parseInt(scenario.getProperty("region.y", "3440"));
        plane = Integer.parseInt(scenario.getProperty("player.plane", "0"));
        localPlayer = new Entity(fk,
                -1,
                plane,
                Integer.parseInt(scenario.getProperty("player.x", "3099")) - regionX,
                Integer.parseInt(scenario.getProperty("player.y", "3488")) - regionY);
        for (int skill = 0; skill < eo.length; skill++) {
            int level = Integer.parseInt(scenario.getProperty("level." + skill, "1"));
            eo[skill] = level;
            kN[skill] = level;
            kP[skill] = level;
            kc[skill] = Integer.parseInt(scenario.getProperty("xp." + skill, "0"));
            ka[skill] = kc[skill];
        }
        List<Entity> loaded = new ArrayList<>();
        for (int index = 0; scenario.getProperty("npc." + index) != null; index++) {
            String[] npc = scenario.getProperty("npc." + index).split(",");
            loaded.add(new Entity(npc[0].trim(), Integer.parseInt(npc[1].trim()), plane,
                    Integer.parseInt(npc[2].trim()) - regionX, Integer.parseInt(npc[3].trim()) - regionY));
        }
        npcs = loaded.toArray(new Entity[0]);
        for (String key : scenario.stringPropertyNames()) {
            if (key.startsWith("widget.") && key.endsWith(".text")) {
                int id = Integer.parseInt(key.substring(7, key.length() - 5));
                rs.n.e widget = new rs.n.e();
                widget.at = scenario.getProperty(key);
                rs.n.e.H[id] = widget;
            }
        }
    }

    /** Game thread: each cycle runs the registered loop listeners and consumes the command field. */
    public void startGameThread() {
        Thread thread = new Thread(() -> {
            boolean announced = false;
            while (true) {
                if (!announced && !rs.h.a.listeners.isEmpty()) {
                    p.post(new GameStateChanged(gameState == 30 ? "LOGGED_IN" : "LOGIN_SCREEN"));
                    announced = true;
                }
                for (rs.h.e listener : rs.h.a.listeners.values()) listener.loop();
                String command = at;
                if (command != null) {
                    at = null;
                    System.out.println("ACTION command " + command);
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException stopped) {
                    return;
                }
            }
        }, "game-thread");
        thread.setDaemon(true);
        thread.start();
    }

    /** Shows a game chat line as the server would send it: newest at index 0, older lines shift down. */
    public synchronized void chat(String message) {
        System.arraycopy(dz, 0, dz, 1, dz.length - 1);
        System.arraycopy(dB, 0, dB, 1, dB.length - 1);
        System.arraycopy(dC, 0, dC, 1, dC.length - 1);
        dz[0] = 0;
        dB[0] = "";
        dC[0] = message;
        p.post(new ChatMessage(message));
    }

    @Override
    public void paint(Graphics graphics) {
        graphics.setColor(Color.DARK_GRAY);
        graphics.fillRect(0, 0, getWidth(), getHeight());
    }

    public Canvas B() {
        return this;
    }

    public boolean aj() {
        return true;
    }

    public boolean ax() {
        return false;
    }

    public int av() {
        return 765;
    }

    public int aw() {
        return 503;
    }

    public int at() {
        return 512;
    }

    public int as() {
        return 334;
    }

    public Entity aJ() {
        return localPlayer;
    }

    public Entity[] aK() {
        return npcs;
    }

    public int[][][] aQ() {
        return heights;
    }

    public int aR() {
        return regionX;
    }

    public int aS() {
        return regionY;
    }

    public void mouseMoved(MouseEvent event) {
        hP = event.getX();
        hQ = event.getY();
    }

    public void mousePressed(MouseEvent event) {
        System.out.println("ACTION mouse press " + event.getX() + "," + event.getY() + " button=" + event.getButton());
    }

    public void mouseReleased(MouseEvent event) {
    }

    public void keyPressed(KeyEvent event) {
        System.out.println("ACTION key " + KeyEvent.getKeyText(event.getKeyCode()));
    }

    public void keyReleased(KeyEvent event) {
    }

    void D(int row) {
        System.out.println("ACTION menu " + fx[row] + " type=" + eI[row] + " hash=" + eJ[row]);
    }
}
