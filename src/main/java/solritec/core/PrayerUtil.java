package solritec.core;

import java.lang.reflect.Array;

final class PrayerUtil {
    static final String[] PRAYER_NAMES = {"Protect from Magic", "Protect from Missiles", "Protect from Melee",
            "Protect Item", "Piety", "Mystic Might", "Eagle Eye", "Ultimate Strength",
            "Incredible Reflexes", "Chivalry", "Rigour", "Augury"};

    private PrayerUtil() {}

    static Object findEnumConstant(ClassLoader loader, String name) throws Exception {
        for (Object value : Class.forName("com.roatpkz.client.game.vthbkd", true, loader).getEnumConstants()) {
            if (ReflectUtil.cleanText(ReflectUtil.callMethod(value, "OpLIGq")).equalsIgnoreCase(name)) {
                return value;
            }
        }
        return null;
    }

    static void addPrayerFlags(ClassLoader loader, RaidBot.Snapshot snapshot) throws Exception {
        for (String name : PRAYER_NAMES) {
            Object prayer = findEnumConstant(loader, name);
            if (prayer == null) continue;
            if (Boolean.TRUE.equals(ReflectUtil.readField(prayer, "twcBE"))) {
                snapshot.activePrayers.add(name);
            }
            if (!Boolean.TRUE.equals(ReflectUtil.readField(prayer, "RMcKPEs"))
                    && !Boolean.TRUE.equals(ReflectUtil.readField(prayer, "BiP"))) {
                snapshot.unavailablePrayers.add(name);
            }
        }
    }

    static Object findMatchingConstant(ClassLoader loader, Object prayer) throws Exception {
        Class<?> type = Class.forName("com.roatpkz.client.game.noiz", true, loader);
        for (Object tabPrayer : (Object[]) ReflectUtil.readField(type, "OpLIGq")) {
            Object value = ReflectUtil
                    .method(type, "LKLeepc", tabPrayer.getClass())
                    .invoke(null, tabPrayer);
            if (value == prayer) return tabPrayer;
        }
        return null;
    }

    static boolean tryActivatePrayer(GameBinding binding, String prayerName) throws Exception {
        Object prayer = findEnumConstant(binding.classLoader, prayerName);
        if (prayer == null) return false;
        if (Boolean.TRUE.equals(ReflectUtil.readField(prayer, "twcBE"))) return true;
        if (binding.snapshot.prayer <= 0 || binding.snapshot.maxPrayer < ReflectUtil.toInt(ReflectUtil.callMethod(prayer, "shZcuht"))) {
            return false;
        }

        Object toolkit = ReflectUtil.readField(binding.client, "VuPhcJ");
        if (toolkit == null) return false;
        Object tabs = ReflectUtil.readField(toolkit, "PLsxgL");
        // Tab 5 is the prayer tab.
        Object prayerTab = tabs != null && Array.getLength(tabs) > 5
                ? Array.get(tabs, 5) : null;
        if (prayerTab == null) return false;
        Object prayerHandler = ReflectUtil.readField(prayerTab, "pxrk");
        Object widget = ReflectUtil.readField(prayerTab, "OpLIGq");
        if (prayerHandler == null || !prayerHandler.getClass().getName()
                .equals("com.roatpkz.client.game.noiz")) {
            return false;
        }

        if (widget == null) {
            ReflectUtil.method(binding.client.getClass(), "OpLIGq", int.class)
                    .invoke(null, 5);
            return true;
        }
        Object tabPrayer = findMatchingConstant(binding.classLoader, prayer);
        if (tabPrayer == null) return false;
        Object clientState = ReflectUtil.readField(widget, "oMjHRUYV");
        Object stateInfo = ReflectUtil
                .method(clientState.getClass(), "LKLeepc", int.class)
                .invoke(clientState, ReflectUtil.readFieldInt(tabPrayer, "LKLeepc"));
        if (stateInfo == null || Boolean.TRUE.equals(ReflectUtil.readField(stateInfo, "eLjYy"))
                || ReflectUtil.readFieldInt(stateInfo, "dUsvo") >= 0) {
            return false;
        }
        boolean handled = Boolean.TRUE.equals(ReflectUtil
                .method(prayerHandler.getClass(), "LKLeepc", widget.getClass(), int.class,
                        stateInfo.getClass(), int.class, stateInfo.getClass())
                .invoke(prayerHandler, widget, 0, stateInfo, 1, null));
        ThievingAgent.log("Roat prayer pane: " + prayerName + " / handled=" + handled
                + " / active=" + ReflectUtil.readField(prayer, "twcBE"));
        return handled;
    }
}
