// Stand-in for the RXPS game client (the real one can't be had): the canvas, the fields and
// methods the agent reads and calls, a world loaded from a scenario file, and a game thread that
// calls the registered loop listeners (rs.i.b) each cycle. Menus are built the way the client
// builds them (NPC actions, widget buttons, container items) and every selected entry, walk, typed
// command and login is printed as one ACTION line. Nothing moves or changes on its own.
package rs;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Polygon;

import rs.m.f;

public class Client extends Canvas {
    // Menu: labels, opcodes, target, slot/x, widget/y, extra; fx entries.
    public String[] gb = new String[500];
    public int[] fg = new int[500];
    public int[] fh = new int[500];
    public int[] fd = new int[500];
    public int[] fe = new int[500];
    public int[] ff = new int[500];
    public volatile int fx;
    // Open interfaces: cN main, gO / eJ dialogue (chat box); -1 none. fv: sidebar tab roots.
    public volatile int cN = -1;
    public volatile int gO = -1;
    public volatile int eJ = -1;
    public int[] fv = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    public volatile int dK;
    public int[] dM = new int[25];
    public int[] eK = new int[25];
    public volatile boolean fI = true;
    public Scene dU = new Scene();
    public volatile Actor aM;
    public volatile Actor[] aN = new Actor[0];
    public volatile Actor[] dz = new Actor[2048];
    // Chat: types, senders, texts; index 0 is the newest line.
    public int[] dP = new int[100];
    public String[] dR = new String[100];
    public String[] dS = new String[100];
    public volatile String ag = "";
    // Region origin (world tile of local 0,0) and variable values read by widget scripts.
    public volatile int originX;
    public volatile int originY;
    public int[] varps = new int[4000];

    public Client() {
        setPreferredSize(new Dimension(765, 503));
        setMinimumSize(new Dimension(765, 503));
        setSize(765, 503);
    }

    /** Game thread: each cycle runs the loop listeners, then sends a typed command if one is set. */
    public void startGameThread() {
        Thread thread = new Thread(() -> {
            while (true) {
                for (rs.i.e listener : rs.i.b.listeners.values()) listener.loop();
                String command = ag;
                if (command != null && !command.isEmpty()) {
                    ag = "";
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

    /** Adds a chat line as the server would send it (index 0 newest). */
    public synchronized void chat(int type, String sender, String text) {
        System.arraycopy(dP, 0, dP, 1, dP.length - 1);
        System.arraycopy(dR, 0, dR, 1, dR.length - 1);
        System.arraycopy(dS, 0, dS, 1, dS.length - 1);
        dP[0] = type;
        dR[0] = sender;
        dS[0] = text;
    }

    @Override
    public void paint(Graphics graphics) {
        graphics.setColor(Color.DARK_GRAY);
        graphics.fillRect(0, 0, getWidth(), getHeight());
    }

    public Actor aM() {
        return aM;
    }

    public Actor[] aN() {
        return aN;
    }

    public int aU() {
        return originX;
    }

    public int aV() {
        return originY;
    }

    public Component A() {
        return this;
    }

    private void addEntry(String text, int opcode, int target, int slot, int widget, int extra) {
        int row = fx;
        if (row >= gb.length) return;
        gb[row] = text;
        fg[row] = opcode;
        fh[row] = target;
        fd[row] = slot;
        fe[row] = widget;
        ff[row] = extra;
        fx = row + 1;
    }

    /** Runs menu row {@code row}. */
    void G(int row) {
        System.out.println("ACTION menu " + gb[row] + " opcode=" + fg[row] + " target=" + fh[row]
                + " slot=" + fd[row] + " widget=" + fe[row] + " extra=" + ff[row]);
    }

    /** Builds the menu entries for the mouse at (mouseX, mouseY) over the children of {@code parent}. */
    void a(int type, f parent, int mouseX, int parentX, int mouseY, int parentY) {
        if (parent == null || parent.aj == null) return;
        for (int index = 0; index < parent.aj.length; index++) {
            int id = parent.aj[index];
            f child = id >= 0 && id < f.G.length ? f.G[id] : null;
            if (child == null || child.aQ) continue;
            int x = mouseX - parentX - (parent.ak != null ? parent.ak[index] : 0);
            int y = mouseY - parentY - (parent.bc != null ? parent.bc[index] : 0);
            if (x < 0 || y < 0) continue;
            if (child.ax != null) {
                int column = x / (32 + child.aa), row = y / (32 + child.an);
                int slot = row * Math.max(1, child.O) + column;
                if (column >= Math.max(1, child.O) || slot >= child.ax.length || child.ax[slot] <= 0) continue;
                int item = child.ax[slot] - 1;
                rs.e.k definition = rs.e.k.f(item);
                String[] actions = child.actions != null ? child.actions : definition.X;
                int[] opcodes = {632, 78, 867, 431, 53};
                for (int action = 0; action < actions.length && action < opcodes.length; action++) {
                    if (actions[action] != null)
                        addEntry(actions[action] + " " + definition.J, opcodes[action], item, slot, id, 0);
                }
            } else if (x < Math.max(child.O, 1) && y < Math.max(child.aR, 1)) {
                String label = child.tooltip != null ? child.tooltip : !child.ar.isEmpty() ? child.ar : child.P;
                int opcode = child.L == 3 ? 200 : child.L == 6 ? 679 : child.L == 4 || child.L == 5 ? 169 : 315;
                if (label != null && !label.isEmpty()) addEntry(label, opcode, 0, -1, id, 0);
            }
        }
    }

    /** Builds the menu entries for NPC {@code index} at local tile (x, y). */
    void a(rs.e.e definition, int index, int y, int x) {
        if (definition == null || definition.actions == null) return;
        int[] opcodes = {20, 412, 225, 965, 478};
        for (int action = 0; action < definition.actions.length && action < opcodes.length; action++) {
            if (definition.actions[action] != null)
                addEntry(definition.actions[action] + " " + definition.name, opcodes[action], index, x, y, 0);
        }
    }

    /** Walks to local (destX, destY); the other arguments are the client's path arrays and flags. */
    boolean a(int type, int sizeX, int sizeY, int rotation, int startY, int faceX, int faceY,
            int destY, int startX, boolean exact, int destX) {
        System.out.println("ACTION walk " + (originX + destX) + "," + (originY + destY));
        return true;
    }

    /** The canvas outline of a local point (a 32-pixel square; the stand-in has no camera). */
    Polygon a(rs.runelite.a point, int height) {
        int x = Math.floorMod(point.x / 4, 700), y = Math.floorMod(point.y / 4, 440);
        return new Polygon(new int[]{x, x + 32, x + 32, x}, new int[]{y, y, y + 32, y + 32}, 4);
    }

    /** Runs a widget's client script; script {5, varp} reads that variable. */
    int a(f widget, int script) {
        if (widget.W == null || script >= widget.W.length || widget.W[script].length < 2) return -2;
        return widget.W[script][0] == 5 ? varps[widget.W[script][1]] : -2;
    }

    /** Logs in with the given name and password. */
    void a(String username, String password, boolean reconnecting) {
        System.out.println("ACTION login " + username);
    }
}
