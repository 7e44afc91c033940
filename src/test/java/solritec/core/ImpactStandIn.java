package solritec.core;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.JScrollPane;

/**
 * Starts the Impact stand-in client (stubs/impact) once per test JVM, the way the user starts it: its
 * main class with the scenario file, the agent already loaded by -javaagent. Collects the ACTION lines
 * it prints, changes its world through the stand-in's own scenario keys and finds the agent's sidebar.
 */
final class ImpactStandIn {
    static final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    static JFrame frame;
    static Container sidebar;

    static synchronized Container start() throws Exception {
        if (sidebar != null) return sidebar;
        System.setOut(new PrintStream(System.out, true) {
            @Override public void println(String line) { lines.add(line); super.println(line); }
        });
        String scenario = Path.of(ImpactStandIn.class.getResource("/impact-scenario.properties").toURI()).toString();
        Class<?> launcher = Class.forName("local.loader.Launcher");
        launcher.getMethod("main", String[].class).invoke(null, (Object) new String[] {scenario});
        frame = (JFrame) launcher.getField("frame").get(null);
        AbstractButton play = waitFor("the RSPSMate sidebar", 60_000, () -> button(frame, "Play"));
        sidebar = play.getParent().getParent();
        return sidebar;
    }

    static AbstractButton button(Container root, String text) {
        return find(root, AbstractButton.class, button -> text.equals(button.getText()));
    }

    /** The text of the sidebar's Status tab. */
    static String status() {
        JTabbedPane tabs = find(sidebar, JTabbedPane.class, t -> t.indexOfTab("Status") >= 0);
        Component view = tabs.getComponentAt(tabs.indexOfTab("Status"));
        JTextArea area = find((Container) view, JTextArea.class, a -> true);
        return area.getText();
    }

    static <T extends Component> T find(Component component, Class<T> type, Predicate<T> test) {
        if (type.isInstance(component) && test.test(type.cast(component))) return type.cast(component);
        Component[] children = component instanceof JScrollPane pane ? new Component[] {pane.getViewport()}
                : component instanceof JViewport port ? new Component[] {port.getView()}
                : component instanceof Container box ? box.getComponents() : new Component[0];
        for (Component child : children) {
            T found = child == null ? null : find(child, type, test);
            if (found != null) return found;
        }
        return null;
    }

    static <T> T waitFor(String what, long millis, Supplier<T> probe) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            T value = probe.get();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(50);
        }
        fail("Timed out waiting for " + what + "; status: " + ImpactAgent.status + "; windows: "
                + Window.getWindows().length + "; output: " + lines);
        return null;
    }

    /** Waits for the first ACTION line after {@code from} that starts with {@code prefix}. */
    static String action(int from, String prefix) throws InterruptedException {
        return waitFor("ACTION " + prefix, 10_000, () -> {
            synchronized (lines) {
                for (String line : lines.subList(Math.min(from, lines.size()), lines.size()))
                    if (line.startsWith("ACTION " + prefix)) return line;
            }
            return null;
        });
    }

    /** Changes the stand-in's world with scenario keys ("key=value" pairs) on its game thread. */
    static void change(String... pairs) throws Exception {
        Properties changes = new Properties();
        for (String pair : pairs) {
            int split = pair.indexOf('=');
            changes.setProperty(pair.substring(0, split), pair.substring(split + 1));
        }
        Class.forName("local.loader.Launcher").getMethod("change", Properties.class).invoke(null, changes);
    }

    private ImpactStandIn() {}
}
