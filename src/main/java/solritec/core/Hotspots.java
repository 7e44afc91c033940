package solritec.core;

import java.awt.Point;
import java.lang.reflect.Method;

final class Hotspots {
    static final int HOTSPOT_DATA_ID = 40087;
    static final int HOTSPOT_NAME_ID = 62150;
    static final int HOTSPOT_DETAIL_ID = 62151;
    static volatile String hotspotName = "Unknown";
    static volatile String hotspotDetail = "";
    private static long lastRefreshMillis;

    private Hotspots() {
    }

    static boolean isDeepWild(String value) {
        return SlayerTasks.normalize(value)
                .matches("(?:hotspot:?\\s*)?deep (?:wild|wilderness)");
    }

    static String parseHotspot(String value) {
        String clean = SlayerTasks.clean(value).trim();
        return clean.matches("(?i)^hotspot:\\s*.+")
                ? clean.replaceFirst("(?i)^hotspot:\\s*", "").trim()
                : "Unknown";
    }

    static boolean isDeepWildActive() {
        return isDeepWild(hotspotName)
                && !hotspotDetail.matches("(?:0+:)?0+:0+")
                && ThievingAgent.nowMillis() - lastRefreshMillis < 5_000L;
    }

    static void refreshHotspot() {
        if (ThievingAgent.client == null || ThievingAgent.clientLoader == null || ThievingAgent.gameState != 30
                || ThievingAgent.nowMillis() - lastRefreshMillis < 500L) {
            return;
        }
        try {
            if (!BankHelper.collectReachable(HOTSPOT_DATA_ID).contains(HOTSPOT_NAME_ID)) {
                hotspotName = "Unknown";
                return;
            }
            hotspotName = parseHotspot(BankHelper.getItemName(HOTSPOT_NAME_ID));
            hotspotDetail = SlayerTasks.clean(BankHelper.getItemName(HOTSPOT_DETAIL_ID));
            lastRefreshMillis = ThievingAgent.nowMillis();
        } catch (Exception ignored) {
            hotspotName = "Unknown";
        }
    }

    static int wildernessBand(Point location) {
        if (location.x < 2940 || location.x > 3390 || location.y < 3521 || location.y > 3972) {
            return 0;
        }
        return (location.y - 3520 + 7) / 8;
    }

    static boolean isTileAllowed(Point location) {
        try {
            Method method = ThievingAgent.client.getClass().getMethod("", int.class, int.class);
            return Boolean.TRUE.equals(method.invoke(ThievingAgent.client, location.x, location.y));
        } catch (Exception ignored) {
            return true;
        }
    }

    static String describePolicy() {
        return "Hotspot: " + hotspotName
                + (hotspotDetail.isEmpty() ? "" : " | " + hotspotDetail)
                + "\n" + (isDeepWildActive()
                ? "Deep Wild policy: prefer level 10-25 and single combat"
                : "Normal exploration policy");
    }
}
