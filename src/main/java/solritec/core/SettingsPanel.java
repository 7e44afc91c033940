package solritec.core;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.text.ParseException;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

final class SettingsPanel extends JPanel {
    private static final long serialVersionUID=1L;
    final JSpinner bankThresholdSpinner, standXSpinner, standYSpinner, maxCombatSpinner;
    final JCheckBox roamCheckBox, competingPickupsCheckBox;
    final JTextField deathRepliesField;
    final LootPanel lootPanel;
    SettingsPanel(BarrowsConfig.LooterConfig settings, Supplier<Point> currentTile){ this(settings, currentTile, Collections::emptyList);
    }
    SettingsPanel(BarrowsConfig.LooterConfig settings, Supplier<Point> currentTile, Supplier<List<ItemPrices.ItemPrice>> itemSupplier){
        super(new BorderLayout(0,10)); setBackground(ControlPanel.backgroundColor); setBorder(BorderFactory.createEmptyBorder(14,14,14,14)); setPreferredSize(new Dimension(740,540));
        bankThresholdSpinner=new JSpinner(new SpinnerNumberModel(settings.valueGoal,1,100_000_000,100)); roamCheckBox=new JCheckBox("Roam wilderness",settings.roamWilderness);
        standXSpinner=new JSpinner(new SpinnerNumberModel(settings.anchorX,0,16_383,1)); standYSpinner=new JSpinner(new SpinnerNumberModel(settings.anchorY,0,16_383,1));
        standXSpinner.setEditor(new JSpinner.NumberEditor(standXSpinner,"0")); standYSpinner.setEditor(new JSpinner.NumberEditor(standYSpinner,"0"));
        JPanel movementPanel=new JPanel(new BorderLayout(0,14)); movementPanel.setOpaque(false); movementPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10)); JPanel fields=new JPanel(new GridLayout(0,2,10,10)); fields.setOpaque(false);
        fields.add(new JLabel("Bank after carried loot (PKP)")); fields.add(bankThresholdSpinner); fields.add(roamCheckBox); fields.add(new JLabel("Off = wait near your chosen tile"));
        fields.add(new JLabel("Stand tile X")); fields.add(standXSpinner); fields.add(new JLabel("Stand tile Y")); fields.add(standYSpinner);
        JButton current=ControlPanel.createButton("Use current tile"); current.addActionListener(event->{ Point location=currentTile.get(); if(location!=null){standXSpinner.setValue(location.x); standYSpinner.setValue(location.y);} else JOptionPane.showMessageDialog(this,"Log in on the ground floor to use your current tile."); }); fields.add(current); fields.add(new JLabel("Returns vary within 2 to 3 tiles"));
        competingPickupsCheckBox=new JCheckBox("Respond to fresh competing pickups",settings.autoRecover); maxCombatSpinner=new JSpinner(new SpinnerNumberModel(settings.searchRange,5,58,1));
        fields.add(competingPickupsCheckBox); fields.add(new JLabel("Enable for optional PvP after fresh pickup evidence")); fields.add(new JLabel("Maximum rival combat level (5-58)")); fields.add(maxCombatSpinner);
        deathRepliesField=new JTextField(String.join(", ",settings.replies)); fields.add(new JLabel("Death replies (50% chance)")); fields.add(deathRepliesField); fields.add(new JLabel("Separate phrases with commas")); fields.add(new JLabel("Leave blank to disable"));
        Runnable updateFields=()->{ standXSpinner.setEnabled(!roamCheckBox.isSelected()); standYSpinner.setEnabled(!roamCheckBox.isSelected()); current.setEnabled(!roamCheckBox.isSelected()); }; roamCheckBox.addActionListener(event->updateFields.run()); updateFields.run();
        movementPanel.add(fields,BorderLayout.NORTH); movementPanel.add(ControlPanel.createWrappedText("VIP stats use 1-40, with Hitpoints 20-70. Rival responses use the same limits and free knives; targets outside a matching bounded build are skipped. Current attackers and your selected target are tracked in Watchlist. After a response, drops are banked and the looting build is restored. Loot interrupts the return route. The bot finishes nearby eligible drops before settling, and keeps the normal bank, ditch, damage, death and Run recovery. Stand tiles must remain in the loaded looting strip north of the ditch.",5),BorderLayout.CENTER); lootPanel=new LootPanel(settings,itemSupplier);
        JTabbedPane tabs=new JTabbedPane(); ControlPanel.styleTabs(tabs); tabs.addTab("Movement and banking",ControlPanel.wrapInScrollPane(movementPanel)); tabs.addTab("Loot / Ignore",lootPanel); add(tabs,BorderLayout.CENTER);
        ControlPanel.styleComponents(this); for(Component component:fields.getComponents()) if(component instanceof JLabel) component.setForeground(ControlPanel.textColor);
    }
    BarrowsConfig.LooterConfig readSettings() throws ParseException { bankThresholdSpinner.commitEdit(); standXSpinner.commitEdit(); standYSpinner.commitEdit(); maxCombatSpinner.commitEdit(); return new BarrowsConfig.LooterConfig(((Number)bankThresholdSpinner.getValue()).intValue(),true,roamCheckBox.isSelected(),((Number)standXSpinner.getValue()).intValue(),((Number)standYSpinner.getValue()).intValue(),lootPanel.items.isEmpty()?lootPanel.pendingNames:Collections.emptySet(),deathRepliesField.getText(),lootPanel.copyIgnoredIds(),competingPickupsCheckBox.isSelected(),((Number)maxCombatSpinner.getValue()).intValue()); }
}
