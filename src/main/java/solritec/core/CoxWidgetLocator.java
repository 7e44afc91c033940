/*
 * Finds the on-canvas rectangle of one option in the CoX party dropdown and moves the mouse onto
 * it. Before each try it rechecks that the menu still belongs to the given party and that the
 * option still carries the expected name. isPartyOwner gates findDropdownBounds, which turns the
 * option's position within the menu into canvas coordinates. selectDropdownEntry then loops over
 * randomised click points until runWhenReady reports a matching action.
 */
package solritec.core;

import static solritec.core.ThievingAgent.*;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashSet;

final class CoxWidgetLocator {
    static final int PARTY_MENU_WIDGET_ID = 32431;
    static final int PARTY_DROPDOWN_WIDGET_ID = 32432;

    static boolean isPartyOwner(int partyId) throws Exception {
        Object menu = getWidget(PARTY_MENU_WIDGET_ID);
        // The menu widget must exist, be of the expected client class and have bf set to true
        // before its party id is compared.
        if (menu == null || !menu.getClass().getName().equals("rs.n.a.a.b")
                || !Boolean.TRUE.equals(getField2(menu, "bf"))) return false;
        Object party = ThievingAgent.invokeGetter(menu, "h");
        return party != null && toInt(getField2(party, "aw")) == partyId;
    }

    static Rectangle findDropdownBounds(int partyId, int optionId,
            String requiredName) throws Exception {
        if (!isPartyOwner(partyId)) return null;
        Object option = getWidget(optionId);
        if (option == null || toInt(getField2(option, "bA")) != partyId
                || !SlayerTasks.normalize(BankHelper.getItemName(optionId))
                        .equals(requiredName)) return null;
        Object menu = getWidget(PARTY_MENU_WIDGET_ID);
        Point optionPosition = findWidgetPoint(
                PARTY_MENU_WIDGET_ID, optionId, new HashSet<>());
        if (optionPosition == null) return null;
        Dimension size = BankHelper.dimensionOf(option);
        // The menu's bB and bC values are the origin added to the option's offset; non-positive
        // values are rejected. An origin of (100, 50) and an offset of (20, 30) give a box at
        // (120, 80).
        int clipX = toInt(getField2(menu, "bB"));
        int clipY = toInt(getField2(menu, "bC"));
        if (clipX <= 0 || clipY <= 0) return null;
        Rectangle bounds = new Rectangle(
                clipX + optionPosition.x, clipY + optionPosition.y,
                size.width, size.height);
        return bounds.x > 0 && bounds.y > 0 && bounds.width > 0 && bounds.height > 0
                ? bounds : null;
    }

    static boolean selectDropdownEntry(long deadline, int partyId, int optionId,
            String requiredName) throws Exception {
        Rectangle initial = findDropdownBounds(partyId, optionId, requiredName);
        if (initial == null) return false;
        // Offsets drawn inside the first box are applied to freshly computed bounds on every try,
        // so a menu that moved is still hit; points that fall off the canvas are skipped.
        for (Point offset : ClickPoints.clickPoints(
                random, initial.width, initial.height, RoutineMouseTiming.enabled)) {
            checkRunning(deadline);
            // The party interface must still be the open screen.
            if (BankHelper.getPrimaryId() != 32300) {
                throw new DropdownChangedException();
            }
            Rectangle current = findDropdownBounds(partyId, optionId, requiredName);
            if (current == null) return false;
            Point target = new Point(current.x + offset.x, current.y + offset.y);
            if (target.x < 0 || target.y < 0
                    || target.x >= gameCanvas.getWidth()
                    || target.y >= gameCanvas.getHeight()) continue;
            moveMouseHumanly(deadline, target);
            pause2(deadline, 180L);
            // Success needs the reported action to target this option with one of the three listed
            // opcodes, while the same interface and dropdown bounds still hold.
            if (SpawnActions.runWhenReady(deadline, (componentId, opcode, slot, itemId, containerIndex) ->
                    containerIndex == optionId && (opcode == 315 || opcode == 169
                            || opcode == 646) && BankHelper.getPrimaryId()
                            == 32300
                            && findDropdownBounds(partyId, optionId, requiredName) != null)) {
                return true;
            }
        }
        // If the interface has gone once the points run out, this throws DropdownChangedException
        // rather than returning false, so the caller can tell a changed screen from a plain miss.
        if (BankHelper.getPrimaryId() != 32300) {
            throw new DropdownChangedException();
        }
        return false;
    }

    private CoxWidgetLocator() {
    }

    static final class DropdownChangedException extends Exception {
        DropdownChangedException() {
            super("The CoX party menu changed during dropdown selection; resuming entry without reloading the kit.");
        }
    }
}
