package solritec.core;

import java.awt.Point;
import java.util.Objects;

final class CampCheck {
    static final class Candidate {
        final int index; final int count; final String text;
        final int opcode; final int param0; final int param1; final int param2;

        Candidate(int index, int count, String text, int opcode,
                int param0, int param1, int param2) {
            this.index = index; this.count = count; this.text = text;
            this.opcode = opcode; this.param0 = param0;
            this.param1 = param1; this.param2 = param2;
        }

        boolean matches(Candidate other) {
            return other != null && index == other.index
                    && count == other.count && opcode == other.opcode
                    && param0 == other.param0 && param1 == other.param1
                    && param2 == other.param2
                    && Objects.equals(text, other.text);
        }
    }

    static boolean isCatchableImpling(int type, String name) {
        return ImplingTypes.IMPLING_IDS.contains(type)
                && SlayerTasks.normalize(name).matches("(?:blood|cursed|infernal|elderblood|lucky) impling");
    }

    static boolean isAllowedOption(String activeMode, int type, String name, String option) {
        if (activeMode.equals("implings")
                && option.equalsIgnoreCase("Teleport-to-you"))
            return TeleportToYou.isTeleportable(type, name);
        if (option.equalsIgnoreCase("Catch"))
            return isCatchableImpling(type, name);
        if (activeMode.equals("implings") && option.equalsIgnoreCase("Collect"))
            return ClaimTracker.isTrickOrTreatDog(type, name);
        return !activeMode.equals("implings")
                || !option.equalsIgnoreCase("Attack")
                || FightTimer.isGuardianImp(type, name)
                || type >= 0
                        && (Settings.isWitchEnabled(name)
                                || Settings.isRevenantEnabled(name)
                                || HexedDemonHunter.active() && HexedDemonHunter.isHexedBossName(name));
    }

    static boolean isValidNpc(SpawnActions.NearbyEntity entity)
            throws Exception {
        return SpawnActions.isStillPresent(entity)
                && ThievingAgent.toInt(ThievingAgent.invokeGetter(entity.entity, "n"))
                        == entity.id
                && SlayerTasks.normalize(String.valueOf(
                        ThievingAgent.invokeGetter(entity.entity, "o")))
                        .equals(SlayerTasks.normalize(entity.name));
    }

    static Candidate findCatch(SpawnActions.NearbyEntity entity, int count,
            String[] options, int[] arg0, int[] arg1,
            int[] arg2, int[] arg3) throws Exception {
        if (!isCatchableImpling(entity.id, entity.name))
            return null;
        int index = SpawnActions.findMatchingMenuEntry(count, options, arg0, arg1,
                arg2, arg3, (option, opcode, param0, param1, param2) ->
                        ImplingTypes.isMatchingNpcLine(option, opcode,
                                param0, entity.index, "Catch", entity.name));
        return index < 0 ? null : new Candidate(index, count, options[index],
                arg0[index], arg1[index], arg2[index], arg3[index]);
    }

    private static Candidate findCatchNow(SpawnActions.NearbyEntity entity)
            throws Exception {
        return findCatch(entity, ThievingAgent.toInt(ThievingAgent.getField2(
                        ThievingAgent.client, "eV")),
                (String[]) ThievingAgent.getField2(ThievingAgent.client, "fx"),
                (int[]) ThievingAgent.getField2(ThievingAgent.client, "eI"),
                (int[]) ThievingAgent.getField2(ThievingAgent.client, "eJ"),
                (int[]) ThievingAgent.getField2(ThievingAgent.client, "eF"),
                (int[]) ThievingAgent.getField2(ThievingAgent.client, "eG"));
    }

    static Candidate findUnambiguousCatch(SpawnActions.NearbyEntity entity,
            int count, String[] options, int[] arg0, int[] arg1,
            int[] arg2, int[] arg3) throws Exception {
        Candidate catchChoice = findCatch(entity, count, options, arg0, arg1,
                arg2, arg3);
        if (catchChoice == null || catchChoice.index != count - 1
                || catchChoice.opcode >= 2000
                || options.length < count || arg0.length < count)
            return null;
        final String examine =
                "examine " + SlayerTasks.normalize(entity.name);
        for (int i = 0; i < count; i++) {
            if (i == catchChoice.index)
                continue;
            String choice = SlayerTasks.normalize(options[i]);
            if (choice.equals("cancel")
                    || DailyLogic.isWalkMenu(options[i], arg0[i])
                    || choice.equals(examine))
                continue;
            int opcode = arg0[i] >= 2000 ? arg0[i] - 2000
                    : arg0[i];
            if (opcode == 1025 && arg1[i] == entity.index
                    && choice.equals("drops "
                            + SlayerTasks.normalize(entity.name)))
                continue;
            int space = choice.indexOf(' ');
            if (space > 0 && ImplingTypes.isMatchingNpcLine(options[i], arg0[i],
                    arg1[i], entity.index,
                    choice.substring(0, space), entity.name))
                continue;
            return null;
        }
        return catchChoice;
    }

    private static Candidate findUnambiguousCatchNow(
            SpawnActions.NearbyEntity entity) throws Exception {
        if (Boolean.TRUE.equals(ThievingAgent.getField2(ThievingAgent.client, "dj")))
            return null;
        return findUnambiguousCatch(entity, ThievingAgent.toInt(ThievingAgent.getField2(
                        ThievingAgent.client, "eV")),
                (String[]) ThievingAgent.getField2(ThievingAgent.client, "fx"),
                (int[]) ThievingAgent.getField2(ThievingAgent.client, "eI"),
                (int[]) ThievingAgent.getField2(ThievingAgent.client, "eJ"),
                (int[]) ThievingAgent.getField2(ThievingAgent.client, "eF"),
            (int[]) ThievingAgent.getField2(ThievingAgent.client, "eG"));
    }

    private static boolean tryCatchLeftClick(long runId,
            SpawnActions.NearbyEntity entity, ThievingAgent.AgentContext recordClaim,
            ThievingAgent.BooleanCheck stillUseful) throws Exception {
        final Candidate[] leftClick = {null};
        GameThreadDispatcher.runOnGameThread(() ->
        {
            ThievingAgent.checkRunning(runId);
            if (isValidNpc(entity) && stillUseful.get())
                leftClick[0] = findUnambiguousCatchNow(entity);
        });
        if (leftClick[0] == null)
            return false;
        return SpawnActions.runWhenReadyThen(runId,
                (option, opcode, param0, param1, param2) ->
                        isValidNpc(entity) && stillUseful.get()
                        && leftClick[0].matches(
                                findUnambiguousCatchNow(entity))
                        && ImplingTypes.isMatchingNpcLine(option, opcode,
                                param0, entity.index, "Catch", entity.name),
                after ->
                {
                    if (ThievingAgent.mode.equals("implings"))
                        ImplingTask.runWithRouting(after);
                    else
                        after.run();
                    WalkController.clearScenePick();
                    recordClaim.run();
                    ThievingAgent.log("Validated left-click Catch: "
                            + entity.name + " id=" + entity.id
                            + " index=" + entity.index);
                });
    }

    // Menu entries are stacked bottom-up, 15 pixels apart, below a 26-pixel header.
    static Point entryPoint(Candidate candidate, int x, int y,
            int width, int height) {
        if (candidate == null || candidate.index < 0
                || candidate.index >= candidate.count
                || width < 16 || height < 21 + candidate.count * 15)
            return null;
        return new Point(x + width / 2,
                26 + y + (candidate.count - 1 - candidate.index) * 15);
    }

    static boolean tryCatchRightClick(long runId,
            SpawnActions.NearbyEntity entity, Point target,
            ThievingAgent.AgentContext recordClaim,
            ThievingAgent.BooleanCheck stillUseful) throws Exception {
        if (!isCatchableImpling(entity.id, entity.name)
                || !isValidNpc(entity))
            return false;

        boolean[] menuJustOpened = {false};
        GameThreadDispatcher.runOnGameThread(() ->
        {
            ThievingAgent.checkRunning(runId);
            menuJustOpened[0] = isValidNpc(entity) && stillUseful.get()
                    && findCatchNow(entity) != null;
        });
        if (!menuJustOpened[0])
            return false;
        if (tryCatchLeftClick(runId, entity, recordClaim, stillUseful))
            return true;

        boolean catchMenuOpen = false;
        try {
        ThievingAgent.clickPoint(runId, target,
                () -> isValidNpc(entity) && stillUseful.get(), 3);
        long deadline = ThievingAgent.nowMillis() + 1000L;
        while (ThievingAgent.isRunCurrent(runId)
                && ThievingAgent.nowMillis() < deadline
                && !Boolean.TRUE.equals(ThievingAgent.getField2(ThievingAgent.client, "dj")))
            ThievingAgent.pause2(runId, 25L);
        if (!Boolean.TRUE.equals(ThievingAgent.getField2(ThievingAgent.client, "dj")))
            return false;
        catchMenuOpen = true;

        Candidate[] catchChoice = {null};
        Point[] menuEntry = {null};
        GameThreadDispatcher.runOnGameThread(() ->
        {
            ThievingAgent.checkRunning(runId);
            if (!isValidNpc(entity) || !stillUseful.get()
                    || !Boolean.TRUE.equals(ThievingAgent.getField2(ThievingAgent.client, "dj")))
                return;
            catchChoice[0] = findCatchNow(entity);
            menuEntry[0] = entryPoint(catchChoice[0],
                    ThievingAgent.toInt(ThievingAgent.getFieldValue(ThievingAgent.client, "le")),
                    ThievingAgent.toInt(ThievingAgent.getFieldValue(ThievingAgent.client, "lf")),
                    ThievingAgent.toInt(ThievingAgent.getFieldValue(ThievingAgent.client, "dI")),
                    ThievingAgent.toInt(ThievingAgent.getFieldValue(ThievingAgent.client, "dJ")));
        });
        if (menuEntry[0] == null)
            return false;
        ThievingAgent.moveMouseHumanly(runId, menuEntry[0]);
        return SpawnActions.runWhenReadyThen(runId,
                (option, opcode, param0, param1, param2) ->
                        Boolean.TRUE.equals(ThievingAgent.getField2(ThievingAgent.client, "dj"))
                        && isValidNpc(entity) && stillUseful.get()
                        && catchChoice[0].matches(findCatchNow(entity))
                        && ImplingTypes.isMatchingNpcLine(option, opcode,
                                param0, entity.index, "Catch", entity.name),
                after ->
                {
                    if (ThievingAgent.mode.equals("implings"))
                        ImplingTask.runWithRouting(after);
                    else
                        after.run();
                    WalkController.clearScenePick();
                    ThievingAgent.setField(ThievingAgent.client, "dj", false);
                    recordClaim.run();
                    ThievingAgent.log("Validated right-click Catch: "
                            + entity.name + " id=" + entity.id
                            + " index=" + entity.index);
                });
        } finally {
            if (catchMenuOpen && ThievingAgent.isRunCurrent(runId))
                GameThreadDispatcher.runPriority(() ->
                {
                    if (ThievingAgent.isRunCurrent(runId))
                        ThievingAgent.setField(ThievingAgent.client, "dj", false);
                });
        }
    }

    private CampCheck() {}
}
