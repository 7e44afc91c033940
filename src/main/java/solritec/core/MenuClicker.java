package solritec.core;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

/**
 * Runs one synthetic click task at a time as a state machine advanced by tick; a task is active
 * while host is non-null. States: 0 first move, 1 read hover rows, 2 release right button, 3 read
 * the opened menu, 4 recheck the row after an animated move, 5 release left click, 6 run the walk
 * action, 7 play a cursor path, 8 and 9 press and release a supplied point.
 */
final class MenuClicker {
	interface MenuHost {
		Component canvas();
		boolean menuOpen() throws Exception;
		List<GameBinding.ClickInfo> rows() throws Exception;
		Rectangle menuBounds() throws Exception;
		void closeMenu() throws Exception;

		/** Whether cursor movement is animated and shown on the canvas. */
		default boolean smooth() { return false; }
	}

	interface WalkAction { boolean run() throws Exception; }
	final Random random;
	MenuHost host; Point target; List<Point> candidates;
	List<GameBinding.ClickInfo> lootRows = Collections.emptyList();
	Predicate<GameBinding.ClickInfo> rowMatcher;
	BooleanSupplier condition; Supplier<List<Point>> candidateSupplier;
	int state, pressButton, candidateIndex;
	long stateDeadline, giveUpTime; boolean mouseDown;
	boolean failed, verifyAction, lootMode, lootOutsideMenu; String note = "";
	Supplier<Point> pointSupplier;
	Supplier<Point> menuPointSupplier;
	int maxClicks = 1, clicksSent; Point pileAnchor; boolean repeatPile;
	List<MousePathBuilder.Step> steps; long stepBaseTime;
	int stepIndex, finalState, finalDelay; Point lastScreenPoint; Component lastCanvas;
	WalkAction action;
	MenuClicker() { this(new Random()); } MenuClicker(Random random) { this.random=random; }
	boolean isActive(){ return host!=null; }
	/** Walking has no hover menu. Moves the cursor to the point first, then
	 * runs the caller's walk action. */
	boolean startWalk(MenuHost host, Point point, BooleanSupplier condition,
			WalkAction action, long startTime) throws Exception {
		Component canvas=host.canvas();
		// Refuses while another task runs or a menu is already open, so a press never lands on a
		// stale menu.
		if(isActive()||canvas==null||point==null||!condition.getAsBoolean()||host.menuOpen()) return false;
		menuPointSupplier=pointSupplier=null; repeatPile=false; this.host=host; target=new Point(point); this.condition=condition; this.action=action;
		failed=false; lootMode=false; mouseDown=false; giveUpTime=startTime+1500;
		// State 6 with zero delay runs the walk action on the first tick after the cursor arrives.
		moveAndSetState(startTime,6,0); return true;
	}
	static Point randomPointIn(Rectangle rectangle, Random random){
		// Insets are at most 4 px across and 3 px down, and never over a third of the size. For
		// example, width 100 gives inset 4 and x from x+4 to x+95; width 4 gives inset 1 and two
		// positions; width 1 gives inset 0.
		int insetX=Math.min(4,Math.max(0,(rectangle.width-1)/3)), insetY=Math.min(3,Math.max(0,(rectangle.height-1)/3));
		return new Point(rectangle.x+insetX+random.nextInt(Math.max(1,rectangle.width-2*insetX)),rectangle.y+insetY+random.nextInt(Math.max(1,rectangle.height-2*insetY)));
	}
	/** Pure geometry shared by hover resolution and the final native menu click. */
	static Rectangle menuRowBounds(Rectangle menuBounds, int rowCount, int displayIndex){
		// Rows are 15 px apart and index rowCount-1 is the top row. For example, with a menu at
		// y=100 and 3 rows, index 2 spans y 121 to 129 and index 0 spans y 151 to 159, inset 3 px
		// on each side.
		int left=menuBounds.x+3, right=menuBounds.x+menuBounds.width-3;
		int rowTop=menuBounds.y+31+(rowCount-1-displayIndex)*15;
		return new Rectangle(left,rowTop-10,Math.max(1,right-left),9);
	}
	boolean startAtPoint(MenuHost host, Point point, Predicate<GameBinding.ClickInfo> matcher, BooleanSupplier condition, long now) throws Exception { return startAtPoints(host,point==null?Collections.emptyList():Collections.singletonList(point),matcher,condition,false,now); }
	boolean startAtPoints(MenuHost host,List<Point> points,Predicate<GameBinding.ClickInfo> matcher,BooleanSupplier condition,boolean verifyAction,long now) throws Exception { return beginTask(host,points,matcher,condition,verifyAction,false,now); }
	/** Keeps the point supplier so the walk target is re-resolved while the
	 * hover menu is being read. */
	boolean startHoverWalk(MenuHost host,Supplier<Point> pointSupplier,BooleanSupplier condition,long now) throws Exception {
		Point current=pointSupplier.get();
		boolean started=beginTask(host,current==null?Collections.emptyList():Collections.singletonList(current),r->r.type%2000==519&&GameBinding.optionMatches(r.option,"Walk here"),condition,true,false,now);
		// Stored only after beginTask succeeds, because beginTask clears it.
		if(started) this.pointSupplier=pointSupplier;
		return started;
	}
	/** Left-clicks a point that is read again from the supplier just before
	 * the press. */
	boolean startMenuPoint(MenuHost host,Supplier<Point> pointSupplier,BooleanSupplier condition,long now) throws Exception {
		Point point=pointSupplier.get();
		Component canvas=host.canvas();
		if(point==null||canvas==null||isActive()||host.menuOpen()||!condition.getAsBoolean()) return false;
		this.host=host; this.condition=condition; target=point; this.pointSupplier=null; menuPointSupplier=pointSupplier; repeatPile=false; lootOutsideMenu=false; lootRows=Collections.emptyList(); failed=false; mouseDown=false; giveUpTime=now+1800;
		// State 8 reads the supplier again after the move delay, so the press uses the newest
		// point.
		moveAndSetState(now,8,45+random.nextInt(30)); return true;
	}
	boolean startRepeated(MenuHost host,List<Point> points,Predicate<GameBinding.ClickInfo> matcher,BooleanSupplier condition,long now,int maximum) throws Exception{
		List<Point> jittered=new ArrayList<>(); for(Point point:points) if(point!=null) jittered.add(jitterPoint(point,null));
		boolean started=beginTask(host,jittered,matcher,condition,true,false,now);
		// Repeats are clamped to 1 to 5 clicks.
		if(started){repeatPile=true;maxClicks=Math.max(1,Math.min(5,maximum));}
		return started;
	}
	/** Random point within three pixels of base that differs from previous when one is given. */
	Point jitterPoint(Point base,Point previous){ Point next=null; for(int attempts=0;attempts<12;attempts++){ next=new Point(base.x+random.nextInt(7)-3,base.y+random.nextInt(7)-3); if(previous==null||!next.equals(previous)) break; } if(previous!=null&&next.equals(previous)) next.x=next.x<=base.x?next.x+1:next.x-1; return next; }
	/**
	 * The immediate tick performs the first move in this call, since stateDeadline equals now.
	 */
	boolean startSearch(MenuHost host,List<Point> points,Predicate<GameBinding.ClickInfo> matcher,BooleanSupplier condition,long now) throws Exception { boolean started=beginTask(host,points,matcher,condition,false,true,now); if(started)tick(now); return started; }
	boolean startSupplied(MenuHost host,Supplier<List<Point>> supplier,Predicate<GameBinding.ClickInfo> matcher,BooleanSupplier condition,long now) throws Exception { return startSuppliedDelayed(host,supplier,matcher,condition,now,0); }
	/**
	 * The first move is delayed by 0 to 150 ms, and any larger request is capped.
	 */
	boolean startSuppliedDelayed(MenuHost host,Supplier<List<Point>> supplier,Predicate<GameBinding.ClickInfo> matcher,BooleanSupplier condition,long now,int delayMillis) throws Exception { boolean started=beginTask(host,supplier.get(),matcher,condition,false,true,now); if(started){candidateSupplier=supplier;stateDeadline=now+Math.max(0,Math.min(150,delayMillis));tick(now);}return started; }
	private boolean beginTask(MenuHost host,List<Point> points,Predicate<GameBinding.ClickInfo> matcher,BooleanSupplier condition,boolean verifyAction,boolean lootMode,long now) throws Exception{
		// Events go straight to the canvas listeners, so a canvas without mouse listeners cannot
		// be driven.
		Component canvas=host.canvas(); if(isActive()||canvas==null||canvas.getMouseListeners().length==0||host.menuOpen()||!condition.getAsBoolean()) return false;
		// Keeps only distinct in-canvas points, copied so later changes by the caller do not move
		// the target.
		List<Point> safe=new ArrayList<>(); for(Point point:points) if(point!=null&&point.x>=0&&point.y>=0&&point.x<canvas.getWidth()&&point.y<canvas.getHeight()&&!safe.contains(point)) safe.add(new Point(point));
		if(safe.isEmpty()) return false;
		menuPointSupplier=pointSupplier=null; repeatPile=false; maxClicks=1; clicksSent=0; pileAnchor=null; this.host=host; target=safe.get(0); candidates=safe; candidateIndex=0; candidateSupplier=null;
		this.verifyAction=verifyAction; this.lootMode=lootMode;
		// The give-up time is at least 2200 ms, else 160 ms per candidate plus 1200; 10 candidates
		// give 2800 ms.
		this.rowMatcher=matcher; this.condition=condition; state=0; stateDeadline=now; giveUpTime=now+Math.max(2200,safe.size()*160+1200);
		lootOutsideMenu=false; failed=false; lootRows=Collections.emptyList(); note="Locating the target in the native hover menu."; return true;
	}

	void tick(long now) throws Exception{
		if(!isActive()||now<stateDeadline)return;
		// A false condition cancels the task in any state.
		if(!condition.getAsBoolean()){cancel();return;}
		// Replays every path step whose time has passed; with zero finalDelay the final state runs
		// in this same tick.
		if(state==7){ while(stepIndex<steps.size()&&steps.get(stepIndex).timeMillis<=now-stepBaseTime) hoverAt(steps.get(stepIndex++).point,now); if(stepIndex<steps.size()) return; steps=null; state=finalState; stateDeadline=now+finalDelay; if(now<stateDeadline) return; }
		if(state==8){
			if(now>giveUpTime||host.menuOpen()){failed=true;cancel();return;}
			Point pressed=menuPointSupplier.get(); Component canvas=host.canvas();
			// The re-read point is checked against the canvas again just before pressing.
			if(pressed==null||pressed.x<0||pressed.y<0||pressed.x>=canvas.getWidth()||pressed.y>=canvas.getHeight()){failed=true;cancel();return;}
			target=pressed; pressAt(MouseEvent.BUTTON1,now); state=9; stateDeadline=now+45+random.nextInt(35); return;
		}
		if(state==9){ releaseMouse(now); host=null; condition=null; menuPointSupplier=null; note="Native minimap click sent; waiting for movement."; return; }
		// The overlay marker appears only when the action reports success; the task ends either
		// way.
		if(state==6){ boolean ran=action.run(); failed=!ran; note=ran?"Native walking target sent after cursor movement.":"Walking target changed before cursor movement completed."; Component canvas=host.canvas(); Point p=new Point(target); if(ran)SwingUtilities.invokeLater(()->ClickOverlay.placeCursor(canvas,p,true,"BOT walk")); host=null; condition=null; action=null; return; }
		if(state==0){moveAndSetState(now,1,hoverDelay());return;}
		if(state==1){
			if(host.menuOpen()){failed=true;cancel();return;}
			// The walk target follows the supplier: drift over 1 px re-aims and hovers again, and
			// a null point or a passed give-up time fails.
			if(pointSupplier!=null){Point current=pointSupplier.get(); if(current==null||now>giveUpTime){failed=true;cancel();return;} if(current.distance(target)>1.0){target=current;moveAndSetState(now,1,hoverDelay());return;}}
			List<GameBinding.ClickInfo> hover=host.rows();
			boolean matchedHover=hover.stream().anyMatch(rowMatcher);
			// After a repeated click, a lost match means the object changed, so no other candidate
			// is tried.
			if(!matchedHover&&clicksSent>0){ note="The repeated object action changed; remaining clicks cancelled."; cancel(); return; }
			// In loot mode a hover Take row is enough to open the menu; otherwise the next
			// candidate is tried, refreshing the list from the supplier each step. On exhaustion
			// the last hover row is recorded if it is a Take row.
			if(!matchedHover&&(!lootMode||!hover.stream().anyMatch(r->r.type%2000==234&&GameBinding.optionMatches(r.option,"Take")))){ if(candidateSupplier!=null){ Component canvas=host.canvas(); List<Point> fresh=new ArrayList<>(); for(Point point:candidateSupplier.get()) if(point!=null&&point.x>=0&&point.y>=0&&point.x<canvas.getWidth()&&point.y<canvas.getHeight()&&!fresh.contains(point)) fresh.add(new Point(point)); candidates=fresh; } if(++candidateIndex<candidates.size()&&now<=giveUpTime){target=candidates.get(candidateIndex);moveAndSetState(now,1,hoverDelay());return;} if(lootMode&&!hover.isEmpty())collectTakeRows(Collections.singletonList(hover.get(hover.size()-1))); failed=true;note="Target absent from the hover menu; no click sent.";cancel();return; }
			// The last hover row is the default left-click action.
			if(verifyAction&&!hover.isEmpty()&&rowMatcher.test(hover.get(hover.size()-1))){ if(pileAnchor==null)pileAnchor=new Point(target); clicksSent++; pressAt(MouseEvent.BUTTON1,now); state=5; stateDeadline=now+45+random.nextInt(35); note="Clicking the verified default action."; return; }
			// Mid-sequence, only a verified default left click continues; no right-click menu is
			// opened.
			if(clicksSent>0){note="The default object action changed; remaining clicks cancelled.";cancel();return;}
			// Otherwise open the right-click menu.
			pressAt(MouseEvent.BUTTON3,now); state=2; stateDeadline=now+menuDelay(); return;
		}
		// The wait for the menu is 15 to 20 ms while looting, otherwise 60 to 94 ms.
		if(state==2){releaseMouse(now);state=3;stateDeadline=now+(lootMode?15+random.nextInt(6):60+random.nextInt(35));return;}
		if(state==3){
			// The camera may drift by at most 2 px while the Walk here menu opens.
			if(pointSupplier!=null){Point current=pointSupplier.get(); if(current==null||current.distance(target)>2.0){failed=true;note="Camera moved before the Walk here menu was verified.";cancel();return;}}
			if(!host.menuOpen()){
				// A closed menu is polled until the give-up time.
				if(now>giveUpTime){failed=true;note="The right-click menu did not open; retrying the target.";cancel();}
				return;
			}
			List<GameBinding.ClickInfo> rows=host.rows();
			Rectangle menu=host.menuBounds();
			Component canvas=host.canvas();
			Rectangle gameBounds=new Rectangle(0,0,canvas.getWidth(),canvas.getHeight());
			List<GameBinding.ClickInfo> visibleRows=new ArrayList<>();
			// Row 0 is the bottom row of the menu.
			for(int i=rows.size()-1;i>=0;i--)
			{
				// Rows are clipped to the menu and the canvas; a row under 6 px wide or 5 px tall
				// is neither clicked nor collected. Scanning runs top-down, so the highest visible
				// match wins.
				Rectangle row=menuRowBounds(menu,rows.size(),i).intersection(menu)
						.intersection(gameBounds);
				if(row.width<6||row.height<5)continue;
				visibleRows.add(rows.get(i));
				if(rowMatcher.test(rows.get(i))){
					target=randomPointIn(row,random);
					// An animated move ends in state 4, which rechecks the row before pressing.
					if(host.smooth()){moveAndSetState(now,4,0);}
					else{pressAt(MouseEvent.BUTTON1,now);state=5;stateDeadline=now+menuDelay();}
					note="Clicking the matching native menu row.";return;
				}
			}
			// Remember the visible Take rows of a loot pile.
			if(lootMode)collectTakeRows(visibleRows);
			failed=true;note=lootOutsideMenu?"Loot is outside the visible menu; checking reachable items in this pile.":"The requested action was absent from the real menu; nothing else was clicked.";cancel();return;
		}
		if(state==4){
			List<GameBinding.ClickInfo> rows=host.rows(); Rectangle menu=host.menuBounds();
			boolean authoritative=false;
			// The menu can change during the path, so the target must still lie inside a matching
			// row.
			for(int i=0;i<rows.size();i++) if(rowMatcher.test(rows.get(i))&&menuRowBounds(menu,rows.size(),i).contains(target)){authoritative=true;break;}
			if(!host.menuOpen()||!authoritative){failed=true;note="Menu changed during cursor movement; no selection sent.";cancel();return;}
			pressAt(MouseEvent.BUTTON1,now); state=5; stateDeadline=now+menuDelay(); return;
		}
		// Releases the left button; a repeated pile hovers a jittered point near the first clicked
		// spot 35 to 100 ms later until maxClicks clicks are sent.
		releaseMouse(now); if(repeatPile&&clicksSent>0&&clicksSent<maxClicks){ target=jitterPoint(pileAnchor,target); moveAndSetState(now,1,35+random.nextInt(66)); return; } host=null;candidates=null;rowMatcher=null;condition=null;candidateSupplier=null;note="Native click sent; waiting for its receipt.";
	}
	/** Hover dwell before the menu rows are read; shorter while looting. */
	int hoverDelay() { return lootMode?22+random.nextInt(9):70+random.nextInt(35); }
	void collectTakeRows(List<GameBinding.ClickInfo> visibleRows) {
		List<GameBinding.ClickInfo> take=new ArrayList<>();
		for(GameBinding.ClickInfo row:visibleRows)
			if(row.type%2000==234&&GameBinding.optionMatches(row.option,"Take"))take.add(row);
		// lootOutsideMenu is true whenever at least one Take row was seen.
		lootRows=take; lootOutsideMenu=!take.isEmpty();
	}
	/** Delay between pressing and the next menu step; shorter while looting. */
	int menuDelay() { return lootMode?12+random.nextInt(9):45+random.nextInt(35); }
	void moveAndSetState(long now,int next,int delay){
		Component canvas=host.canvas(); target=PointUtil.clamp(target,canvas.getWidth(),canvas.getHeight());
		if(!host.smooth()){ moveToTarget(now); state=next; stateDeadline=now+delay; return; }
		// The path starts from the last hovered point on the same canvas, else from the canvas
		// centre.
		Point origin=lastCanvas==canvas&&lastScreenPoint!=null?lastScreenPoint:new Point(canvas.getWidth()/2,canvas.getHeight()/2);
		steps=PointUtil.buildCurve(random,origin,target,canvas.getWidth(),canvas.getHeight(),next==4);
		// The first path step is sent at once; state 7 plays the rest.
		stepBaseTime=now; stepIndex=0; finalState=next; finalDelay=delay; state=7; stateDeadline=now; hoverAt(steps.get(stepIndex++).point,now);
	}
	void moveToTarget(long now){hoverAt(target,now);}
	void hoverAt(Point point,long now){
		Component canvas=host.canvas(); Point clamped=PointUtil.clamp(point,canvas.getWidth(),canvas.getHeight());
		lastCanvas=canvas; lastScreenPoint=new Point(clamped);
		// Moves are delivered directly to listeners with no modifiers, not through the event
		// queue.
		for(MouseMotionListener listener:canvas.getMouseMotionListeners())listener.mouseMoved(new MouseEvent(canvas,MouseEvent.MOUSE_MOVED,now,0,clamped.x,clamped.y,0,false,MouseEvent.NOBUTTON));
		if(host.smooth())SwingUtilities.invokeLater(()->ClickOverlay.placeCursor(canvas,clamped,false,"BOT"));
	}
	void pressAt(int button,long now){
		// Hovering the target first makes the press coordinates match the last move.
		Component canvas=host.canvas(); moveToTarget(now); pressButton=button; mouseDown=true; int modifier=button==MouseEvent.BUTTON3?InputEvent.BUTTON3_DOWN_MASK:InputEvent.BUTTON1_DOWN_MASK;
		for(MouseListener listener:canvas.getMouseListeners())listener.mousePressed(new MouseEvent(canvas,MouseEvent.MOUSE_PRESSED,now,modifier,target.x,target.y,1,false,button));
		Point marker=new Point(target);
		SwingUtilities.invokeLater(() -> ClickOverlay.placeCursor(canvas, marker, true, button == MouseEvent.BUTTON3 ? "BOT right click" : "BOT click"));
	}
	void releaseMouse(long now){
		if(!mouseDown||host==null)return; Component canvas=host.canvas();
		for(MouseListener listener:canvas.getMouseListeners()){
			// A right-button release is flagged as a popup trigger; each listener gets released,
			// then clicked.
			listener.mouseReleased(new MouseEvent(canvas,MouseEvent.MOUSE_RELEASED,now,0,target.x,target.y,1,pressButton==MouseEvent.BUTTON3,pressButton));
			listener.mouseClicked(new MouseEvent(canvas,MouseEvent.MOUSE_CLICKED,now,0,target.x,target.y,1,pressButton==MouseEvent.BUTTON3,pressButton));
		}
		mouseDown=false;
	}
	void cancel(){
		// Clears the path and action even when idle; errors while closing the menu are swallowed
		// so cancel always finishes clearing.
		steps=null;action=null; if(host==null)return; releaseMouse(System.currentTimeMillis()); try{ if(host.menuOpen())host.closeMenu(); }catch(Exception ignored){}
		host=null;candidates=null;rowMatcher=null;condition=null;candidateSupplier=null;
	}
}
