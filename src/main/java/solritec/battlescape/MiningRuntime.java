package solritec.battlescape;

import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

import net.runelite.api.Client;
import net.runelite.api.CollisionData;
import net.runelite.api.GameObject;
import net.runelite.api.GameState;
import net.runelite.api.InventoryID;
import net.runelite.api.Item;
import net.runelite.api.ItemComposition;
import net.runelite.api.ItemContainer;
import net.runelite.api.NPC;
import net.runelite.api.NPCComposition;
import net.runelite.api.ObjectComposition;
import net.runelite.api.Perspective;
import net.runelite.api.Player;
import net.runelite.api.Point;
import net.runelite.api.Scene;
import net.runelite.api.Skill;
import net.runelite.api.Tile;
import net.runelite.api.TileObject;
import net.runelite.api.WallObject;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.widgets.Widget;
import net.runelite.api.widgets.WidgetItem;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.ui.overlay.OverlayManager;
import net.runelite.rs.api.RSWidget;

import solritec.core.BattleScapeMining;
import solritec.core.BattleScapeWoodLocation;
import solritec.core.SkillingCourtesy;

public final class MiningRuntime implements BattleScapeMining.Port {
	private static final Pattern TAGS = Pattern.compile("<[^>]*>");
	private static final net.runelite.api.MenuAction[] OBJECT_OPS = {net.runelite.api.MenuAction.GAME_OBJECT_FIRST_OPTION, net.runelite.api.MenuAction.GAME_OBJECT_SECOND_OPTION, net.runelite.api.MenuAction.GAME_OBJECT_THIRD_OPTION, net.runelite.api.MenuAction.GAME_OBJECT_FOURTH_OPTION, net.runelite.api.MenuAction.GAME_OBJECT_FIFTH_OPTION};
	private static final net.runelite.api.MenuAction[] NPC_OPS = {net.runelite.api.MenuAction.NPC_FIRST_OPTION, net.runelite.api.MenuAction.NPC_SECOND_OPTION, net.runelite.api.MenuAction.NPC_THIRD_OPTION, net.runelite.api.MenuAction.NPC_FOURTH_OPTION, net.runelite.api.MenuAction.NPC_FIFTH_OPTION};
	private static final net.runelite.api.MenuAction[] ITEM_OPS = {net.runelite.api.MenuAction.ITEM_FIRST_OPTION, net.runelite.api.MenuAction.ITEM_SECOND_OPTION, net.runelite.api.MenuAction.ITEM_THIRD_OPTION, net.runelite.api.MenuAction.ITEM_FOURTH_OPTION, net.runelite.api.MenuAction.ITEM_FIFTH_OPTION};
	private static final net.runelite.api.widgets.WidgetInfo[] HOME = {net.runelite.api.widgets.WidgetInfo.SPELL_LUMBRIDGE_HOME_TELEPORT, net.runelite.api.widgets.WidgetInfo.SPELL_EDGEVILLE_HOME_TELEPORT, net.runelite.api.widgets.WidgetInfo.SPELL_LUNAR_HOME_TELEPORT, net.runelite.api.widgets.WidgetInfo.SPELL_ARCEUUS_HOME_TELEPORT};
	/**
	 * commands and distances are cleared on every read(). distances holds the squared distance of
	 * the command stored for each action. Integer.MIN_VALUE in previousLocalX means no earlier
	 * position sample exists.
	 */
	private final Client client; private final net.runelite.rs.api.RSClient nativeClient; private final ClientThread thread; private final Random random; private final java.util.EnumMap<BattleScapeMining.Action,MenuCommand> commands = new java.util.EnumMap<>(BattleScapeMining.Action.class); private final java.util.EnumMap<BattleScapeMining.Action,Integer> distances = new java.util.EnumMap<>(BattleScapeMining.Action.class); private final Map<Integer,String> names = new HashMap<>(); private final List<MiningTarget> targets = new ArrayList<>(), doors = new ArrayList<>(), ladders = new ArrayList<>(), nests = new ArrayList<>(), depositBoxes = new ArrayList<>(); private boolean collectNests = true; private String diagnostic = "No mining snapshot yet."; private int previousLocalX = Integer.MIN_VALUE, previousLocalY; private final SkillingCourtesy courtesy = new SkillingCourtesy(new Random());
	/**
	 * Integer.MIN_VALUE in anchorX means no remembered rock, and anchorY and anchorPlane are only
	 * read when it is set. carriedPickaxe is -1 until a tool is seen in the inventory. resource is
	 * volatile, so a change from another thread is seen by the next read().
	 */
	private volatile BattleScapeMining.Resource resource = BattleScapeMining.Resource.ESSENCE; private BattleScapeMining.Location location = BattleScapeMining.Location.AUTO; private final MiningCursor cursor; private int anchorX = Integer.MIN_VALUE, anchorY, anchorPlane, openAttempts, closeAttempts, goAttempts, carriedPickaxe = -1; private String lastOpener = ""; private boolean travelPending; private int lastX, lastY, lastPlane; private long surveyStarted; private final Set<String> surveyed = new HashSet<>();
	/**
	 * walkPlane -1 means no walk click is being followed. homeAnchorX uses the same
	 * Integer.MIN_VALUE sentinel as anchorX.
	 */
	private String woodTarget = ""; private int walkX, walkY, walkPlane = -1, reclickDistance; private long walkAt; private int homeAnchorX = Integer.MIN_VALUE, homeAnchorY, homeAnchorPlane; private boolean homeNexus, usingDepositBox;
	private String destination() { return BattleScapeWoodLocation.destination(resource, location); }
	/**
	 * Gems always use the area south of Home. Other mined ores do so only with SOUTH_HOME, and
	 * essence and woodcutting never do.
	 */
	private boolean south() { return resource==BattleScapeMining.Resource.GEM || (!resource.woodcutting() && resource!=BattleScapeMining.Resource.ESSENCE && location==BattleScapeMining.Location.SOUTH_HOME); }
	@Override public void location(BattleScapeMining.Location location) { this.location=location; }
	public MiningRuntime(Object client, Object thread) { this(client,thread,null,new Random()); }
	public MiningRuntime(Object client, Object thread, Object overlays) { this(client,thread,overlays,new Random()); }
	MiningRuntime(Object client, Object thread, Random random) { this(client,thread,null,random); }
	/**
	 * client, thread and overlays are cast here, so an object of the wrong type fails at
	 * construction. Without overlays there is no cursor and click marking is skipped.
	 */
	private MiningRuntime(Object client, Object thread, Object overlays, Random random) { this.client=(Client)client; nativeClient=(net.runelite.rs.api.RSClient)client; this.thread=(ClientThread)thread; this.random=random; cursor=overlays==null?null:new MiningCursor(this.client); if (cursor!=null) ((OverlayManager)overlays).add(cursor); }

	/**
	 * Switching resource drops every anchor, attempt counter, survey and walk state, so nothing
	 * carries over from the previous resource.
	 */
	@Override public void resource(BattleScapeMining.Resource resource) { this.resource=resource; anchorX=Integer.MIN_VALUE; homeAnchorX=Integer.MIN_VALUE; homeNexus=false; usingDepositBox=false; openAttempts=closeAttempts=goAttempts=0; carriedPickaxe=-1; lastOpener=""; travelPending=false; previousLocalX=Integer.MIN_VALUE; surveyStarted=0; surveyed.clear(); woodTarget=""; walkPlane=-1; }
	@Override public void clearCursor() { if (cursor!=null) cursor.clear(); } @Override public void birdNests(boolean collect) { collectNests=collect; } @Override public void enqueue(Runnable command) { thread.invokeLater(command); }

	/**
	 * With no player or when not logged in, the frame has only logged=false and the time. Without
	 * an inventory container, it stops before any actions are collected.
	 */
	@Override public BattleScapeMining.Frame read() { BattleScapeMining.Frame f=new BattleScapeMining.Frame(); f.now=System.currentTimeMillis(); commands.clear(); distances.clear();
		Player player=client.getLocalPlayer(); f.logged=client.getGameState()==GameState.LOGGED_IN && player!=null; if(!f.logged) return f; WorldPoint at=player.getWorldLocation(); f.x=at.getX(); f.y=at.getY(); f.plane=at.getPlane(); f.animation=player.getAnimation();
		lastX=f.x; lastY=f.y; lastPlane=f.plane;
		// The first sample after start or a resource change always reports not moving.
		LocalPoint localPoint=player.getLocalLocation(); if(localPoint!=null) { f.moving=previousLocalX!=Integer.MIN_VALUE && (previousLocalX!=localPoint.getX()||previousLocalY!=localPoint.getY()); previousLocalX=localPoint.getX(); previousLocalY=localPoint.getY(); }
		Skill skill=resource.woodcutting()?Skill.WOODCUTTING:Skill.MINING; f.xp=client.getSkillExperience(skill); f.level=client.getRealSkillLevel(skill);
		// free is 28 minus occupied slots, so 25 items give 3. The last tool id seen is kept so it
		// can be withdrawn if it later disappears.
		ItemContainer inventory=client.getItemContainer(InventoryID.INVENTORY); if(inventory==null) return f; int used=0; for(Item item:inventory.getItems()) if(item!=null&&item.getId()>=0&&item.getQuantity()>0) { used++; String name=itemName(item.getId()); if(ore(item.getId(),name)) f.essence+=item.getQuantity(); if(name.contains("bird")&&name.contains("nest")) f.nests+=item.getQuantity(); if(tool(name)) { f.carriedTool=true; f.pickaxe=true; carriedPickaxe=item.getId(); } } f.free=Math.max(0,28-used);
		ItemContainer equipment=client.getItemContainer(InventoryID.EQUIPMENT); if(equipment!=null) for(Item item:equipment.getItems()) if(item!=null&&item.getId()>=0&&tool(itemName(item.getId()))) f.pickaxe=true; f.restorePickaxe=!f.pickaxe&&carriedPickaxe>=0;
		// A plain CLOSE command is always present. widgets() replaces it when a real close control
		// is found.
		f.bank=visible(client.getWidget(net.runelite.api.widgets.WidgetInfo.BANK_CONTAINER)); f.pin=visible(client.getWidget(net.runelite.api.widgets.WidgetInfo.BANK_PIN_CONTAINER)); commands.put(BattleScapeMining.Action.CLOSE,new MenuCommand(0,0,net.runelite.api.MenuAction.WIDGET_TYPE_3.getId(),0,"Close","",null));
		// For essence, standing within 48 tiles of the remembered rock on the same plane counts as
		// being in the mine even when no rock is loaded. The check is squared, so dx*dx+dy*dy <
		// 2304. At Home, except on the south- and east-of-Home routes, mine, route and nest actions are
		// removed so nothing is harvested or walked from Home. continueWalking holds only while
		// the last walk was on this plane, under 12 seconds ago, the player is still moving, and
		// the player is within reclickDistance tiles (Chebyshev) of the clicked tile.
		objects(f); npcs(f); if(!f.home&&!f.inMine&&resource==BattleScapeMining.Resource.ESSENCE&&anchorX!=Integer.MIN_VALUE&&anchorPlane==f.plane) { int dx=f.x-anchorX,dy=f.y-anchorY; if(dx*dx+dy*dy<48*48) { f.inMine=true; f.waitingResource=targets.isEmpty(); } } if(f.home&&!south()&&!(resource.woodcutting()&&location==BattleScapeMining.Location.WOOD_HOME)) { f.inMine=false; anchorX=Integer.MIN_VALUE; commands.remove(BattleScapeMining.Action.MINE); commands.remove(BattleScapeMining.Action.ROUTE); commands.remove(BattleScapeMining.Action.TAKE_NEST); } if(f.inMine&&!f.home) { goAttempts=0; travelPending=false; } widgets(f); if(f.teleports) { openAttempts=0; lastOpener=""; } if(!f.bank&&!f.teleports) closeAttempts=0; MenuCommand route=commands.get(BattleScapeMining.Action.ROUTE); f.routeWalk=route!=null&&route.walking; f.continueWalking=f.routeWalk&&f.moving&&walkPlane==f.plane&&f.now-walkAt<12000&&Math.max(Math.abs(f.x-walkX),Math.abs(f.y-walkY))<=reclickDistance; f.actions.addAll(commands.keySet());
		Widget bankInventory=client.getWidget(net.runelite.api.widgets.WidgetInfo.BANK_INVENTORY_ITEMS_CONTAINER);
		// Breaks are allowed only at Home, or (mining only) in the mine with no ore carried. The
		// player must also be alive, idle, not interacting, have no interface open, and have no
		// teleport pending.
		f.breakSafe=(f.home||(!resource.woodcutting()&&f.inMine&&f.essence==0))&&client.getBoostedSkillLevel(Skill.HITPOINTS)>0&&player.getInteracting()==null&&!f.moving&&f.animation<0&&!f.bank&&!f.depositBox&&!f.pin&&!f.teleports&&!travelPending;
		diagnostic="destination="+destination()+" tile="+f.x+","+f.y+","+f.plane+" home="+f.home+" mine="+f.inMine+" bank="+f.bank+" inventory="+f.essence+"/"+f.free+" actions="+f.actions+" bankInventory="+(bankInventory==null?"none":bankInventory.getId()+" "+java.util.Arrays.toString(bankInventory.getActions())); return f; }

	/**
	 * Redwood scans every plane, because its trees are matched above the player's plane. Every
	 * other resource scans only the current plane. The identity set stops a GameObject that covers
	 * several tiles from being inspected once per tile.
	 */
	private void objects(BattleScapeMining.Frame f) { Scene scene=client.getScene(); if(scene==null||scene.getTiles()==null||f.plane<0||f.plane>=scene.getTiles().length) return; targets.clear(); doors.clear(); ladders.clear(); nests.clear(); depositBoxes.clear(); Set<TileObject> seen=Collections.newSetFromMap(new IdentityHashMap<>()); for(int z=0;z<scene.getTiles().length;z++) { if(z!=f.plane&&resource!=BattleScapeMining.Resource.REDWOOD) continue; for(Tile[] rows:scene.getTiles()[z]) for(Tile tile:rows) if(tile!=null) { if(resource.woodcutting()&&collectNests&&z==f.plane&&inGuild(f)&&f.free>0) groundNests(tile,f); GameObject[] objects=tile.getGameObjects(); if(objects!=null) for(GameObject object:objects) inspect(object,f,seen); inspect(tile.getGroundObject(),f,seen); inspect(tile.getWallObject(),f,seen); inspect(tile.getDecorativeObject(),f,seen); } }
		// Once no ore is carried and there is room, the deposit-box trip ends. Deposit routing
		// runs when the inventory is full or a trip is under way.
		if(!f.home||south()||(resource.woodcutting()&&location==BattleScapeMining.Location.WOOD_HOME)) route(f,scene); if(!resource.woodcutting()) { if(f.essence==0&&f.free>0) usingDepositBox=false; if(f.free==0||usingDepositBox) depositRoute(f,scene); } }
	private void groundNests(Tile tile,BattleScapeMining.Frame f) {
		List<Item> items=tile.getGroundItems(); if(items==null) return; WorldPoint world=tile.getWorldLocation(); if(world==null) return; int x=world.getX()-client.getBaseX(),y=world.getY()-client.getBaseY();
		// Nests are targets on single tiles in scene coordinates. Finding one marks the frame as
		// in the harvesting area.
		for(Item item:items) { String name=itemName(item.getId()); if(!(name.contains("bird")&&name.contains("nest"))) continue; MenuCommand command=new MenuCommand(x,y,net.runelite.api.MenuAction.GROUND_ITEM_THIRD_OPTION.getId(),item.getId(),"Take","Bird nest",null); try{command.canvasPoint=point(Perspective.localToCanvas(client,LocalPoint.fromScene(x,y),f.plane));}catch(Exception ignored){} nests.add(new MiningTarget(new PathFinder.RectTarget(x,y,x,y),f.plane,command)); f.inMine=true; nearest(BattleScapeMining.Action.TAKE_NEST,distance(f,world),command); }
	}
	/**
	 * Impostor definitions are resolved so the name and actions match the object's current form.
	 * Game objects use their south-west scene tile. Anything outside the 104x104 scene (0 to 103)
	 * is ignored.
	 */
	private void inspect(TileObject object,BattleScapeMining.Frame f,Set<TileObject> seen) { if(object==null||!seen.add(object)||object.getId()<0) return; ObjectComposition composition=client.getObjectDefinition(object.getId()); if(composition==null) return; if(composition.getImpostorIds()!=null) { ObjectComposition impostor=composition.getImpostor(); if(impostor!=null) composition=impostor; } String name=fold(composition.getName()); String[] actionsSource=composition.getActions(); int mine=resource.woodcutting()?firstIndex(actionsSource,"Chop down","Chop","Cut"):index(actionsSource,"Mine"); int bank=index(actionsSource,"Bank"); int teleport=index(actionsSource,"Teleport Menu"); WorldPoint world=object.getWorldLocation(); if(world==null) return; int distance=distance(f,world); int x=world.getX()-client.getBaseX(),y=world.getY()-client.getBaseY(); if(object instanceof GameObject) { Point location=((GameObject)object).getSceneMinLocation(); if(location!=null) { x=location.getX(); y=location.getY(); } } if(x<0||y<0||x>103||y>103) return;
		// Home is recognised by a portal nexus or a box of health within 48 tiles. For the
		// Home-based routes the anchor prefers the nexus: a box only sets it while no nexus has
		// been seen.
		if(world.getPlane()==f.plane&&distance<=48*48&&(name.contains("portalnexus")||name.contains("boxofhealth"))) { f.home=true; if((south()||(resource.woodcutting()&&location==BattleScapeMining.Location.WOOD_HOME))&&(name.contains("portalnexus")||!homeNexus)) { homeAnchorX=world.getX(); homeAnchorY=world.getY(); homeAnchorPlane=f.plane; homeNexus=name.contains("portalnexus"); } }
		// A rock or tree is a target only when its name or id matches, it has a harvest action,
		// the player is not at Home (apart from Home-based routes), the area check passes, and
		// zone() allows its world tile. Targets on other planes are stored for the ladder score
		// but never set the MINE action.
		if(rock(object.getId(),name)&&mine>=0&&(!f.home||south()||(resource.woodcutting()&&location==BattleScapeMining.Location.WOOD_HOME))&&(resource==BattleScapeMining.Resource.ESSENCE||south()||inGuild(f))&&zone(world.getX(),world.getY())) { MenuCommand command=objectCommand(object,x,y,mine,actionsSource[mine],composition.getName()); MiningTarget target=new MiningTarget(object,x,y,world.getPlane(),command); targets.add(target); if(world.getPlane()==f.plane) { f.inMine=true; nearest(BattleScapeMining.Action.MINE,distance,command); } }
		if(!resource.woodcutting()&&world.getPlane()==f.plane&&(name.equals("bankdepositbox")||name.equals("depositbox"))) { int deposit=index(actionsSource,"Deposit"); if(deposit>=0) depositBoxes.add(new MiningTarget(object,x,y,f.plane,objectCommand(object,x,y,deposit,actionsSource[deposit],composition.getName()))); }
		if(world.getPlane()==f.plane&&(name.contains("door")||name.contains("gate"))) { int open=index(actionsSource,"Open"); if(open>=0) doors.add(new MiningTarget(object,x,y,f.plane,objectCommand(object,x,y,open,actionsSource[open],composition.getName()))); } if(world.getPlane()==f.plane&&(name.contains("ladder")||name.contains("stair"))) { int climb=index(actionsSource,"Climb-up"); if(climb>=0) ladders.add(new MiningTarget(object,x,y,f.plane,objectCommand(object,x,y,climb,actionsSource[climb],composition.getName()))); }
		// A bank object without a "Bank" action falls back to its "Use" action.
		if(bank<0&&name.contains("bank")) bank=index(actionsSource,"Use"); if(bank>=0&&name.contains("bank")) { MenuCommand command=new MenuCommand(x,y,OBJECT_OPS[bank].getId(),object.getId(),actionsSource[bank],composition.getName(),null); command.canvasPoint=point(object.getCanvasLocation()); if(object instanceof GameObject) command.clickShape=((GameObject)object).getClickbox(); nearest(BattleScapeMining.Action.OPEN_BANK,distance,command); } if(name.contains("portalnexus")&&teleport>=0) { MenuCommand command=new MenuCommand(x,y,OBJECT_OPS[teleport].getId(),object.getId(),actionsSource[teleport],composition.getName(),null); command.canvasPoint=point(object.getCanvasLocation()); if(object instanceof GameObject) command.clickShape=((GameObject)object).getClickbox(); nearest(BattleScapeMining.Action.OPEN_TELEPORTS,distance,command); } }

	private MenuCommand objectCommand(TileObject object,int x,int y,int selected,String option,String target) { MenuCommand command=new MenuCommand(x,y,OBJECT_OPS[selected].getId(),object.getId(),option,target,null); command.canvasPoint=point(object.getCanvasLocation()); if(object instanceof GameObject) command.clickShape=((GameObject)object).getClickbox(); if (command.canvasPoint == null) command.canvasPoint = point(object.getMinimapLocation()); return command; }
	/**
	 * Only mined ores with a location other than AUTO are split, at world y 9745. EXPANDED keeps
	 * rows below it and every other location keeps rows at or above it.
	 */
	private boolean zone(int x,int y) { if(resource.woodcutting()||resource==BattleScapeMining.Resource.ESSENCE||south()||location==BattleScapeMining.Location.AUTO) return true; return location==BattleScapeMining.Location.EXPANDED?y<9745:y>=9745; }

	private boolean inGuild(BattleScapeMining.Frame f) { if(south()) return f.plane==0; if(f.home&&(!resource.woodcutting()||location!=BattleScapeMining.Location.WOOD_HOME)) return false; return resource.woodcutting()?BattleScapeWoodLocation.area(location,f.x,f.y,homeAnchorX,homeAnchorY):resource!=BattleScapeMining.Resource.ESSENCE&&f.plane==0&&f.x>=2990&&f.x<=3080&&f.y>=9680&&f.y<=9780; }
	private void route(BattleScapeMining.Frame f,Scene scene) { List<MiningTarget> candidates=new ArrayList<>(); for(MiningTarget t:targets) if(t.plane==f.plane) candidates.add(t); if(candidates.size()>1) { List<MiningTarget> free=new ArrayList<>(); List<net.runelite.api.Player> players=client.getPlayers(); for(MiningTarget t:candidates) { boolean occupied=false; if(players!=null) for(net.runelite.api.Player player:players) { if(player==null||player==client.getLocalPlayer()||player.getWorldLocation()==null) continue; WorldPoint at=player.getWorldLocation(); int px=at.getX()-client.getBaseX(),py=at.getY()-client.getBaseY(); if(at.getPlane()==f.plane&&px>=t.area.minX-1&&px<=t.area.maxX+1&&py>=t.area.minY-1&&py<=t.area.maxY+1) { occupied=true; break; } } String key=t.plane+":"+t.area.minX+":"+t.area.minY; if(!courtesy.avoid(key,occupied,f.now)) free.add(t); } if(!free.isEmpty()) candidates=free; } boolean route=!nests.isEmpty(); if(route) { candidates.clear(); candidates.addAll(nests); } boolean ladder=false,openDoor=false,survey=false; if(candidates.isEmpty()&&south()) { if(anchorX!=Integer.MIN_VALUE&&anchorPlane==f.plane) { f.waitingResource=true; f.inMine=true; return; } if(homeAnchorX==Integer.MIN_VALUE||homeAnchorPlane!=f.plane||Math.max(Math.abs(f.x-homeAnchorX),Math.abs(f.y-homeAnchorY))>90) return; f.inMine=true; survey=true; if(surveyStarted==0) surveyStarted=f.now; if(f.now-surveyStarted>90000) { f.error="Could not locate the purple Gem rocks south of Home in the loaded area."; return; } surveyed.add(surveyKey(f.x,f.y,f.plane)); Tile[][] rows=scene.getTiles()[f.plane]; for(int x=1;x<rows.length-1;x+=3) for(int y=1;y<rows[x].length-1;y+=3) { int wx=client.getBaseX()+x,wy=client.getBaseY()+y; if(rows[x][y]!=null&&Math.abs(wx-homeAnchorX)<=22&&wy<=Math.min(f.y-8,homeAnchorY-8)&&wy>=homeAnchorY-72&&!surveyed.contains(surveyKey(wx,wy,f.plane))) candidates.add(new MiningTarget(new PathFinder.RectTarget(x,y,x,y),f.plane)); } f.routeMessage="Walking south of Home to the purple Gem rocks."; } if(candidates.isEmpty()&&resource.woodcutting()&&location==BattleScapeMining.Location.WOOD_HOME&&homeAnchorX!=Integer.MIN_VALUE) { f.inMine=true; survey=true; if(surveyStarted==0) surveyStarted=f.now; if(f.now-surveyStarted>90000) { f.error="No matching trees found east of Home. Check the selected tree and location."; return; } Tile[][] rows=scene.getTiles()[f.plane]; for(int x=1;x<rows.length-1;x+=3) for(int y=1;y<rows[x].length-1;y+=3) { int wx=client.getBaseX()+x,wy=client.getBaseY()+y; if(rows[x][y]!=null&&BattleScapeWoodLocation.area(location,wx,wy,homeAnchorX,homeAnchorY)&&wx>=f.x+5&&!surveyed.contains(surveyKey(wx,wy,f.plane))) candidates.add(new MiningTarget(new PathFinder.RectTarget(x,y,x,y),f.plane)); } f.routeMessage="Walking east of Home to the selected trees."; } boolean crossing=resource==BattleScapeMining.Resource.REDWOOD&&f.plane==0; if(candidates.isEmpty()&&crossing&&inGuild(f)&&!ladders.isEmpty()) { for(MiningTarget ladderTarget:ladders) if(targets.isEmpty()?client.getBaseX()+ladderTarget.area.minX<=f.x:redwoodLadderScore(ladderTarget)<=16) candidates.add(ladderTarget); ladder=!candidates.isEmpty(); } if(candidates.isEmpty()&&!resource.woodcutting()&&inGuild(f)&&anchorX==Integer.MIN_VALUE&&!doors.isEmpty()) { openDoor=true; candidates.addAll(doors); } if(!candidates.isEmpty()&&!ladder&&!openDoor&&!survey) { surveyStarted=0; surveyed.clear(); } if(candidates.isEmpty()&&inGuild(f)) { f.inMine=true; if(anchorX!=Integer.MIN_VALUE) { f.waitingResource=true; return; } if(surveyStarted==0) surveyStarted=f.now; if(f.now-surveyStarted>90000) { f.error="Could not locate "+resource.label+" in "+destination()+" after searching the loaded guild area. Check the selected resource and access."; return; } surveyed.add(surveyKey(f.x,f.y,f.plane)); survey=true; Tile[][] rows=scene.getTiles()[f.plane]; for(int y=rows[0].length-2;y>0;y-=6) for(int x=1;x<rows.length-1;x+=6) { int wx=client.getBaseX()+x,wy=client.getBaseY()+y; if(rows[x][y]!=null&&!surveyed.contains(surveyKey(wx,wy,f.plane))&&Math.abs(wx-f.x)+Math.abs(wy-f.y)>=8) { boolean inside=resource.woodcutting()?BattleScapeWoodLocation.area(location,wx,wy,homeAnchorX,homeAnchorY):wx>=2990&&wx<=3080&&wy>=9680&&wy<=9780; if(!crossing||(f.x>=1580?wx<=f.x-8&&Math.abs(wy-f.y)<=6:wx<=1600)) if(inside&&zone(wx,wy)) candidates.add(new MiningTarget(new PathFinder.RectTarget(x,y,x,y),f.plane)); } } f.routeMessage="Looking farther inside "+destination()+" for "+resource.label+".";
		} if(candidates.isEmpty()) return; CollisionData[] collision=client.getCollisionMaps(); if(collision==null||f.plane>=collision.length||collision[f.plane]==null) { rememberCurrentTarget(f); return; } int[][] flags=collision[f.plane].getFlags(); if(flags==null||flags.length==0) return; Tile[][] rows=scene.getTiles()[f.plane]; boolean[][] tiles=new boolean[flags.length][flags[0].length]; for(int x=0;x<Math.min(tiles.length,rows.length);x++) for(int y=0;y<Math.min(tiles[x].length,rows[x].length);y++) tiles[x][y]=rows[x][y]!=null; List<PathFinder.RectTarget> areas=new ArrayList<>(); for(MiningTarget target:candidates) areas.add(target.area); List<PathFinder.EdgeBarrier> barriers=new ArrayList<>(); for(MiningTarget target:doors) barriers.add(target.barrier);
		// Pathing starts at the player's scene tile, with a walk radius of 10 to 15 tiles.
		// Candidates are shuffled so ties do not always resolve the same way. If no nest can be
		// reached, the nests are dropped and route() runs once more without them. The second call
		// cannot loop, because nests are now empty. A ready result on a survey point only marks
		// that 12x12 chunk as visited, so the next read picks a new point. A ready rock or tree
		// becomes the remembered anchor.
		int startX=f.x-client.getBaseX(),startY=f.y-client.getBaseY(); int radius=10+random.nextInt(6); Collections.shuffle(candidates,random); areas.clear(); for(MiningTarget target:candidates) areas.add(target.area); PathFinder.PathResult result=(resource.woodcutting()&&!survey&&!route)?woodPlan(flags,tiles,startX,startY,candidates,barriers,radius,ladder):PathFinder.findPath(flags,tiles,startX,startY,areas,barriers,radius,random.nextInt(4)); if(result==null&&route) { nests.clear(); commands.remove(BattleScapeMining.Action.TAKE_NEST); route(f,scene); return; } commands.remove(BattleScapeMining.Action.MINE); commands.remove(BattleScapeMining.Action.TAKE_NEST); f.inMine=true; if(result==null) { f.routeMessage="No reachable route to "+resource.label+"; waiting for the scene or doorway to update."; return; } MiningTarget selected=candidates.get(result.targetIndex); if(result.ready) { if(survey) surveyed.add(surveyKey(client.getBaseX()+selected.area.minX,client.getBaseY()+selected.area.minY,f.plane)); else if(!ladder&&!openDoor) { if(route) { commands.put(BattleScapeMining.Action.TAKE_NEST,selected.command); f.routeMessage="Picking up the bird nest."; } else { commands.put(BattleScapeMining.Action.MINE,selected.command); anchorX=client.getBaseX()+selected.area.minX; anchorY=client.getBaseY()+selected.area.minY; anchorPlane=f.plane; } } else { commands.put(BattleScapeMining.Action.ROUTE,selected.command); f.routeMessage=ladder?"Climbing to the redwood trees.":"Opening the guild doorway."; } } else if(result.barrierIndex>=0) { commands.put(BattleScapeMining.Action.ROUTE,doors.get(result.barrierIndex).command); f.routeMessage="Opening a doorway on the route to "+resource.label+"."; } else if(result.tileX!=startX||result.tileY!=startY) { commands.put(BattleScapeMining.Action.ROUTE,walkCommand(result,f.plane)); f.routeMessage=route?"Walking to the bird nest.":resource==BattleScapeMining.Resource.GEM?"Walking south of Home to the purple Gem rocks.":"Walking through the guild to "+resource.label+"."; } }

	/**
	 * The click point is projected into the scene first and falls back to the minimap when
	 * projection fails.
	 */
	private MenuCommand walkCommand(PathFinder.PathResult result,int plane) { MenuCommand command=new MenuCommand(result.tileX,result.tileY,net.runelite.api.MenuAction.WALK.getId(),0,"Walk here",resource.label,null); command.walking=true; LocalPoint point=LocalPoint.fromScene(result.tileX,result.tileY); try{command.canvasPoint=point(Perspective.localToCanvas(client,point,plane));}catch(Exception ignored){} if(command.canvasPoint==null) try{command.canvasPoint=point(Perspective.localToMinimap(client,point));}catch(Exception ignored){} return command; }
	/**
	 * Deposit routing uses a fixed radius of 12 tiles, and doors on the way are opened through
	 * ROUTE_DEPOSIT.
	 */
	private void depositRoute(BattleScapeMining.Frame f,Scene scene) { if(depositBoxes.isEmpty()) return; CollisionData[] collision=client.getCollisionMaps(); if(collision==null||f.plane>=collision.length||collision[f.plane]==null) return; int[][] flags=collision[f.plane].getFlags(); if(flags==null||flags.length==0) return; Tile[][] rows=scene.getTiles()[f.plane]; boolean[][] tiles=new boolean[flags.length][flags[0].length]; for(int x=0;x<Math.min(tiles.length,rows.length);x++) for(int y=0;y<Math.min(tiles[x].length,rows[x].length);y++) tiles[x][y]=rows[x][y]!=null; List<PathFinder.RectTarget> areas=new ArrayList<>(); for(MiningTarget box:depositBoxes) areas.add(box.area); List<PathFinder.EdgeBarrier> barriers=new ArrayList<>(); for(MiningTarget door:doors) barriers.add(door.barrier); PathFinder.PathResult result=PathFinder.findPath(flags,tiles,f.x-client.getBaseX(),f.y-client.getBaseY(),areas,barriers,12); if(result==null) return; if(result.ready) commands.put(BattleScapeMining.Action.OPEN_DEPOSIT_BOX,depositBoxes.get(result.targetIndex).command); else if(result.barrierIndex>=0) commands.put(BattleScapeMining.Action.ROUTE_DEPOSIT,doors.get(result.barrierIndex).command); else commands.put(BattleScapeMining.Action.ROUTE_DEPOSIT,walkCommand(result,f.plane)); }
	// Groups world tiles into 12x12 chunks so nearby survey points count as already visited.
	private static String surveyKey(int x,int y,int plane) { return plane+":"+Math.floorDiv(x,12)+":"+Math.floorDiv(y,12); }
	/**
	 * The object id is part of the key, so a different tree on the same tile does not count as the
	 * previous choice.
	 */
	private String woodKey(MiningTarget target) { return target.plane+":"+(client.getBaseX()+target.area.minX)+":"+(client.getBaseY()+target.area.minY)+":"+target.command.argument; }
	/**
	 * Keeps chopping the tree picked last time for as long as it is still reachable. Otherwise it
	 * takes the tree with the shortest path, and with a 30% chance (45% when climbing) swaps it
	 * for another reachable tree no more than 12 tiles farther in a straight Chebyshev line. For
	 * example, with the nearest tree 5 tiles away, alternatives up to 17 tiles are allowed. The
	 * chosen tree is remembered in woodTarget.
	 */
	private PathFinder.PathResult woodPlan(int[][] blocked,boolean[][] tiles,int startX,int startY,List<MiningTarget> candidates,List<PathFinder.EdgeBarrier> barriers,int radius,boolean ladder) { for(int i=0;i<candidates.size();i++) if(woodTarget.equals(woodKey(candidates.get(i)))) { PathFinder.PathResult current=PathFinder.findPath(blocked,tiles,startX,startY,java.util.Collections.singletonList(candidates.get(i).area),barriers,radius); if(current!=null) return mapped(current,i); } woodTarget=""; List<PathFinder.RectTarget> areas=new ArrayList<>(); for(MiningTarget candidate:candidates) areas.add(candidate.area); PathFinder.PathResult shortest=PathFinder.findPath(blocked,tiles,startX,startY,areas,barriers,radius); if(shortest==null) return null; int chosen=shortest.targetIndex; MiningTarget target=candidates.get(chosen); int shortestSteps=Math.max(Math.abs(startX-target.area.minX),Math.abs(startY-target.area.minY)); if(candidates.size()>1&&random.nextInt(100)<(ladder?45:30)) { List<Integer> alternatives=new ArrayList<>(); for(int i=0;i<candidates.size();i++) { if(i==chosen) continue; int steps=Math.max(Math.abs(startX-candidates.get(i).area.minX),Math.abs(startY-candidates.get(i).area.minY)); if(steps<=shortestSteps+12) alternatives.add(i); } Collections.shuffle(alternatives,random); for(int i:alternatives) { PathFinder.PathResult current=PathFinder.findPath(blocked,tiles,startX,startY,java.util.Collections.singletonList(candidates.get(i).area),barriers,radius); if(current!=null) { shortest=mapped(current,i); chosen=i; break; } } } woodTarget=woodKey(candidates.get(chosen)); return shortest; }
	/**
	 * A search against one area reports targetIndex 0, so the result is rebuilt with the
	 * candidate's index in the full list.
	 */
	private static PathFinder.PathResult mapped(PathFinder.PathResult result,int target) { return new PathFinder.PathResult(target,result.barrierIndex,result.tileX,result.tileY,result.ready); }
	/**
	 * Gives the smallest Manhattan gap between this ladder's rectangle and any tree rectangle on a
	 * higher plane. Overlapping rectangles give 0, and a tree 4 tiles east and 2 north of the
	 * ladder's edge gives 6. With no tree above, it returns the ladder's world x instead.
	 */
	private int redwoodLadderScore(MiningTarget ladder) { int best=Integer.MAX_VALUE; for(MiningTarget trees:targets) if(trees.plane>ladder.plane) best=Math.min(best,Math.max(0,Math.max(trees.area.minX-ladder.area.maxX,ladder.area.minX-trees.area.maxX))+Math.max(0,Math.max(trees.area.minY-ladder.area.maxY,ladder.area.minY-trees.area.maxY))); return best==Integer.MAX_VALUE?client.getBaseX()+ladder.area.minX:best; }
	/**
	 * Without collision data no path can be planned, so the rock whose command won MINE becomes
	 * the anchor directly.
	 */
	private void rememberCurrentTarget(BattleScapeMining.Frame f) { MenuCommand selected=commands.get(BattleScapeMining.Action.MINE); for(MiningTarget target:targets) if(target.command==selected&&target.plane==f.plane) { anchorX=client.getBaseX()+target.area.minX; anchorY=client.getBaseY()+target.area.minY; anchorPlane=f.plane; return; } }
	private static int firstIndex(String[] actions,String... candidates){for(String candidate:candidates){int index=index(actions,candidate);if(index>=0)return index;}return -1;}
	private static String first(String[] actions,String... candidates){int index=firstIndex(actions,candidates);return index<0?null:actions[index];}

	private void npcs(BattleScapeMining.Frame f) { List<NPC> list=client.getNpcs(); if(list==null) return; for(NPC npc:list) { if(npc==null||npc.getWorldLocation()==null) continue; NPCComposition composition=npc.getTransformedComposition(); if(composition==null) composition=npc.getComposition(); if(composition==null) continue; int bank=index(composition.getActions(),"Bank"); if(bank<0) continue; WorldPoint world=npc.getWorldLocation(); MenuCommand command=new MenuCommand(world.getX()-client.getBaseX(),world.getY()-client.getBaseY(),NPC_OPS[bank].getId(),npc.getIndex(),"Bank",npc.getName(),null); try{command.canvasPoint=point(Perspective.localToCanvas(client,npc.getLocalLocation(),f.plane,60)); command.clickShape=npc.getConvexHull();}catch(Exception ignored){} if(command.canvasPoint==null) command.canvasPoint=point(npc.getMinimapLocation()); nearest(BattleScapeMining.Action.OPEN_BANK,distance(f,world),command); } }
	/**
	 * Every visible widget is collected once. A destination entry climbs at most 6 parents looking
	 * for a "Teleport" action, and stops where the parent's group (id >>> 16) differs.
	 * OPEN_TELEPORTS falls back in order: the visible home spell, a magic tab with a listener, the
	 * native widget table, then the HOME spell widgets. WidgetInfo.valueOf throws
	 * IllegalArgumentException for a name the enum lacks, which is why each lookup is wrapped.
	 */
	private void widgets(BattleScapeMining.Frame f) { List<Widget> widgets=new ArrayList<>(); Set<Widget> seen=Collections.newSetFromMap(new IdentityHashMap<>()); Widget[] roots=client.getWidgetRoots(); if(roots!=null) for(Widget widget:roots) collect(widget,widgets,seen); Widget home=null,magic=null; String wantedDestination=fold(BattleScapeWoodLocation.destination(resource,location)); for(Widget widget:widgets) { String text=fold(widget.getText()),name=fold(widget.getName()); if(text.equals("teleports")) f.teleports=true; if(text.equals(fold(BattleScapeWoodLocation.category(resource,location)))) putWidget(BattleScapeMining.Action.SKILLS,widget,"Select"); if(text.equals(wantedDestination)) { putWidget(BattleScapeMining.Action.DESTINATION,widget,"Select"); int depth=0; for(Widget current=widget;current!=null&&depth++<6;current=current.getParent()) { if(index(current.getActions(),"Teleport")>=0) { putWidget(BattleScapeMining.Action.GO_DESTINATION,current,"Teleport"); break; } if(current.getId()>>>16!=widget.getId()>>>16) break; } } if(name.contains(wantedDestination)&&index(widget.getActions(),"Teleport")>=0) putWidget(BattleScapeMining.Action.GO_DESTINATION,widget,"Teleport"); if(index(widget.getActions(),"Teleport home")>=0) { putWidget(BattleScapeMining.Action.HOME,widget,"Teleport home"); f.teleports=true; } if(isHome(widget)) home=widget; if((fold(widget.getName()).equals("magic")||fold(widget.getText()).equals("magic"))&&listener(widget)!=null) magic=widget; if(index(widget.getActions(),"Close")>=0||WidgetFields.getIndex(widget)==3) putWidget(BattleScapeMining.Action.CLOSE,widget,"Close"); } if(!commands.containsKey(BattleScapeMining.Action.OPEN_TELEPORTS)) { if(home!=null) putWidget(BattleScapeMining.Action.OPEN_TELEPORTS,home,"Cast"); else { if(magic==null) for(String name:new String[]{"FIXED_VIEWPORT_MAGIC_TAB","RESIZABLE_VIEWPORT_MAGIC_TAB","RESIZABLE_VIEWPORT_BOTTOM_LINE_MAGIC_TAB"}) try { Widget candidate=client.getWidget(net.runelite.api.widgets.WidgetInfo.valueOf(name)); Object[] listener=candidate==null?null:listener(candidate); if(candidate!=null&&seen.contains(candidate)&&listener!=null&&(fold(WidgetFields.describe(candidate)).contains("magic")||(listener.length>1&&Integer.valueOf(6).equals(listener[1])))) { magic=candidate; break; } } catch(IllegalArgumentException ignored) {} if(magic!=null) { MenuCommand command=widgetCommand(magic,"Magic"); command.listener=listener(magic); commands.put(BattleScapeMining.Action.OPEN_TELEPORTS,command); } else { RSWidget[][] runtimeWidgets=nativeClient.getWidgets(); if(runtimeWidgets!=null) search: for(RSWidget[] group:runtimeWidgets) if(group!=null) for(Widget candidate:group) if(candidate!=null&&!candidate.isSelfHidden()&&isHome(candidate)) { home=candidate; break search; } if(home==null) for(net.runelite.api.widgets.WidgetInfo spell:HOME) { Widget candidate=client.getWidget(spell); if(candidate!=null&&isHome(candidate)) { home=candidate; break; } } if(home!=null) putWidget(BattleScapeMining.Action.OPEN_TELEPORTS,home,"Cast"); } } }
	// The bank and PIN flags hold only when those containers were reached in the visible tree, not
	// merely unhidden themselves. The deposit box is detected by its text or its inventory
	// container.
	f.bank=f.bank&&seen.contains(client.getWidget(net.runelite.api.widgets.WidgetInfo.BANK_CONTAINER)); f.pin=f.pin&&seen.contains(client.getWidget(net.runelite.api.widgets.WidgetInfo.BANK_PIN_CONTAINER)); if(!resource.woodcutting()){Widget deposit=client.getWidget(net.runelite.api.widgets.WidgetInfo.DEPOSIT_BOX_INVENTORY_ITEMS_CONTAINER);f.depositBox=widgets.stream().anyMatch(widget->fold(widget.getText()).contains("depositbox"))||(deposit!=null&&seen.contains(deposit));} if(f.bank||f.depositBox) { for(Widget widget:widgets) { String action=inventoryDepositOption(widget); if(action!=null) { putWidget(BattleScapeMining.Action.DEPOSIT,widget,action); break; } } if(f.bank&&f.restorePickaxe) restorePickaxe(widgets); if(f.depositBox&&f.carriedTool) gemDeposit(widgets); } }
	private boolean depositResource(int item){return item>=0&&!tool(itemName(item));}
	/**
	 * The first non-tool item offering a deposit-all option is deposited. Otherwise the deposit
	 * box container's item list is used with that container's own option.
	 */
	private void gemDeposit(List<Widget> widgets){for(Widget widget:widgets)if(widget.getIndex()>=0&&depositResource(widget.getItemId())){String option=first(widget.getActions(),"Deposit-All","Deposit All","Deposit-all");if(option!=null){MenuCommand command=itemCommand(widget,widget,widget.getIndex(),widget.getItemId(),option);if(command!=null){commands.put(BattleScapeMining.Action.DEPOSIT_GEMS,command);return;}}}Widget depositContainer=client.getWidget(net.runelite.api.widgets.WidgetInfo.DEPOSIT_BOX_INVENTORY_ITEMS_CONTAINER);if(depositContainer!=null&&widgets.contains(depositContainer)&&depositContainer.getWidgetItems()!=null){String option=first(depositContainer.getActions(),"Deposit-All","Deposit All","Deposit-all");if(option==null)return;for(WidgetItem item:depositContainer.getWidgetItems())if(depositResource(item.getId())){MenuCommand command=itemCommand(depositContainer,depositContainer,item.getIndex(),item.getId(),option);if(command!=null){command.clickShape=item.getCanvasBounds();commands.put(BattleScapeMining.Action.DEPOSIT_GEMS,command);}return;}}}
	/**
	 * Walking stops after 6000 widgets. Hidden widgets and everything below them are skipped, and
	 * the identity set prevents revisiting children reachable by more than one list.
	 */
	private void collect(Widget root, List<Widget> into, Set<Widget> seen) { if(root==null||into.size()>=6000||!seen.add(root)||root.isHidden()) return; into.add(root); children(root.getChildren(),into,seen); children(root.getStaticChildren(),into,seen); children(root.getDynamicChildren(),into,seen); children(root.getNestedChildren(),into,seen); }
	private void children(Widget[] set, List<Widget> into, Set<Widget> seen) { if(set!=null) for(Widget widget:set) collect(widget,into,seen); }
	/**
	 * The action list is checked first. The text fallback applies only to widgets whose
	 * WidgetFields index is above 0.
	 */
	private static String inventoryDepositOption(Widget widget) { String[] actions=widget.getActions(); if(actions!=null) for(String action:actions) if(fold(action).equals("depositinventory")||fold(action).equals("bankinventory")) return action; String text=fold(WidgetFields.describe(widget)); return WidgetFields.getIndex(widget)>0&&(text.contains("depositinventory")||text.contains("bankinventory"))?"Deposit inventory":null; }
	/**
	 * The pickaxe is withdrawn by id, first from an item widget with "Withdraw-1", then from the
	 * bank item container.
	 */
	private void restorePickaxe(List<Widget> widgets) { for(Widget widget:widgets) if(widget.getItemId()==carriedPickaxe&&index(widget.getActions(),"Withdraw-1")>=0) { commands.put(BattleScapeMining.Action.WITHDRAW_PICKAXE,itemCommand(widget,widget,widget.getIndex(),carriedPickaxe,"Withdraw-1")); return; } Widget container=client.getWidget(net.runelite.api.widgets.WidgetInfo.BANK_ITEM_CONTAINER); if(container==null||!widgets.contains(container)) return; Collection<WidgetItem> items=container.getWidgetItems(); if(items!=null) for(WidgetItem item:items) if(item.getId()==carriedPickaxe) { MenuCommand command=itemCommand(container,container,item.getIndex(),carriedPickaxe,"Withdraw-1"); if(command!=null) { command.clickShape=item.getCanvasBounds(); commands.put(BattleScapeMining.Action.WITHDRAW_PICKAXE,command); } return; } }
	/**
	 * IF3 components take the option number action+1. Slots 0 to 4 use the first widget op and
	 * later slots use the second. Other components map the slot through ITEM_OPS and give null
	 * past its five entries.
	 */
	private MenuCommand itemCommand(Widget component,Widget listenerSource,int index,int item,String option) { int action=index(component.getActions(),option); if(action<0) action=index(listenerSource.getActions(),option); if(action<0) return null; if(component.isIf3()) return new MenuCommand(index,component.getId(),action<5?net.runelite.api.MenuAction.WIDGET_FIRST_OPTION.getId():net.runelite.api.MenuAction.WIDGET_SECOND_OPTION.getId(),action+1,option,itemName(item),component); return action<ITEM_OPS.length?new MenuCommand(index,listenerSource.getId(),ITEM_OPS[action].getId(),item,option,itemName(item),listenerSource):null; }
	/**
	 * For widget types 1 to 6 the opcode is derived from the type: 1→24, 2→25, 3→26, and 4 to 6 →
	 * type+24, which gives 28 to 30. Type 2 uses -1 as its first argument. A non-empty secondary
	 * text replaces the option. "Select", "Cast" and "Magic" fall back to action slot 0 when the
	 * widget lists no such action, and any other missing option gives null.
	 */
	private void putWidget(BattleScapeMining.Action action,Widget widget,String option) { MenuCommand command=action==BattleScapeMining.Action.CLOSE?new MenuCommand(0,widget.getId(),net.runelite.api.MenuAction.WIDGET_TYPE_3.getId(),0,"Close","",widget):widgetCommand(widget,option); if(command!=null) commands.put(action,command); } private static MenuCommand widgetCommand(Widget widget,String option) { int type=WidgetFields.getIndex(widget); if(type>=1&&type<=6) { int opcode=type==1?24:type==2?25:type==3?26:type+24; String spellTarget=WidgetFields.getSecondaryText(widget); return new MenuCommand(type==2?-1:0,widget.getId(),opcode,0,spellTarget.isEmpty()?option:spellTarget,widget.getName(),widget); } int action=index(widget.getActions(),option); if(action<0) { if(!option.equals("Select")&&!option.equals("Cast")&&!option.equals("Magic")) return null; action=0; } return new MenuCommand(widget.isIf3()?widget.getIndex():0,widget.getId(),widget.isIf3()?(action<5?net.runelite.api.MenuAction.WIDGET_FIRST_OPTION.getId():net.runelite.api.MenuAction.WIDGET_SECOND_OPTION.getId()):net.runelite.api.MenuAction.WIDGET_TYPE_1.getId(),widget.isIf3()?action+1:0,option,widget.getName(),widget); }

	/**
	 * Each action must have been found by the latest read(), or this throws. Opening teleports is
	 * limited to six tries per distinct opener, and choosing a different widget, opcode or option
	 * restarts the count. Closing is limited to six tries until a read() sees no bank or teleport
	 * interface. Travelling to the destination is limited to three tries until arrival resets the
	 * count. Walk commands go through SceneWalker and store the clicked world tile, with a new
	 * reclickDistance of 2 to 4 tiles. HOME drops the anchor, survey and tree choice, because none
	 * of them applies after teleporting. Commands that carry a listener are run as a script event
	 * rather than a menu action.
	 */
	@Override public void perform(BattleScapeMining.Action action) { MenuCommand command=commands.get(action); if(command==null) throw new IllegalStateException("The requested mining action is no longer available: "+action); if(action==BattleScapeMining.Action.OPEN_TELEPORTS) { String identity=command.y+":"+command.opcode+":"+command.option; if(!identity.equals(lastOpener)) { openAttempts=0; lastOpener=identity; } if(++openAttempts>6) throw new IllegalStateException("Home teleport did not open after six attempts: widget="+command.y+" opcode="+command.opcode+" option="+command.option); } if(action==BattleScapeMining.Action.CLOSE&&++closeAttempts>6) throw new IllegalStateException("The interface did not close after six attempts: widget="+command.y+" opcode="+command.opcode); if(command.widget!=null&&command.widget.isHidden()&&action!=BattleScapeMining.Action.OPEN_TELEPORTS) throw new IllegalStateException("The selected interface closed before "+action); if(!resource.woodcutting()&&action==BattleScapeMining.Action.OPEN_DEPOSIT_BOX) usingDepositBox=true; java.awt.Point canvas=clickPoint(command,client.getCanvasWidth(),client.getCanvasHeight()); if(cursor!=null) cursor.markClick(canvas,command.option); if(command.walking) { SceneWalker.walkTo(nativeClient,client.getScene(),command.x,command.y); walkX=client.getBaseX()+command.x; walkY=client.getBaseY()+command.y; walkPlane=lastPlane; walkAt=System.currentTimeMillis(); reclickDistance=2+random.nextInt(3); return; } if(action==BattleScapeMining.Action.GO_DESTINATION) { if(++goAttempts>3) throw new IllegalStateException("Arrival at "+destination()+" was not confirmed after three attempts; refusing to harvest at Home."); travelPending=true; } if(action==BattleScapeMining.Action.HOME) { travelPending=false; anchorX=Integer.MIN_VALUE; surveyStarted=0; surveyed.clear(); woodTarget=""; walkPlane=-1; } if(command.listener!=null) { client.createScriptEvent(command.listener).setSource(command.widget).run(); return; } nativeClient.menuAction(command.x,command.y,command.opcode,command.argument,command.option,command.target==null?"":command.target,canvas==null?0:canvas.x,canvas==null?0:canvas.y); }
	/**
	 * nearest() keeps a command only when it is strictly closer, so among equal distances the
	 * first one seen wins. Distances are squared tile offsets, so 3 tiles east and 4 north gives
	 * 9+16=25. clickPoint() tries up to 48 random points inside the on-screen part of the click
	 * shape, kept up to 4 px (or a sixth of the size) from its edges, and returns the first one
	 * the shape really contains. Failing that, it uses canvasPoint only when that point is on the
	 * canvas and inside the shape. Otherwise it returns null, which perform() sends as 0,0. fold()
	 * removes tags, case, spaces, hyphens and non-breaking spaces, so "Deposit-All" and "deposit
	 * all" compare equal. itemName() caches folded names per id for the life of this object and
	 * caches "" when no definition is returned.
	 */
	@Override public String diagnostics() { return diagnostic; } private void nearest(BattleScapeMining.Action action,int distance,MenuCommand command) { if(distance<distances.getOrDefault(action,Integer.MAX_VALUE)) { distances.put(action,distance); commands.put(action,command); } } private static int distance(BattleScapeMining.Frame f,WorldPoint point) { int dx=f.x-point.getX(),dy=f.y-point.getY(); return dx*dx+dy*dy; } private String itemName(int id) { if(id<0) return ""; return names.computeIfAbsent(id,value->{ ItemComposition definition=client.getItemDefinition(value); return definition==null?"":fold(definition.getName()); }); } private boolean tool(String name) { return resource.woodcutting()?name.contains("axe")&&!name.contains("pickaxe")||name.contains("hatchet"):name.contains("pickaxe"); } private boolean ore(int id,String name) { return resource==BattleScapeMining.Resource.GEM?BattleScapeMining.gemItem(id,name):id==resource.oreId||(resource==BattleScapeMining.Resource.ESSENCE&&(id==7936||name.equals("runeessence")||name.equals("pureessence")))||(name.equals(fold(resource.label))); } private boolean rock(int id,String name) { if(resource==BattleScapeMining.Resource.ESSENCE) return name.equals("runeessence")||name.equals("pureessence"); for(int candidate:resource.rockIds) if(id==candidate) return true; if(resource==BattleScapeMining.Resource.TREE) return name.equals("tree")||name.equals("evergreen")||name.equals("deadtree"); return name.contains(resource.rockName)||(resource==BattleScapeMining.Resource.ADAMANTITE&&name.contains("adamant"))||(resource==BattleScapeMining.Resource.RUNITE&&(name.equals("runerock")||name.equals("runerocks"))); } private static boolean isHome(Widget widget) { String text=fold(WidgetFields.describe(widget)); return text.contains("hometeleport")&&(text.contains("cast")||index(widget.getActions(),"Cast")>=0); } private static Object[] listener(Widget widget) { Object[] click=widget.getOnClickListener(); return click!=null?click:widget.getOnOpListener(); } private static java.awt.Point point(Point point) { return point==null?null:new java.awt.Point(point.getX(),point.getY()); } private static boolean visible(Widget widget) { return widget!=null&&!widget.isHidden(); } private static int index(String[] actions,String wanted) { if(actions==null) return -1; String normalized=fold(wanted); for(int i=0;i<actions.length;i++) if(fold(actions[i]).equals(normalized)) return i; return -1; } private static String fold(String value) { return value==null?"":TAGS.matcher(value).replaceAll("").toLowerCase(Locale.ROOT).replace(" ","").replace("-","").replace("\u00a0",""); } private static java.awt.Point clickPoint(MenuCommand command,int width,int height) { Shape shape=command.clickShape; if(shape!=null) { Rectangle bounds=shape.getBounds().intersection(new Rectangle(0,0,width,height)); if(bounds.width>0&&bounds.height>0) { int insetX=Math.min(4,bounds.width/6),insetY=Math.min(4,bounds.height/6); ThreadLocalRandom random=ThreadLocalRandom.current(); for(int i=0;i<48;i++) { int x=bounds.x+insetX+random.nextInt(Math.max(1,bounds.width-insetX*2)); int y=bounds.y+insetY+random.nextInt(Math.max(1,bounds.height-insetY*2)); if(shape.contains(x,y)) return new java.awt.Point(x,y); } } } java.awt.Point point=command.canvasPoint; return point==null||point.x<0||point.y<0||point.x>=width||point.y>=height||(shape!=null&&!shape.contains(point))?null:point; }
	/**
	 * The area covers every tile of a multi-tile GameObject. The barrier uses the wall's
	 * orientation for wall objects and 0 for anything else.
	 */
	private static final class MiningTarget { final int plane; final MenuCommand command; final PathFinder.RectTarget area; final PathFinder.EdgeBarrier barrier; MiningTarget(PathFinder.RectTarget area,int plane) { this.area=area; this.plane=plane; command=null; barrier=null; } MiningTarget(PathFinder.RectTarget area,int plane,MenuCommand command) { this.area=area; this.plane=plane; this.command=command; barrier=null; } MiningTarget(TileObject object,int minX,int minY,int plane,MenuCommand command) { this.plane=plane; this.command=command; int maxX=minX; int maxY=minY; if(object instanceof GameObject) { Point max=((GameObject)object).getSceneMaxLocation(); if(max!=null) { maxX=max.getX(); maxY=max.getY(); } } this.area=new PathFinder.RectTarget(minX,minY,maxX,maxY); this.barrier=new PathFinder.EdgeBarrier(minX,minY,object instanceof WallObject?((WallObject)object).getOrientationA():0); } }
	/**
	 * A widget's bounds, when non-empty, give the default click shape and its centre point.
	 */
	private static final class MenuCommand { final int x,y,opcode,argument; final String option,target; final Widget widget; java.awt.Point canvasPoint; Shape clickShape; Object[] listener; boolean walking; MenuCommand(int x,int y,int opcode,int argument,String option,String target,Widget widget) { this.x=x; this.y=y; this.opcode=opcode; this.argument=argument; this.option=option; this.target=target; this.widget=widget; if(widget!=null) { Rectangle bounds=widget.getBounds(); if(bounds!=null&&bounds.width>0&&bounds.height>0) { clickShape=new Rectangle(bounds); canvasPoint=new java.awt.Point((int)bounds.getCenterX(),(int)bounds.getCenterY()); } } } }
}
