/*
 * Adapts the native game client object to the trainer's GameClient interface entirely through
 * reflection. read builds a GameState snapshot of login, position, hitpoints, blocking dialogs,
 * bank text, nearby NPCs and edible inventory items, and caches it in lastState. attack and eat
 * check allowed against that snapshot, build the client's own menu entries for the target, pick
 * the matching row and run it through doAction; MenuRowGuard restores the menu row count
 * afterwards. Calls that read or act must come from the thread recorded in clientThread, which
 * LuniteBridge.onClientTick sets on each tick.
 */
package solritec.core;

import java.awt.Component;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

final class NativeGameClient implements LuniteTrainer.GameClient {
  static final String CLIENT_CLASS_NAME = "org.necrotic.client.Client";
  final Object client;
  final ClassLoader clientLoader;
  /**
   * Native classes and methods are resolved once in the constructor, and every tick reuses them.
   */
  final Class<?> rsInterfaceClass;
  final Class<?> itemDefinitionClass;
  final Method buildNpcMenuMethod;
  final Method buildInterfaceMenuMethod;
  final Method doActionMethod;
  /**
   * The thread allowed to read and act. It starts as the constructing thread and is overwritten by
   * the tick hook.
   */
  Thread clientThread;
  /**
   * Set by read when a blocking dialog appears and cleared only by LuniteBridge.play once the
   * player is logged in with no dialog.
   */
  volatile boolean verificationRequired;
  /**
   * Snapshot from the most recent read. allowed checks it, so every action is refused until read
   * has run.
   */
  LuniteTrainer.GameState lastState;

  /**
   * Rejects any other client class and resolves every reflective handle up front, so a missing
   * native member fails construction rather than a later tick.
   */
  NativeGameClient(final Object client) throws Exception {
    if (!client.getClass().getName().equals(CLIENT_CLASS_NAME))
      throw new IllegalArgumentException("Unsupported Lunite game client");
    this.client = client;
    clientLoader = client.getClass().getClassLoader();
    rsInterfaceClass =
        Class.forName("org.necrotic.client.RSInterface", false, clientLoader);
    itemDefinitionClass =
        Class.forName(
            "org.necrotic.client.cache.definition.ItemDefinition", false, clientLoader);
    final Class mobDefinitionClass =
        Class.forName(
            "org.necrotic.client.cache.definition.MobDefinition", false, clientLoader);
    buildNpcMenuMethod =
        ReflectUtil.method(
            client.getClass(), "buildAtNPCMenu", mobDefinitionClass, int.class, int.class, int.class);
    buildInterfaceMenuMethod =
        ReflectUtil.method(
            client.getClass(),
            "buildInterfaceMenu",
            int.class,
            rsInterfaceClass,
            int.class,
            int.class,
            int.class,
            int.class);
    doActionMethod = ReflectUtil.method(client.getClass(), "doAction", int.class);
    clientThread = Thread.currentThread();
  }

  String playerName() {
    // Returns an empty string when there is no local player or any read fails.
    try {
      final Object player = ReflectUtil.readField(client, "myPlayer");
      return player == null ? "" : ReflectUtil.cleanText(ReflectUtil.readField(player, "name"));
    } catch (final Exception ignored) {
      return "";
    }
  }

  boolean isLoggedIn() {
    try {
      return Boolean.TRUE.equals(ReflectUtil.readField(client, "loggedIn"));
    } catch (final Exception ignored) {
      return false;
    }
  }

  /**
   * Called by read and allowed, so native state is read and acted on only from the recorded game
   * thread.
   */
  void checkClientThread() {
    if (Thread.currentThread() != clientThread)
      throw new IllegalStateException("Lunite input must run on its client thread");
  }

  // Actor coordinates are stored in 1/128 tile units.
  Point tileOf(final Object actor) throws Exception {
    // Shifting right by 7 divides by 128, e.g. x = 411 becomes tile 3.
    return new Point(ReflectUtil.readFieldInt(actor, "x") >> 7, ReflectUtil.readFieldInt(actor, "y") >> 7);
  }

  /**
   * A missing cache or an id outside it yields null, so an id such as -1 for no open interface is
   * harmless.
   */
  Object getInterface(final int id) throws Exception {
    final Object[] widgets = (Object[]) ReflectUtil.readField(rsInterfaceClass, "interfaceCache");
    return widgets == null || id < 0 || id >= widgets.length ? null : widgets[id];
  }

  /**
   * Returns rootId and every widget reachable through its children, depth first in visit order;
   * ids whose widget is null are left out, and so are their children.
   */
  List<Integer> collectChildren(final int rootId) throws Exception {
    final List<Integer> result = new ArrayList<>();
    collectInto(rootId, new HashSet<>(), result);
    return result;
  }

  void collectInto(final int id, final Set<Integer> visited, final List<Integer> result)
      throws Exception {
    // The visited set stops cycles and repeats; the size check stops descent once more than 2000
    // ids have been visited.
    if (visited.size() > 2000 || !visited.add(id)) return;
    final Object widget = getInterface(id);
    if (widget == null) return;
    result.add(id);
    final int[] children = (int[]) ReflectUtil.readField(widget, "children");
    if (children == null) return;
    for (final int child : children) collectInto(child, visited, result);
  }

  /**
   * Searches the open main interface and the chat dialog for a bot-check message, joining each
   * widget's message and tooltip text.
   */
  boolean hasBlockingDialog() throws Exception {
    final int[] roots =
        new int[] {
          ReflectUtil.readFieldInt(client, "openInterfaceID"),
          ReflectUtil.readFieldInt(client, "backDialogID")
        };
    for (final int root : roots)
      for (final int child : collectChildren(root)) {
        final Object widget = getInterface(child);
        final String text =
            ReflectUtil.cleanText(ReflectUtil.readField(widget, "message"))
                + " "
                + ReflectUtil.cleanText(ReflectUtil.readField(widget, "tooltip"));
        if (BotCheckDetector.isBotCheckMessage(text)) return true;
      }
    return false;
  }

  /**
   * Builds a fresh snapshot on the client thread. When logged out it holds only now and
   * logged=false; otherwise a missing player or hitpoint array throws, which the tick handler
   * turns into a stopped session. Every return also stores the snapshot in lastState.
   */
  @Override
  public LuniteTrainer.GameState read(final long now) throws Exception {
    checkClientThread();
    final LuniteTrainer.GameState state = new LuniteTrainer.GameState();
    state.now = now;
    state.logged = isLoggedIn();
    if (!state.logged) return lastState = state;
    final Object player = ReflectUtil.readField(client, "myPlayer");
    if (player == null) throw new IllegalStateException("Local player unavailable");
    state.position = tileOf(player);
    state.interactionId = ReflectUtil.readFieldInt(player, "interactingEntity");
    final int[] current = (int[]) ReflectUtil.readField(client, "currentStats");
    final int[] maxima = (int[]) ReflectUtil.readField(client, "maxStats");
    if (current == null || maxima == null || current.length <= 3 || maxima.length <= 3)
      throw new IllegalStateException("Native hitpoints unavailable");
    // Skill index 3 is Hitpoints.
    state.hp = current[3];
    state.maxHp = maxima[3];
    state.verificationRequired = hasBlockingDialog();
    // The client-wide flag latches true here; it is not cleared when the dialog disappears.
    if (state.verificationRequired) verificationRequired = true;
    final int main = ReflectUtil.readFieldInt(client, "openInterfaceID");
    // Any open main interface (id 0 or above) marks the player busy, and allowed then refuses
    // actions.
    state.busy = main >= 0;
    for (final int child : collectChildren(main)) {
      final String text =
          ReflectUtil.cleanText(ReflectUtil.readField(getInterface(child), "message"))
              .toLowerCase(Locale.ROOT);
      // A widget whose text is exactly "bank" or contains "bank of" marks the bank as open.
      if (text.equals("bank") || text.contains("bank of")) state.bank = true;
    }

    final Object[] npcs = (Object[]) ReflectUtil.readField(client, "npcArray");
    final int[] npcIndices = (int[]) ReflectUtil.readField(client, "npcIndices");
    final int count = ReflectUtil.readFieldInt(client, "npcCount");
    // Only the first npcCount indices are live, capped at the length of the index array; empty or
    // out-of-range slots are skipped.
    if (npcs != null && npcIndices != null)
      for (int i = 0; i < Math.min(count, npcIndices.length); i++) {
        final int idx = npcIndices[i];
        if (idx < 0 || idx >= npcs.length || npcs[idx] == null) continue;
        final Object npc = npcs[idx];
        final Object definition = ReflectUtil.readField(npc, "definitionOverride");
        // NPCs without a definition override are left out of the snapshot.
        if (definition == null) continue;
        final String[] actions = (String[]) ReflectUtil.readField(definition, "actions");
        // An NPC is attackable when any of its menu actions equals Attack, ignoring case.
        final boolean attackable =
            actions != null && Arrays.stream(actions).anyMatch(value -> "Attack".equalsIgnoreCase(value));
        state.npcs.add(
            new LuniteTrainer.NpcEntry(
                npc,
                idx,
                ReflectUtil.readFieldInt(definition, "id"),
                ReflectUtil.cleanText(ReflectUtil.readField(definition, "name")),
                tileOf(npc),
                ((Number) ReflectUtil.readField(npc, "currentHealth")).longValue(),
                ((Number) ReflectUtil.readField(npc, "maxHealth")).longValue(),
                attackable));
      }
    // Interface 3214 is the inventory container.
    final Object inventory = getInterface(3214);
    if (inventory != null) {
      final int[] items = (int[]) ReflectUtil.readField(inventory, "inv");
      final int[] amounts = (int[]) ReflectUtil.readField(inventory, "invStackSizes");
      if (items != null && amounts != null)
        for (int slot = 0; slot < Math.min(28, Math.min(items.length, amounts.length)); slot++) {
          if (items[slot] <= 0 || amounts[slot] <= 0) continue;
          final int id = items[slot] - 1;
          final Object definition =
              ReflectUtil.method(itemDefinitionClass, "get", int.class).invoke(null, id);
          if (definition == null) continue;
          final String[] actions = (String[]) ReflectUtil.readField(definition, "actions");
          // Only items offering an Eat action are listed, so the inventory list holds food only.
          if (actions != null && Arrays.stream(actions).anyMatch(value -> "Eat".equalsIgnoreCase(value)))
            state.inventory.add(
                new LuniteTrainer.FoodItem(
                    id, slot, amounts[slot], ReflectUtil.cleanText(ReflectUtil.readField(definition, "name"))));
        }
    }
    return lastState = state;
  }

  /**
   * Every condition must hold: membership active and authorized both for the selection and for
   * lunite.training at this moment, an active unpaused session, and a last snapshot that is logged
   * in, not in verification, alive and not busy, plus no menu open and no blocking dialog right
   * now.
   */
  boolean allowed() throws Exception {
    checkClientThread();
    return MembershipGate.active()
        && MembershipGate.isAuthorizedForSelected()
        && MembershipGate.isAuthorizedAt("lunite.training", System.currentTimeMillis())
        && LuniteBridge.session != null
        && LuniteBridge.session.active
        && !LuniteBridge.session.paused
        && lastState != null
        && lastState.logged
        && !lastState.verificationRequired
        && lastState.hp > 0
        && !lastState.busy
        && !Boolean.TRUE.equals(ReflectUtil.readField(client, "menuOpen"))
        && !hasBlockingDialog();
  }

  /**
   * Copies the first menuActionRow entries of the client's parallel menu arrays, capped at the
   * length of the name array.
   */
  List<MenuRow> rows() throws Exception {
    final int count = ReflectUtil.readFieldInt(client, "menuActionRow");
    final int[] actionIds = (int[]) ReflectUtil.readField(client, "menuActionID");
    final int[] cmd1 = (int[]) ReflectUtil.readField(client, "menuActionCmd1");
    final int[] cmd2 = (int[]) ReflectUtil.readField(client, "menuActionCmd2");
    final int[] cmd3 = (int[]) ReflectUtil.readField(client, "menuActionCmd3");
    final String[] names = (String[]) ReflectUtil.readField(client, "menuActionName");
    final List result = new ArrayList();
    for (int i = 0; i < Math.min(count, names.length); i++)
      result.add(new MenuRow(i, actionIds[i], cmd1[i], cmd2[i], cmd3[i], ReflectUtil.cleanText(names[i])));
    return result;
  }

  void invokeNpcMenu(final LuniteTrainer.NpcEntry target) throws Exception {
    final Object definition = ReflectUtil.readField(target.handle, "definitionOverride");
    // Passes the NPC's array index and its tile, y before x.
    buildNpcMenuMethod.invoke(client, definition, target.interactionId, target.position.y, target.position.x);
  }

  // Builds the menu entries for an inventory slot through a synthetic parent interface.
  void openInventoryMenu(final int slot) throws Exception {
    final Object inventory = getInterface(3214);
    if (inventory == null) return;
    // The synthetic parent holds the real inventory widget as its only child, at offset 0,0.
    final Object menu = rsInterfaceClass.getConstructor().newInstance();
    ReflectUtil.set(menu, "id", -1);
    ReflectUtil.set(menu, "type", 0);
    ReflectUtil.set(menu, "width", 190);
    ReflectUtil.set(menu, "height", 270);
    ReflectUtil.set(menu, "children", new int[] {3214});
    ReflectUtil.set(menu, "childX", new int[] {0});
    ReflectUtil.set(menu, "childY", new int[] {0});
    // Pixel position inside the inventory grid: four columns of 32-pixel sprites plus padding,
    // offset by 4. E.g. slot 6 with padding 10 gives x = 2*42+4 = 88 and y = 1*42+4 = 46.
    final int x = (slot % 4) * (32 + ReflectUtil.readFieldInt(inventory, "invSpritePadX")) + 4;
    final int y = (slot / 4) * (32 + ReflectUtil.readFieldInt(inventory, "invSpritePadY")) + 4;
    buildInterfaceMenuMethod.invoke(client, 0, menu, x, 0, y, 0);
  }

  /**
   * Runs the first matching row at index start or later, so rows that existed before the menu was
   * built are never chosen; returns false if none matches.
   */
  boolean clickMenuRow(final int start, final Predicate<MenuRow> predicate) throws Exception {
    for (final MenuRow row : rows()) {
      if (row.index < start || !predicate.test(row)) continue;
      doActionMethod.invoke(client, row.index);
      return true;
    }
    return false;
  }

  @Override
  public boolean attack(final LuniteTrainer.NpcEntry target) throws Exception {
    if (!allowed()) return false;
    final Object[] npcs = (Object[]) ReflectUtil.readField(client, "npcArray");
    // Refused when the NPC slot no longer holds the same object, when the NPC moved more than one
    // tile from its snapshot position, or when it is more than 30 tiles from the player.
    if (target.interactionId < 0
        || target.interactionId >= npcs.length
        || npcs[target.interactionId] != target.handle
        || tileOf(target.handle).distance(target.position) > 1.0
        || lastState.position.distance(target.position) > 30.0) return false;
    // The guard restores the row count on exit, clicked or not, which drops the built entries from
    // the client's menu.
    try (MenuRowGuard ignored = new MenuRowGuard()) {
      invokeNpcMenu(target);
      final boolean clicked =
          clickMenuRow(
              ignored.savedRow,
              row -> row.cmd1 == target.interactionId
                  && row.name.toLowerCase(Locale.ROOT).startsWith("attack "));
      if (clicked) showMarker(target.handle, "BOT attack");
      return clicked;
    }
  }

  @Override
  public boolean eat(final LuniteTrainer.FoodItem food) throws Exception {
    if (!allowed()) return false;
    final Object inventory = getInterface(3214);
    final int[] items = inventory == null ? null : (int[]) ReflectUtil.readField(inventory, "inv");
    // The slot must still hold the same item, compared against the stored id, which is one higher.
    if (items == null || food.slot < 0 || food.slot >= items.length || items[food.slot] != food.itemId + 1)
      return false;
    try (MenuRowGuard ignored = new MenuRowGuard()) {
      openInventoryMenu(food.slot);
      // Matches the item id, the slot and inventory widget 3214, plus an "eat " prefix.
      return clickMenuRow(
          ignored.savedRow,
          row -> row.cmd1 == food.itemId
              && row.cmd2 == food.slot
              && row.cmd3 == 3214
              && row.name.toLowerCase(Locale.ROOT).startsWith("eat "));
    }
  }

  /**
   * Places a label at the centre of the NPC's tile polygon on the event thread; a failure, or a
   * missing polygon or canvas, skips the marker silently.
   */
  void showMarker(final Object npc, final String label) {
    try {
      final Polygon poly = (Polygon) ReflectUtil.method(npc.getClass(), "getCanvasTilePoly").invoke(npc);
      final Component canvas = (Component) ReflectUtil.method(client.getClass(), "getCanvas").invoke(client);
      if (poly == null || canvas == null) return;
      final Rectangle box = poly.getBounds();
      final Point point = new Point(box.x + box.width / 2, box.y + box.height / 2);
      SwingUtilities.invokeLater(() -> ClickOverlay.placeCursor(canvas, point, true, label));
    } catch (final Exception ignored) {
    }
  }
  /**
   * One menu row copied from the client's parallel arrays; index is the position passed to
   * doAction.
   */
  static final class MenuRow {
    final int index;
    final int actionId;
    final int cmd1;
    final int cmd2;
    final int cmd3;
    final String name;

    MenuRow(
        final int index,
        final int actionId,
        final int cmd1,
        final int cmd2,
        final int cmd3,
        final String name) {
      this.index = index;
      this.actionId = actionId;
      this.cmd1 = cmd1;
      this.cmd2 = cmd2;
      this.cmd3 = cmd3;
      this.name = name;
    }
  }

  // Restores the client's menu row count after temporary menu entries were added.
  final class MenuRowGuard implements AutoCloseable {
    final int savedRow;

    MenuRowGuard() throws Exception {
      // Captures the row count before temporary entries are built; attack and eat also use it as
      // the first row to search.
      savedRow = ReflectUtil.readFieldInt(client, "menuActionRow");
    }

    @Override
    public void close() throws Exception {
      ReflectUtil.set(client, "menuActionRow", savedRow);
    }
  }
}
