package solritec.core;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

final class AccountManager {
    private static final ExecutorService loginExecutor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "RSPSMate-Accounts");
        thread.setDaemon(true);
        return thread;
    });
    private static final AccountStore accountStore = new AccountStore(ThievingAgent.scriptDirectory().resolve("character-saves.dat"));
    private static volatile List<AccountStore.ProfileEntry> accounts = Collections.emptyList();
    private static volatile boolean busy;
    private static volatile boolean autoPinEnabled = true;
    private static volatile boolean pinSubmitted;
    private static volatile boolean testProfileUsed;
    private static volatile long pinPromptSince;
    private static JComboBox<AccountStore.ProfileEntry> accountCombo;
    private static JButton loginButton;

    private AccountManager() {}

    static JPanel createAccountPanel() {
        JPanel panel = new JPanel(new GridLayout(0, 2, 4, 4));
        panel.setAlignmentX(0);
        accountCombo = new JComboBox<>();
        accountCombo.setPreferredSize(new Dimension(125, 26));
        JButton saveButton = ControlPanel.createButton("Save account");
        loginButton = ControlPanel.createButton("Log in");
        loginButton.setEnabled(!Boolean.getBoolean("solritec.readOnly"));
        JCheckBox autoPinCheckbox = new JCheckBox("Auto PIN", true);
        autoPinCheckbox.addActionListener(event -> autoPinEnabled = autoPinCheckbox.isSelected());
        saveButton.addActionListener(event -> promptAndSaveAccount());
        loginButton.addActionListener(event -> {
            AccountStore.ProfileEntry selected = (AccountStore.ProfileEntry) accountCombo.getSelectedItem();
            if (selected != null) {
                login(selected);
            }
        });
        panel.add(accountCombo);
        panel.add(saveButton);
        panel.add(loginButton);
        panel.add(autoPinCheckbox);
        loginExecutor.execute(() -> {
            try {
                accounts = accountStore.load();
                updateAccountNames();
                selectAccount(null);
            } catch (Exception exception) {
                ThievingAgent.log("Saved account store unavailable (" + exception.getClass().getSimpleName() + "); original encrypted file retained.");
                ThievingAgent.setStatus("Saved accounts unavailable. Log in manually or save the account again; the old file will be backed up.");
            }
        });
        return panel;
    }

    private static void updateAccountNames() {
        List<String> names = new ArrayList<>();
        for (AccountStore.ProfileEntry account : accounts) {
            names.add(account.name);
        }
        FriendListSync.setFriendNames(names);
    }

    private static void selectAccount(String selectedName) {
        SwingUtilities.invokeLater(() -> {
            accountCombo.removeAllItems();
            for (AccountStore.ProfileEntry account : accounts) {
                accountCombo.addItem(account);
                if (account.name.equalsIgnoreCase(selectedName == null ? "" : selectedName)) {
                    accountCombo.setSelectedItem(account);
                }
            }
        });
    }

    private static void promptAndSaveAccount() {
        if (busy || ThievingAgent.running) {
            ThievingAgent.setStatus("Stop the active task first.");
            return;
        }
        JTextField username = new JTextField(16);
        JPasswordField password = new JPasswordField(16);
        JPasswordField pin = new JPasswordField(16);
        JPanel panel = new JPanel(new GridLayout(0, 2, 6, 6));
        panel.add(new JLabel("Username"));
        panel.add(username);
        panel.add(new JLabel("Password"));
        panel.add(password);
        panel.add(new JLabel("Account PIN (5 digits)"));
        panel.add(pin);
        panel.add(new JLabel("Encrypted for this Windows user."));
        panel.add(new JLabel());
        if (JOptionPane.showConfirmDialog(ThievingAgent.controlDialog, panel, "Character save", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            password.setText("");
            pin.setText("");
            return;
        }
        char[] passwordCharacters = password.getPassword();
        char[] pinCharacters = pin.getPassword();
        password.setText("");
        pin.setText("");
        try {
            AccountStore.ProfileEntry entry = new AccountStore.ProfileEntry(username.getText(), passwordCharacters, pinCharacters);
            loginExecutor.execute(() -> {
                try {
                    List<AccountStore.ProfileEntry> updated = new ArrayList<>();
                    for (AccountStore.ProfileEntry account : accounts) {
                        if (!account.name.equalsIgnoreCase(entry.name)) {
                            updated.add(account);
                        }
                    }
                    updated.add(entry);
                    accountStore.save(updated);
                    accounts = updated;
                    updateAccountNames();
                    selectAccount(entry.name);
                    ThievingAgent.setStatus("Account saved: " + entry.name);
                } catch (Exception exception) {
                    entry.wipe();
                    ThievingAgent.setStatus("Save failed: " + exception.getMessage());
                }
            });
        } catch (Exception exception) {
            ThievingAgent.setStatus(exception.getMessage());
        } finally {
            Arrays.fill(passwordCharacters, '\u0000');
            Arrays.fill(pinCharacters, '\u0000');
        }
    }

    static void tick() throws Exception {
        if (Boolean.getBoolean("solritec.readOnly")) {
            return;
        }
        if (accountCombo == null || busy) {
            return;
        }
        if (!testProfileUsed && System.getProperty("solritec.testProfile") != null) {
            String profile = System.getProperty("solritec.testProfile");
            for (AccountStore.ProfileEntry account : accounts) {
                if (account.name.equalsIgnoreCase(profile)) {
                    testProfileUsed = true;
                    if (ThievingAgent.gameFrame != null) {
                        ThievingAgent.gameFrame.setTitle("SpawnPK - RSPSMate login-test " + account.name);
                    }
                    login(account);
                    return;
                }
            }
        }
        if (!autoPinEnabled || !Boolean.TRUE.equals(ThievingAgent.getField2(ThievingAgent.client, "fc"))) {
            return;
        }
        String prompt = getPinPrompt();
        if (prompt.isEmpty()) {
            // Re-arm the auto PIN once no prompt has been seen for ten seconds.
            if (pinPromptSince == 0L) {
                pinPromptSince = ThievingAgent.nowMillis();
            }
            if (ThievingAgent.nowMillis() - pinPromptSince > 10_000L) {
                pinSubmitted = false;
            }
            return;
        }
        pinPromptSince = 0L;
        if (pinSubmitted) {
            return;
        }
        Object character = ThievingAgent.invokeGetter(ThievingAgent.client, "aJ");
        AccountStore.ProfileEntry active = findAccountByName(character == null ? "" : String.valueOf(ThievingAgent.getField2(character, "aZ")));
        if (active == null || active.pin.length == 0) {
            return;
        }
        ThievingAgent.stopWithMessage("Entering the account PIN for " + active.name + ".");
        busy = true;
        pinSubmitted = true;
        loginExecutor.execute(() -> {
            try {
                ThievingAgent.runOnClient(() -> {
                    if (!getPinPrompt().equals(prompt)) {
                        throw new IllegalStateException("The PIN prompt changed; nothing was entered.");
                    }
                    ThievingAgent.setField(ThievingAgent.client, "dY", new String(active.pin));
                    ThievingAgent.pressEnter();
                });
                ThievingAgent.log("Account PIN submitted to verified prompt (value omitted).");
                ThievingAgent.setStatus("Account PIN entered; waiting for confirmation.");
            } catch (Exception exception) {
                ThievingAgent.setStatus("PIN entry stopped: " + exception.getMessage());
            } finally {
                busy = false;
            }
        });
    }

    static String getPinPrompt() throws Exception {
        int step = ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "fN"));
        if (step != 1 && step != 2) {
            return "";
        }
        String text = String.valueOf(ThievingAgent.getField2(ThievingAgent.client, step == 1 ? "dW" : "dX"));
        return isPinPrompt(text) ? text : "";
    }

    static boolean isPinPrompt(String text) {
        String normalized = DailyLogic.clean(text).toLowerCase(Locale.ROOT);
        return normalized.matches(".*\\bpin\\b.*")
                && (normalized.contains("enter") || normalized.contains("input"))
                && (normalized.contains("account") || normalized.contains("security") || normalized.contains("your pin"));
    }

    private static AccountStore.ProfileEntry findAccountByName(String name) {
        for (AccountStore.ProfileEntry account : accounts) {
            if (normalizeName(account.name).equals(normalizeName(name))) {
                return account;
            }
        }
        return null;
    }

    private static String normalizeName(String username) {
        return DailyLogic.clean(username).replace('_', ' ').trim().toLowerCase(Locale.ROOT);
    }

    static void login(AccountStore.ProfileEntry account) {
        if (Boolean.getBoolean("solritec.readOnly")) {
            ThievingAgent.setStatus("Read-only check: login and PIN entry are disabled.");
            return;
        }
        if (busy || ThievingAgent.running) {
            ThievingAgent.setStatus("Stop the active task first.");
            return;
        }
        try {
            if (Boolean.TRUE.equals(ThievingAgent.getField2(ThievingAgent.client, "fc"))) {
                ThievingAgent.setStatus("You are already logged in; log out manually before switching accounts.");
                return;
            }
        } catch (Exception exception) {
            ThievingAgent.setStatus("The client is not ready yet.");
            return;
        }
        busy = true;
        pinSubmitted = false;
        ThievingAgent.setStatus("Logging in as " + account.name + "...");
        loginExecutor.execute(() -> {
            try {
                Object client = ThievingAgent.client;
                Object login = ThievingAgent.getField2(client, "G");
                ThievingAgent.runOnClient(() -> {
                    PrayerSettings.resetState();
                    ThievingAgent.setField(client, "fk", account.name);
                    ThievingAgent.setField(client, "fl", new String(account.password));
                    ThievingAgent.setField(client, "fm", "");
                    ThievingAgent.setField(login, "j", Boolean.FALSE);
                });
                login.getClass().getMethod("a", boolean.class).invoke(login, false);
                if (!Boolean.TRUE.equals(ThievingAgent.getField2(client, "fc"))
                        && Boolean.TRUE.equals(ThievingAgent.getField2(login, "j"))
                        && account.pin.length == 5) {
                    ThievingAgent.runOnClient(() -> ThievingAgent.setField(client, "fm", new String(account.pin)));
                    Thread.sleep(650L);
                    login.getClass().getMethod("a", boolean.class).invoke(login, false);
                    ThievingAgent.log("Recovery PIN submitted once (value omitted).");
                }
                long deadline = ThievingAgent.nowMillis() + 30_000L;
                while (ThievingAgent.nowMillis() < deadline && !Boolean.TRUE.equals(ThievingAgent.getField2(client, "fc"))) {
                    Thread.sleep(200L);
                }
                if (!Boolean.TRUE.equals(ThievingAgent.getField2(client, "fc"))) {
                    ThievingAgent.setStatus("Login was not confirmed. Check the message in SpawnPK; no automatic retry.");
                    ThievingAgent.log("Login not confirmed for " + account.name + ". No retry.");
                    return;
                }
                ThievingAgent.setStatus("Logged in as " + account.name + ".");
                ThievingAgent.log("Login confirmed for " + account.name + ".");
            } catch (Exception exception) {
                ThievingAgent.setStatus("Login failed (" + exception.getClass().getSimpleName() + "). Controleer SpawnPK.");
                ThievingAgent.log("Login exception (details omitted).");
            } finally {
                busy = false;
            }
        });
    }
}
