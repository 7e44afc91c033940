package solritec.battlescape;

import java.awt.Rectangle;
import java.awt.Shape;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.runelite.api.Actor;
import net.runelite.api.ChatLineBuffer;
import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.CollisionData;
import net.runelite.api.GameObject;
import net.runelite.api.GameState;
import net.runelite.api.InventoryID;
import net.runelite.api.Item;
import net.runelite.api.ItemComposition;
import net.runelite.api.ItemContainer;
import net.runelite.api.MessageNode;
import net.runelite.api.NPC;
import net.runelite.api.NPCComposition;
import net.runelite.api.ObjectComposition;
import net.runelite.api.Perspective;
import net.runelite.api.Player;
import net.runelite.api.Point;
import net.runelite.api.Prayer;
import net.runelite.api.Scene;
import net.runelite.api.Skill;
import net.runelite.api.Tile;
import net.runelite.api.TileObject;
import net.runelite.api.VarPlayer;
import net.runelite.api.Varbits;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.kit.KitType;
import net.runelite.api.widgets.Widget;
import net.runelite.api.widgets.WidgetInfo;
import net.runelite.api.widgets.WidgetItem;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.plugins.fishing.FishingSpot;
import net.runelite.client.ui.overlay.OverlayManager;
import net.runelite.rs.api.RSClient;
import net.runelite.rs.api.RSItemContainer;
import net.runelite.rs.api.RSNode;
import net.runelite.rs.api.RSPlayer;
import net.runelite.rs.api.RSWidget;

import solritec.core.BattleScapeActivities;
import solritec.core.BattleScapeMining;

import static solritec.core.BattleScapeActivities.norm;

public final class ActivityRuntime implements BattleScapeActivities.Port {
	private final Client client;
	private final RSClient nativeClient;
	private final ClientThread thread;
	private final MiningRuntime home;
	private final MiningCursor cursor;
	private BattleScapeActivities.Settings settings=new BattleScapeActivities.Settings();
	private BattleScapeActivities.Frame last;
	private long scanAt,widgetAt,lastMessage=-1L,configuredAt,entryAt,joinedAt,fightAt,startsAt;
	private int entryX,entryY,entryPlane,pendingAmount;
	private long pendingAt;
	private String result="",resultKey="",assignedName="",mode="",round="",diagnostic="";
	private boolean joined;
	private final Map<Integer,ItemComposition> definitions=new HashMap<>();
	private final Map<String,ControlBinding> bindings=new HashMap<>();
	private final Map<String,BattleScapeActivities.Entity> scene=new LinkedHashMap<>();
	private final Map<String,Shape> shapes=new HashMap<>();
	private final Map<String,Actor> actors=new HashMap<>();
	private final List<Widget> visible=new ArrayList<>();
	private final List<Widget> cached=new ArrayList<>();
	private final List<BattleScapeActivities.Line> messages=new ArrayList<>();
	private final Set<Long> seenMessages=new HashSet<>();
	private final Map<String,Long> doorsVisited=new HashMap<>();
	private int sceneBaseX=-1,sceneBaseY=-1,scenePlane=-1,previousX=Integer.MIN_VALUE,previousY,entryGateX,entryGateY;private long lastWalk;
	private boolean tournamentSignature,entryGate,productionMenu;
	final InputSequencer productionInput;private int recipeInputAttempt;private int pendingItem=-1,pendingBefore;
	private boolean amountSubmitted,withdrawModeSet;
	private int previousLocalX=Integer.MIN_VALUE,previousLocalY;private long lastMotionAt;

	public ActivityRuntime(Object client,Object thread){this(client,thread,null);}

	public ActivityRuntime(Object client,Object thread,Object overlays){
		this.client=(Client)client;
		nativeClient=(RSClient)client;
		this.thread=(ClientThread)thread;
		home=new MiningRuntime(client,thread);
		productionInput=new InputSequencer(this.client);
		cursor=overlays==null?null:new MiningCursor(this.client);
		if(cursor!=null)((OverlayManager)overlays).add(cursor);
	}

	@Override public void enqueue(Runnable action){thread.invokeLater(action);}

	@Override public void configure(BattleScapeActivities.Settings configured){
		productionInput.cancel();
		recipeInputAttempt=0;
		settings=configured.copy();
		if(settings.task==BattleScapeActivities.Task.BARROWS){
			settings.category="Minigames";
			settings.destination="Barrows";
		}
		configuredAt=System.currentTimeMillis();
		widgetAt=0L;scanAt=0L;pendingAmount=0;startsAt=0L;fightAt=0L;joinedAt=0L;entryAt=0L;
		joined=false;round="";mode="";assignedName="";resultKey="";result="";messages.clear();seenMessages.clear();doorsVisited.clear();
	}

	@Override public void clear(){
		if(cursor!=null)cursor.clear();
		pendingAmount=0;
		thread.invokeLater(()->productionInput.cancel());
	}

	@Override public String diagnostics(){return diagnostic+" productionInput="+productionInput.getDescription();}

	@Override
	public BattleScapeActivities.Frame read(){
		BattleScapeActivities.Frame frame=new BattleScapeActivities.Frame();
		frame.now=System.currentTimeMillis();frame.tick=client.getTickCount();
		Player player=client.getLocalPlayer();
		frame.logged=client.getGameState()==GameState.LOGGED_IN&&player!=null;
		last=frame;
		if(!frame.logged){productionInput.cancel();widgetAt=0L;scanAt=0L;return frame;}
		WorldPoint location=player.getWorldLocation();
		frame.x=location.getX();frame.y=location.getY();frame.plane=location.getPlane();
		frame.localName=player.getName();frame.animation=player.getAnimation();
		LocalPoint localPoint=player.getLocalLocation();
		boolean moved=previousX!=Integer.MIN_VALUE&&(previousX!=frame.x||previousY!=frame.y)
				||localPoint!=null&&previousLocalX!=Integer.MIN_VALUE&&(previousLocalX!=localPoint.getX()||previousLocalY!=localPoint.getY());
		if(moved)lastMotionAt=frame.now;
		frame.moving=frame.now-lastMotionAt<650L;
		if(localPoint!=null){previousLocalX=localPoint.getX();previousLocalY=localPoint.getY();}
		previousX=frame.x;previousY=frame.y;
		frame.interacting=actorKey(player.getInteracting());
		for(Skill skill:Skill.values()){
			if(skill==Skill.OVERALL)continue;
			frame.real.put(skill.name(),client.getRealSkillLevel(skill));
			frame.boosted.put(skill.name(),client.getBoostedSkillLevel(skill));
		}
		frame.hp=frame.boosted.getOrDefault("HITPOINTS",0);
		frame.maxHp=frame.real.getOrDefault("HITPOINTS",1);
		frame.prayer=frame.boosted.getOrDefault("PRAYER",0);
		frame.maxPrayer=frame.real.getOrDefault("PRAYER",1);
		frame.dead=frame.hp==0;
		frame.energy=Math.max(0,Math.min(100,client.getVar(VarPlayer.SPECIAL_ATTACK_PERCENT)/10));
		frame.specialActive=client.getVar(VarPlayer.SPECIAL_ATTACK_ENABLED)==1;
		inventory(InventoryID.INVENTORY,frame.inventory);
		inventory(InventoryID.EQUIPMENT,frame.equipment);
		inventory(InventoryID.BANK,frame.bankItems);
		frame.free=Math.max(0,28-frame.inventory.size());
		// item container 516 holds the bag contents
		if(nativeClient.getItemContainers()!=null){
			RSNode node=nativeClient.getItemContainers().get(516L);
			if(node instanceof RSItemContainer){
				long count=0;
				for(Item item:((RSItemContainer)node).getItems()){
					if(item!=null&&item.getId()>=0&&item.getQuantity()>0)count+=item.getQuantity();
				}
				frame.bagCount=(int)Math.min(Integer.MAX_VALUE,count);
			}
		}
		for(Prayer prayer:Prayer.values())if(client.isPrayerActive(prayer))frame.prayers.add(norm(prayer.name()));
		if(frame.now>=scanAt||sceneBaseX!=client.getBaseX()||sceneBaseY!=client.getBaseY()||scenePlane!=frame.plane){
			scan(frame);scanAt=frame.now+750L;
		}
		frame.entities.addAll(scene.values());
		actors(frame);
		if(frame.now<widgetAt&&!productionInput.isPending()){applyWidgets(frame);}
		else{widgets(frame);widgetAt=frame.now+500L;}
		if(productionInput.isPending()){productionInput.tick(frame.now);frame.flags.add("production-input");}
		frame.home=frame.entities.stream().anyMatch(entity->entity.kind==BattleScapeActivities.Kind.OBJECT&&norm(entity.name).contains("portal nexus"));
		frame.home|=frame.entities.stream().anyMatch(entity->entity.kind==BattleScapeActivities.Kind.OBJECT&&norm(entity.name).contains("box of health"));
		if(!frame.bank)withdrawModeSet=false;
		readMessages(frame);
		context(frame);
		barrows(frame);
		styles(frame);
		bindings.remove("seed-home");
		for(BattleScapeActivities.Item item:frame.inventory)if(norm(item.name).equals("royal seed pod")){
			String action=item.has("Commune")?"Commune":item.has("Teleport")?"Teleport":null;
			if(action!=null)bindings.put("seed-home",ControlBinding.fromItem(item,action));
		}
		bindEntities(frame);
		frame.ui.addAll(bindings.keySet());
		if(pendingAmount>0&&frame.inventory.stream().filter(item->item.id==pendingItem).mapToInt(item->item.quantity).sum()>pendingBefore){pendingAmount=0;amountSubmitted=false;}
		frame.pendingAmount=pendingAmount;
		if(pendingAmount>0){
			if(frame.now-pendingAt>15_000L)frame.error="The bank did not acknowledge the requested withdrawal amount.";
			else if(!amountSubmitted&&visible.stream().anyMatch(widget->norm(widget.getText()).matches(".*(?:enter amount|how many|enter a quantity).*")))frame.ui.add("amount-input");
			if(amountSubmitted)frame.flags.add("withdrawal-pending");
		}
		diagnostic="task="+settings.task+" location="+frame.x+","+frame.y+","+frame.plane+" bank="+frame.bank+" home="+frame.home+" joined="+joined+" round="+frame.tournamentRound+" target="+frame.assigned+" controls="+frame.ui;
		frame.breakSafe=frame.home&&!frame.dead&&!frame.moving&&frame.animation<0&&frame.interacting.isEmpty()&&!frame.bank&&!frame.pin&&!frame.teleports&&!frame.tournamentLobby&&!frame.tournamentRound&&!frame.countdown&&frame.pendingAmount==0&&!frame.flags.contains("production-input")&&!frame.flags.contains("production-menu")&&!frame.ui.contains("continue")&&(entryAt==0L||frame.now-entryAt>30_000L);
		return frame;
	}

	private void inventory(InventoryID container_id,List<BattleScapeActivities.Item> target){
		ItemContainer container=client.getItemContainer(container_id);
		if(container==null||container.getItems()==null)return;
		Item[] items=container.getItems();
		for(int slot=0;slot<items.length;slot++){
			Item item=items[slot];if(item==null||item.getId()<0||item.getQuantity()<=0)continue;
			ItemComposition definition=definition(item.getId());if(definition==null)continue;
			target.add(new BattleScapeActivities.Item(item.getId(),slot,item.getQuantity(),definition.getName(),definition.getInventoryActions(),definition.isStackable(),definition.getNote()!=-1));
		}
	}

	private ItemComposition definition(int id){return definitions.computeIfAbsent(id,client::getItemDefinition);}

	private void scan(BattleScapeActivities.Frame data){
		scene.clear();shapes.clear();sceneBaseX=client.getBaseX();sceneBaseY=client.getBaseY();scenePlane=data.plane;
		Scene liveScene=client.getScene();
		if(liveScene==null||liveScene.getTiles()==null||data.plane>=liveScene.getTiles().length)return;
		Tile[][] tiles=liveScene.getTiles()[data.plane];
		Set<TileObject> visited=Collections.newSetFromMap(new IdentityHashMap<>());
		for(int x=0;x<tiles.length;x++)for(int y=0;y<tiles[x].length;y++){
			Tile tile=tiles[x][y];if(tile==null)continue;
			List<TileObject> objects=new ArrayList<>();
			if(tile.getGameObjects()!=null)Collections.addAll(objects,tile.getGameObjects());
			objects.add(tile.getWallObject());objects.add(tile.getDecorativeObject());objects.add(tile.getGroundObject());
			for(TileObject object:objects){
				if(object==null||!visited.add(object))continue;
				ObjectComposition definition=client.getObjectDefinition(object.getId());if(definition==null)continue;
				if(definition.getImpostorIds()!=null){ObjectComposition impostor=definition.getImpostor();if(impostor!=null)definition=impostor;}
				String name=definition.getName();if(name==null||name.equals("null"))continue;
				WorldPoint point=object.getWorldLocation();if(point==null)continue;
				int maxX=point.getX(),maxY=point.getY();
				if(object instanceof GameObject){
					Point min=((GameObject)object).getSceneMinLocation();
					if(min!=null)point=new WorldPoint(client.getBaseX()+min.getX(),client.getBaseY()+min.getY(),data.plane);
					Point max=((GameObject)object).getSceneMaxLocation();
					if(max!=null){maxX=client.getBaseX()+max.getX();maxY=client.getBaseY()+max.getY();}
				}
				String key="object:"+object.getId()+":"+point.getX()+":"+point.getY();
				BattleScapeActivities.Entity entity=new BattleScapeActivities.Entity(BattleScapeActivities.Kind.OBJECT,key,name,object.getId(),0,point.getX(),point.getY(),point.getPlane(),maxX,maxY,definition.getActions());
				this.scene.put(key,entity);
				if(object instanceof GameObject)shapes.put(key,((GameObject)object).getClickbox());
			}
			if(tile.getGroundItems()!=null)for(Item item:(List<Item>)(List)tile.getGroundItems()){
				ItemComposition definition=definition(item.getId());if(definition==null)continue;
				String key="ground:"+item.getId()+":"+x+":"+y;WorldPoint point=tile.getWorldLocation();if(point==null)continue;
				this.scene.put(key,new BattleScapeActivities.Entity(BattleScapeActivities.Kind.GROUND,key,definition.getName(),item.getId(),0,point.getX(),point.getY(),point.getPlane(),point.getX(),point.getY(),new String[]{"Take"}));
			}
		}
	}

	private void actors(BattleScapeActivities.Frame data){
		actors.clear();
		if(client.getNpcs()!=null)for(NPC npc:client.getNpcs()){
			if(npc==null||npc.getWorldLocation()==null)continue;
			NPCComposition definition=npc.getTransformedComposition();if(definition==null)definition=npc.getComposition();if(definition==null)continue;
			WorldPoint point=npc.getWorldLocation();
			BattleScapeActivities.Entity entity=new BattleScapeActivities.Entity(BattleScapeActivities.Kind.NPC,actorKey(npc),npc.getName(),npc.getId(),npc.getIndex(),point.getX(),point.getY(),point.getPlane(),point.getX()+Math.max(1,definition.getSize())-1,point.getY()+Math.max(1,definition.getSize())-1,definition.getActions());
			actor(entity,npc);
			data.entities.add(entity);actors.put(entity.key,npc);shapes.put(entity.key,hull(entity.health,npc::getConvexHull));
		}
		if(client.getPlayers()!=null)for(Player peer:client.getPlayers()){
			if(peer==null||peer==client.getLocalPlayer()||peer.getWorldLocation()==null)continue;
			WorldPoint point=peer.getWorldLocation();
			BattleScapeActivities.Entity entity=new BattleScapeActivities.Entity(BattleScapeActivities.Kind.PLAYER,actorKey(peer),peer.getName(),-1,((RSPlayer)peer).getPlayerId(),point.getX(),point.getY(),point.getPlane(),point.getX(),point.getY(),client.getPlayerOptions());
			actor(entity,peer);
			if(peer.getPlayerComposition()!=null){int itemId=peer.getPlayerComposition().getEquipmentId(KitType.WEAPON);ItemComposition weapon=itemId<0?null:definition(itemId);entity.weapon=weapon==null?"":weapon.getName();}
			entity.overhead=peer.getOverheadIcon()==null?"":peer.getOverheadIcon().name();
			data.entities.add(entity);actors.put(entity.key,peer);shapes.put(entity.key,hull(entity.health,peer::getConvexHull));
		}
	}

	private static void actor(BattleScapeActivities.Entity entity,Actor actor){
		entity.animation=actor.getAnimation();entity.graphic=actor.getGraphic();
		int ratio=actor.getHealthRatio(),scale=actor.getHealth();
		entity.health=ratio<0||scale<=0?-1:Math.min(100,Math.max(0,ratio*100/scale));
		entity.interacting=actorKey(actor.getInteracting());
	}

	static Shape hull(int health,Supplier<Shape> hull){
		if(health==0)return null;
		try{return hull.get();}catch(NullPointerException|IllegalStateException e){return null;}
	}

	private static String actorKey(Actor actor){
		if(actor instanceof NPC)return "npc:"+((NPC)actor).getIndex();
		if(actor instanceof Player)return "player:"+norm(actor.getName());
		return "";
	}

	private void widgets(BattleScapeActivities.Frame data){
		visible.clear();cached.clear();bindings.clear();
		Set<Widget> seen=Collections.newSetFromMap(new IdentityHashMap<>());
		Widget[] roots=client.getWidgetRoots();if(roots!=null)for(Widget root:roots)collect(root,visible,seen);
		RSWidget[][] all=nativeClient.getWidgets();
		if(all!=null)for(RSWidget[] group:all)if(group!=null)for(RSWidget widget:group)if(widget!=null)cached.add(widget);
		for(Widget widget:visible){
			String text=norm(widget.getText()),raw=norm(WidgetFields.describe(widget));
			String[] actions=widget.getActions();
			if(settings.monsterFighter&&settings.task==BattleScapeActivities.Task.TRAINING){
				if(text.equals(norm(settings.preset))){
					String action=first(actions,"Load","Load setup","Load preset","Equip","Select");
					if(action!=null)bind("preset:"+norm(settings.preset),widget,action);
				}
				if((text.equals("loadouts")||raw.equals("loadouts"))&&WidgetFields.getIndex(widget)>0)bind("open-loadouts",widget,"Select");
			}
			if(text.equals("teleports"))data.teleports=true;
			if(text.equals(norm(settings.category)))bind("category:"+text,widget,"Select");
			if(text.equals(norm(settings.destination)))bind("destination:"+text,widget,"Select");
			if(raw.contains(norm(settings.destination))&&index(actions,"Teleport")>=0)bind("go:"+norm(settings.destination),widget,"Teleport");
			if(text.equals(norm(settings.destination))){
				Widget parent=widget;for(int i=0;parent!=null&&i<6;i++,parent=parent.getParent())if(index(parent.getActions(),"Teleport")>=0){bind("go:"+norm(settings.destination),parent,"Teleport");break;}
			}
			if(index(actions,"Teleport home")>=0)bind("home",widget,"Teleport home");
			if(index(actions,"Close")>=0||WidgetFields.getIndex(widget)==3)bind("close",widget,"Close");
			if(index(actions,"Deposit inventory")>=0||raw.contains("deposit inventory")||raw.contains("bank inventory"))bind("deposit-inventory",widget,index(actions,"Bank inventory")>=0?"Bank inventory":"Deposit inventory");
			if(index(actions,"Deposit worn items")>=0||raw.contains("deposit equipment")||raw.contains("deposit worn"))bind("deposit-equipment",widget,index(actions,"Deposit worn items")>=0?"Deposit worn items":"Deposit equipment");
			if(widget.getId()>>>16==12&&text.equals("item"))bind("withdraw-items",widget,index(actions,"Item")>=0?"Item":"Select");
			if(text.equals("click here to continue")||text.equals("click to continue"))bind("continue",widget,"Continue");
			if(text.equals("yes")||text.equals("yes, enter the tunnel"))bind("tunnel-yes",widget,"Select");
			if(text.equals("no")||text.equals("no, stay here"))bind("tunnel-no",widget,"Select");
			if(text.equals("events")||raw.equals("events"))bind("events",widget,"Select");
			if((raw.contains("join")||raw.contains("enter"))&&raw.contains("tournament"))bind("tournament-join",widget,index(actions,"Join")>=0?"Join":"Select");
			if((text.equals("confirm")||text.equals("join tournament"))&&visible.stream().anyMatch(candidate->norm(candidate.getText()).contains("tournament")))bind("tournament-confirm",widget,"Select");
			if(text.contains("bank all")&&raw.contains("bag"))bind("bag-bank",widget,"Bank all");
			if(widget.getId()>>>16==81){
				String action=first(actions,"Bank all","Bank-all","Deposit all","Deposit-All");
				if(action!=null)bind("bag-bank",widget,action);
			}
			String target=norm(settings.task==BattleScapeActivities.Task.SMITHING?settings.bar:settings.fish);
			boolean matches=text.equals(target)||text.equals("raw "+target)||raw.contains(target)&&index(actions,"Make All")>=0;
			if(matches){
				String action=first(actions,"Make All","Make-All","Smelt All","Smelt-All","Cook All","Cook-All");
				if(action!=null)bind("produce:"+target,widget,action);
			}
			String cook=first(actions,"Cook All","Cook-All");
			if(cook!=null)bind("cook-all",widget,cook);
		}
		if(settings.monsterFighter&&settings.task==BattleScapeActivities.Task.TRAINING){
			String selected=norm(settings.preset);
			boolean selectedPreset=visible.stream().anyMatch(widget->norm(widget.getText()).matches("(?:selected (?:preset|loadout)|(?:current )?(?:preset|loadout))[: ]+"+Pattern.quote(selected)));
			if(selectedPreset)for(Widget widget:visible){
				String action=first(widget.getActions(),"Load","Load setup","Load preset","Equip");if(action==null)continue;
				String label=norm(widget.getText()).isEmpty()?norm(widget.getName()):norm(widget.getText());
				if(label.matches("(?:load|equip)(?: (?:this )?(?:setup|preset|loadout))?"))bind("load-selected-preset",widget,action);
			}
		}
		if(settings.monsterFighter&&settings.task==BattleScapeActivities.Task.TRAINING)for(Widget widget:cached){
			String raw=norm(WidgetFields.describe(widget));
			if(WidgetFields.getIndex(widget)>0&&(norm(widget.getText()).matches("(?:open )?loadouts")||norm(widget.getName()).matches("(?:open )?loadouts")))bind("open-loadouts",widget,"Select");
		}
		for(Widget widget:cached){
			int flags=WidgetFields.getIndex(widget);String[] actions=widget.getActions();if(flags==0&&actions==null)continue;String raw=norm(WidgetFields.describe(widget));
			if(flags>0||index(actions,"Activate")>=0)for(Prayer prayer:Prayer.values())if(raw.contains(norm(prayer.name())))bind("prayer:"+norm(prayer.name()),widget,"Activate");
			if(flags==2||index(actions,"Cast")>=0)for(String spell:new String[]{"Ice Barrage","Blood Barrage","Ice Blitz","Blood Blitz","Ice Burst","Ice Rush","Fire Surge","Fire Wave","Fire Blast","Fire Bolt","Fire Strike"})
				if(raw.contains(norm(spell))&&usableSpell(data,spell))bind("spell:"+spell,widget,"Cast");
			if(raw.contains("special attack")&&(WidgetFields.getIndex(widget)>0||widget.getActions()!=null))bind("special",widget,"Use");
		}
		Widget deposit=client.getWidget(WidgetInfo.BANK_DEPOSIT_EQUIPMENT);
		if(deposit!=null&&visible.contains(deposit)&&!bindings.containsKey("deposit-equipment"))bind("deposit-equipment",deposit,"Deposit worn items");
		if(bindings.get("close")==null)bindings.put("close",new ControlBinding(0,0,26,0,"Close","",null));
		productionWidgets();
		puzzle();
		applyWidgets(data);
	}

	private void applyWidgets(BattleScapeActivities.Frame data){
		data.bank=visible.contains(client.getWidget(WidgetInfo.BANK_CONTAINER));
		data.pin=visible.contains(client.getWidget(WidgetInfo.BANK_PIN_CONTAINER));
		data.teleports=visible.stream().anyMatch(widget->norm(widget.getText()).equals("teleports"));
		if(productionMenu)data.flags.add("production-menu");
		for(Widget widget:visible)if(widget.getId()>>>16!=162&&!norm(widget.getText()).isEmpty())data.text.add(norm(widget.getText()));
		for(String key:bindings.keySet())if(key.startsWith("spell:"))data.spells.add(key.substring(6));
	}

	private void productionWidgets(){
		productionMenu=false;if(settings.task!=BattleScapeActivities.Task.SMITHING&&settings.task!=BattleScapeActivities.Task.FISHING)return;
		Set<Integer> groups=new HashSet<>();
		for(Widget widget:visible){
			String text=norm(widget.getText());
			if((widget.getId()>>>16)==270||text.contains("how many would you like to")&&(text.contains("smelt")||text.contains("cook")||text.contains("make")))groups.add(widget.getId()>>>16);
		}
		if(groups.isEmpty())return;
		productionMenu=true;int produced=settings.productId(),raw=rawFish(settings.fish);
		ItemComposition definition=produced<0?null:definition(produced);int model=definition==null?-1:definition.getInventoryModel();
		String key="produce:"+norm(settings.task==BattleScapeActivities.Task.SMITHING?settings.bar:settings.fish);
		if(visible.stream().anyMatch(widget->groups.contains(widget.getId()>>>16)&&(widget.getItemId()>0||widget instanceof RSWidget&&((RSWidget)widget).getModelType()==4)))bindings.remove(key);
		for(Widget widget:visible){
			if(!groups.contains(widget.getId()>>>16))continue;
			int item=widget.getItemId();boolean iface=widget instanceof RSWidget&&((RSWidget)widget).getModelType()==4;
			boolean matches=produced>=0&&(item==produced||iface&&widget.getModelId()==produced||settings.task==BattleScapeActivities.Task.FISHING&&(item==raw||iface&&widget.getModelId()==raw)||model>0&&widget.getModelId()==model);
			if(norm(widget.getText()).equals("all")||widget.getId()==17694732){
				ControlBinding binding=productionControl(widget);
				if(binding!=null)bindings.put("quantity-all",binding);
			}
			if(matches){
				ControlBinding binding=productionControl(widget);
				if(binding!=null){binding.shortcut=productionShortcut(widget);bindings.put(key,binding);}
			}
		}
	}

	// key that selects the recipe slot in the production interface: space for the first, digits for the rest
	static char productionShortcut(Widget widget){
		for(Widget current=widget;current!=null;current=current.getParent()){
			int child=current.getId()&0xffff;
			if(current.getId()>>>16==270&&child>=15&&child<=23)return child==15?' ':(char)('1'+child-15);
		}
		return 0;
	}

	private static ControlBinding productionControl(Widget widget){
		Widget current=widget;
		for(int level=0;current!=null&&level<3;level++,current=current.getParent()){
			if(current.isIf3()&&current.getOnOpListener()!=null&&current.getOnClickListener()==null)
				return new ControlBinding(current.getIndex(),current.getId(),57,1,"Select",current.getName(),current);
			String action=first(current.getActions(),"Make All","Make-All","Smelt All","Smelt-All","Cook All","Cook-All","Make","Smelt","Cook","Select");
			ControlBinding binding=ControlBinding.fromWidget(current,action==null?"Select":action);
			if(binding!=null)return binding;
			int child=current.getId()&0xffff;
			if(current.isIf3()&&current.getId()>>>16==270&&child>=7&&child<=32)return new ControlBinding(current.getIndex(),current.getId(),57,1,"Select",current.getName(),current);
		}
		return null;
	}

	private void bindEntities(BattleScapeActivities.Frame data){
		bindings.keySet().removeIf(key->key.equals("restore")||key.equals("open-bank")||key.equals("furnace")||key.equals("cook")||key.startsWith("fish:")||key.equals("tournament-entrance")||key.equals("barrows-route"));
		BattleScapeActivities.Entity bank=nearest(data,entity->entity.has("Bank")||entity.has("Bank chest"));
		if(bank!=null)bindings.put("open-bank",ControlBinding.fromEntity(bank,bank.has("Bank")?"Bank":"Bank chest"));
		BattleScapeActivities.Entity restore=nearest(data,entity->norm(entity.name).contains("box of health")||norm(entity.name).contains("restoration")||norm(entity.name).contains("rejuvenation"));
		if(restore!=null){
			String action=first(restore.actions.toArray(new String[0]),"Open","Drink","Restore","Rejuvenate");
			if(action!=null)bindings.put("restore",ControlBinding.fromEntity(restore,action));
		}
		BattleScapeActivities.Entity furnace=nearest(data,entity->entity.kind==BattleScapeActivities.Kind.OBJECT&&norm(entity.name).contains("furnace")&&entity.has("Smelt"));
		if(furnace!=null){bindings.put("furnace",ControlBinding.fromEntity(furnace,"Smelt"));if(data.distance(furnace)<=2)data.flags.add("furnace-ready");}
		BattleScapeActivities.Entity range=nearest(data,entity->entity.kind==BattleScapeActivities.Kind.OBJECT&&(norm(entity.name).equals("range")||norm(entity.name).equals("cooking range")));
		if(range!=null&&range.has("Cook"))bindings.put("cook",ControlBinding.fromEntity(range,"Cook"));
		final String fishingAction=fishMethod(settings.fish);
		BattleScapeActivities.Entity fishingSpot=nearest(data,entity->entity.kind==BattleScapeActivities.Kind.NPC&&fishingSpot(entity,settings.fish));
		if(fishingSpot!=null)bindings.put("fish:"+norm(settings.fish),ControlBinding.fromEntity(fishingSpot,fishingAction));
		BattleScapeActivities.Entity entrance=nearest(data,entity->entity.kind==BattleScapeActivities.Kind.OBJECT&&norm(entity.name).contains("tournament")&&(entity.has("Enter")||entity.has("Open")||entity.has("Join")));
		if(entrance==null){
			// fall back to the gate south of the slayer master
			BattleScapeActivities.Entity master=nearest(data,entity->entity.kind==BattleScapeActivities.Kind.NPC&&(norm(entity.name).contains("nieve")||norm(entity.name).equals("slayer master")));
			if(master!=null)entrance=data.entities.stream().filter(entity->entity.kind==BattleScapeActivities.Kind.OBJECT&&norm(entity.name).equals("gate")&&entity.y<master.y&&master.y-entity.y<=35&&Math.abs(master.x-entity.x)<=20&&entity.has("Open")).min(Comparator.comparingInt(data::distance)).orElse(null);
		}
		if(entrance!=null)bindings.put("tournament-entrance",ControlBinding.fromEntity(entrance,entrance.has("Enter")?"Enter":entrance.has("Join")?"Join":"Open"));
		if(settings.task==BattleScapeActivities.Task.BARROWS&&data.y>9600){
			// prefer doors near the tunnel centre and penalise recently used ones
			BattleScapeActivities.Entity door=data.entities.stream()
					.filter(entity->entity.kind==BattleScapeActivities.Kind.OBJECT&&norm(entity.name).contains("door")&&(entity.has("Open")||entity.has("Pass")))
					.min(Comparator.comparingLong(entity->data.distance(entity)+Math.abs(entity.x-3551)+Math.abs(entity.y-9694)+(data.now-doorsVisited.getOrDefault(entity.key,0L)<12_000L?200:0))).orElse(null);
			if(door!=null)bindings.put("barrows-route",ControlBinding.fromEntity(door,door.has("Open")?"Open":"Pass"));
		}
		bindings.put("open-home",ControlBinding.fromAction(BattleScapeMining.Action.OPEN_TELEPORTS));
		if(!bindings.containsKey("home"))bindings.put("home",ControlBinding.fromAction(BattleScapeMining.Action.HOME));
		if(data.bank&&data.bagCount>0&&!bindings.containsKey("bag-bank")){
			for(BattleScapeActivities.Item item:data.inventory)if(norm(item.name).contains("looting bag")){
				Widget controller=client.getWidget(WidgetInfo.BANK_INVENTORY_ITEMS_CONTAINER);
				for(Widget widget:visible)if(widget.getItemId()==item.id||widget==controller){
					String action=first(widget.getActions(),"Deposit-loot","Deposit loot","Empty");
					if(action!=null){
						int index=index(widget.getActions(),action);
						bindings.put("bag-bank",new ControlBinding(item.slot,widget.getId(),widget.isIf3()?index<5?57:1007:33+index,widget.isIf3()?index+1:item.id,action,item.name,widget));
						break;
					}
				}
			}
		}
		if(settings.useBag&&!data.bank){BattleScapeActivities.Item bag=data.inventory.stream().filter(item->norm(item.name).contains("looting bag")&&item.has("Open")).findFirst().orElse(null);if(bag!=null)bindings.put("open-bag",ControlBinding.fromItem(bag,"Open"));}
	}

	private void readMessages(BattleScapeActivities.Frame data){
		Map<?,ChatLineBuffer> buffers=client.getChatLineMap();if(buffers==null)return;
		List<MessageNode> fresh=new ArrayList<>();
		for(ChatLineBuffer buffer:buffers.values())if(buffer!=null&&buffer.getLines()!=null)for(MessageNode node:buffer.getLines())if(node!=null&&trusted(node.getType())&&seenMessages.add((long)node.getId()))fresh.add(node);
		fresh.sort(Comparator.comparingInt(MessageNode::getId));
		for(MessageNode node:fresh){
			if(node.getTimestamp()*1_000L+2_000L<configuredAt)continue;
			BattleScapeActivities.Line line=new BattleScapeActivities.Line(node.getId(),norm(node.getValue()));
			messages.add(line);if(messages.size()>120)messages.remove(0);parseMessage(line,data.now);
		}
		data.messages.addAll(messages);
	}

	static boolean trusted(ChatMessageType type){return type==ChatMessageType.SERVER||type==ChatMessageType.GAME||type==ChatMessageType.FILTERED;}

	private void parseMessage(BattleScapeActivities.Line line,long when){
		String message=line.text;
		boolean tournament=message.contains("tournament");
		if(tournament&&(message.contains("you have joined")||message.contains("you joined")||message.contains("registered"))){joined=true;joinedAt=when;}
		if(joined&&(message.contains("your opponent is ")||message.startsWith("opponent: "))){
			assignedName=message.replaceFirst(".*(?:your opponent is |opponent: )","").replaceAll("[.!]$","");fightAt=when;round="message:"+line.id;
		}
		if(joined&&(message.contains("you won the tournament")||message.contains("you have won the tournament"))){result="tournament-win";resultKey="message:"+line.id;joined=false;fightAt=0L;}
		else if(joined&&(message.contains("you have been eliminated")||message.contains("you lost the tournament")||message.contains("you lost your tournament"))){result="eliminated";resultKey="message:"+line.id;joined=false;fightAt=0L;}
		else if(joined&&(message.contains("you won the round")||message.contains("you have won this round")||message.contains("you won your tournament match"))){result="match-win";resultKey="message:"+line.id;fightAt=0L;assignedName="";}
		if(tournament){
			Matcher matcher=Pattern.compile("(?:starts?|begins?) in (\\d+) (minute|second)").matcher(message);
			if(matcher.find())startsAt=when+Long.parseLong(matcher.group(1))*(matcher.group(2).equals("minute")?60_000:1_000);
		}
	}

	private void context(BattleScapeActivities.Frame data){
		String text=String.join("\n",data.text);
		tournamentSignature=text.contains("starts:")&&text.contains("mode:")&&text.contains("wins:");
		Matcher starts=Pattern.compile("starts:\\s*(\\d+):(\\d{2})").matcher(text);
		if(starts.find())startsAt=data.now+(Long.parseLong(starts.group(1))*60L+Long.parseLong(starts.group(2)))*1_000L;
		Matcher modeMatcher=Pattern.compile("mode:\\s*([^\n]+)").matcher(text);if(modeMatcher.find())mode=modeMatcher.group(1).trim();
		boolean armed=data.inventory.stream().anyMatch(BattleScapeActivities::food)&&data.weapon()!=null;
		// true once the player stands on the other side of the entry gate
		boolean certainGate=entryGate&&(Math.abs(entryY-entryGateY)>=Math.abs(entryX-entryGateX)?(long)(entryY-entryGateY)*(data.y-entryGateY)<0:(long)(entryX-entryGateX)*(data.x-entryGateX)<0);
		if(entryAt>0L&&data.now-entryAt<15_000L&&tournamentSignature&&(data.plane!=entryPlane||certainGate||!entryGate&&Math.max(Math.abs(data.x-entryX),Math.abs(data.y-entryY))>20)){joined=true;joinedAt=data.now;entryAt=0L;}
		Matcher opponent=Pattern.compile("(?:opponent|fighting):\\s*([a-z0-9 _-]{1,12})").matcher(text);
		if(joined&&opponent.find()){
			String name=opponent.group(1).trim();if(!name.equals(assignedName)||fightAt==0L){assignedName=name;fightAt=data.now;round="opponent:"+assignedName+":"+joinedAt;}
		}
		Player hintPlayer=client.getHintArrowPlayer();
		if(joined&&armed&&hintPlayer!=null&&client.getPlayers()!=null&&client.getPlayers().contains(hintPlayer)&&tournamentSignature&&!norm(mode).equals("none")){
			String hinted=norm(hintPlayer.getName());
			if(!hinted.equals(assignedName)||fightAt==0L){assignedName=hinted;fightAt=data.now;round="hint:"+assignedName+":"+joinedAt;}
		}
		data.startsAt=startsAt;data.mode=mode;
		data.tournamentRound=joined&&armed&&!assignedName.isEmpty()&&fightAt>0L;
		data.tournamentLobby=joined&&!data.tournamentRound;
		data.assigned=data.tournamentRound?"player:"+norm(assignedName):"";
		data.roundKey=round;data.result=result;data.resultKey=resultKey;
		data.countdown=data.tournamentRound&&(text.contains("fight starts in")||text.contains("round starts in")||text.contains("prepare to fight")||data.now-fightAt<1_800L);
		data.overheadsAllowed=(!norm(mode).contains("hybrid")||norm(mode).contains("no honour")||norm(mode).contains("nh"))&&!text.contains("overhead prayers are disabled");
		if(joined&&text.matches("(?s).*(?:choose|select).*(?:weapon|style|kit).*"))for(Widget widget:visible){
			String raw=norm(widget.getText());
			if(raw.matches(".*(?:dragon claws|armadyl godsword|dragon dagger|melee|ranged|magic).*")&&(index(widget.getActions(),"Select")>=0||WidgetFields.getIndex(widget)>0)&&!raw.contains("prayer"))bind("kit:"+raw,widget,"Select");
		}
	}

	private void barrows(BattleScapeActivities.Frame data){
		for(String brother:new String[]{"AHRIM","DHAROK","GUTHAN","KARIL","TORAG","VERAC"})
			try{Field field=Varbits.class.getField("BARROWS_KILLED_"+brother);if(client.getVarbitValue(field.getInt(null))!=0)data.flags.add("barrows:"+brother.toLowerCase(Locale.ROOT));}catch(Exception ignored){}
		Widget reward=client.getWidget(WidgetInfo.BARROWS_REWARD_INVENTORY);
		if(reward!=null&&visible.contains(reward)){
			data.flags.add("barrows-reward");
			for(Widget widget:visible){
				String action=first(widget.getActions(),"Bank-all","Bank all","Take-all","Take all","Collect");
				if(action!=null)bind("collect-reward",widget,action);
			}
		}
		if(data.text.stream().anyMatch(text->text.contains("tunnel")&&(text.contains("enter")||text.contains("hidden"))))data.flags.add("barrows-tunnel-prompt");
	}

	private void puzzle(){
		Widget board=client.getWidget(25,3);
		if(board==null||!visible.contains(board)||board.getModelId()<=0)return;
		for(int child:new int[]{13,15,17}){
			Widget piece=client.getWidget(25,child);
			if(piece!=null&&visible.contains(piece)&&piece.getModelId()==board.getModelId()-3){
				Widget parent=piece.getParent();
				if(ControlBinding.fromWidget(piece,"Select")!=null)bind("barrows-puzzle",piece,"Select");else if(parent!=null)bind("barrows-puzzle",parent,"Select");
				break;
			}
		}
	}

	private void styles(BattleScapeActivities.Frame data){
		Widget tab=client.getWidget(WidgetInfo.FIXED_VIEWPORT_COMBAT_TAB);if(tab==null||tab.isHidden())tab=client.getWidget(WidgetInfo.RESIZABLE_VIEWPORT_COMBAT_TAB);
		if(tab!=null&&!tab.isHidden())bind("open-combat",tab,"Select");
		try{
			Class<?> type=Class.forName("net.runelite.client.plugins.attackstyles.WeaponType",false,client.getClass().getClassLoader());
			Object[] values=type.getEnumConstants();int weapon=client.getVarbitValue(357);
			if(weapon<0||weapon>=values.length)return;
			Method getter=type.getDeclaredMethod("getAttackStyles");getter.setAccessible(true);Object[] styles=(Object[])getter.invoke(values[weapon]);
			int active=client.getVar(VarPlayer.ATTACK_STYLE);
			for(int style=0;style<styles.length&&style<4;style++){
				if(styles[style]==null)continue;
				Method implicit=styles[style].getClass().getMethod("getSkills");implicit.setAccessible(true);
				Skill[] all=(Skill[])implicit.invoke(styles[style]);List<Skill> skills=new ArrayList<>();for(Skill skill:all)if(skill!=Skill.HITPOINTS)skills.add(skill);
				if(skills.size()!=1)continue;
				String name=skills.get(0).name();if(style==active)data.attackSkill=name;
				Widget widget=client.getWidget(WidgetInfo.valueOf(new String[]{"COMBAT_STYLE_ONE","COMBAT_STYLE_TWO","COMBAT_STYLE_THREE","COMBAT_STYLE_FOUR"}[style]));
				if(widget!=null&&!widget.isHidden())bind("style:"+name,widget,"Select");
			}
		}catch(Exception ignored){}
	}

	@Override
	public void perform(BattleScapeActivities.Act action){
		if(last==null||!last.logged)throw new IllegalStateException("The character is not logged in.");
		if(action.op==BattleScapeActivities.Op.UI){
			if(action.key.equals("amount-input")){amountInput();return;}
			ControlBinding binding=bindings.get(action.key);if(binding==null)throw new IllegalStateException("Control unavailable: "+action.key);
			if(productionMenu&&(action.key.equals("quantity-all")||action.key.startsWith("produce:"))){productionAction(action.key,binding);return;}
			if((action.key.equals("tournament-entrance")||action.key.equals("tournament-join"))&&(binding.entity==null||last.distance(binding.entity)<=2)){
				entryAt=last.now;entryX=last.x;entryY=last.y;entryPlane=last.plane;entryGate=binding.entity!=null;
				if(entryGate){entryGateX=binding.entity.x;entryGateY=binding.entity.y;}
			}
			execute(binding);return;
		}
		if(action.op==BattleScapeActivities.Op.ITEM){
			BattleScapeActivities.Item item=currentInventory(action.id,action.slot);
			if(item==null||!item.has(action.option))throw new IllegalStateException("Inventory item changed before "+action.option);
			item(item,action.option);return;
		}
		if(action.op==BattleScapeActivities.Op.BANK){withdraw(action);return;}
		if(action.op==BattleScapeActivities.Op.WALK){walk(action.x,action.y,action.plane);return;}
		if(action.op==BattleScapeActivities.Op.PRAYER){
			if(last.prayers.contains(norm(action.key)))return;ControlBinding binding=bindings.get("prayer:"+norm(action.key));if(binding!=null)execute(binding);return;
		}
		if(action.op==BattleScapeActivities.Op.ATTACK_STYLE){
			ControlBinding binding=bindings.get("style:"+action.key);if(binding==null)throw new IllegalStateException("Attack style unavailable: "+action.key);execute(binding);return;
		}
		BattleScapeActivities.Entity entity=last.entity(action.key);
		if(entity==null||entity.plane!=last.plane)return;
		if(entity.kind==BattleScapeActivities.Kind.PLAYER&&!allowedOpponent(last,entity))throw new IllegalStateException("Refusing a player action outside the assigned tournament round.");
		if(action.op==BattleScapeActivities.Op.CAST){
			ControlBinding spell=bindings.get("spell:"+action.option);
			if(spell==null)throw new IllegalStateException("Spell unavailable: "+action.option);
			execute(spell);
			send(0,0,entity.kind==BattleScapeActivities.Kind.PLAYER?15:8,entity.index,"Cast",action.option+" -> "+entity.name,point(entity));
			return;
		}
		entity(entity,action.option);
	}

	static boolean allowedOpponent(BattleScapeActivities.Frame data,BattleScapeActivities.Entity entity){
		return data.tournamentRound&&!data.countdown&&entity.kind==BattleScapeActivities.Kind.PLAYER&&entity.key.equals(data.assigned)&&entity.health!=0;
	}

	private void productionAction(String key,ControlBinding binding){
		if(productionInput.isPending())return;
		int sign=key.startsWith("produce:")?recipeInputAttempt++:0;
		// alternate between the keyboard shortcut and clicking across attempts
		char digit=key.startsWith("produce:")&&(sign&1)==0?binding.shortcut:0;Widget button=binding.widget;
		productionInput.startWidgetInput(button,digit,(sign&2)==0,
				key.startsWith("produce:")?settings.task==BattleScapeActivities.Task.SMITHING?settings.bar:settings.fish:"Quantity All",
				()->{ControlBinding current=bindings.get(key);return productionMenu&&current!=null&&current.widget==button&&!button.isHidden();},last.now);
		widgetAt=0L;
		if(cursor!=null)cursor.markClick(productionInput.getTarget(),productionInput.getDescription());
	}

	private void execute(ControlBinding binding){
		if(binding.entity!=null){
			if(binding.action.equals("Use raw fish")){
				BattleScapeActivities.Item raw=last.inventory.stream().filter(item->item.id==rawFish(settings.fish)||norm(item.name).equals("raw "+norm(settings.fish))).findFirst().orElse(null);
				if(raw==null)return;item(raw,"Use");send(binding.entity.x-client.getBaseX(),binding.entity.y-client.getBaseY(),1,binding.entity.id,"Use",raw.name+" -> "+binding.entity.name,point(binding.entity));return;
			}
			entity(binding.entity,binding.action);return;
		}
		if(binding.item!=null){item(binding.item,binding.action);return;}
		if(binding.homeAction!=null){
			if(!home.read().actions.contains(binding.homeAction))throw new IllegalStateException("Home control unavailable: "+binding.homeAction);
			home.perform(binding.homeAction);return;
		}
		if(binding.widget!=null&&binding.widget.isHidden()&&!binding.action.equals("Cast")&&!binding.action.equals("Activate")&&!binding.action.equals("Use")&&!binding.action.equals("Select"))return;
		java.awt.Point point=widgetPoint(binding.widget);
		if(cursor!=null)cursor.markClick(point,binding.action);
		if(binding.listener!=null){
			if(binding.widget!=null&&!binding.widget.isHidden()&&!productionInput.isPending()){
				Widget button=binding.widget;
				productionInput.startWidgetInput(button,(char)0,false,binding.action,()->last!=null&&last.logged&&!button.isHidden(),last.now);
			}
			return;
		}
		nativeClient.menuAction(binding.slot,binding.widgetId,binding.opcode,binding.id,binding.action,binding.target,point==null?0:point.x,point==null?0:point.y);
	}

	private void item(BattleScapeActivities.Item item,String action){
		Widget inventory=client.getWidget(WidgetInfo.INVENTORY);if(inventory==null)throw new IllegalStateException("Inventory interface unavailable.");
		int listed=item.actions.indexOf(action);if(listed<0)listed=index(item.actions.toArray(new String[0]),action);
		int opcode=norm(action).equals("use")?38:listed>=0&&listed<5?33+listed:-1;
		if(opcode<0)throw new IllegalStateException("Item action unavailable: "+action+" "+item.name);
		send(item.slot,inventory.getId(),opcode,item.id,action,item.name,itemPoint(inventory,item.slot));
	}

	private BattleScapeActivities.Item currentInventory(int id,int slot){
		return last.inventory.stream().filter(item->item.id==id&&item.slot==slot).findFirst().orElse(null);
	}

	private void withdraw(BattleScapeActivities.Act action){
		if(!last.bank)return;
		BattleScapeActivities.Item item=last.bankItems.stream().filter(candidate->candidate.id==action.id&&candidate.slot==action.slot).findFirst().orElse(null);
		if(item==null||item.noted||action.amount<1)return;
		if(pendingAmount>0||productionInput.isPending())return;
		if(!withdrawModeSet){
			withdrawModeSet=true;ControlBinding mode=bindings.get("withdraw-items");if(mode!=null){execute(mode);return;}
		}
		Widget container=client.getWidget(WidgetInfo.BANK_ITEM_CONTAINER);if(container==null)return;
		Widget clicked=visible.stream().filter(widget->widget.getItemId()==action.id&&widget.getIndex()==action.slot&&index(widget.getActions(),"Withdraw-1")>=0).findFirst().orElse(container);
		String option=action.amount==1?"Withdraw-1":action.amount==5?"Withdraw-5":action.amount==10?"Withdraw-10":action.amount>=item.quantity?"Withdraw-All":"Withdraw-X";
		String[] actions=clicked.getActions();if(index(actions,option)<0)actions=container.getActions();int listed=index(actions,option);
		if(listed<0){option="Withdraw-X";listed=index(actions,option);}
		if(listed<0)throw new IllegalStateException("Withdraw controls unavailable for "+item.name);
		int opcode=clicked.isIf3()?listed<5?57:1007:33+listed;int actionId=clicked.isIf3()?listed+1:item.id;
		send(action.slot,clicked.getId(),opcode,actionId,option,item.name,itemPoint(container,action.slot));
		if(norm(option).equals("withdraw-x")){
			pendingAmount=action.amount;pendingAt=last.now;pendingItem=action.id;
			pendingBefore=last.inventory.stream().filter(candidate->candidate.id==action.id).mapToInt(candidate->candidate.quantity).sum();amountSubmitted=false;
		}
	}

	private void amountInput(){
		if(pendingAmount<1||amountSubmitted||productionInput.isPending()||!last.ui.contains("amount-input"))return;
		productionInput.startBankQuantity(Integer.toString(pendingAmount),()->last!=null&&last.logged&&last.bank&&pendingAmount>0,last.now);
		amountSubmitted=true;
	}

	private void entity(BattleScapeActivities.Entity entity,String action){
		if(entity.kind==BattleScapeActivities.Kind.PLAYER&&!allowedOpponent(last,entity))return;
		if(entity.kind!=BattleScapeActivities.Kind.PLAYER&&entity.kind!=BattleScapeActivities.Kind.NPC&&last.distance(entity)>2&&route(entity))return;
		int pick=index(entity.actions.toArray(new String[0]),action),x=entity.x-client.getBaseX(),y=entity.y-client.getBaseY(),opcode,id;
		// menu opcodes per target kind: ground item, NPC option, player option, object option
		if(entity.kind==BattleScapeActivities.Kind.GROUND){opcode=20;id=entity.id;}
		else if(entity.kind==BattleScapeActivities.Kind.NPC){if(pick<0||pick>4)return;opcode=9+pick;id=entity.index;x=0;y=0;}
		else if(entity.kind==BattleScapeActivities.Kind.PLAYER){if(pick<0||pick>7)return;opcode=44+pick;id=entity.index;x=0;y=0;}
		else{if(pick<0||pick>4)return;opcode=pick==4?1001:3+pick;id=entity.id;}
		if(norm(entity.name).contains("door"))doorsVisited.put(entity.key,last.now);
		send(x,y,opcode,id,action,entity.name,point(entity));
	}

	private void walk(int x,int y,int plane){
		if(plane!=last.plane)return;
		BattleScapeActivities.Entity point=new BattleScapeActivities.Entity(BattleScapeActivities.Kind.OBJECT,"walk","route",-1,0,x,y,plane,x,y,null);
		route(point);
	}

	private boolean route(BattleScapeActivities.Entity target){
		if(last.now-lastWalk<850L)return true;
		CollisionData[] maps=client.getCollisionMaps();Scene terrain=client.getScene();
		if(maps==null||terrain==null||target.plane<0||target.plane>=maps.length||maps[target.plane]==null)return false;
		Tile[][] tiles=terrain.getTiles()[target.plane];
		boolean[][] present=new boolean[tiles.length][];
		for(int x=0;x<tiles.length;x++){
			present[x]=new boolean[tiles[x].length];
			for(int y=0;y<tiles[x].length;y++)present[x][y]=tiles[x][y]!=null;
		}
		List<BattleScapeActivities.Entity> barriers=new ArrayList<>();
		List<PathFinder.EdgeBarrier> edges=new ArrayList<>();
		for(BattleScapeActivities.Entity objects:scene.values()){
			if(norm(objects.name).matches(".*(?:door|gate).*")&&objects.has("Open")){
				barriers.add(objects);edges.add(new PathFinder.EdgeBarrier(objects.x-client.getBaseX(),objects.y-client.getBaseY(),0));
			}
		}
		PathFinder.PathResult result=PathFinder.findPath(maps[target.plane].getFlags(),present,last.x-client.getBaseX(),last.y-client.getBaseY(),
				List.of(new PathFinder.RectTarget(target.x-client.getBaseX(),target.y-client.getBaseY(),target.maxX-client.getBaseX(),target.maxY-client.getBaseY())),
				edges,10+ThreadLocalRandom.current().nextInt(6),ThreadLocalRandom.current().nextInt(4));
		if(result==null){diagnostic="No loaded route to "+target.name;return true;}
		if(result.ready)return false;
		lastWalk=last.now;
		if(result.barrierIndex>=0){
			BattleScapeActivities.Entity gate=barriers.get(result.barrierIndex);
			send(gate.x-client.getBaseX(),gate.y-client.getBaseY(),3+index(gate.actions.toArray(new String[0]),"Open"),gate.id,"Open",gate.name,point(gate));
		}else{
			SceneWalker.walkTo(nativeClient,terrain,result.tileX,result.tileY);
			java.awt.Point canvas=toPoint(Perspective.localToCanvas(client,LocalPoint.fromScene(result.tileX,result.tileY),last.plane));
			if(cursor!=null)cursor.markClick(canvas,"Walk");
		}
		return true;
	}

	private void send(int slot,int widget,int opcode,int id,String action,String target,java.awt.Point point){
		if(cursor!=null)cursor.markClick(point,action);
		nativeClient.menuAction(slot,widget,opcode,id,action,target,point==null?0:point.x,point==null?0:point.y);
	}

	private void bind(String key,Widget widget,String action){
		ControlBinding binding=ControlBinding.fromWidget(widget,action);if(binding!=null)bindings.put(key,binding);
	}

	private static void collect(Widget widget,List<Widget> visible,Set<Widget> seen){
		if(widget==null||visible.size()>6000||!seen.add(widget)||widget.isHidden())return;
		visible.add(widget);
		for(Widget[] groups:new Widget[][]{widget.getChildren(),widget.getStaticChildren(),widget.getDynamicChildren(),widget.getNestedChildren()})
			if(groups!=null)for(Widget child:groups)collect(child,visible,seen);
	}

	private BattleScapeActivities.Entity nearest(BattleScapeActivities.Frame data,Predicate<BattleScapeActivities.Entity> match){
		return data.entities.stream().filter(entity->entity.plane==data.plane&&match.test(entity)).min(Comparator.comparingInt(data::distance)).orElse(null);
	}

	private java.awt.Point point(BattleScapeActivities.Entity entity){
		java.awt.Point precise=random(shapes.get(entity.key));if(precise!=null)return precise;
		try{
			return toPoint(Perspective.localToCanvas(client,LocalPoint.fromWorld(client,new WorldPoint(entity.x,entity.y,entity.plane)),entity.plane,60));
		}catch(Exception ignored){return null;}
	}

	private java.awt.Point random(Shape shape){
		if(shape==null)return null;
		Rectangle bounds=shape.getBounds().intersection(new Rectangle(0,0,client.getCanvasWidth(),client.getCanvasHeight()));
		if(bounds.width<=0||bounds.height<=0)return null;
		ThreadLocalRandom random=ThreadLocalRandom.current();
		for(int i=0;i<32;i++){
			int x=bounds.x+random.nextInt(bounds.width),y=bounds.y+random.nextInt(bounds.height);
			if(shape.contains(x,y))return new java.awt.Point(x,y);
		}
		return null;
	}

	private java.awt.Point widgetPoint(Widget widget){return widget==null?null:random(widget.getBounds());}
	private java.awt.Point itemPoint(Widget container,int slot){
		Collection<WidgetItem> items=container.getWidgetItems();
		if(items!=null)for(WidgetItem item:items)if(item.getIndex()==slot)return random(item.getCanvasBounds());
		return widgetPoint(container);
	}

	private static java.awt.Point toPoint(Point point){return point==null?null:new java.awt.Point(point.getX(),point.getY());}
	private static int index(String[] values,String value){
		if(values==null)return -1;for(int i=0;i<values.length;i++)if(norm(values[i]).equals(norm(value)))return i;return -1;
	}
	private static String first(String[] values,String... candidates){for(String candidate:candidates){int i=index(values,candidate);if(i>=0)return values[i];}return null;}

	static String fishMethod(String fish){
		String value=norm(fish);
		return value.equals("trout")||value.equals("salmon")?"Lure":value.equals("lobster")||value.equals("dark crab")?"Cage":
				value.equals("anglerfish")||value.equals("pike")||value.equals("herring")||value.equals("sardine")?"Bait":
				value.equals("shrimp")||value.equals("monkfish")?"Net":"Harpoon";
	}

	static boolean fishingSpot(BattleScapeActivities.Entity entity,String fish){
		if(entity.kind!=BattleScapeActivities.Kind.NPC||!entity.has(fishMethod(fish)))return false;
		String normalized=norm(fish),name=norm(entity.name);
		if(!name.contains("fishing")&&!name.contains("spot"))return false;
		FishingSpot actual=FishingSpot.findSpot(entity.id);
		if(actual!=null){
			String spot=actual.name();
			return switch(normalized){
				case "shrimp","sardine","herring"->spot.equals("SHRIMP");
				case "pike","trout","salmon"->spot.equals("SALMON");
				case "tuna","swordfish","lobster"->spot.equals("LOBSTER");
				case "shark"->spot.equals("SHARK")||spot.equals("SHARK_BASS");
				case "monkfish"->spot.equals("MONKFISH");
				case "anglerfish"->spot.equals("ANGLERFISH");
				case "dark crab"->spot.equals("DARK_CRAB");
				default->false;
			};
		}
		if(name.contains(normalized))return true;
		// unknown spot ids: infer the spot from its option set
		return switch(normalized){
			case "shrimp","sardine","herring"->entity.has("Net")&&entity.has("Bait");
			case "pike","trout","salmon"->entity.has("Lure")&&entity.has("Bait");
			case "tuna","swordfish","lobster"->entity.has("Cage")&&entity.has("Harpoon");
			case "shark"->entity.has("Harpoon")&&entity.has("Net")&&!entity.has("Cage");
			case "monkfish"->entity.has("Net")&&!entity.has("Bait")&&!entity.has("Harpoon");
			case "anglerfish"->entity.has("Bait")&&!entity.has("Net")&&!entity.has("Lure");
			case "dark crab"->entity.has("Cage")&&!entity.has("Harpoon");
			default->false;
		};
	}

	private static int rawFish(String fish){
		return switch(norm(fish)){
			case "shrimp"->317;case "sardine"->327;case "herring"->345;case "trout"->335;case "salmon"->331;
			case "pike"->349;case "tuna"->359;case "lobster"->377;case "swordfish"->371;case "monkfish"->7944;
			case "shark"->383;case "dark crab"->11934;case "anglerfish"->13439;default->-1;
		};
	}

	private static boolean usableSpell(BattleScapeActivities.Frame data,String spell){
		int level=spell.contains("Barrage")?spell.startsWith("Ice")?94:92:spell.contains("Blitz")?spell.startsWith("Ice")?82:80:
				spell.equals("Ice Burst")?70:spell.equals("Ice Rush")?58:spell.equals("Fire Surge")?95:
				spell.equals("Fire Wave")?75:spell.equals("Fire Blast")?59:spell.equals("Fire Bolt")?35:13;
		return data.boosted.getOrDefault("MAGIC",0)>=level;
	}

	private static final class ControlBinding{
		int slot,widgetId,opcode,id;char shortcut;String action,target;Widget widget;Object[] listener;
		BattleScapeActivities.Entity entity;BattleScapeActivities.Item item;BattleScapeMining.Action homeAction;
		ControlBinding(int slot,int widgetId,int opcode,int id,String action,String target,Widget widget){
			this.slot=slot;this.widgetId=widgetId;this.opcode=opcode;this.id=id;this.action=action;
			this.target=target==null?"":target;this.widget=widget;
		}
		static ControlBinding fromWidget(Widget widget,String action){
			if(action.equals("Cast"))return new ControlBinding(-1,widget.getId(),25,0,action,widget.getName(),widget);
			int numbered=WidgetFields.getIndex(widget),listed=index(widget.getActions(),action);
			if(norm(action).equals("close"))return new ControlBinding(0,widget.getId(),26,0,action,"",widget);
			if(numbered>0&&numbered<=6)return new ControlBinding(numbered==2?-1:0,widget.getId(),numbered==1?24:numbered==2?25:numbered==3?26:numbered+24,0,action,widget.getName(),widget);
			if(listed<0){
				if(!action.equals("Select")&&!action.equals("Cast")&&!action.equals("Continue"))return null;
				if(widget.getOnClickListener()==null&&widget.getOnOpListener()==null)return null;
				ControlBinding binding=new ControlBinding(0,widget.getId(),24,0,action,widget.getName(),widget);
				binding.listener=widget.getOnClickListener()!=null?widget.getOnClickListener():widget.getOnOpListener();
				return binding;
			}
			return new ControlBinding(widget.isIf3()?widget.getIndex():0,widget.getId(),widget.isIf3()?listed<5?57:1007:24,widget.isIf3()?listed+1:0,action,widget.getName(),widget);
		}
		static ControlBinding fromEntity(BattleScapeActivities.Entity entity,String action){
			ControlBinding binding=new ControlBinding(0,0,0,0,action,entity.name,null);binding.entity=entity;return binding;
		}
		static ControlBinding fromItem(BattleScapeActivities.Item item,String action){
			ControlBinding binding=new ControlBinding(0,0,0,0,action,item.name,null);binding.item=item;return binding;
		}
		static ControlBinding fromAction(BattleScapeMining.Action action){
			ControlBinding binding=new ControlBinding(0,0,0,0,action.name(),"",null);binding.homeAction=action;return binding;
		}
	}
}
