package solritec.core;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JComponent;

/**
 * The CoX inventory setup guide: the 28 inventory slots with the item each should hold (melee
 * switches M1-M6, ranged switches R1-R6, rune pouch, then supplies). diagram() shows it in the
 * configuration dialog; observe() draws the labels over the game's inventory while the guide is
 * wanted (CoX selected, guide on, before the fight).
 */
final class RoatSetupGuide {
    static final int COLUMNS = 4;
    static final int ROWS = 7;
    static final int SLOT_WIDTH = 42;
    static final int SLOT_HEIGHT = 36;
    static final Color SWITCH_COLOR = new Color(230, 190, 80);
    static final Color SUPPLY_COLOR = new Color(120, 200, 255);

    volatile boolean ready;

    /** The label for a slot (0-based), following the configuration dialog's slot order. */
    static String slotLabel(int slot) {
        if (slot < 6) return "M" + (slot + 1);
        if (slot < 12) return "R" + (slot - 5);
        if (slot == 12) return "Pouch";
        if (slot == 13) return "Ovl";
        if (slot < 20) return "Aid";
        if (slot < 23) return "Revit";
        if (slot == 23) return "Enh";
        if (slot < 26) return "Sanf";
        return "Stam";
    }

    /** Called with every client callback's arguments; draws on the first Graphics among them. */
    void observe(Object[] args, boolean ready) {
        this.ready = ready;
        if (!ready || args == null) return;
        GameBinding binding = RoatIntegration.gameBinding;
        if (binding == null) return;
        for (Object arg : args) {
            if (arg instanceof Graphics) {
                Rectangle inventory = binding.getWidgetBounds(GameBinding.INVENTORY_ID);
                if (inventory != null) {
                    drawLabels((Graphics2D) arg, inventory.x, inventory.y, inventory.width / COLUMNS,
                            inventory.height / ROWS);
                }
                return;
            }
        }
    }

    static void drawLabels(Graphics2D graphics, int left, int top, int slotWidth, int slotHeight) {
        if (slotWidth <= 0 || slotHeight <= 0) return;
        Font previous = graphics.getFont();
        graphics.setFont(previous.deriveFont(Font.BOLD, 10f));
        FontMetrics metrics = graphics.getFontMetrics();
        for (int slot = 0; slot < COLUMNS * ROWS; slot++) {
            String label = slotLabel(slot);
            int x = left + (slot % COLUMNS) * slotWidth + (slotWidth - metrics.stringWidth(label)) / 2;
            int y = top + (slot / COLUMNS) * slotHeight + metrics.getAscent() + 1;
            graphics.setColor(Color.BLACK);
            graphics.drawString(label, x + 1, y + 1);
            graphics.setColor(slot < 12 ? SWITCH_COLOR : SUPPLY_COLOR);
            graphics.drawString(label, x, y);
        }
        graphics.setFont(previous);
    }

    /** A drawn 4x7 inventory with the slot labels, for the configuration dialog. */
    static JComponent diagram() {
        JComponent view = new JComponent() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D graphics = (Graphics2D) g.create();
                graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                graphics.setColor(new Color(62, 53, 41));
                graphics.fillRect(0, 0, getWidth(), getHeight());
                graphics.setColor(new Color(90, 78, 60));
                for (int slot = 0; slot < COLUMNS * ROWS; slot++) {
                    graphics.drawRect((slot % COLUMNS) * SLOT_WIDTH + 2, (slot / COLUMNS) * SLOT_HEIGHT + 2,
                            SLOT_WIDTH - 4, SLOT_HEIGHT - 4);
                }
                drawLabels(graphics, 0, SLOT_HEIGHT / 3, SLOT_WIDTH, SLOT_HEIGHT);
                graphics.dispose();
            }
        };
        Dimension size = new Dimension(COLUMNS * SLOT_WIDTH, ROWS * SLOT_HEIGHT);
        view.setPreferredSize(size);
        view.setMinimumSize(size);
        return view;
    }
}
