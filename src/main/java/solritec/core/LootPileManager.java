/*
 * Tracks one ground loot pile across ticks and manages items picked up only to reach something
 * beneath them, which must be eaten or dropped afterwards. handleLootResult and trackLootTarget
 * record what an opened loot menu showed, findLootTargetMatching chooses the next item from that
 * pile, and recordPickup logs each success. Temporary pickups collect in pendingCounts, and
 * handleTemporaryItems later removes them through useTemporaryItem, walking to a tile from
 * findDiscardTile before dropping. retryBlockedPickup steps to a nearby tile when a pickup is
 * blocked. Every method shares the pile, anchor, attempt counters and pending flags, and reset
 * clears them.
 */
package solritec.core;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

final class LootPileManager {
   /**
    * Maps item id to the number of temporary units still to remove; handleTemporaryItems drops any
    * entry whose item is no longer carried.
    */
   final Map<Integer,Integer> pendingCounts=new LinkedHashMap<>();
   final Set<String> pileItemNames=new LinkedHashSet<>();
   BarrowsConfig.LootEntry lootPile;
   Point lootAnchor,discardTile;
   boolean pickupPending,discardPending;
   RaidBot.InventoryItem temporaryItem;
   int expectedCount,confirmAttempts,failedAttempts;
   long actionStartTime;
   final Set<Point> triedTiles=new HashSet<>();
   String temporaryAction="Drop";

   void reset(){pendingCounts.clear();pileItemNames.clear();lootPile=null;discardTile=null;lootAnchor=null;discardPending=false;pickupPending=false;temporaryItem=null;failedAttempts=0;confirmAttempts=0;triedTiles.clear();}

   /**
    * pickupPending is read and then cleared first, so each result is used once. With no menu, a
    * failed pickup raises failedAttempts and forgets that name. With a menu, a plain inspection
    * adopts the requested entry as the pile, and the pile's names are replaced by the ones the
    * snapshot lists.
    */
   void handleLootResult(RaidBot.Snapshot snapshot,BarrowsConfig.LootEntry requested){boolean requestedPickup=pickupPending;pickupPending=false;if(!snapshot.lootMenuOpen){if(requestedPickup){failedAttempts++;pileItemNames.remove(requested.key());}else trackLootTarget(snapshot,requested);return;}if(snapshot.lootMenuOpen){if(!requestedPickup){lootPile=requested;lootAnchor=new Point(requested.tile);}pileItemNames.clear();pileItemNames.addAll(snapshot.pileNames);}}
   /**
    * Moving to a different key resets the counter and the tried tiles before the increment, so the
    * first miss on a new pile leaves failedAttempts at 1.
    */
   void trackLootTarget(RaidBot.Snapshot snapshot,BarrowsConfig.LootEntry requested){if(pickupPending&&lootPile!=null&&!lootPile.key().equals(requested.key())){failedAttempts++;pileItemNames.remove(requested.key());return;}if(lootPile==null||!lootPile.key().equals(requested.key())){lootPile=requested;lootAnchor=new Point(requested.tile);failedAttempts=0;triedTiles.clear();}failedAttempts++;}

   /**
    * Returns whether this pickup was temporary. Picking up the pile's own key ends the pile, and a
    * discard is flagged only if temporaries remain.
    */
   boolean recordPickup(BarrowsConfig.LootEntry requested,int carriedBefore){failedAttempts=0;triedTiles.clear();boolean temporary=pickupPending;pickupPending=false;pileItemNames.clear();if(temporary)pendingCounts.merge(requested.itemId,carriedBefore,Integer::sum);if(lootPile!=null&&lootPile.key().equals(requested.key())){lootPile=null;discardPending=!pendingCounts.isEmpty();}return temporary;}

   BarrowsConfig.LootEntry findLootTarget(RaidBot.Snapshot snapshot,BarrowsConfig.LootEntry preferred,Map<String,Long> blocked){return findLootTargetMatching(snapshot,preferred,blocked,g->!g.blocked);}

   BarrowsConfig.LootEntry findLootTargetMatching(RaidBot.Snapshot snapshot,BarrowsConfig.LootEntry preferred,Map<String,Long> blocked,Predicate<BarrowsConfig.LootEntry> targetable){
      // The preferred entry is kept unless it is the tracked pile and the last menu did not list
      // it.
      if(lootPile==null||!lootPile.key().equals(preferred.key()))return preferred;
      if(pileItemNames.contains(preferred.key()))return preferred;
      // With no menu names known, the preferred entry is retried while failedAttempts is 0 or 1
      // and abandoned at 2.
      if(pileItemNames.isEmpty())return failedAttempts<2?preferred:null;
      /* Pass 0: directly takeable items; pass 1: blocked stackables; pass 2: unblocked stackables. */
      for(int pass=0;pass<3;pass++)
         for(String name:pileItemNames)
            for(BarrowsConfig.LootEntry ground:snapshot.groundItems){
               // Skips names outside the menu, items on another tile, the pile item itself, and
               // keys whose cooldown in blocked ends after snapshot.now.
               if(!name.equals(ground.key())||!ground.tile.equals(lootPile.tile)||ground.key().equals(lootPile.key())||blocked.getOrDefault(ground.key(),0L)>snapshot.now)continue;
               if(pass==0&&!ground.blocked&&(ground.canTake()||ground.stack>0)&&targetable.test(ground))return ground;
               // Stackables are taken only with fewer than 26 inventory entries and only while the
               // carried count equals the pending count, for example 0 carried against no entry,
               // which defaults to 0.
               if(pass>0&&ground.stackable&&(ground.blocked||targetable.test(ground))&&(pass==1?ground.blocked:!ground.blocked)&&snapshot.inventory.size()<26&&BarrowsConfig.countItems(snapshot,ground.itemId)==pendingCounts.getOrDefault(ground.itemId,0))return ground;
            }
      return null;
   }

   /**
    * Sets a 1.5 s cooldown on the pile, then searches the 5x5 square around it for a reachable
    * tile not yet tried, inside the room, and with y from ditch.y+2 to ditch.y+22.
    */
   void retryBlockedPickup(RaidBot.Snapshot snapshot,BarrowsConfig config) throws Exception{
      if(lootPile==null)return;
      Point origin=lootPile.tile;
      config.lootCooldowns.put(lootPile.key(),snapshot.now+1500L);
      pileItemNames.clear();
      failedAttempts=0;
      int radius=2;
      List<Point> openTiles=new ArrayList<>();
      for(int dx=-radius;dx<=radius;dx++)for(int dy=-radius;dy<=radius;dy++){
         Point tile=new Point(origin.x+dx,origin.y+dy);
         if(tile.equals(origin)||tile.equals(snapshot.tile)||triedTiles.contains(tile)||!snapshot.isInsideRoom(tile)||config.ditch==null||tile.y<=config.ditch.y+1||tile.y>config.ditch.y+22||config.pathTile(snapshot,tile,0,12)==null)continue;
         openTiles.add(tile);
      }
      // The shuffle comes before List.sort, which is stable, so tiles at equal distance end up in
      // random order; two tiles at distanceSq 1 can swap between runs.
      Collections.shuffle(openTiles,config.random);
      openTiles.sort(Comparator.comparingDouble(tile->tile.distanceSq(snapshot.tile)));
      if(!openTiles.isEmpty()){
         Point destination=openTiles.get(0);
         triedTiles.add(destination);
         config.walkTo(snapshot,destination);
         config.note="Blocked pickup: trying a nearby angle before opening another loot menu.";
      }else{
         // Once every nearby tile has been tried, the list restarts and the pile waits a longer 3
         // s cooldown.
         triedTiles.clear();
         config.lootCooldowns.put(lootPile.key(),snapshot.now+3000L);
         config.note="Blocked pickup: waiting for access or reachable food; repeated right-clicks paused.";
      }
   }

   /**
    * Returns true when it acted or the tick should be spent waiting. Returns false when nothing is
    * pending or the bank is open.
    */
   boolean handleTemporaryItems(RaidBot.Snapshot snapshot,BarrowsConfig config) throws Exception{
      pendingCounts.entrySet().removeIf(entry->BarrowsConfig.countItems(snapshot,entry.getKey())==0);
      if(snapshot.bank)return false;
      if(pendingCounts.isEmpty()){discardPending=false;discardTile=null;temporaryItem=null;
        /* A full inventory blocks the remaining pile: bank the carried loot, then return here. */
         if(lootPile!=null&&!pileItemNames.isEmpty()&&snapshot.inventory.size()>=26&&config.phase==BarrowsConfig.LooterPhase.LOOT){config.resumeTarget=new Point(lootPile.tile);config.phase=BarrowsConfig.LooterPhase.RETURN;pileItemNames.clear();config.note="Banking carried loot to make room for the blocked pile; returning here afterwards.";return true;}return false;}
      // If the loot is reported gone and no ground item still carries the pile's key, tracking
      // stops and the discard starts.
      if(lootPile!=null&&snapshot.lootGone&&snapshot.groundItems.stream().noneMatch(g->g.key().equals(lootPile.key()))){lootPile=null;discardPending=true;}
      // A full inventory, or any phase other than LOOT, forces the discard.
      if(snapshot.inventory.size()>=26||config.phase!=BarrowsConfig.LooterPhase.LOOT)discardPending=true;
      if(!discardPending)return false;
      if(temporaryItem!=null){
         // expectedCount was taken just before the action. For example, an expected count of 3
         // with 2 now carried gives removed 1, and the pending count drops by at most the item's
         // own quantity.
         int carried=BarrowsConfig.countItems(snapshot,temporaryItem.itemId),removed=expectedCount-carried;
         if(removed>0){
            int pending=pendingCounts.getOrDefault(temporaryItem.itemId,0)-Math.min(removed,temporaryItem.quantity);
            if(pending<=0)pendingCounts.remove(temporaryItem.itemId);else pendingCounts.put(temporaryItem.itemId,pending);
            temporaryItem=null;confirmAttempts=0;config.lastProgress=snapshot.now;
         }else if(snapshot.now-actionStartTime<1500){config.note="Confirming the temporary item was "+(temporaryAction.equals("Eat")?"eaten." : "dropped.");return true;}
         else{temporaryItem=null;if(++confirmAttempts>=3){config.stopWith("Temporary-item removal was not confirmed. Inventory preserved; check the current interface.");return true;}}
      }
      // Pruned again because a confirmed removal above may have cleared the last unit.
      pendingCounts.entrySet().removeIf(entry->BarrowsConfig.countItems(snapshot,entry.getKey())==0);
      if(pendingCounts.isEmpty()){discardPending=false;discardTile=null;return false;}
      for(RaidBot.InventoryItem item:snapshot.inventory){
         // Eating applies only to a single edible item with an Eat option, while hp is above 0 and
         // below max, and not to names matching the excluded pattern.
         if(pendingCounts.containsKey(item.itemId)&&FoodRules.isEdible(item.name,item.actions.toArray(new String[0]))&&item.has("Eat")&&item.quantity==1&&snapshot.hp>0&&snapshot.hp<snapshot.maxHp&&!ReflectUtil.cleanLowerText(item.name).matches(".*(?:rock cake|pizza|pie|cake).*")){
            // Carrying more units than are pending means some belonged to the player, so the run
            // stops rather than eat them.
            if(BarrowsConfig.countItems(snapshot,item.itemId)>pendingCounts.get(item.itemId)){config.stopWith("Temporary food mixed with existing inventory; items preserved.");return true;}
            return useTemporaryItem(snapshot,config,item,"Eat");
         }
      }
      // The discard tile is chosen once and kept until nothing is pending.
      if(discardTile==null)discardTile=findDiscardTile(snapshot,config);
      if(discardTile==null){config.note="Looking for a reachable empty tile to discard temporary items.";return true;}
      if(!snapshot.tile.equals(discardTile)){config.walkTo(snapshot,discardTile);config.note="Moving away from the loot pile before dropping temporary items.";return true;}
      for(RaidBot.InventoryItem item:snapshot.inventory)if(pendingCounts.containsKey(item.itemId)){
         // Acts on the first pending item in inventory order. A count above the pending one, or no
         // drop option, stops the run.
         if(BarrowsConfig.countItems(snapshot,item.itemId)<=pendingCounts.get(item.itemId)&&item.has("drop"))return useTemporaryItem(snapshot,config,item,"Drop");
         else{config.stopWith("Temporary inventory changed or Drop is unavailable. Items preserved; check the inventory.");return true;}
      }
      // Pending items are in the map but none appear in this snapshot's inventory, so the tick is
      // spent.
      return true;
   }

   /**
    * Saves the count before the action so the next handleTemporaryItems call can confirm the
    * removal. Returns true whether or not performAction succeeded.
    */
   boolean useTemporaryItem(RaidBot.Snapshot snapshot,BarrowsConfig config,RaidBot.InventoryItem item,String action) throws Exception{if(config.performAction(snapshot,RaidBot.ActionType.ITEM,action,item,150)){temporaryItem=item;expectedCount=BarrowsConfig.countItems(snapshot,item.itemId);actionStartTime=snapshot.now;temporaryAction=action;config.note=action.equals("Eat")?"Eating temporary "+item.name+" after collecting the valuable loot.":"Dropping only the temporary "+item.name+"; keeping the valuable loot.";}return true;}
   /**
    * Scans the 9x9 square around the anchor for an empty tile at least 3 away, inside the room
    * band, within 35 columns of patrolCenter and reachable unless already occupied, and returns
    * the one nearest the player or null.
    */
   Point findDiscardTile(RaidBot.Snapshot snapshot,BarrowsConfig config){if(lootAnchor==null||config.ditch==null)return null;List<Point> tiles=new ArrayList<>();for(int x=lootAnchor.x-4;x<=lootAnchor.x+4;x++)for(int y=lootAnchor.y-4;y<=lootAnchor.y+4;y++){Point tile=new Point(x,y);if(tile.distance(lootAnchor)<3||!snapshot.isInsideRoom(tile)||y<=config.ditch.y+1||y>config.ditch.y+22||config.patrolCenter!=null&&Math.abs(x-config.patrolCenter.x)>35||snapshot.groundItems.stream().anyMatch(g->g.tile.equals(tile))||!tile.equals(snapshot.tile)&&SnapshotPathFinder.findFirstStep(snapshot,Collections.emptySet(),tile)==null)continue;tiles.add(tile);}return tiles.stream().min(Comparator.comparingDouble(tile->tile.distance(snapshot.tile))).orElse(null);}
}
