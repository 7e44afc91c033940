package solritec.core;

import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

final class SlayerPanel {
    static volatile String loadout = "";
    static volatile int taskLimit = 0;

    static JPanel buildPanel() {
        JPanel panel = ControlPanel.createColumn();
        LoadoutPanel loadoutPanel = new LoadoutPanel(loadout, v -> SlayerPanel.loadout = v,
                () -> ThievingAgent.running);
        loadoutPanel.loadoutBox.setName("slayer.loadout");
        panel.add(loadoutPanel);
        ControlPanel.addSpacer(panel);
        panel.add(ControlPanel.createWrappedText(
                "Regular tasks only. Collect a task at home, select its monster at Monster Spawner, activate five spawns and repeat until the server confirms completion. "
                        + "Your combat loadout needs a weapon, food and prayer restores when protection is enabled.",
                6));
        JSpinner spinner = new JSpinner(new SpinnerNumberModel(taskLimit, 0, 10000, 1));
        spinner.setName("slayer.taskLimit");
        spinner.addChangeListener(e -> {
            if (!ThievingAgent.running) {
                taskLimit = ((Number) spinner.getValue()).intValue();
            }
        });
        panel.add(ControlPanel.createMutedLabel("Task limit (0 = keep running)"));
        panel.add(spinner);
        return panel;
    }

    static void load(Properties properties) {
        loadout = properties.getProperty("slayer.loadout", "").trim();
        taskLimit = ScriptSelector.readBoundedInt(properties, "slayer.taskLimit", 0, 0, 10000);
    }

    static void save(Properties properties) {
        properties.setProperty("slayer.loadout", loadout);
        properties.setProperty("slayer.taskLimit", Integer.toString(taskLimit));
    }

    private SlayerPanel() {
    }
}
