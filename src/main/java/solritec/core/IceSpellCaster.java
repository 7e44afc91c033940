package solritec.core;

import java.awt.Point;

final class IceSpellCaster {

    static boolean matchesIceSpell(String name, int mask, int targetMask, String expectedName) {
        return mask == 2
                && (targetMask & 2) != 0
                && TextUtil2.normalize(name).equals(expectedName);
    }

    private static int readNativeInt(String mappedField) throws Exception {
        return ClientBuildInfo.getMappedField(
                ThievingAgent.client.getClass(), mappedField).getInt(ThievingAgent.client);
    }

    static boolean isSpellSelected(int widgetId) throws Exception {
        return readNativeInt("nativeSpellSelected") == 1
                && readNativeInt("nativeSpellId") == widgetId
                && (readNativeInt("nativeSpellMask") & 2) != 0;
    }

    static boolean castIceOnHazard(
            long runId,
            TobSceneCache.HazardTarget drake,
            ThievingAgent.AgentContext context)
            throws Exception {
        if (!ClientBuildInfo.isModernClient(ThievingAgent.client.getClass())) {
            throw new TaskControl.StepException(
                    "ToB manual spell binding requires the inspected current client.");
        }
        String iceName = SpellText.normalizeText(
                SpellText.textOf(Inventory.currentStat(6)));
        TobSceneCache.SceneSnapshot scene = TobSceneCache.freshSnapshot();
        if (TobHelper.chebyshevDistance(scene.scene.location,
                drake.hazard.location, drake.footprint) > 8) {
            TobMovement.walkTo(runId, TobMovement.findPath(
                    scene, drake.center(), 2, 7, candidate -> true));
            return false;
        }
        Inventory.openTab(runId, "magic");
        int book = ClientState.getResolvedId();
        if (book != 12855) {
            throw new TaskControl.StepException(
                    "ToB Ice casting requires the Ancients spellbook.");
        }
        int spellId = -1;
        for (int candidate : ClientState.collectReachable(book)) {
            Object widget = ThievingAgent.getWidget(candidate);
            if (matchesIceSpell(
                    String.valueOf(ThievingAgent.getField2(widget, "N")),
                    ThievingAgent.toInt(ThievingAgent.getField2(widget, "M")),
                    ThievingAgent.toInt(ThievingAgent.getField2(widget, "ai")),
                    iceName)) {
                if (spellId != -1) {
                    throw new ThievingAgent.AgentException(
                            "Ambiguous native Ice spell binding.");
                }
                spellId = candidate;
            }
        }
        if (spellId < 0) {
            throw new TaskControl.StepException("The native " + iceName
                    + " spell was not found in Ancients.");
        }
        int selectedSpell = spellId;
        if (!isSpellSelected(selectedSpell)
                && !ClientState.tryInteract(runId, book, selectedSpell,
                label -> true,
                (menu, option, lower, upper, identifier) ->
                        option == 626
                                && identifier == selectedSpell
                                && matchesIceSpell(String.valueOf(
                                ThievingAgent.getField2(
                                        ThievingAgent.getWidget(selectedSpell),
                                        "N")),
                                ThievingAgent.toInt(ThievingAgent.getField2(
                                        ThievingAgent.getWidget(selectedSpell),
                                        "M")),
                                ThievingAgent.toInt(ThievingAgent.getField2(
                                        ThievingAgent.getWidget(selectedSpell),
                                        "ai")),
                                iceName),
                () -> {
                })) {
            throw new ThievingAgent.AgentException(
                    "The native Ice spell selection did not dispatch.");
        }
        if (!isSpellSelected(selectedSpell)) {
            throw new ThievingAgent.AgentException(
                    "The native Ice spell/NPC target mask was not acknowledged.");
        }
        // Try each height offset on screen, re-checking the NPC; reframe the camera between attempts.
        for (int attempt = 0; attempt < 3; attempt++) {
            for (int data : ThresholdUtil.SHARED_CACHE.offsetsFor(drake.hazard.nativeEntity,
                    ThievingAgent.toInt(ThievingAgent.getField2(
                            drake.hazard.nativeEntity, "r")))) {
                ThievingAgent.checkRunning(runId);
                if (!Inventory.isStillPresent(drake.hazard)
                        || ThievingAgent.toInt(ThievingAgent.invokeGetter(
                        drake.hazard.nativeEntity, "n"))
                        != drake.hazard.id) {
                    return false;
                }
                int worldX = ThievingAgent.toInt(ThievingAgent.getField2(
                        drake.hazard.nativeEntity, "ac"));
                int worldY = ThievingAgent.toInt(ThievingAgent.getField2(
                        drake.hazard.nativeEntity, "ad"));
                int height = ThievingAgent.groundHeight(
                        worldX / 128, worldY / 128) - data;
                Point point = ThievingAgent.project(worldX, worldY, height);
                if (!ThievingAgent.isInViewport(point)) {
                    continue;
                }
                ThievingAgent.moveMouseHumanly(runId, point);
                ThievingAgent.pause2(runId, 100L);
                if (Inventory.runWhenReadyThen(runId,
                        (menu, option, lower, upper, identifier) ->
                                option == 413
                                        && lower == drake.hazard.index
                                        && isSpellSelected(selectedSpell)
                                        && Inventory.isStillPresent(drake.hazard)
                                        && ThievingAgent.toInt(ThievingAgent.invokeGetter(
                                        drake.hazard.nativeEntity, "n"))
                                        == drake.hazard.id
                                        && TextUtil2.normalize(menu).contains(iceName)
                                        && TextUtil2.normalize(menu).contains(
                                        TextUtil2.normalize(drake.hazard.name)),
                        clicked -> {
                            TobMovement.afterClick(clicked);
                            context.run();
                        })) {
                    return true;
                }
            }
            CameraSettings.frameTarget(runId, drake.hazard,
                    ThievingAgent.toInt(ThievingAgent.getField2(
                            drake.hazard.nativeEntity, "ac")),
                    ThievingAgent.toInt(ThievingAgent.getField2(
                            drake.hazard.nativeEntity, "ad")),
                    attempt);
        }
        return false;
    }

    private IceSpellCaster() {
    }
}
