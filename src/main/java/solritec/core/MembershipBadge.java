/*
 * Paints a fixed-size tier badge by scaling a 64 by 68 drawing down with Java2D: an outlined,
 * gradient-filled outer polygon, a darker inner polygon, then one of three emblem shapes picked by
 * the tier string. Colors for each layer come from exact, case-sensitive string matches on the
 * tier. Any other tier, including null, falls through to the default colors and the last emblem
 * branch.
 */
package solritec.core;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;

import javax.swing.Icon;

/** Tier badge icon drawn from vector polygons. */
final class MembershipBadge implements Icon {
    /**
     * May be null; every comparison calls equals on a literal, so a null tier never throws.
     */
    private final String tier;

    private MembershipBadge(String tier) {
        this.tier = tier;
    }

    static Icon forTier(String tier) {
        return new MembershipBadge(tier);
    }

    @Override
    public int getIconWidth() {
        return 21; // 64px master × 0.328125
    }

    @Override
    public int getIconHeight() {
        return 23; // 68px master × 0.3382…
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Works on a copy of the graphics context so the translate, scale, hint and paint changes
        // do not leak to the caller; the finally block disposes that copy even if drawing throws.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.translate(x, y);
            // Non-uniform scale from a 64×68 master down to 21×23.
            g2.scale(0.328125, 0.3382352941176471);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            // These three tiers share the warm highlight and shadow pair; "Pro" gets its own pair
            // and everything else the default.
            boolean tiered = "VIP".equals(tier) || "Premium".equals(tier)
                    || "Administrator".equals(tier);
            Color highlight = tiered ? new Color(242, 212, 145)
                    : "Pro".equals(tier) ? new Color(174, 223, 243)
                    : new Color(205, 214, 200);
            Color shadow = tiered ? new Color(125, 92, 39)
                    : "Pro".equals(tier) ? new Color(55, 103, 138)
                    : new Color(83, 105, 110);
            Polygon shape = new Polygon(
                    new int[] {32, 55, 52, 46, 32, 18, 12, 9},
                    new int[] {3, 13, 41, 52, 64, 52, 41, 13}, 8);
            // The 5-unit outline is drawn before the fill, so the fill covers the inner half of
            // the stroke and only the outer half shows as a border.
            g2.setColor(new Color(7, 14, 10));
            g2.setStroke(new BasicStroke(5f));
            g2.draw(shape);
            g2.setPaint(new GradientPaint(12, 8, highlight, 48, 57, shadow));
            g2.fill(shape);

            // Only "VIP" and "Pro" get their own inner color; "Premium" and "Administrator" use
            // the default.
            Color inner = "VIP".equals(tier) ? new Color(22, 73, 45)
                    : "Pro".equals(tier) ? new Color(27, 54, 73)
                    : new Color(40, 54, 43);
            g2.setColor(inner);
            g2.fill(new Polygon(new int[] {32, 48, 46, 41, 32, 23, 18, 16},
                    new int[] {11, 18, 38, 48, 56, 48, 38, 18}, 8));

            // Checked first, so although "Administrator" shares the tiered colors, it gets its own
            // seven-point emblem filled with the highlight color.
            if ("Administrator".equals(tier)) {
                g2.setColor(highlight);
                g2.fill(new Polygon(new int[] {19, 26, 32, 38, 45, 42, 22},
                        new int[] {25, 32, 19, 32, 25, 43, 43}, 7));
            } else if ("VIP".equals(tier) || "Pro".equals(tier) || "Premium".equals(tier)) {
                g2.setColor("VIP".equals(tier) ? new Color(108, 235, 160)
                        : "Pro".equals(tier) ? new Color(108, 205, 238)
                        : new Color(246, 204, 100));
                g2.fill(new Polygon(new int[] {23, 41, 47, 32, 17},
                        new int[] {25, 25, 34, 53, 34}, 5));
                // Layers two small triangles on the five-point emblem; the second is tinted by the
                // same three-way tier choice as the emblem.
                g2.setColor(new Color(232, 255, 226));
                g2.fill(new Polygon(new int[] {32, 26, 38},
                        new int[] {25, 34, 34}, 3));
                g2.setColor("VIP".equals(tier) ? new Color(40, 145, 91)
                        : "Pro".equals(tier) ? new Color(49, 126, 176)
                        : new Color(161, 116, 41));
                g2.fill(new Polygon(new int[] {38, 47, 32},
                        new int[] {34, 34, 53}, 3));
            } else {
                // Default emblem for unmatched tiers: a highlight-colored polygon plus two
                // fixed-color rectangles.
                g2.setColor(highlight);
                g2.fill(new Polygon(new int[] {30, 34, 37, 32, 27},
                        new int[] {22, 22, 39, 44, 39}, 5));
                g2.setColor(new Color(206, 169, 96));
                g2.fillRect(23, 40, 18, 4);
                g2.fillRect(30, 44, 4, 10);
            }
        } finally {
            g2.dispose();
        }
    }
}
