package solritec.core;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Drives the client's ground marker overlay with a private marker list, built by reflection
 * through the client's class loader.
 */
final class GroundMarkers {
	interface MarkerHost { void add(Object overlay) throws Exception; void remove(Object overlay) throws Exception; default boolean present(Object overlay) throws Exception { return true; } }
	final Object overlay, markerStore; final MarkerHost host;
	final List<Object> markerList = new CopyOnWriteArrayList<>();
	final Constructor<?> pointCtor, markerCtor; final Method renderMethod;
	Map<Point, Boolean> markerMap = Collections.emptyMap();
	int lastPlane = -1; boolean added; String status = "Waiting for Auto Looter.";
	Map<Point,String>labels=Collections.emptyMap();
	GroundMarkers(ClassLoader loader, Object client, MarkerHost host) throws Exception{
		// Classes are loaded without initialization through the client's loader, so the types
		// match the client's own.
		this.host=host; Class<?> clientIface=Class.forName("net.runelite.api.ytacaups",false,loader), point=Class.forName("net.runelite.api.coords.iwvqaag",false,loader), marker=Class.forName("net.runelite.client.plugins.groundmarkers.njvrp",false,loader);
		Class<?> configIface=Class.forName("net.runelite.client.plugins.groundmarkers.zwmv",false,loader), store=Class.forName("net.runelite.client.plugins.groundmarkers.aywok",false,loader), overlayClass=Class.forName("net.runelite.client.plugins.groundmarkers.GroundMarkerOverlay",false,loader);
		// The store's points field becomes markerList, so the overlay draws whatever it holds; the
		// copy-on-write list lets drawing iterate while markers are swapped.
		markerStore=store.getConstructor().newInstance(); ReflectUtil.field(store,"points").set(markerStore,markerList);
		// The proxy answers Object methods itself, with identity equality and hashing; other
		// config methods return fixed values by name, and false by default.
		Object config=Proxy.newProxyInstance(loader,new Class<?>[]{configIface},(proxy,method,args)->{ if(method.getDeclaringClass()==Object.class) return method.getName().equals("toString")?"RSPSMate temporary native ground markers":method.getName().equals("hashCode")?System.identityHashCode(proxy):proxy==args[0]; switch(method.getName()){ case "shZcuht":return true; case "lnapWrT":return 38; case "VNqAWTe":return 1.5; case "LKLeepc":return MapOverlays.okColor; default:return false; } });
		Constructor<?> plugin=overlayClass.getDeclaredConstructor(clientIface,configIface,store); plugin.setAccessible(true); overlay=plugin.newInstance(client,config,markerStore); pointCtor=point.getConstructor(int.class,int.class,int.class); markerCtor=marker.getConstructor(point,Color.class,String.class); markerCtor.setAccessible(true); renderMethod=ReflectUtil.method(overlayClass,"LKLeepc",Graphics2D.class);
	}
	static GroundMarkers create(Object client) throws Exception {
		ClassLoader loader=client.getClass().getClassLoader();
		Class<?> plugin=Class.forName("net.runelite.client.ui.overlay.njvrp",false,loader), managerClass=Class.forName("net.runelite.client.ui.overlay.tfher",false,loader);
		Object injector=ReflectUtil.readField(Class.forName("net.runelite.client.iwvqaag",false,loader),"injector");
		// The manager comes from the Guice injector, so it is the same instance the client uses.
		Object manager=Class.forName("com.google.inject.Injector",false,loader).getMethod("getInstance",Class.class).invoke(injector,managerClass);
		Method add=ReflectUtil.method(managerClass,"LKLeepc",plugin), remove=ReflectUtil.method(managerClass,"shZcuht",plugin);
		// Presence is checked in the manager's overlays list while holding the manager's lock.
		return new GroundMarkers(loader,client,new MarkerHost(){@Override public void add(Object overlay)throws Exception{add.invoke(manager,overlay);}@Override public void remove(Object overlay)throws Exception{remove.invoke(manager,overlay);}@Override public boolean present(Object overlay)throws Exception{synchronized(manager){return ((List<?>)ReflectUtil.readField(manager,"overlays")).contains(overlay);}}});
	}
	void setMarkers(Map<Point, Boolean> markers, int plane, boolean visible) throws Exception { applyMarkers(markers,Collections.emptyMap(),plane,visible); }
	/**
	 * Hiding clears all marker data and removes the overlay. Markers are rebuilt only when the
	 * plane, markers or labels change. Labels attach only to true markers. The full list is built
	 * before the swap.
	 */
	void applyMarkers(Map<Point,Boolean>markers,Map<Point,String>nativeLabels,int plane,boolean visible)throws Exception{if(!visible){markerList.clear();markerMap=Collections.emptyMap();lastPlane=-1;if(added){host.remove(overlay);added=false;}status="Hidden; native marker data cleared.";return;}if(lastPlane!=plane||!markerMap.equals(markers)||!labels.equals(nativeLabels)){List<Object> rebuilt=new ArrayList<>();Map<Point,Boolean>rebuiltMap=new LinkedHashMap<>();for(Map.Entry<Point,Boolean>e:markers.entrySet()){Point tile=new Point(e.getKey());rebuiltMap.put(tile,e.getValue());rebuilt.add(markerCtor.newInstance(pointCtor.newInstance(tile.x,tile.y,plane),e.getValue()?MapOverlays.okColor:MapOverlays.badColor,e.getValue()?nativeLabels.get(tile):null));}markerList.clear();markerList.addAll(rebuilt);markerMap=rebuiltMap;labels=new LinkedHashMap<>(nativeLabels);lastPlane=plane;}
		// If something outside removed the overlay, it is added again.
		if(added && !host.present(overlay)) added=false;
		if(!added){host.add(overlay);added=true;} status="Native Ground Markers / "+markerList.size()+" tile(s) / plane "+plane;}
}
