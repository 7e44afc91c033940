package solritec.core;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

final class BankHelper {
    static Object injectInstance(String typeName) throws Exception {
        Object injector = Class.forName("rs.p.a", false, ThievingAgent.clientLoader).getMethod("c").invoke(null);
        return Class.forName("com.google.inject.Injector", false, ThievingAgent.clientLoader)
                .getMethod("getInstance", Class.class)
                .invoke(injector, Class.forName(typeName, false, ThievingAgent.clientLoader));
    }

    static int getPrimaryId() throws Exception {
        return ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "cH"));
    }

    static int getTableId() throws Exception {
        int tableIndex = ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "fL"));
        int[] ids = (int[]) ThievingAgent.getField2(ThievingAgent.client, "eT");
        return ids != null && tableIndex >= 0 && tableIndex < ids.length ? ids[tableIndex] : -1;
    }

    static int getRawId() throws Exception {
        return ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "fu"));
    }

    static int getResolvedId() throws Exception {
        int raw = getRawId();
        return raw >= 0 ? raw : getTableId();
    }

    static boolean isKnownId(int id) throws Exception {
        return id >= 0 && (id == getResolvedId() || id == getTableId() || id == 1151 || id == 12424);
    }

    static int getOpenId() throws Exception {
        int id = ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "gp"));
        return id != -1 ? id : ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "en"));
    }

    static Dimension dimensionOf(Object widget) throws Exception {
        return new Dimension(ThievingAgent.toInt(ThievingAgent.getField2(widget, "P")),
                ThievingAgent.toInt(ThievingAgent.getField2(widget, "aR")));
    }

    static List<Integer> collectReachable(int rootId) throws Exception {
        List<Integer> ids = new ArrayList<>();
        collectChildIds(rootId, new HashSet<>(), ids);
        return ids;
    }

    private static void collectChildIds(int id, Set<Integer> seen, List<Integer> ids) throws Exception {
        if (id < 0 || !seen.add(id) || seen.size() > 1500) {
            return;
        }
        Object widget = ThievingAgent.getWidget(id);
        if (widget == null) {
            return;
        }
        ids.add(id);
        int[] children = (int[]) ThievingAgent.getField2(widget, "al");
        if (children != null) {
            for (int child : children) {
                collectChildIds(child, seen, ids);
            }
        }
    }

    static String getItemName(int id) throws Exception {
        Object widget = ThievingAgent.getWidget(id);
        if (widget == null) {
            return "";
        }
        Object name = ThievingAgent.getField2(widget, "at");
        if (name == null || String.valueOf(name).trim().isEmpty()) {
            name = ThievingAgent.getField2(widget, "Q");
        }
        return name == null ? "" : SlayerTasks.clean(String.valueOf(name));
    }

    static String getAllNames(int rootId) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int id : collectReachable(rootId)) {
            String name = getItemName(id);
            if (!name.isEmpty() && !name.equals("null")) {
                text.append(name).append('\n');
            }
        }
        return text.toString();
    }

    static boolean existsInAny(long run, Predicate<String> predicate) throws Exception {
        for (int rootId : new int[]{getOpenId(), getPrimaryId()}) {
            if (existsInRoot(run, rootId, predicate)) {
                return true;
            }
        }
        return false;
    }

    static boolean existsInRoot(long run, int rootId, Predicate<String> predicate) throws Exception {
        int dialogueOption = DialogueSelector.count(rootId);
        if (dialogueOption > 0 && getOpenId() == rootId
                && ThievingAgent.getField2(ThievingAgent.client, "ap") != null) {
            return false;
        }

        for (int id : collectReachable(rootId)) {
            if (predicate.test(getItemName(id))) {
                if (RoutineMouseTiming.enabled && DialogueSelector.randomBoolean(ThievingAgent.random)
                        && DialogueSelector.selectDialogueOption(run, rootId, id, predicate)) {
                    return true;
                }
                if (existsForItem(run, rootId, id, predicate)) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean existsForItem(long run, int rootId, int id, Predicate<String> predicate) throws Exception {
        return existsForItemWhere(run, rootId, id, predicate, name -> true);
    }

    static boolean existsForItemWhere(long run, int rootId, int id, Predicate<String> predicate,
                                      Predicate<String> actionPredicate) throws Exception {
        return tryInteractWhere(run, rootId, id, predicate, actionPredicate, () -> {});
    }

    static boolean tryInteractWhere(long run, int rootId, int id, Predicate<String> predicate,
                                    Predicate<String> actionPredicate, ThievingAgent.Action onSelected)
            throws Exception {
        return tryInteract(run, rootId, id, predicate, (text, action, param0, param1, widgetId) -> widgetId == id
                && isSpecialItem(action, ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.getWidget(id), "M")))
                && actionPredicate.test(text), onSelected);
    }

    static boolean tryInteract(long run, int rootId, int id, Predicate<String> predicate,
                               SpawnActions.ItemMatcher matches, ThievingAgent.Action onSelected) throws Exception {
        ThievingAgent.checkRunning(run);
        Point local = ThievingAgent.findWidgetPoint(rootId, id, new HashSet<>());
        if (local == null) {
            return false;
        }
        Dimension size = dimensionOf(ThievingAgent.getWidget(id));
        int width = size.width;
        int height = size.height;
        if (width <= 0 || height <= 0) {
            return false;
        }

        int viewportWidth = ThievingAgent.toInt(ThievingAgent.invokeGetter(ThievingAgent.client, "at"));
        int viewportHeight = ThievingAgent.toInt(ThievingAgent.invokeGetter(ThievingAgent.client, "as"));
        boolean openRoot = rootId == getOpenId();
        boolean knownRoot = isKnownId(rootId);
        Point[] offsets = openRoot ? new Point[]{
                new Point(20, viewportHeight + 19),
                new Point(20, viewportHeight + 23)
        } : knownRoot ? new Point[]{
                new Point(viewportWidth + 32, 201),
                new Point(viewportWidth + 36, 205)
        } : new Point[]{
                new Point(4, 4),
                new Point(0, 0),
                new Point(Math.max(0, (viewportWidth - 512) / 2), Math.max(0, (viewportHeight - 334) / 2))
        };
        for (Point baseOffset : offsets) {
            for (Point relative : ClickPoints.clickPoints(ThievingAgent.random, width, height,
                    RoutineMouseTiming.enabled)) {
                relative.translate(baseOffset.x + local.x, baseOffset.y + local.y);
                if (relative.x < 0 || relative.y < 0
                        || relative.x >= ThievingAgent.gameCanvas.getWidth()
                        || relative.y >= ThievingAgent.gameCanvas.getHeight()) {
                    continue;
                }
                ThievingAgent.moveMouseHumanly(run, relative);
                ThievingAgent.pause2(run, ThievingAgent.mode.equals("magearena")
                        ? MageArenaRoute.randomDelay(ThievingAgent.random) : 180L);
                if (SpawnActions.runWhenReadyThen(run, (text, action, param0, param1, widgetId) -> widgetId == id
                        && matches.matches(text, action, param0, param1, widgetId)
                        && (openRoot ? getOpenId() == rootId : knownRoot ? getResolvedId() == rootId : getPrimaryId() == rootId)
                        && predicate.test(getItemName(id)), completed -> {
                    completed.run();
                    onSelected.run();
                })) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean dismissContinue(long run) throws Exception {
        return existsInAny(run, name -> SlayerTasks.normalize(name)
                .matches("(?:click here to )?continue(?:\\.\\.\\.)?"));
    }

    static boolean isSpecialItem(int action, int actionIndex) {
        return action == 315 || action == 679 || action == 169 || action == 646
                || (action == 200 && actionIndex == 3);
    }

    static boolean shouldProceed(Random random, boolean bankOpen, boolean timing) {
        return !bankOpen || !timing || random.nextBoolean();
    }

    static void closeBankPrompt(long run) throws Exception {
        ThievingAgent.checkRunning(run);
        if (Dialogs.visible()) {
            Dialogs.close(run);
        }
        if (ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "fN")) != 0) {
            throw new ThievingAgent.RunStopException("An input prompt is open; close it first.");
        }
        if (getPrimaryId() == -1 && getOpenId() == -1) {
            return;
        }

        if (!AccountManager.getPinPrompt().isEmpty()) {
            throw new ThievingAgent.RunStopException("Waiting for the recognized account PIN prompt.");
        }

        boolean bankOpen = BankOpening.isBankRoot(getPrimaryId());
        if (shouldProceed(ThievingAgent.random, bankOpen, RoutineMouseTiming.enabled)
                && existsInAny(run, name -> SlayerTasks.normalize(name).replace(" ", "")
                .equals("closewindow"))) {
            ThievingAgent.pause2(run, 100L);
            if (getPrimaryId() == -1 && getOpenId() == -1) {
                return;
            }
        }

        if (getPrimaryId() == -1 && dismissContinue(run)) {
            ThievingAgent.pause2(run, 100L);
            if (getOpenId() == -1) {
                return;
            }
        }

        ThievingAgent.runOnClient(() -> {
            ThievingAgent.checkRunning(run);
            InputInjector.dispatchInput("keyPressed", new KeyEvent(ThievingAgent.gameCanvas,
                    KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE,
                    '\u001b'));
            ThievingAgent.client.getClass().getMethod("keyReleased", KeyEvent.class).invoke(ThievingAgent.client,
                    new KeyEvent(ThievingAgent.gameCanvas, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
                            KeyEvent.VK_ESCAPE, '\u001b'));
        });
        ThievingAgent.pause2(run, 300L);
        // If Escape left the bank open, try its Close button and wait for it to close.
        if (bankOpen && BankOpening.isBankRoot(getPrimaryId())) {
            existsInAny(run, name -> SlayerTasks.normalize(name).replace(" ", "")
                    .equals("closewindow"));
            ThievingAgent.waitUntil(run, () -> !BankOpening.isBankRoot(getPrimaryId()), 2500L,
                    "The bank did not close after Escape/Close; no next action sent.");
        }
    }

    private BankHelper() {
    }
}
