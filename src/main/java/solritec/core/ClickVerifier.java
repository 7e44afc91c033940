package solritec.core;

final class ClickVerifier {
    static boolean matchesTake(String option, int identifier, int button,
                               int param0, int param1, GroundLoot.GroundItem item,
                               int sceneBaseX, int sceneBaseY, int plane) {
        int menuId = identifier >= 2000 ? identifier - 2000 : identifier;
        String target = SlayerTasks.normalize(option);
        String expected = "take " + SlayerTasks.normalize(item.itemName);
        return item.plane == plane && button == item.itemId
                && param0 == item.tile.x - sceneBaseX
                && param1 == item.tile.y - sceneBaseY
                && (menuId == 652 || menuId == 567 || menuId == 234
                || menuId == 244 || menuId == 213)
                && (target.equals(expected) || target.startsWith(expected + " "));
    }

    static CampCheck.Candidate findTake(GroundLoot.GroundItem item, int count,
                                    String[] options, int[] identifiers, int[] buttons,
                                    int[] params0, int[] params1,
                                    int sceneBaseX, int sceneBaseY, int plane)
            throws Exception {
        int index = SpawnActions.findMatchingMenuEntry(count, options, identifiers, buttons,
                params0, params1,
                (option, identifier, button, param0, param1) ->
                        matchesTake(option, identifier, button, param0, param1,
                                item, sceneBaseX, sceneBaseY, plane));
        return index < 0 ? null : new CampCheck.Candidate(index, count, options[index],
                identifiers[index], buttons[index], params0[index], params1[index]);
    }

    private static CampCheck.Candidate findCurrentTake(GroundLoot.GroundItem item)
            throws Exception {
        return findTake(item, ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "eV")),
                (String[]) ThievingAgent.getField2(ThievingAgent.client, "fx"),
                (int[]) ThievingAgent.getField2(ThievingAgent.client, "eI"),
                (int[]) ThievingAgent.getField2(ThievingAgent.client, "eJ"),
                (int[]) ThievingAgent.getField2(ThievingAgent.client, "eF"),
                (int[]) ThievingAgent.getField2(ThievingAgent.client, "eG"),
                ThievingAgent.toInt(ThievingAgent.invokeGetter(ThievingAgent.client, "aR")),
                ThievingAgent.toInt(ThievingAgent.invokeGetter(ThievingAgent.client, "aS")),
                ThievingAgent.plane());
    }

    private static boolean isTakeReady(GroundLoot.GroundItem item) throws Exception {
        BloodReaverBot.checkSafety();
        return BloodReaverBot.active && !BloodReaverBot.hasMalice()
                && BloodReaverBot.isInCamp(item.tile, item.plane) && GroundLoot.stillPresent(item);
    }

    static boolean runTake(TakeSteps steps) throws Exception {
        boolean menuOpen = false;
        try {
            steps.checkpoint();
            if (!steps.allowed()) return false;
            menuOpen = true;
            if (!steps.open()) return false;
            steps.checkpoint();
            if (!steps.allowed()) return false;
            CampCheck.Candidate match = steps.selected();
            java.awt.Point point = steps.point(match);
            if (point == null) return false;
            steps.move(point);
            steps.checkpoint();
            return steps.allowed() && match.matches(steps.selected())
                    && steps.send(match);
        } finally {
            if (menuOpen) steps.close();
        }
    }

    static java.awt.Point pickTakePoint(CampCheck.Candidate match, int menuX, int menuY,
                                        int menuWidth, int menuHeight, java.util.Random random) {
        java.awt.Point point = CampCheck.entryPoint(match, menuX, menuY, menuWidth, menuHeight);
        if (point == null) return null;
        int textWidth = menuWidth - 8;
        return new java.awt.Point(menuX + 4 + ClickPoints.clickPoint(random, textWidth, 1, true).x,
                point.y + random.nextInt(7) - 3);
    }

    static boolean takeItem(long runId, GroundLoot.GroundItem item, java.awt.Point trigger)
            throws Exception {
        return takeItemWith(runId, item, trigger, () -> BloodReaverBot.checkpoint(runId),
                () -> isTakeReady(item), BloodReaverBot::interactCamp);
    }



    static boolean takeItemWith(long runId, GroundLoot.GroundItem item,
                                java.awt.Point trigger,
                                ThievingAgent.AgentContext context,
                                ThievingAgent.BooleanCheck ready,
                                SpawnActions.ClientAction acceptedClick)
            throws Exception {
        return runTake(new TakeSteps() {
            @Override public void checkpoint() throws Exception {
                ThievingAgent.checkRunning(runId);
                context.run();
            }

            @Override public boolean allowed() throws Exception {
                return ready.get() && GroundLoot.stillPresent(item);
            }

            @Override public CampCheck.Candidate selected() throws Exception {
                CampCheck.Candidate[] selected = {null};
                GameThreadDispatcher.runOnGameThread(() -> {
                    checkpoint();
                    if (allowed()) selected[0] = findCurrentTake(item);
                });
                return selected[0];
            }

            @Override public boolean open() throws Exception {
                ThievingAgent.clickPoint(runId, trigger, this::allowed, 3);
                long deadline = ThievingAgent.nowMillis() + 1000L;
                while (ThievingAgent.isRunCurrent(runId)
                        && ThievingAgent.nowMillis() < deadline
                        && !Boolean.TRUE.equals(ThievingAgent.getField2(ThievingAgent.client, "dj"))) {
                    ThievingAgent.pause2(runId, 25L);
                }
                return Boolean.TRUE.equals(ThievingAgent.getField2(ThievingAgent.client, "dj"));
            }

            @Override public java.awt.Point point(CampCheck.Candidate match) throws Exception {
                java.awt.Point[] point = {null};
                GameThreadDispatcher.runOnGameThread(() -> {
                    checkpoint();
                    if (!allowed() || !Boolean.TRUE.equals(
                            ThievingAgent.getField2(ThievingAgent.client, "dj"))) return;
                    int menuX = ThievingAgent.toInt(ThievingAgent.getFieldValue(ThievingAgent.client, "le"));
                    int menuY = ThievingAgent.toInt(ThievingAgent.getFieldValue(ThievingAgent.client, "lf"));
                    int width = ThievingAgent.toInt(ThievingAgent.getFieldValue(ThievingAgent.client, "dI"));
                    int height = ThievingAgent.toInt(ThievingAgent.getFieldValue(ThievingAgent.client, "dJ"));
                    point[0] = ThievingAgent.mode.equals("zulrah")
                        ? pickTakePoint(match, menuX, menuY, width, height, ThievingAgent.random)
                        : CampCheck.entryPoint(match, menuX, menuY, width, height);
                });
                return point[0];
            }

            @Override public void move(java.awt.Point point) throws Exception {
                ThievingAgent.moveMouseHumanly(runId, point);
            }

            @Override public boolean send(CampCheck.Candidate match) throws Exception {
                return SpawnActions.runWhenReadyThen(runId, (option, identifier, button, param0, param1) ->
                                Boolean.TRUE.equals(ThievingAgent.getField2(
                                        ThievingAgent.client, "dj")) && allowed()
                                        && match.matches(findCurrentTake(item))
                                        && matchesTake(option, identifier, button, param0, param1, item,
                                        ThievingAgent.toInt(ThievingAgent.invokeGetter(
                                                ThievingAgent.client, "aR")),
                                        ThievingAgent.toInt(ThievingAgent.invokeGetter(
                                                ThievingAgent.client, "aS")),
                                        ThievingAgent.plane()),
                        accepted -> {
                            acceptedClick.invoke(accepted);
                            WalkController.clearScenePick();
                            ThievingAgent.setField(ThievingAgent.client, "dj", false);
                            ThievingAgent.log("Validated right-click Take: " + item.itemName
                                    + " id=" + item.itemId + " quantity=" + item.quantity
                                    + " tile=" + item.tile);
                        });
            }

            @Override public void close() {
                if (ThievingAgent.isRunCurrent(runId)) {
                    GameThreadDispatcher.runPriority(() -> {
                        if (ThievingAgent.isRunCurrent(runId)) {
                            ThievingAgent.setField(ThievingAgent.client, "dj", false);
                        }
                    });
                }
            }
        });
    }

    private ClickVerifier() { }

    interface TakeSteps {
        void checkpoint() throws Exception;
        boolean allowed() throws Exception;
        CampCheck.Candidate selected() throws Exception;
        boolean open() throws Exception;
        java.awt.Point point(CampCheck.Candidate match) throws Exception;
        void move(java.awt.Point point) throws Exception;
        boolean send(CampCheck.Candidate match) throws Exception;
        void close();
    }
}
