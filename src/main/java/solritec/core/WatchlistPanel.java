package solritec.core;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;

final class WatchlistPanel extends JPanel {
    private static final long serialVersionUID=1L;
    final DefaultTableModel tableModel=new DefaultTableModel(new String[]{"Player","Combat","HP bar","Killed you","Activity","Targeted you","Linked damage","Location","Loot interest","Possible pickups","Last seen","Last Wilderness","Tile"},0){private static final long serialVersionUID=1L;@Override public boolean isCellEditable(int row,int column){return false;}};
    final JLabel summaryLabel=new JLabel("Incoming damage: 0 | Unassigned: 0");
    long incomingDamage,unassignedDamage;
    final JTable table=new JTable(tableModel);
    List<Competitors.WatchlistEntry> entries=Collections.emptyList();
    WatchlistPanel(){
        super(new BorderLayout(0,10)); setBackground(ControlPanel.backgroundColor); setBorder(BorderFactory.createEmptyBorder(10,10,10,10)); JPanel header=new JPanel(new BorderLayout(0,4)); header.setOpaque(false);
        header.add(ControlPanel.createWrappedText("Attackers and your selected target come first. Combat updates while visible. Targeted you counts observed engagements. Linked damage requires one visible attacker and known absent poison/NPC competition; other hits stay unassigned. HP bars show received data only: Not sent is unavailable, last is cached. Kills require server death messages. Fresh Play/reset clears the list; Pause/reconnect retain it. Loot observations cannot prove botting.",5),BorderLayout.CENTER); summaryLabel.setForeground(ControlPanel.textColor); header.add(summaryLabel,BorderLayout.SOUTH); add(header,BorderLayout.NORTH);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF); table.setRowHeight(27); table.setBackground(ControlPanel.cardColor); table.setForeground(ControlPanel.textColor); table.setGridColor(ControlPanel.borderColor); table.setSelectionBackground(new Color(35,78,52)); table.getTableHeader().setBackground(ControlPanel.backgroundColor); table.getTableHeader().setForeground(ControlPanel.textColor);
        int[] widths={130,60,95,75,145,95,95,115,85,100,130,130,90}; for(int column=0;column<widths.length;column++) table.getColumnModel().getColumn(column).setPreferredWidth(widths[column]); add(new JScrollPane(table),BorderLayout.CENTER);
        JButton popout=ControlPanel.createButton("Open full watchlist");
        popout.addActionListener(event->{
            JDialog dialog=new JDialog(SwingUtilities.getWindowAncestor(this),"VIP loot watchlist",Dialog.ModalityType.MODELESS);
            // The pop-out copy drops its own "Open full watchlist" button (the last component).
            WatchlistPanel copy=new WatchlistPanel(); copy.refresh(entries,incomingDamage,unassignedDamage); copy.remove(copy.getComponentCount()-1); dialog.add(copy); dialog.setSize(1_180,480); dialog.setLocationRelativeTo(this);
            Timer timer=new Timer(500,tick->copy.refresh(entries,incomingDamage,unassignedDamage));
            dialog.addWindowListener(new WatchlistCloseListener(this,timer));
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE); dialog.setVisible(true); timer.start();
        });
        add(popout,BorderLayout.SOUTH);
    }
    void setEntries(List<Competitors.WatchlistEntry> newEntries){ refresh(newEntries,newEntries.stream().mapToLong(entry->entry.linkedDamage).sum(),0L); }
    void refresh(List<Competitors.WatchlistEntry> newEntries,long incoming,long unassigned){
        incomingDamage=incoming; unassignedDamage=unassigned; summaryLabel.setText("Incoming damage: "+incoming+" | Linked: "+Math.max(0L,incoming-unassigned)+" | Unassigned: "+unassigned); entries=newEntries;
        String selected=table.getSelectedRow()<0?"":String.valueOf(table.getValueAt(table.getSelectedRow(),0)); tableModel.setRowCount(0); SimpleDateFormat format=new SimpleDateFormat("dd MMM HH:mm:ss");
        for(Competitors.WatchlistEntry entry:newEntries){
            tableModel.addRow(new Object[]{entry.player,entry.combatLevel>0?entry.combatLevel:"?",entry.hpPercent>=0?entry.hpPercent+"%"+(entry.hpFresh?"":" (last)"):"Not sent",entry.killedYou,entry.targetingYou?(entry.targetTarget?"Targeting you / target":"Targeting you"):(entry.targetTarget?"Your target":"—"),entry.targetedYou,entry.linkedDamage,entry.state,entry.lootInterest,entry.possiblePickups,entry.lastSeen>0?format.format(new Date(entry.lastSeen)):"—",entry.lastWilderness>0?format.format(new Date(entry.lastWilderness)):"—",entry.tile==null?"?":entry.tile.x+", "+entry.tile.y});
            if(entry.player.equals(selected)) table.setRowSelectionInterval(tableModel.getRowCount()-1,tableModel.getRowCount()-1);
        }
    }
}
