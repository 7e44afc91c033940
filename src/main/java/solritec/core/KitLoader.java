package solritec.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import solritec.core.RaidBot.ActionType;
import solritec.core.RaidBot.InventoryItem;
import solritec.core.RaidBot.RaidConfig;
import solritec.core.RaidBot.Snapshot;

/**
 * Stage machine for loading the configured Custom Kit. Stage 0 empties the inventory into the bank
 * and closes it, 1 opens Custom Kits, 2 selects and loads the kit, 3 waits for the items, and 4
 * closes the interface and records the result. advance returns false only when it did nothing this
 * tick.
 */
final class KitLoader {
    static final class KitPreview {
        String selected=""; final List<InventoryItem> inventoryItems=new ArrayList<>(); final List<InventoryItem> wornItems=new ArrayList<>(); boolean visible;
    }

    static final int WIDGET_CUSTOM_KITS=26200, OPEN_KITS_WIDGET=25739;
    static final int LOAD_KIT_WIDGET=26523, KIT_ITEMS_ID=26221, WORN_ITEMS_ID=26222, WORN_ITEMS_ALT_ID=26224;

    int stage, attempts, boltQuantity;
    long stageStart;
    boolean done; KitPreview preview;

    void reset() { stage=attempts=0; stageStart=0; done=false; preview=null; boltQuantity=0; }

    static boolean hasKitName(RaidConfig config) { return config.kitName != null && !config.kitName.trim().isEmpty(); }
    static String normalize(String text){ return ReflectUtil.cleanText(text).toLowerCase(Locale.ROOT); }
    static boolean hasGreenTag(final String rawText,int rawColor){
        String text=rawText==null?"":rawText.trim(); int color=rawColor;
        while(!text.isEmpty()){
            if(text.length()>=5&&text.charAt(0)=='@'&&text.charAt(4)=='@'){
                String code=text.substring(1,4).toLowerCase(Locale.ROOT); if(Arrays.asList("red","gre","blu","yel","cya","mag","whi","bla","lre","dre","dbl","or1","or2","or3","gr1","gr2","gr3").contains(code)) color=code.equals("gre")?0x00FF00:0;
                text=text.substring(5).trim(); continue;
            }
            if(text.startsWith("<")&&text.contains(">")){
                int close=text.indexOf('>'); String tag=text.substring(1,close).toLowerCase(Locale.ROOT);
                if(tag.startsWith("col=")){
                    try{
                        color=Integer.parseInt(tag.substring(4),16);
                    }
                    catch(NumberFormatException ignored){
                        return false;
                    }
                }
                text=text.substring(close+1).trim(); continue;
            }
            break;
        }
        color&=0xFFFFFF;
        return color==0x00FF00&&!ReflectUtil.cleanText(text).isEmpty();
    }
    /**
     * Each id pair is folded to one id so that either form counts as the same item in every
     * comparison.
     */
    static int canonicalItemId(int id){return id==12929?12931:id==12900?12899:id;}
    /**
     * A worn bolt stack takes precedence over inventory ones. Within a list, the largest stack is
     * chosen.
     */
    static InventoryItem findBolt(KitPreview preview){
        return preview.wornItems.stream().filter(item->item.nameContains("bolt")).max(Comparator.comparingInt(item->item.quantity)).orElseGet(()->preview.inventoryItems.stream().filter(item->item.nameContains("bolt")).max(Comparator.comparingInt(item->item.quantity)).orElse(null));
    }
    /**
     * group is slot/6 capped at 2: slots 0-5 give 0, 6-11 give 1, and 12+ give 2. A negative group
     * counts every slot, and negative quantities count as zero.
     */
    static long countItems(List<InventoryItem> items,int id,int group){
        long total=0; for(InventoryItem item:items) if(canonicalItemId(item.itemId)==id&&(group<0||Math.min(2,item.slot/6)==group)) total+=Math.max(0,item.quantity); return total;
    }
    /**
     * An empty result means the kit is complete. Inventory items must sit in the same slot group
     * as in the preview. With packedBolt, the preview's bolt needs only 1, and inventory copies
     * count toward the worn requirement.
     */
    static List<String> missingKitItems(Snapshot snapshot,KitPreview preview,boolean packedBolt){
        List<String> issues=new ArrayList<>(); if(preview==null||preview.inventoryItems.isEmpty()||preview.wornItems.isEmpty()) {issues.add("selected kit preview unavailable"); return issues;}
        InventoryItem bolt=findBolt(preview);
        for(int group=0;group<3;group++){
            Map<Integer,Long> required=new LinkedHashMap<>();Map<Integer,InventoryItem> names=new HashMap<>();
            // Bolts are skipped here and checked in the ammunition pass, which also counts
            // equipment.
            for(InventoryItem item:preview.inventoryItems) if(Math.min(2,item.slot/6)==group&&!item.nameContains("bolt")){required.merge(canonicalItemId(item.itemId),(long)item.quantity,Long::sum);names.put(canonicalItemId(item.itemId),item);}
            for(Map.Entry<Integer,Long> needed:required.entrySet()) if(countItems(snapshot.inventory,needed.getKey(),group)<needed.getValue())
                issues.add((group==0?"melee slots 1-6: ":group==1?"ranged slots 7-12: ":"supplies: ")+names.get(needed.getKey()).name+" ["+needed.getKey()+"] "
                        +countItems(snapshot.inventory,needed.getKey(),group)+"/"+needed.getValue());
        }
        Map<Integer,Long> worn=new LinkedHashMap<>();Map<Integer,InventoryItem> wornNames=new HashMap<>();
        // Worn quantities take the largest stack per id, while inventory quantities are summed.
        for(InventoryItem item:preview.wornItems){worn.merge(canonicalItemId(item.itemId),(long)item.quantity,Math::max);wornNames.put(canonicalItemId(item.itemId),item);}
        for(Map.Entry<Integer,Long> needed:worn.entrySet()){
            InventoryItem item=wornNames.get(needed.getKey());boolean activeBoltIncluded=packedBolt&&bolt!=null&&item.itemId==bolt.itemId;long required=activeBoltIncluded?1:needed.getValue();
            long found=countItems(snapshot.equipped,needed.getKey(),-1)+(activeBoltIncluded?countItems(snapshot.inventory,needed.getKey(),-1):0);
            if(found<required) issues.add("worn: "+item.name+" ["+needed.getKey()+"] "+found+"/"+required);
        }
        for(InventoryItem item:preview.inventoryItems) if(item.nameContains("bolt")){
            long required=packedBolt&&bolt!=null&&item.itemId==bolt.itemId?1:item.quantity;
            long found=countItems(snapshot.inventory,canonicalItemId(item.itemId),-1)+countItems(snapshot.equipped,canonicalItemId(item.itemId),-1);
            if(found<required) issues.add("ammunition: "+item.name+" ["+item.itemId+"] "+found+"/"+required);
        }
        return issues;
    }
    static boolean kitComplete(Snapshot snapshot,KitPreview preview){return missingKitItems(snapshot,preview,false).isEmpty();}

    boolean advance(RaidBot raid,Snapshot snapshot) throws Exception {
        if(done||!hasKitName(raid.config)||snapshot.busy) return false;
        // Within 500 ms of stageStart, the call only pushes the next action back by 80 ms.
        if(stageStart>0&&snapshot.now-stageStart<500){raid.nextActionAt=snapshot.now+80;return true;}
        // Deposit the inventory one item at a time, then close the bank.
        if(stage==0){
            if(!snapshot.bank) return false;
            if(!snapshot.inventory.isEmpty()){
                // One item is deposited per call until the inventory is empty.
                raid.perform2(snapshot,ActionType.ITEM,"Deposit-All",snapshot.inventory.get(0),180);
                return true;
            }
            if(raid.perform2(snapshot,ActionType.CLOSE,"Close",null,350)){
                stage=1;stageStart=0;attempts=0;
            }
            return true;
        }
        if(stage==1){
            if(snapshot.bank){raid.note="Waiting for the bank to close before Custom Kits.";return waitForPreview(raid,snapshot);}
            if(!snapshot.kitPreview.visible) return tryKitAction(raid,snapshot,"Open");
            stage=2;stageStart=0;attempts=0;
        }
        if(stage==2){
            // If the preview closes, it goes back to stage 1 to reopen it.
            if(!snapshot.kitPreview.visible){stage=1;return true;}
            String selected=normalize(snapshot.kitPreview.selected), wanted=normalize(raid.config.kitName);
            if(!selected.equals(wanted)) return tryKitAction(raid,snapshot,"Select");
            if(snapshot.kitPreview.inventoryItems.isEmpty()||snapshot.kitPreview.wornItems.isEmpty()){raid.note="Waiting for the selected Custom Kit preview: "+raid.config.kitName;return waitForPreview(raid,snapshot);}
            // The preview and bolt stack are captured before Load, and stages 3 and 4 check
            // against them.
            preview=snapshot.kitPreview;InventoryItem bolt=findBolt(preview);boltQuantity=bolt==null?0:bolt.quantity;
            if(raid.perform2(snapshot,ActionType.KIT,"Load",raid.config.kitName,400)){stage=3;attempts=0;stageStart=snapshot.now;raid.note="Loading Custom Kit '"+raid.config.kitName+"'; waiting for inventory and worn equipment.";}
            return true;
        }
        if(stage==3){
            if(!missingKitItems(snapshot,preview,true).isEmpty()){
                raid.note="Waiting for the saved Custom Kit inventory, ammo and equipment to be confirmed.";
                // 7000 ms after Load is clicked, it stops. The message shows at most 5 issues and
                // the log gets them all.
                if(snapshot.now-stageStart>7000){
                    List<String> issues=missingKitItems(snapshot,preview,true);
                    ThievingAgent.log("Roat Custom Kit receipt mismatch: "+String.join("; ",issues));
                    raid.stopWith("Custom Kit '"+raid.config.kitName+"' missing: "+
                            String.join("; ",issues.subList(0,Math.min(5,issues.size())))+". The saved kit was not changed.");
                }
                return true;
            }
            stage=4;stageStart=0;attempts=0;
        }
        if(stage==4){
            // stageStart is set on close so the 500 ms gate holds the next step.
            if(snapshot.kitPreview.visible){if(raid.perform2(snapshot,ActionType.CLOSE,"Close",null,350))stageStart=snapshot.now;return true;}
            List<String> issues=raid.preflightIssues(snapshot);
            if(!issues.isEmpty()){
                raid.stopWith("Custom Kit loaded, but CoX setup needs attention: "+String.join("; ",issues));
                return true;
            }
            // Equipment is added only for ids not already counted from the inventory.
            raid.savedItems.clear();raid.savedItems.putAll(RaidBot.sumByItem(snapshot.inventory));for(InventoryItem item:snapshot.equipped)raid.savedItems.putIfAbsent(item.itemId,item.quantity);
            raid.bank.captureItems(snapshot);
            InventoryItem bolt=findBolt(preview);
            if(bolt!=null)raid.bank.boltItemId=bolt.itemId;
            // The configured fallback is used when the preview had no bolt or a zero stack.
            raid.bank.boltTarget=boltQuantity>0?boltQuantity:raid.config.boltTarget;
            raid.inventorySnapshot=RaidBot.sumByItem(snapshot.inventory);done=true;raid.note="Custom Kit confirmed: "+raid.config.kitName+". Checking charges before departure.";raid.lastProgress=snapshot.now;return true;
        }
        return true;
    }

    /**
     * The 12 s limit starts at the first wait call. It still returns true after requesting the
     * stop.
     */
    boolean waitForPreview(RaidBot raid,Snapshot snapshot){if(stageStart==0)stageStart=snapshot.now;if(snapshot.now-stageStart>12000)raid.stopWith("Custom Kit preview was unavailable. Check the saved kit name in Configuration.");return true;}
    boolean tryKitAction(RaidBot raid,Snapshot snapshot,String option) throws Exception {
        // At most one attempt every 3 s. The fourth attempt stops instead, and attempts resets on
        // each stage change.
        if(stageStart>0&&snapshot.now-stageStart<3000)return true;if(++attempts>3){raid.stopWith("Could not "+option.toLowerCase(Locale.ROOT)+" Custom Kit '"+raid.config.kitName+"'. Select an existing kit name in Configuration.");return true;}
        raid.perform2(snapshot,ActionType.KIT,option,raid.config.kitName,350);stageStart=snapshot.now;raid.note=option+" Custom Kit '"+raid.config.kitName+"'.";return true;
    }

    static void refreshPreview(GameBinding binding,Snapshot snapshot) throws Exception {
        KitPreview preview=snapshot.kitPreview;preview.visible=snapshot.widgets.stream().anyMatch(widget->widget.group==WIDGET_CUSTOM_KITS);if(!preview.visible)return;
        Set<Integer> children=new HashSet<>(binding.childIdsOf(WIDGET_CUSTOM_KITS));String selected="";int hits=0;
        // The selected kit's label is drawn in green; it only counts as selected when exactly one label is green.
        for(int child=26226;child<=26344;child+=2){
            Object widget=binding.widgetAt(child);
            if(children.contains(child)&&widget!=null&&!Boolean.TRUE.equals(ReflectUtil.readField(widget,"eLjYy"))&&hasGreenTag(String.valueOf(ReflectUtil.readField(widget,"TuVaP")),ReflectUtil.readFieldInt(widget,"yVI"))){selected=binding.textOf(widget);hits++;}
        }
        // Item lists are appended to, not replaced.
        preview.selected=hits==1?selected:"";preview.inventoryItems.addAll(binding.items(KIT_ITEMS_ID));preview.wornItems.addAll(binding.items(WORN_ITEMS_ID));preview.wornItems.addAll(binding.items(WORN_ITEMS_ALT_ID));
    }

    static boolean tryKitMenuAction(GameBinding binding,String option,String name) throws Exception {
        // It refuses while busy, while the bank or any interface is open, or when the name is
        // blank.
        if(binding.snapshot.busy||binding.snapshot.bank||binding.snapshot.openInterface>=0||name.trim().isEmpty())return false;
        if(option.equals("Open")){
            Object button=binding.widgetAt(OPEN_KITS_WIDGET);if(button==null||!normalize(ReflectUtil.cleanText(ReflectUtil.readField(button,"LKLeepc"))).equals("open custom kits"))return false;
            // Only click the button when it belongs to one of the first 14 interface layers.
            Object layers=ReflectUtil.readField(binding.widgetManager,"VuPhcJ");
            if(layers==null)return false;
            boolean kitsOnTop=false;
            // Only the first 14 layers are checked.
            for(int layer=0;layer<14&&!kitsOnTop;layer++)
                kitsOnTop=binding.childIdsOf(ReflectUtil.toInt(ReflectUtil.method(layers.getClass(),"VNqAWTe",int.class).invoke(layers,layer))).contains(OPEN_KITS_WIDGET);
            if(!kitsOnTop)return false;
            return binding.clickMatching(OPEN_KITS_WIDGET,-1,candidate->candidate.targetId==OPEN_KITS_WIDGET&&normalize(candidate.optionText).equals("open custom kits"));
        }
        // Select and Load need the kit preview open and act only on the exact configured kit name.
        if(!binding.snapshot.kitPreview.visible)return false;
        if(option.equals("Select")){
            // The click goes to the label id minus one, and only when exactly one label matches
            // the name.
            int count=0,target=-1;for(int child=26226;child<=26344;child+=2){Object item=binding.widgetAt(child);if(item!=null&&normalize(binding.textOf(item)).equals(normalize(name))){count++;target=child-1;}}
            final int clickedChild=target;
            return count==1&&binding.clickMatching(clickedChild,-1,candidate->candidate.targetId==clickedChild&&normalize(candidate.optionText).equals("select "+normalize(name)));
        }
        if(option.equals("Load")){
            // Load is clicked only when the green selected label already matches the name.
            return normalize(binding.snapshot.kitPreview.selected).equals(normalize(name))
                    &&binding.clickMatching(LOAD_KIT_WIDGET,-1,candidate->candidate.targetId==LOAD_KIT_WIDGET&&normalize(candidate.optionText).equals("load kit"));
        }
        return false;
    }
}
