package solritec.core;

final class HomeState {
    static void resetHomeState(Object client) throws Exception {
        JailGuard.throwIfBlocked();
        ThievingAgent.setField(client, "at", "::home");
        if ("::home".equals(ThievingAgent.getField2(client, "dk"))) {
            ThievingAgent.setField(client, "dk", "");
            ThievingAgent.setField(client, "fM", true);
        }
    }

    static boolean isHomeUnset(Object client) throws Exception {
        return ThievingAgent.getField2(client, "at") == null;
    }

    private HomeState() {}
}
