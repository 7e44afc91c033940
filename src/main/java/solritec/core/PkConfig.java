package solritec.core;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The Roat VIP PK Assistant's per-account settings (one PresetSettings per character name), and
 * their properties form used by PresetStore for the settings file and the named presets.
 */
final class PkConfig {
    static final class PresetSettings {
        final String accountKey;
        /** "Save me": Universal teleport when HP drops to saveHp percent or below. */
        boolean universalTeleport;
        int saveHp = 30;
        /** Protection prayer against the target's attack style. */
        boolean protectPrayers = true;
        boolean protectItem;
        /** Offensive prayer for the style of the weapon worn. */
        boolean offensivePrayers = true;
        boolean switchGear = true;
        boolean rememberSpell = true;
        boolean autoSpec;
        int specWeaponId = -1;
        /** Auto special fires while the target's HP is at or below this percent. */
        int autoSpecHp = 50;
        int spellSlot = -1;
        int spellIndex = -1;
        /** Worn equipment by slot for each attack style. */
        final Map<WeaponHelper.AttackStyle, Map<Integer, Integer>> savedSets =
                new EnumMap<>(WeaponHelper.AttackStyle.class);

        PresetSettings(String accountKey) {
            this.accountKey = accountKey;
        }

        /** A weapon saved in a style's set keeps that style; any other is classified by name. */
        WeaponHelper.AttackStyle styleFor(int weaponId, String name) {
            for (Map.Entry<WeaponHelper.AttackStyle, Map<Integer, Integer>> set : savedSets.entrySet()) {
                if (set.getValue().getOrDefault(3, -1) == weaponId) {
                    return set.getKey();
                }
            }
            return WeaponHelper.classifyStyle(name);
        }
    }

    static void toProperties(PresetSettings settings, Properties data) {
        data.setProperty("universalTeleport", Boolean.toString(settings.universalTeleport));
        data.setProperty("saveHp", Integer.toString(settings.saveHp));
        data.setProperty("protectPrayers", Boolean.toString(settings.protectPrayers));
        data.setProperty("protectItem", Boolean.toString(settings.protectItem));
        data.setProperty("offensivePrayers", Boolean.toString(settings.offensivePrayers));
        data.setProperty("switchGear", Boolean.toString(settings.switchGear));
        data.setProperty("rememberSpell", Boolean.toString(settings.rememberSpell));
        data.setProperty("autoSpec", Boolean.toString(settings.autoSpec));
        data.setProperty("specWeaponId", Integer.toString(settings.specWeaponId));
        data.setProperty("autoSpecHp", Integer.toString(settings.autoSpecHp));
        data.setProperty("spellSlot", Integer.toString(settings.spellSlot));
        data.setProperty("spellIndex", Integer.toString(settings.spellIndex));
        settings.savedSets.forEach((style, set) -> {
            StringBuilder value = new StringBuilder();
            set.forEach((slot, item) -> value.append(value.length() == 0 ? "" : ",").append(slot).append(':').append(item));
            data.setProperty("set." + style.name(), value.toString());
        });
    }

    /** Damaged values fall back to the defaults one by one. */
    static PresetSettings fromProperties(String accountKey, Properties data) {
        PresetSettings settings = new PresetSettings(accountKey);
        settings.universalTeleport = Boolean.parseBoolean(data.getProperty("universalTeleport", "false"));
        settings.saveHp = Math.max(1, Math.min(99, number(data, "saveHp", settings.saveHp)));
        settings.protectPrayers = Boolean.parseBoolean(data.getProperty("protectPrayers", "true"));
        settings.protectItem = Boolean.parseBoolean(data.getProperty("protectItem", "false"));
        settings.offensivePrayers = Boolean.parseBoolean(data.getProperty("offensivePrayers", "true"));
        settings.switchGear = Boolean.parseBoolean(data.getProperty("switchGear", "true"));
        settings.rememberSpell = Boolean.parseBoolean(data.getProperty("rememberSpell", "true"));
        settings.autoSpec = Boolean.parseBoolean(data.getProperty("autoSpec", "false"));
        settings.specWeaponId = number(data, "specWeaponId", -1);
        settings.autoSpecHp = Math.max(1, Math.min(99, number(data, "autoSpecHp", settings.autoSpecHp)));
        settings.spellSlot = number(data, "spellSlot", -1);
        settings.spellIndex = number(data, "spellIndex", -1);
        for (WeaponHelper.AttackStyle style : WeaponHelper.AttackStyle.values()) {
            String value = data.getProperty("set." + style.name(), "");
            if (value.isEmpty()) continue;
            Map<Integer, Integer> set = new HashMap<>();
            try {
                for (String entry : value.split(",")) {
                    String[] parts = entry.split(":");
                    set.put(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
                }
                settings.savedSets.put(style, Map.copyOf(set));
            } catch (RuntimeException damaged) {
                ThievingAgent.log("Roat PK set " + style.name() + " is damaged and was skipped.");
            }
        }
        return settings;
    }

    static int number(Properties data, String key, int fallback) {
        try {
            return Integer.parseInt(data.getProperty(key, Integer.toString(fallback)).trim());
        } catch (NumberFormatException damaged) {
            return fallback;
        }
    }

    private PkConfig() {
    }
}
