/*
 * Casts the player's Ice spell from the Ancients book on one hazard NPC and reports whether a
 * click was dispatched. castIceOnHazard first walks the player closer if the target is too far
 * away and returns false. Otherwise it opens the magic tab, finds exactly one widget that matches
 * the spell, selects it through the menu, and confirms the selection with isSpellSelected. It then
 * tries up to three camera framings, and for each framing hovers several projected heights on the
 * NPC until a menu entry for this spell on this NPC can be clicked. matchesIceSpell checks each
 * widget during the scan and also inside the menu filters, so the spell is rechecked at every
 * step.
 */
package solritec.core;

import java.awt.Point;

final class IceSpellCaster {

    /**
     * True only when mask is exactly 2, targetMask has bit 2 set, and the normalized name equals
     * expectedName; expectedName is compared as given, so callers pass an already normalized name.
     */
    static boolean matchesIceSpell(String name, int mask, int targetMask, String expectedName) {
        return mask == 2
                && (targetMask & 2) != 0
                && SlayerTasks.normalize(name).equals(expectedName);
    }

    /**
     * Resolves a client field by its mapped name through ClientMapper and reads it from the client
     * instance; any lookup or reflective failure propagates as an exception.
     */
    private static int readNativeInt(String mappedField) throws Exception {
        return ClientMapper.getMappedField(
                ThievingAgent.client.getClass(), mappedField).getInt(ThievingAgent.client);
    }

    /**
     * The three values are read one after another: the selected flag must be 1, the selected id
     * must equal widgetId, and the target mask must contain bit 2.
     */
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
        if (!ClientMapper.isModernClient(ThievingAgent.client.getClass())) {
            throw new TobRaidStarter.RaidStartException(
                    "ToB manual spell binding requires the inspected current client.");
        }
        // Normalizing the name once lets the same value compare against normalized widget names
        // and normalized menu text below.
        String iceName = SlayerTasks.normalize(
                GearLoader.freezeSpellName(SpawnActions.currentStat(6)));
        TobSceneCache.SceneSnapshot scene = TobSceneCache.freshSnapshot();
        // More than 8 tiles from the footprint means out of range: walk to an approach tile 2 to 7
        // tiles from the centre, accepting any candidate, and return false so the caller can retry
        // later.
        if (RoomRules.tileGap(scene.scene.tile,
                drake.hazard.location, drake.footprint) > 8) {
            RoomRouter.walkToTile(runId, RoomRouter.findApproachTile(
                    scene, drake.center(), 2, 7, candidate -> true));
            return false;
        }
        SpawnActions.openTab(runId, "magic");
        int book = BankHelper.getResolvedId();
        if (book != 12855) {
            throw new TobRaidStarter.RaidStartException(
                    "ToB Ice casting requires the Ancients spellbook.");
        }
        // -1 marks "not found". Every reachable widget is scanned, and a second match throws
        // instead of guessing which spell to click.
        int spellId = -1;
        for (int candidate : BankHelper.collectReachable(book)) {
            Object widget = ThievingAgent.getWidget(candidate);
            if (matchesIceSpell(
                    String.valueOf(ThievingAgent.getField2(widget, "N")),
                    ThievingAgent.toInt(ThievingAgent.getField2(widget, "M")),
                    ThievingAgent.toInt(ThievingAgent.getField2(widget, "ai")),
                    iceName)) {
                if (spellId != -1) {
                    throw new ThievingAgent.RunStopException(
                            "Ambiguous native Ice spell binding.");
                }
                spellId = candidate;
            }
        }
        if (spellId < 0) {
            throw new TobRaidStarter.RaidStartException("The native " + iceName
                    + " spell was not found in Ancients.");
        }
        // This is a final copy of spellId so the menu lambdas below can capture it.
        int selectedSpell = spellId;
        // Selection is skipped if the spell is already active. The menu filter accepts only option
        // 626 whose identifier is this widget and whose widget still matches the spell, so a
        // shifted interface cannot select a different spell.
        if (!isSpellSelected(selectedSpell)
                && !BankHelper.tryInteract(runId, book, selectedSpell,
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
            throw new ThievingAgent.RunStopException(
                    "The native Ice spell selection did not dispatch.");
        }
        // The spell is checked again because a dispatched menu action does not prove that the
        // client recorded the selection and its target mask.
        if (!isSpellSelected(selectedSpell)) {
            throw new ThievingAgent.RunStopException(
                    "The native Ice spell/NPC target mask was not acknowledged.");
        }
        // Try each height offset on screen, re-checking the NPC; reframe the camera between attempts.
        for (int attempt = 0; attempt < 3; attempt++) {
            // Each candidate is a height offset for this entity, chosen using its "r" field. It is
            // subtracted from the ground height so that successive tries aim at different points
            // on the model.
            for (int data : ThresholdUtil.SHARED_CACHE.candidatesFor(drake.hazard.entity,
                    ThievingAgent.toInt(ThievingAgent.getField2(
                            drake.hazard.entity, "r")))) {
                ThievingAgent.checkRunning(runId);
                // The target is abandoned with false if it has despawned or its entity now reports
                // a different id.
                if (!SpawnActions.isStillPresent(drake.hazard)
                        || ThievingAgent.toInt(ThievingAgent.invokeGetter(
                        drake.hazard.entity, "n"))
                        != drake.hazard.id) {
                    return false;
                }
                int worldX = ThievingAgent.toInt(ThievingAgent.getField2(
                        drake.hazard.entity, "ac"));
                int worldY = ThievingAgent.toInt(ThievingAgent.getField2(
                        drake.hazard.entity, "ad"));
                // World coordinates are in 1/128-tile units, so dividing by 128 gives the tile;
                // for example, worldX 6464 gives tile 50.
                int height = ThievingAgent.groundHeight(
                        worldX / 128, worldY / 128) - data;
                Point point = ThievingAgent.project(worldX, worldY, height);
                if (!ThievingAgent.isInViewport(point)) {
                    continue;
                }
                ThievingAgent.moveMouseHumanly(runId, point);
                ThievingAgent.pause2(runId, 100L);
                // The click is accepted only for option 413 on this NPC's index, with the spell
                // still selected, the NPC unchanged, and menu text naming both the spell and the
                // NPC. On success, afterClick runs and then the caller's context.
                if (SpawnActions.runWhenReadyThen(runId,
                        (menu, option, lower, upper, identifier) ->
                                option == 413
                                        && lower == drake.hazard.index
                                        && isSpellSelected(selectedSpell)
                                        && SpawnActions.isStillPresent(drake.hazard)
                                        && ThievingAgent.toInt(ThievingAgent.invokeGetter(
                                        drake.hazard.entity, "n"))
                                        == drake.hazard.id
                                        && SlayerTasks.normalize(menu).contains(iceName)
                                        && SlayerTasks.normalize(menu).contains(
                                        SlayerTasks.normalize(drake.hazard.name)),
                        clicked -> {
                            RoomRouter.afterClick(clicked);
                            context.run();
                        })) {
                    return true;
                }
            }
            // Once every height has failed, the camera is reframed on the NPC's current position
            // using the attempt number. After the third framing, the method gives up with false.
            CameraController.frameTarget(runId, drake.hazard,
                    ThievingAgent.toInt(ThievingAgent.getField2(
                            drake.hazard.entity, "ac")),
                    ThievingAgent.toInt(ThievingAgent.getField2(
                            drake.hazard.entity, "ad")),
                    attempt);
        }
        return false;
    }

    private IceSpellCaster() {
    }
}
