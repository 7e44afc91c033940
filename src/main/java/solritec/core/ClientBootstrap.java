package solritec.core;

import javax.swing.JComponent;

/**
 * The Setup tab's "Login identifier test" section and its bootstrap hooks. Identifier changes are
 * not part of this build (see README), so the section says so and the hooks have nothing to do.
 */
final class ClientBootstrap {
    private ClientBootstrap() {
    }

    static void tick() {
    }

    static void onGameState(String state) {
    }

    static void refresh() {
    }

    static JComponent createPanel() {
        return ControlPanel.createWrappedText(
                "Login identifiers are not changed by this build; the client uses its own.", 2);
    }
}
