package solritec.core;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * Holds one boost and prayer setting per preset name. The fields are volatile because the panel
 * listeners write them while the agent thread reads them.
 */
final class CombatBoost {
        static final Map<String, CombatBoost> instances = new ConcurrentHashMap<>();

        enum PrayerMode {
                MANUAL("Keep current prayer"), MELEE("Protect from Melee"),
                MAGIC("Protect from Magic"), RANGED("Protect from Missiles");

                final String label;

                PrayerMode(String label) {
                        this.label = label;
                }

                @Override
                public String toString() {
                        return label;
                }
        }

        enum BoostType {
                NONE("No combat boost"), HEART("Enchanted heart"),
                SUPER("Super attack / strength / defence flasks"),
                COMBAT("Combat flasks / potions");

                final String label;

                BoostType(String label) {
                        this.label = label;
                }

                @Override
                public String toString() {
                        return label;
                }
        }

        // A single combat boost plus the prayer used while fighting.
        volatile BoostType boost = BoostType.NONE;
        volatile PrayerMode prayer = PrayerMode.MELEE;
        private long lastBoostTime;
        private final EnchantedHeartTimer heartTimer
                = new EnchantedHeartTimer();

        /**
         * computeIfAbsent on the ConcurrentHashMap creates at most one instance per preset, even
         * under concurrent calls. A null preset throws NullPointerException. Only "training"
         * starts with MANUAL prayer; every other preset starts with MELEE.
         */
        static CombatBoost forPreset(String preset) {
                return instances.computeIfAbsent(preset, ignored -> {
                        CombatBoost settings = new CombatBoost();
                        if (preset.equals("training")) {
                                settings.prayer = PrayerMode.MANUAL;
                        }
                        return settings;
                });
        }

        /**
         * True when the normalized name ends in a dose count from (1) to (6), such as "super
         * attack (4)".
         */
        static boolean isDosedPotion(String name) {
                return SlayerTasks.normalize(name).matches(".*\\([1-6]\\)$");
        }

        // Ordinary potions and flasks have the same base name; only the super
        // potion wording may satisfy a super boost request.
        static boolean isSuperBoost(String name, String stat) {
                // Accepts forms like "super strength(3)", "super strength potion (2)" and "super
                // strength flask (6)". Plain "strength (4)" is rejected.
                return isDosedPotion(name) && SlayerTasks.normalize(name)
                                .matches("super " + stat + "(?: flask| potion)?\\s*\\([1-6]\\)");
        }

        static boolean isCombatBoost(String name) {
                // Both "combat potion (3)" and "super combat flask (6)" match. The caller tells
                // the two apart by the "super " prefix.
                return isDosedPotion(name) && SlayerTasks.normalize(name)
                                .matches("(?:super )?combat(?: flask| potion)?\\s*\\([1-6]\\)");
        }

        // A low defence alone only warrants a combat potion if it is the super kind.
        static boolean shouldDrink(BoostType type, boolean superPotion,
                        boolean attack, boolean strength, boolean defence) {
                // Java binds && tighter than ||, so attack or strength alone is enough. Defence
                // alone is enough except for a non-super COMBAT potion.
                return attack || strength
                                || defence && (type != BoostType.COMBAT || superPotion);
        }

        /**
         * Head and weapon must read -1 and the ammo value 0, so any equipped item blocks the
         * heart.
         */
        static boolean isEmptyEquip(int head, int weapon, int ammo) {
                return head == -1 && weapon == -1 && ammo == 0;
        }

        /**
         * Returns a delay in ms. implings and tob give 45,000–150,000, zulrah gives 45,000–90,000
         * and cox gives 45,000–55,000. Any other mode gets exactly 45,000. The upper bounds match
         * maxInterval in activateHeart.
         */
        static long sampleInterval(String mode, Random random) {
                long base = 45_000L;
                if (mode.equals("implings") || mode.equals("tob")) {
                        return base + random.nextInt(105_001);
                } else if (mode.equals("zulrah")) {
                        return base + random.nextInt(45_001);
                } else if (mode.equals("cox")) {
                        return base + random.nextInt(10_001);
                }
                return base;
        }

        void reset() {
                // Heart mode does not use lastBoostTime. Other modes clear it so the 3.5 s gap
                // never delays the first drink after a change.
                if (boost != BoostType.HEART) {
                        lastBoostTime = 0;
                }
        }

        void validate() throws Exception {
                checkLoadout(SpawnActions.items(3214));
        }

        /**
         * SUPER needs all three of attack, strength and defence, and the first missing stat is the
         * one reported. HEART and COMBAT need only one matching item.
         */
        void checkLoadout(List<SpawnActions.InventoryItem> items) throws ThievingAgent.RunStopException {
                if (boost == BoostType.HEART && items.stream().noneMatch(
                                item -> item.name.equalsIgnoreCase("Enchanted heart"))) {
                        throw new ThievingAgent.RunStopException("Add an Enchanted heart to the selected loadout, or choose another combat boost.");
                }
                if (boost == BoostType.SUPER) {
                        for (String stat : new String[] {"attack", "strength", "defence"}) {
                                if (items.stream().noneMatch(item -> isSuperBoost(item.name, stat))) {
                                        throw new ThievingAgent.RunStopException("The selected loadout is missing a super " + stat + " flask/potion.");
                                }
                        }
                }
                if (boost == BoostType.COMBAT && items.stream().noneMatch(item -> isCombatBoost(item.name))) {
                        throw new ThievingAgent.RunStopException("Add combat flasks/potions to the selected loadout, or choose another combat boost.");
                }
        }

        void runBoostStep(long generation, String prayer) throws Exception {
                ThievingAgent.checkRunning(generation);
                // A null or empty prayer name leaves the current prayer unchanged.
                if (prayer != null && !prayer.isEmpty()) {
                        SpawnActions.enablePrayer(generation, prayer);
                }
                maybeDrinkBoost(generation);
        }

        void maybeDrinkBoost(long generation) throws Exception {
                if (boost == BoostType.HEART) {
                        // The heart never fires from this step in barrows or implings mode. HEART
                        // mode never falls through to the potion logic.
                        if (!ThievingAgent.mode.equals("barrows") && !ThievingAgent.mode.equals("implings")) {
                                SharedSafety.runInSafeScope(() -> activateHeart(generation));
                        }
                        return;
                }
                // At most one potion attempt every 3,500 ms, measured from the last drink or from
                // the last time supplies were found missing.
                if (boost == BoostType.NONE || ThievingAgent.nowMillis() - lastBoostTime < 3500) {
                        return;
                }
                // Stat index 0 is attack, 2 is strength and 1 is defence, both here and in the
                // confirmation wait below. A stat counts as down when it is not above its
                // statValue.
                int attack = SpawnActions.currentStat(0), strength = SpawnActions.currentStat(2), defence = SpawnActions.currentStat(1);
                boolean attackDown = attack <= SpawnActions.statValue(0);
                boolean strengthDown = strength <= SpawnActions.statValue(2);
                boolean defenceDown = defence <= SpawnActions.statValue(1);
                if (!attackDown && !strengthDown && !defenceDown) {
                        return;
                }
                List<SpawnActions.InventoryItem> items = SpawnActions.items(3214);
                SpawnActions.InventoryItem booster = null;
                String action = "Drink";
                if (boost == BoostType.COMBAT) {
                        booster = items.stream().filter(item -> isCombatBoost(item.name)).findFirst().orElse(null);
                        if (booster != null) {
                                // If no combat potion is carried, the check is skipped and the
                                // exhaustion path below runs.
                                boolean superBoost = SlayerTasks.normalize(booster.name).startsWith("super ");
                                if (!shouldDrink(boost, superBoost, attackDown, strengthDown, defenceDown)) {
                                        return;
                                }
                        }
                } else {
                        // Super mode drinks for one stat per call, in the order attack, strength,
                        // defence.
                        String stat = attackDown ? "attack" : strengthDown ? "strength" : "defence";
                        booster = items.stream().filter(item -> isSuperBoost(item.name, stat))
                                        .findFirst().orElse(null);
                }
                if (booster == null) {
                        ThievingAgent.log("Combat boost supplies exhausted for " + ThievingAgent.mode + "; continuing with food/prayer safety.");
                        // Stamping the time limits this log line to once per 3.5 s instead of once
                        // per step.
                        lastBoostTime = ThievingAgent.nowMillis();
                        return;
                }

                BankHelper.closeBankPrompt(generation);
                // The drink time is recorded in the use callback. A use that never happens
                // therefore leaves the gap unchanged.
                SpawnActions.useItemThen(generation, booster, action, () -> lastBoostTime = ThievingAgent.nowMillis());
                // Compares against the readings taken before drinking. A rise in any one of the
                // three stats confirms the drink.
                ThievingAgent.waitUntil(generation, () -> SpawnActions.currentStat(0) > attack || SpawnActions.currentStat(2) > strength
                                || SpawnActions.currentStat(1) > defence, 3_000,
                                "The selected combat boost was not confirmed. Check the item or cooldown.");
        }

        /**
         * Returns false outside HEART mode. Otherwise the result comes from the timer.
         */
        boolean activateHeart(long generation) throws Exception {
                if (boost != BoostType.HEART) {
                        return false;
                }
                return heartTimer.tryActivate(new EnchantedHeartTimer.HeartAction() {
                        private SpawnActions.InventoryItem heart;

                        @Override
                        public long time() {
                                return ThievingAgent.nowMillis();
                        }

                        @Override
                        public long interval() {
                                return sampleInterval(ThievingAgent.mode, ThievingAgent.random);
                        }

                        @Override
                        public long maxInterval() {
                                // Upper bound on the sampled interval for each mode. cox and every
                                // other mode share 55,000 ms.
                                if (ThievingAgent.mode.equals("implings") || ThievingAgent.mode.equals("tob")) {
                                        return 150_000L;
                                } else if (ThievingAgent.mode.equals("zulrah")) {
                                        return 90_000L;
                                }
                                return 55_000L;
                        }

                        @Override
                        public boolean ready() throws Exception {
                                // In barrows the heart waits until the barrows agent reports a
                                // safe point.
                                if (ThievingAgent.mode.equals("barrows") && !BarrowsAgent.canEngage()) {
                                        return false;
                                }

                                // Any open dialog or any equipped item defers activation to a
                                // later step.
                                if (BankHelper.visible() || !isEmptyEquip(
                                                BankHelper.getPrimaryId(), BankHelper.getOpenId(),
                                                ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "fN")))) {
                                        return false;
                                }
                                return true;
                        }

                        @Override
                        public boolean available() throws Exception {
                                // Stores the found heart so activate uses this same item. A null
                                // result routes the timer to missing.
                                heart = SpawnActions.items(3214).stream().filter(item -> item.name.equalsIgnoreCase("Enchanted heart"))
                                                .findFirst().orElse(null);
                                return heart != null;
                        }

                        @Override
                        public void activate(ThievingAgent.AgentContext context) throws Exception {
                                // Picks the activation option from the item definition's actions.
                                Class<?> itemType = Class.forName("rs.d.k", false, ThievingAgent.clientLoader);
                                Object definition = itemType.getMethod("f", int.class).invoke(null, heart.itemId);
                                String[] actions = (String[]) ThievingAgent.getField2(definition, "L");
                                // Takes the first action matching invigorate, activate or boost,
                                // ignoring case. Null entries are skipped. A null action array
                                // counts as no match.
                                String activate = actions == null ? null : Arrays.stream(actions)
                                                .filter(Objects::nonNull).filter(action -> action.matches("(?i)invigorate|activate|boost"))
                                                .findFirst().orElse(null);
                                if (activate == null) {
                                        throw new ThievingAgent.RunStopException("Enchanted heart activation action is not recognized; see the client menu.");
                                }
                                SpawnActions.useItemThen(generation, heart, activate, () -> {
                                        // context.run() happens inside the use callback, so the
                                        // heart timer advances only once the item was actually
                                        // used.
                                        context.run();
                                        ThievingAgent.log("Enchanted heart activated; next scheduled use in "
                                                        + heartTimer.getDelay() + " ms. Resuming " + ThievingAgent.mode + ".");
                                });
                        }

                        @Override
                        public void missing() {
                                ThievingAgent.log("Enchanted heart is missing from the inventory; retrying in "
                                                + heartTimer.getDelay() + " ms while supply safety remains active.");
                        }
                });
        }

        JPanel createPanel(boolean barrows) {
                return buildPanel(barrows, false);
        }

        JPanel buildPanel(boolean barrows, boolean branchesPrayer) {
                JPanel panel = ControlPanel.createColumn();
                JComboBox<BoostType> boosts = new JComboBox<>(BoostType.values());
                boosts.setSelectedItem(boost);
                // Changes only take effect while the agent is stopped. Switching boost type also
                // clears the potion gap through reset().
                boosts.addActionListener(event -> {
                        if (!ThievingAgent.running) {
                                boost = (BoostType) boosts.getSelectedItem();
                                reset();
                        }
                });
                panel.add(ControlPanel.createMutedLabel("Combat boost"));
                panel.add(boosts);
                panel.add(Box.createVerticalStrut(10));
                if (barrows) {
                        panel.add(ControlPanel.createWrappedText("Protection prayer switches for each brother. Verac can still bypass protection, so food checks remain active.", 3));
                } else if (branchesPrayer) {
                        panel.add(ControlPanel.createMutedLabel("Protection prayer"));
                        panel.add(ControlPanel.createWrappedText("Melee protection stays on during Blood Reaver combat. The curses book uses Deflect Melee. Food, restores and AFK Patrol interrupt combat when needed.", 4));
                } else {
                        JComboBox<PrayerMode> prayers = new JComboBox<>(PrayerMode.values());
                        prayers.setSelectedItem(prayer);
                        prayers.addActionListener(event -> {
                                if (!ThievingAgent.running) {
                                        prayer = (PrayerMode) prayers.getSelectedItem();
                                }
                        });
                        panel.add(ControlPanel.createMutedLabel("Protection prayer"));
                        panel.add(prayers);
                }
                panel.add(Box.createVerticalStrut(10));
                panel.add(ControlPanel.createWrappedText("Heart timing follows the script. Implings samples a fresh 45-150 second interval per use, then activates at the next safe action point.", 3));
                panel.add(Box.createVerticalStrut(10));
                // The hint is chosen by instance identity against the preset map. Only the
                // instances created for "implings" and "training" get their own text.
                panel.add(ControlPanel.createWrappedText(barrows
                                ? "Boost items must be saved in the selected Barrows loadout. Leave two free inventory slots for the supplied spade and chest loot."
                                : this == instances.get("implings")
                                        ? "Implings restores your selected saved loadout after Bank all items. Enchanted heart is required during hunting."
                                        : this == instances.get("training")
                                                ? "Training keeps your current gear and attack style. Carry any optional boost items yourself. No loadout or stat preset is spawned; home Heal preserves combat XP."
                                                : "Choose the saved SpawnPK loadout before Play. Boost items must already be in that loadout. Bank all and Spawn Loadout replenish it.", 4));
                return panel;
        }

}
