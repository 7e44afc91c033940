package solritec.core;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.function.Function;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

final class ListStyles
{
	private ListStyles() {}

	static final Color MUTED_TEXT = new Color(112, 121, 115);
	static final Color DISABLED_BG = new Color(29, 35, 31);

	static void styleList(final JList<?> list, final Server srv, final Function<Object, String> keyOf)
	{
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setFixedCellHeight(38);
		list.setFont(ControlPanel.uiFont(Font.BOLD, 13));
		list.setAlignmentX(Component.LEFT_ALIGNMENT);
		list.setBackground(ControlPanel.cardColor);
		list.setForeground(ControlPanel.textColor);
		list.setSelectionBackground(new Color(35, 78, 52));
		list.setSelectionForeground(ControlPanel.accentColor);
		list.setBorder(new EmptyBorder(4, 8, 4, 8));
		list.setMaximumSize(new Dimension(Integer.MAX_VALUE,
			list.getModel().getSize() * 38 + 8));
		list.setCellRenderer(new DefaultListCellRenderer()
		{
			private static final long serialVersionUID = 1L;
			@Override public Component getListCellRendererComponent(JList<?> lst,
				Object val, int idx, boolean sel, boolean focus)
			{
				final JLabel lbl = (JLabel) super.getListCellRendererComponent(lst, val, idx, sel, focus);
				if (val != null)
				{
					String rawKey = keyOf.apply(val);
					String plainText = val.toString().replace("&", "&amp;")
						.replace("<", "&lt;").replace(">", "&gt;");
					lbl.setIcon(MembershipBadge.forTier(MembershipGate.scriptTag(srv, rawKey)));
					lbl.setIconTextGap(9);
					lbl.setText("<html>" + plainText + "<br>"
						+ "<span style='font-size:9px'>"
						+ MembershipGate.getPriceLabel(srv, rawKey) + "</span></html>");
				}
				final boolean purchasable = val != null
					&& MembershipGate.isPurchasable(srv, keyOf.apply(val));
				lbl.setEnabled(purchasable);
				if (!purchasable)
				{
					lbl.setForeground(MUTED_TEXT);
					if (sel)
						lbl.setBackground(DISABLED_BG);
				}
				lbl.setToolTipText(val == null ? null
					: "Membership: "
						+ MembershipGate.scriptTag(srv, keyOf.apply(val)) + ". "
						+ (purchasable
							? "Script price is shown below its name."
							: MembershipGate.getBlockReason(srv, keyOf.apply(val))));
				return lbl;
			}
		});
	}

	static JPanel wrapListPanel(final JList<?> list, final JTextArea hint)
	{
		final JPanel core = ControlPanel.createSection("");
		core.setLayout(new BorderLayout(0, 8));
		core.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
		core.add(list, BorderLayout.NORTH);
		core.add(hint, BorderLayout.CENTER);
		final JPanel wrapper = ControlPanel.createColumn();
		wrapper.add(core);
		return wrapper;
	}

	static boolean updateButtons(final JButton btnA, final JButton btnB, final JList<?> list,
		final Server srv, final String rawKey,
		final boolean baseA, final boolean baseB)
	{
		final boolean purchasable = MembershipGate.isPurchasable(srv, rawKey);
		btnA.setEnabled(baseA && purchasable);
		btnB.setEnabled(baseB && purchasable);
		if (list != null)
			list.repaint();
		btnA.setToolTipText(purchasable ? null
			: MembershipGate.getBlockReason(srv, rawKey));
		return purchasable;
	}
}
