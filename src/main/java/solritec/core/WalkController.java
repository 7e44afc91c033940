package solritec.core;

import static solritec.core.BankHelper.closeBankPrompt;
import static solritec.core.BankHelper.getOpenId;
import static solritec.core.BankHelper.getPrimaryId;
import static solritec.core.ThievingAgent.*;

import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

import solritec.core.LocalPlayer.Entity;
import solritec.core.LocalPlayer.AreaLoadingException;

final class WalkController {
    final static class WalkBlocked extends ThievingAgent.RunStopException { private static final long serialVersionUID=1L; WalkBlocked(String message){super(message);} }
    final static class SettleTimeout extends ThievingAgent.RunStopException { private static final long serialVersionUID=1L; SettleTimeout(){this("Movement did not settle yet; replanning or restarting the trip.");} SettleTimeout(String message){super(message);} }
    static WalkState getMoveState(Entity start,Point destination,Entity current,boolean scriptMode){
        if(!current.isLoaded())return WalkState.LOADING;
        if(scriptMode&&isStateOutOfBounds(current))return WalkState.ESCAPE;
        if(!start.sameRegion(current))return WalkState.REPLAN;
        if(!current.tile.equals(start.tile)&&!current.tile.equals(destination))return WalkState.REPLAN;
        if(current.tile.equals(destination)&&current.isSettled())return WalkState.ARRIVED;
        return WalkState.WAIT;
    }

    static WalkState getMoveStateForMode(Entity start,Point destination,Entity current,String scriptMode){
        boolean safetyMode=scriptMode.equals("thieving");
        WalkState result=getMoveState(start,destination,current,safetyMode);
        if(result==WalkState.REPLAN&&start.sameRegion(current)&&!current.isSettled()
                &&(safetyMode?!isStateOutOfBounds(current):scriptMode.equals("implings")
                ||scriptMode.equals("reavers")&&(VintageExchange.inExchange?VintageExchange.isSafeShopPoint(current.tile,current.plane):BloodReaverBot.isInCamp(current.tile,current.plane))||scriptMode.equals("slayer")&&SlayerTasks.isPointFree(current.tile,current.plane)||scriptMode.equals("barrows")&&BarrowsHelper.isCrossingBarrows(start.tile,current.tile,current.plane)
                ||scriptMode.equals("cox")&&RaidStart.isAtHome(start.tile,start.plane)&&RaidStart.isAtHome(current.tile,current.plane)
                ||scriptMode.equals("magearena")&&Locations.isSafeRegion(start.tile,current.tile,current.plane,new Point(homeStallX,homeStallY),homePlane,
                MageArena.isArenaActive()&&!MageArena.protectRequested&&!SharedSafety.isRecheckScope())))
            return WalkState.WAIT;
        return result;
    }

    static boolean isEligibleForArrival(Entity snap,boolean scriptMode,String scriptMode2){
        return snap.isLoaded()&&(!scriptMode||
                snap.home()&&!Planner.isInBarrows(snap.tile.x,snap.tile.y,snap.plane)&&(!scriptMode2.equals("thieving")||PathFinder.isInTargetArea(snap.tile,snap.plane)));
    }

    static void waitForSettledArrival(long runId,boolean scriptMode,long minMillis,long maxMillis) throws Exception {
        long startMs=nowMillis();
        LocalPlayer.ArrivalTracker tracker=new LocalPlayer.ArrivalTracker(startMs,minMillis,500L);
        Entity snap=null;
        while(isRunCurrent(runId)&&nowMillis()-startMs<maxMillis){
            refreshGameState();
            snap=LocalPlayer.current();
            if(snap.state==10)throw new ThievingAgent.RunStopException("Stopped: logged out while waiting for movement.");
            if(snap.isLoaded()){
                try{
                    checkRunning(runId);
                } catch (AreaLoadingException waiting){
                    tracker.isSettled(LocalPlayer.current(),false,nowMillis());
                    pause2(runId,100L);
                    continue;
                }
            }
            boolean stable=isEligibleForArrival(snap,scriptMode,mode)&&getPrimaryId()==-1&&getOpenId()==-1;
            if(tracker.isSettled(snap,stable,nowMillis())){
                log("Confirmed settled arrival: "+snap.describe());
                return;
            }
            pause2(runId,100L);
        }
        if(!isRunCurrent(runId))throw new ThievingAgent.NotRunningException();
        log("Arrival timeout: "+(snap==null?"no position":snap.describe()+" settled="+snap.isSettled()+" eligible="+isEligibleForArrival(snap,scriptMode,mode))+" script="+mode+" main="+getPrimaryId()+" dialogue="+getOpenId());
        throw new SettleTimeout();
    }

    private static void walkToRegion(long runId,Point destination,Rectangle targetBounds) throws Exception {
        walkToRegionFlagged(runId,destination,targetBounds,false);
    }

    private static void walkToRegionFlagged(long runId,Point destination,Rectangle targetBounds,boolean preciseDestination)
            throws Exception {
        walkWithRetry(runId,destination,targetBounds,preciseDestination,false);
    }
    private static final ClickThrottle moveTracker=new ClickThrottle();

    private static void walkWithRetry(long runId,Point destination,Rectangle targetBounds,
                                      boolean preciseDestination,boolean beginAtDestinationWhenAlreadyRoaming)
            throws Exception {
        try{
            walkOnce(runId,destination,targetBounds, preciseDestination, beginAtDestinationWhenAlreadyRoaming);
        } catch (AreaLoadingException loading){
            setStatus("Waiting for the map to load before replanning...");
            if(beginAtDestinationWhenAlreadyRoaming&&mode.equals("implings"))
                waitUntil(runId,()->LocalPlayer.current().isLoaded(),15000,"The roaming map is still loading.");
            else waitForSettledArrival(runId,false,0,15000);
        }
    }

    static List<Point> findMagearenaRoute(int[][] collision,Point physicalStart,Point physicalDestination,
                                           int baseX,int baseY,int plane,Point home,int homePlane,int endRadius){
        Point basePoint=new Point(physicalStart.x+baseX,physicalStart.y+baseY);
        return PathFinder.findPathWithin(collision,physicalStart,physicalDestination,
                candidate->Locations.isSafeRegion(basePoint,new Point(candidate.x+baseX,candidate.y+baseY),plane,
                home,homePlane,MageArena.isArenaActive()&&!MageArena.protectRequested&&!SharedSafety.isRecheckScope()),
                endRadius);
    }

    private static void walkOnce(long runId,Point destination,Rectangle targetBounds,boolean preciseDestination,
                                 boolean beginAtDestinationWhenAlreadyRoaming)
            throws Exception {
        walkAndVerify(runId,destination,targetBounds,preciseDestination,beginAtDestinationWhenAlreadyRoaming,false);
    }

    private static void walkAndVerify(long runId,Point destination,Rectangle targetBounds,boolean preciseDestination,
                                      boolean beginAtDestinationWhenAlreadyRoaming,boolean dispatchOnly)
            throws Exception {
        checkRunning(runId);
        if(getPrimaryId()!=-1||getOpenId()!=-1){
            closeBankPrompt(runId);
            if(getPrimaryId()!=-1||getOpenId()!=-1)throw new SettleTimeout("Waiting for the game dialogue/interface to close before walking.");
        }
        if(beginAtDestinationWhenAlreadyRoaming&&mode.equals("implings")&&!dispatchOnly){
            roamTo(runId,destination);
            return;
        }
        Entity player=LocalPlayer.snapshot();
        if(VintageExchange.inExchange&&!SharedSafety.isRecheckScope()&&!dispatchOnly
                &&(!VintageExchange.isSafeShopPoint(player.tile,player.plane)||!VintageExchange.isSafeShopPoint(destination,player.plane)))
            throw new WalkBlocked("Vintage exchange walking outside safe home was blocked.");
        if(mode.equals("zulrah")&&ZulrahTrip.isInCombat()&&!SharedSafety.isRecheckScope()
                &&(!ZulrahTrip.isLairLoaded(player)||!ZulrahTrip.isNearLair(destination,player.plane)))
            throw new WalkBlocked("Zulrah walking outside its confirmed lair was blocked.");
        if(mode.equals("cox")&&(!RaidStart.isAtHome(player.tile,player.plane)
                ||!CoxRoutine.isPathClear(player.tile,destination,player.plane)))
            throw new WalkBlocked("CoX walking outside the recorded home/lobby area was blocked.");
        Point arenaHome=new Point(homeStallX,homeStallY);
        boolean magearenaQuick=MageArena.isArenaActive()&&!MageArena.protectRequested&&!SharedSafety.isRecheckScope();
        if(mode.equals("magearena")&&!Locations.isSafeRegion(player.tile,destination,player.plane,arenaHome,homePlane,magearenaQuick))
            throw new WalkBlocked("Mage Arena walking outside its confirmed Home/bank/entrance/arena was blocked.");
        if(mode.equals("slayer")&&(!SlayerTasks.isPointFree(player.tile,player.plane)
                ||!SlayerTasks.isPointFree(destination,player.plane)))
            throw new WalkBlocked("Regular Slayer walking into the Wilderness was blocked.");
        if(mode.equals("training")&&!SharedSafety.isRecheckScope()&&!SharedSafety.isEscapeScope()
                &&(!CrabTrainingAgent.isSafeSpot(player.tile,player.plane)||!CrabTrainingAgent.isSafeSpot(destination,player.plane)))
            throw new WalkBlocked("Training walking outside the confirmed safe Rock crab area was blocked.");
        if(mode.equals("reavers")&&BloodReaverBot.active&&!SharedSafety.isRecheckScope()
                &&!dispatchOnly
                &&(!BloodReaverBot.isInCamp(player.tile,player.plane)
                ||!BloodReaverBot.isInCamp(destination,player.plane)))
            throw new WalkBlocked("Reaver walking outside the camp or north of its teleport landing tile was blocked.");
        if(!player.isSettled()){
            if(!dispatchOnly){
                waitForSettledArrival(runId,false,0,10000);
            }
            return;
        }
        boolean thieving=mode.equals("thieving");
        if(thieving){
            requireInStallArea(player.tile);
            requireInStallArea(destination);
        }
        boolean barrows=mode.equals("barrows");
        if(barrows&&!BarrowsHelper.isCrossingBarrows(player.tile,destination,player.plane))
            throw new WalkBlocked("Barrows walking outside the current mound/crypt map was blocked.");
        Point physicalStart=player.tile;
        int x=player.baseX;
        int y=player.baseY;
        int plane=player.plane;

        if(targetBounds!=null?PathFinder.touchesRectangle(new Point(physicalStart.x-x,physicalStart.y-y),targetBounds)
                :physicalStart.distance(destination)<=(thieving||preciseDestination?0:1))return;
        Point relativeStart=new Point(physicalStart.x-x,physicalStart.y-y);
        List<Point> path=findRoute(runId,relativeStart,new Point(destination.x-x,destination.y-y),
                targetBounds,player,thieving,preciseDestination);
        if(path==null){
            waitForSettledArrival(runId,false,0,10000);
            return;
        }
        if(path.isEmpty()){
            log("Route blocked: physical="+physicalStart.x+","+physicalStart.y+" base="+x+","+y+" goal="+destination.x+","+destination.y+" footprint="+targetBounds+" plane="+plane);
            throw new WalkBlocked("No reachable side of the target inside the safe area.");
        }
        boolean implings=mode.equals("implings");
        int clickIndex=dispatchOnly&&!mode.equals("cox")?Math.min(20,path.size())-1
                :PathFinder.lastRouteIndex(mode,path.size());
        Point clickTile=path.get(clickIndex);
        Point worldDestination=new Point(clickTile.x+x,clickTile.y+y);
        Point clickPoint=ClickPoints.tileCenter(random,clickTile,RoutineMouseTiming.enabled);
        Point clickCanvas=project(clickPoint.x,clickPoint.y,groundHeight(clickTile.x,clickTile.y));
        if(barrows&&!isInViewport(clickCanvas)){
            CameraController.adjustTowardPoint(runId,"Barrows destination",clickTile.x*128+64,
                    clickTile.y*128+64,groundHeight(clickTile.x,clickTile.y),0);
            clickCanvas=project(clickPoint.x,clickPoint.y,groundHeight(clickTile.x,clickTile.y));
        }
        Point visibleCanvas=isInViewport(clickCanvas)?clickCanvas:null;
        boolean outsideCameraView=visibleCanvas==null;
        if(outsideCameraView&&!thieving&&!barrows&&!implings&&!mode.equals("slayer")&&!mode.equals("reavers")
                &&!mode.equals("cox")&&!mode.equals("cerberus")&&!mode.equals("magearena")
                &&!mode.equals("tob"))
            throw new ThievingAgent.RunStopException("The verified next walking tile is not visible. Turn the camera towards the route.");
        if(outsideCameraView){
            if(!dispatchOnly)
                log(mode+" route outside the camera view: "+player.describe()+" destination="
                        +worldDestination+"; using verified native coordinates.");
        } else if(!dispatchOnly){
            moveMouseHumanly(runId,clickCanvas);
            pause2(runId,140);
        }
        boolean[] issued={false};
        GameThreadDispatcher.runOnGameThread(()->{
            checkRunning(runId);
            if(getPrimaryId()!=-1||getOpenId()!=-1||Boolean.TRUE.equals(getField2(client,"dj")))
                throw new ThievingAgent.RunStopException(
                        "An interface/menu opened before walking; task stopped.");
            Entity currentAtClick=LocalPlayer.snapshot();
            if(!player.samePosition(currentAtClick)||!currentAtClick.isSettled()){
                log("Position changed before walking; replanning without input: "
                        +currentAtClick.describe());
                return;
            }
            if(dispatchOnly&&!moveTracker.shouldSend(runId,currentAtClick,worldDestination,nowMillis()))
                return;
            if(thieving){
                requireInStallArea(physicalStart);
                requireInStallArea(worldDestination);
            }
            Point previousTile=relativeStart;
            for(int i=0;i<=clickIndex;i++){
                Point tile=path.get(i);
                if(!PathFinder.canStep(getCollisionMap(),previousTile,tile))
                    throw new WalkBlocked("The planned route became blocked.");
                previousTile=tile;
            }
            clearScenePick();
            Method routeMethod=client.getClass().getDeclaredMethod("a",int.class,int.class,int.class,
                    int.class,int.class,int.class,int.class,int.class,int.class,boolean.class,int.class);
            routeMethod.setAccessible(true);
            final boolean[] accepted={false};
            AgentContext send=()->accepted[0]=Boolean.TRUE.equals(routeMethod.invoke(client,PathFinder.buildClickArgs(relativeStart,clickTile)));
            AgentContext sendRun=()->{
                if(dispatchOnly&&SharedSafety.isEscapeActive())
                    runWithModifier((int[])getField2(client,"hY"),send);
                else send.run();
            };
            if(thieving)runWithBlockedMap(client,x,y,plane,sendRun);
            else if(barrows)runWithTemporaryCollision(client,x,y,plane,
                    candidate->BarrowsHelper.isCrossingBarrows(physicalStart,candidate,plane),sendRun);
            else if(mode.equals("magearena"))runWithTemporaryCollision(client,x,y,plane,
                    candidate->Locations.isSafeRegion(physicalStart,candidate,plane,
                    arenaHome,homePlane,magearenaQuick),sendRun);
            else if(mode.equals("slayer"))runWithTemporaryCollision(client,x,y,plane,
                    candidate->SlayerTasks.isPointFree(candidate,plane),sendRun);
            else if(mode.equals("cox"))runWithTemporaryCollision(client,x,y,plane,
                    candidate->CoxRoutine.isPathClear(physicalStart,candidate,plane),sendRun);
            else if(mode.equals("tob")&&TheatreRaid.raidActive&&!SharedSafety.isRecheckScope())
                RoomRouter.routeFallback(sendRun);
            else if(mode.equals("cerberus")&&!SharedSafety.isRecheckScope())
                runWithTemporaryCollision(client,x,y,plane,
                        candidate->CerberusDailies.inZone(candidate,plane),sendRun);
            else if(VintageExchange.inExchange&&!SharedSafety.isRecheckScope())
                runWithTemporaryCollision(client,x,y,plane,
                        candidate->VintageExchange.isSafeShopPoint(candidate,plane),sendRun);
            else if(mode.equals("reavers")&&BloodReaverBot.active&&!SharedSafety.isRecheckScope())
                runWithTemporaryCollision(client,x,y,plane,
                        candidate->BloodReaverBot.isInCamp(candidate,plane),sendRun);
            else if(implings&&ImplingTask.tripActive&&!SharedSafety.isRecheckScope())
                runWithTemporaryCollision(client,x,y,plane,
                        candidate->candidate.equals(physicalStart)
                                ||ImplingLearning.isRouteUsable(candidate,physicalStart),sendRun);
            else sendRun.run();
            if(!accepted[0])throw new WalkBlocked("SpawnPK rejected the verified walking route.");
            Point actual=new Point(toInt(getFieldValue(client,"gd"))+x,
                    toInt(getFieldValue(client,"ge"))+y);
            if(!actual.equals(worldDestination)){
                if(thieving){
                    SharedSafety.escape("Unexpected native walking destination",false);
                    throw new SharedSafety.EscapeSignal();
                }
                throw new ThievingAgent.RunStopException(
                        "The native walking destination did not match the permitted tile; stopped.");
            }
            if(!outsideCameraView)SwingUtilities.invokeLater(()->{if(isRunCurrent(runId))ClickOverlay.placeCursor(gameCanvas,visibleCanvas,true,"Walk");});
            issued[0]=true;
            if(dispatchOnly)
                moveTracker.record(runId,currentAtClick,worldDestination,nowMillis());
            log("Verified walk from="+physicalStart.x+","+physicalStart.y
                    +" to="+worldDestination.x+","+worldDestination.y
                    +" goal="+destination.x+","+destination.y+" plane="+plane);
        });
        if(!issued[0]){
            if(dispatchOnly)return;
            waitForSettledArrival(runId,false,0,10000);
            return;
        }
        if(dispatchOnly)return;
        long timeout=nowMillis()+PathFinder.routeTimeoutMillis(mode,clickIndex+1);
        long previousProgressAt=nowMillis();
        Entity lastPlayer=player;
        while(isRunCurrent(runId)&&nowMillis()<timeout){
            refreshGameState();
            Entity current=LocalPlayer.current();
            WalkState moveState=clickIndex>0?getMoveStateForMode(player,worldDestination,current,mode)
                    :getMoveState(player,worldDestination,current,thieving);
            if(moveState==WalkState.ESCAPE){
                SharedSafety.escape("Unsafe Thieving movement: "+current.describe(),false);
                throw new SharedSafety.EscapeSignal();
            }
            if(moveState==WalkState.LOADING||moveState==WalkState.REPLAN){
                log("Walking position changed; waiting and replanning: expected="
                        +worldDestination+" "+current.describe());
                setStatus(barrows?"Barrows position changed; checking the current route..."
                        :implings?"Hunting region changed; checking the route..."
                        :"Position changed; checking the route back to the stalls...");
                waitForSettledArrival(runId,false,0,15000);
                return;
            }
            checkRunning(runId);
            if(barrows){
                if(!lastPlayer.samePosition(current)){
                    previousProgressAt=nowMillis();
                    lastPlayer=current;
                }
                if(nowMillis()-previousProgressAt>=8000)throw new WalkBlocked(
                        "The Barrows destination made no physical movement progress for eight seconds.");
            }
            if(beginAtDestinationWhenAlreadyRoaming&&implings&&ImplingTask.tripActive&&ImplingTask.hasPendingWork())return;
            if(moveState==WalkState.ARRIVED)return;
            pause2(runId,100);
        }
        if(!isRunCurrent(runId))throw new ThievingAgent.NotRunningException();
        throw new WalkBlocked("Walking made no confirmed progress within the route timeout.");
    }

    private static List<Point> findRoute(long runId,Point start,Point destination,Rectangle targetBounds,
                                         Entity player,boolean thieving,boolean preciseDestination)
            throws Exception {
        AtomicReference<List<Point>> path=new AtomicReference<>();
        GameThreadDispatcher.runOnGameThread(()->{
            checkRunning(runId);
            Entity current=LocalPlayer.snapshot();
            if(!player.samePosition(current)||!current.isSettled())return;
            Predicate<Point> areaTest=candidate->{
                Point absolute=new Point(candidate.x+player.baseX,candidate.y+player.baseY);
                if(VintageExchange.inExchange&&!SharedSafety.isRecheckScope()
                        &&!VintageExchange.isSafeShopPoint(absolute,player.plane))return false;
                if(mode.equals("implings")&&ImplingTask.tripActive&&!SharedSafety.isRecheckScope()
                        &&!absolute.equals(player.tile)&&!ImplingLearning.isRouteUsable(absolute,player.tile))
                    return false;
                        if(mode.equals("magearena")&&!Locations.isSafeRegion(player.tile,absolute,
                        player.plane,new Point(homeStallX,homeStallY),homePlane,
                                MageArena.isArenaActive()&&!MageArena.protectRequested
                                        &&!SharedSafety.isRecheckScope()))
                    return false;
                if(mode.equals("slayer")&&!SlayerTasks.isPointFree(absolute,player.plane))return false;
                if(mode.equals("training")&&!SharedSafety.isRecheckScope()
                        &&!SharedSafety.isEscapeScope()&&!CrabTrainingAgent.isSafeSpot(absolute,player.plane))return false;
                if(mode.equals("cox")&&!CoxRoutine.isPathClear(player.tile,absolute,player.plane))return false;
                if(mode.equals("cerberus")&&!SharedSafety.isRecheckScope()
                        &&!CerberusDailies.inZone(absolute,player.plane))return false;
                if(mode.equals("zulrah")&&ZulrahTrip.isInCombat()&&!SharedSafety.isRecheckScope()
                        &&!ZulrahTrip.isNearLair(absolute,player.plane))return false;
                if(mode.equals("reavers")&&BloodReaverBot.active&&!SharedSafety.isRecheckScope()
                        &&!BloodReaverBot.isInCamp(absolute,player.plane))return false;
                return thieving?PathFinder.isInTargetArea(absolute,player.plane)
                        :!mode.equals("barrows")||BarrowsHelper.isCrossingBarrows(player.tile,absolute,player.plane);
            };
            List<Point> route=mode.equals("magearena")&&targetBounds==null
                    ?findMagearenaRoute(getCollisionMap(),start,destination,player.baseX,player.baseY,
                    player.plane,new Point(homeStallX,homeStallY),homePlane,
                    preciseDestination?0:1)
                    :targetBounds==null
                    ?PathFinder.findPathWithin(getCollisionMap(),start,destination,areaTest,
                    thieving||preciseDestination?0:1)
                    :PathFinder.findPathAroundRectangle(getCollisionMap(),start,
                    targetBounds,areaTest);
            path.set(route);
        });
        return path.get();
    }

    static boolean isNearTarget(Entity snapshot,Point destination){
        return snapshot.isLoaded()&&destination!=null&&!snapshot.isSettled()&&
                Math.max(Math.abs(snapshot.tile.x-destination.x),Math.abs(snapshot.tile.y-destination.y))<=4;
    }

    private static void roamTo(long runId,Point destination) throws Exception {
        roamAndVerify(runId,destination,false);
    }

    // Holds the native run modifier on while the routine runs, then restores it.
    static void runWithModifier(int[] mouseState,AgentContext routine)throws Exception{
        if(mouseState==null||mouseState.length<6)throw new ThievingAgent.RunStopException("Native run modifier is unreadable.");
        int previous=mouseState[5];
        try{mouseState[5]=1;routine.run();}
        finally{if(mouseState[5]==1)mouseState[5]=previous;}
    }

    private static void roamAndVerify(long runId,Point destination,boolean duringMovement) throws Exception {
        Entity[] issuedAt={null};
        Point[] expected={null};
        GameThreadDispatcher.runOnGameThread(()->{
            checkRunning(runId);
            Entity player=LocalPlayer.snapshot();
            if(getPrimaryId()!=-1||getOpenId()!=-1||Boolean.TRUE.equals(getField2(client,"dj")))
                throw new SettleTimeout(
                        "An interface opened before the roaming command.");
            if(!player.isSettled()&&!isNearTarget(player,player.destination)&&!duringMovement)return;
            Point relativeStart=new Point(player.tile.x-player.baseX,player.tile.y-player.baseY);
            Point relativeDestination=new Point(destination.x-player.baseX,
                    destination.y-player.baseY);
            if(player.tile.distance(destination)<=1.0)return;
            Predicate<Point> routeMask=candidate->{
                Point absolute=new Point(candidate.x+player.baseX,candidate.y+player.baseY);
                return !ImplingTask.tripActive||SharedSafety.isRecheckScope()||absolute.equals(player.tile)
                        ||ImplingLearning.isRouteUsable(absolute,player.tile);
            };
            int[][] collision=getCollisionMap();
            List<Point> path=PathFinder.findPathWithin(collision,relativeStart,
                    relativeDestination,routeMask,1);
            if(path.isEmpty())throw new WalkBlocked("No collision-checked roaming route is available.");
            int clickIndex=PathFinder.lastRouteIndex("implings",path.size());
            Point clickTile=path.get(clickIndex);
            Point previousTile=relativeStart;
            Point worldDestination=new Point(clickTile.x+player.baseX,
                    clickTile.y+player.baseY);
            if(!moveTracker.shouldSend(runId,player,worldDestination,nowMillis()))return;
            for(int i=0;i<=clickIndex;i++){
                Point tile=path.get(i);
                if(!PathFinder.canStep(collision,previousTile,tile))
                    throw new WalkBlocked("The roaming route became blocked.");
                previousTile=tile;
            }
            clearScenePick();
            Method routeMethod=client.getClass().getDeclaredMethod("a",int.class,int.class,int.class,
                    int.class,int.class,int.class,int.class,int.class,
                    int.class,boolean.class,int.class);
            routeMethod.setAccessible(true);
            boolean[] accepted={false};
            AgentContext send=()->accepted[0]=Boolean.TRUE.equals(
                    routeMethod.invoke(client,PathFinder.buildClickArgs(relativeStart,clickTile)));
            if(ImplingTask.tripActive&&!SharedSafety.isRecheckScope())runWithTemporaryCollision(client,player.baseX,player.baseY,
                    player.plane,candidate->candidate.equals(player.tile)
                            ||ImplingLearning.isRouteUsable(candidate,player.tile),send);
            else send.run();
            if(!accepted[0])throw new WalkBlocked("SpawnPK rejected the roaming route.");
            Point actual=new Point(toInt(getFieldValue(client,"gd"))+player.baseX,
                    toInt(getFieldValue(client,"ge"))+player.baseY);
            if(!actual.equals(worldDestination))
                throw new WalkBlocked("The roaming destination changed before dispatch.");
            issuedAt[0]=player;
            expected[0]=worldDestination;
            moveTracker.record(runId,player,worldDestination,nowMillis());
            Point clickPoint=ClickPoints.tileCenter(random,clickTile,RoutineMouseTiming.enabled);
            Point clickCanvas=project(clickPoint.x,clickPoint.y,
                    groundHeight(clickTile.x,clickTile.y));
            if(isInViewport(clickCanvas)){
                SwingUtilities.invokeLater(()->{
                    if(isRunCurrent(runId)&&!ScriptControl.paused&&!ScriptControl.stopping)
                        ClickOverlay.animateWalk(gameCanvas,clickCanvas,runId);
                });
            }
            log("Verified roaming walk from="+player.tile.x+","+player.tile.y
                    +" to="+worldDestination.x+","+worldDestination.y
                    +" goal="+destination.x+","+destination.y
                    +" moving="+!player.isSettled());
        });
        if(issuedAt[0]==null){
            pause2(runId,50L);
            return;
        }
        long timeout=nowMillis()+15000;
        while(isRunCurrent(runId)&&nowMillis()<timeout){
            checkRunning(runId);
            Entity current=LocalPlayer.snapshot();
            if(!issuedAt[0].sameRegion(current))return;
            if(ImplingTask.tripActive&&ImplingTask.hasPendingWork())return;
            if(current.tile.equals(expected[0])&&current.isSettled())return;
            if(isNearTarget(current,expected[0])||current.isSettled()&&!current.tile.equals(issuedAt[0].tile))return;
            pause2(runId,50L);
        }
        if(!isRunCurrent(runId))throw new ThievingAgent.NotRunningException();
        throw new WalkBlocked("Roaming made no confirmed progress within the route timeout.");
    }

    enum WalkState{LOADING,WAIT,ARRIVED,REPLAN,ESCAPE}

    private WalkController(){}

    static boolean isPlayerOutOfBounds() throws Exception {
        return isStateOutOfBounds(LocalPlayer.current());
    }

    static boolean isStateOutOfBounds(Entity player) {
        if (!player.isLoaded()) return false;
        if (Planner.isInBarrows(player.tile.x, player.tile.y, player.plane)) return true;
        if (!player.home()) return false;
        if (!PathFinder.isInTargetArea(player.tile, player.plane)) return true;
        for (Point physicalTile : player.route)
            if (!PathFinder.isInTargetArea(physicalTile,player.plane)) return true;
        return false;
    }

    static void stopIfOutOfBounds() throws Exception {
        if (running && mode.equals("thieving") && !SharedSafety.isRecheckScope() && isPlayerOutOfBounds()) {
            SharedSafety.escape("Thieving movement outside the home/shops fence: "
                    + LocalPlayer.current().describe(),false);
            throw new SharedSafety.EscapeSignal();
        }
    }

    static void requireInStallArea(Point tile) throws Exception {
        if (!PathFinder.isInTargetArea(tile, plane())) throw new RunStopException(
                "Thieving destination outside the home stall area was blocked: "
                + tile.x + "," + tile.y + "," + plane());
    }

    static int[][] getCollisionMap() throws Exception {
        Object collisionMaps = getFieldValue(client, "fP");
        int plane = plane();
        if (collisionMaps == null || plane < 0 || plane >= java.lang.reflect.Array.getLength(collisionMaps))
            throw new RunStopException("The loaded collision map is unavailable; walking stopped.");
        Object planeMap = java.lang.reflect.Array.get(collisionMaps, plane);
        if (planeMap == null)
            throw new RunStopException("The loaded collision map is unavailable; walking stopped.");
        return (int[][]) getField2(planeMap, "a");
    }

    static void walkTo(long runId, Point destination) throws Exception {
        walkToRegion(runId, destination, null);
    }

    static void walkToPrecise(long runId, Point destination) throws Exception {
        walkToRegionFlagged(runId, destination, null, true);
    }

    static void walkToNoFallback(long runId, Point destination) throws Exception {
        walkWithRetry(runId, destination, null, false, true);
    }

    static void walkToImpling(long runId, Point destination) throws Exception{
        checkRunning(runId);
        if(mode.equals("implings")&&ImplingTask.tripActive
                &&ImplingLoadout.isSafeClick(destination,plane())){
            roamAndVerify(runId,destination,true);
            return;
        }
    }

    static void walkToNoReplan(long runId, Point destination) throws Exception {
        walkAndVerify(runId, destination, null, false, false, true);
    }

    static void walkToFixedTarget(long runId,Point destination)throws Exception{
        walkAndVerify(runId,destination,null,true,false,true);
    }

    static boolean canWalkTo(long runId, Point destination) throws Exception {
        final boolean[] result = {false};
        GameThreadDispatcher.runOnGameThread(() -> {
            checkRunning(runId);
            Entity snapshot = LocalPlayer.snapshot();
            Point source = new Point(snapshot.tile.x - snapshot.baseX, snapshot.tile.y - snapshot.baseY);
            Point goal = new Point(destination.x - snapshot.baseX, destination.y - snapshot.baseY);
            List<Point> route = mode.equals("magearena")
                    ? findMagearenaRoute(getCollisionMap(),source,goal,snapshot.baseX,
                    snapshot.baseY,snapshot.plane,new Point(homeStallX,homeStallY),homePlane,0)
                    : PathFinder.findPathWithin(getCollisionMap(), source, goal, tile -> true, 0);
            result[0] = !route.isEmpty();
        });
        return result[0];
    }

    static boolean canReachNearTile(long runId, Point destination) throws Exception {
        final boolean[] result = {false};
        GameThreadDispatcher.runOnGameThread(() -> {
            checkRunning(runId);
            Entity snapshot = LocalPlayer.snapshot();
            if (!ImplingLoadout.isSafeClick(destination,snapshot.plane)) return;
            Point source = new Point(snapshot.tile.x - snapshot.baseX, snapshot.tile.y - snapshot.baseY);
            Point target = new Point(destination.x - snapshot.baseX, destination.y - snapshot.baseY);
            List<Point> route = PathFinder.findPathWithin(getCollisionMap(), source, target,
                    tile -> {
                        Point absolute=new Point(tile.x+snapshot.baseX,tile.y+snapshot.baseY);
                        return absolute.equals(snapshot.tile)
                                ||ImplingLearning.isRouteUsable(absolute,snapshot.tile);
                    },1);
            result[0] = !route.isEmpty() || source.distance(target) <= 1; // already near
        });
        return result[0];
    }

    static void walkToObjectArea(long runId, Stall stall) throws Exception {
        Entity player = LocalPlayer.snapshot();
        if (!stall.matchesTile(player)) return;
        int x = player.baseX, y = player.baseY;
        requireInStallArea(new Point(x + stall.bounds.x, y + stall.bounds.y));
        requireInStallArea(new Point(x + stall.bounds.x + stall.bounds.width - 1,
                y + stall.bounds.y + stall.bounds.height - 1));
        walkToRegion(runId, new Point(x + stall.bounds.x, y + stall.bounds.y), stall.bounds);
    }

    static void walkToObject(long runId, Object object) throws Exception {
        Point tile = entityTile(object);
        requireInStallArea(tile);
        int halfWidth = toInt(invokeGetter(client, "aR"));
        int halfHeight = toInt(invokeGetter(client, "aS"));
        walkToRegion(runId, tile, new Rectangle(tile.x - halfWidth, tile.y - halfHeight, 1, 1));
    }

    static boolean isStallReachable(Stall stall) throws Exception {
        Entity player = LocalPlayer.snapshot();
        return stall.matchesTile(player) && player.isSettled()
                && PathFinder.touchesRectangle(new Point(player.tile.x - player.baseX, player.tile.y - player.baseY),
                stall.bounds);
    }

    static boolean isStallReachableByCollision(Stall stall) throws Exception {
        final boolean[] result = {false};
        GameThreadDispatcher.runOnGameThread(() -> {
            Entity player = LocalPlayer.snapshot();
            result[0] = stall.matchesTile(player) && player.isSettled() && PathFinder.canReachRectangle(getCollisionMap(),
                    new Point(player.tile.x - player.baseX, player.tile.y - player.baseY),
                    stall.bounds, player.baseX, player.baseY, player.plane);
        });
        return result[0];
    }

    static void clickStallDirectly(long runId, Stall stall, AgentContext action) throws Exception {
        checkRunning(runId); if (!isStallReachableByCollision(stall)) throw new RunStopException(
                "The stall approach changed before clicking; no action was sent.");
        Entity player = LocalPlayer.snapshot();
        clearScenePick();
        runWithBlockedMap(client, player.baseX, player.baseY, player.plane, () -> {
            Field nativeDestinationX = ClientMapper.getMappedField(client.getClass(), "gd");
            Field nativeDestinationY = ClientMapper.getMappedField(client.getClass(), "ge");
            nativeDestinationX.setAccessible(true);
            nativeDestinationY.setAccessible(true);
            nativeDestinationX.setInt(client, player.tile.x - player.baseX);
            nativeDestinationY.setInt(client, player.tile.y - player.baseY);
            action.run();
        });
        Point nativeDestination=new Point(
                toInt(getFieldValue(client,"gd"))+player.baseX,
                toInt(getFieldValue(client,"ge"))+player.baseY);
        if(!PathFinder.isInTargetArea(nativeDestination,player.plane)){
            SharedSafety.escape("Unexpected native stall route destination: "+nativeDestination,false);
            throw new SharedSafety.EscapeSignal();
        }
        log("Direct stall action: " + player.describe() + " stall="
                + stall.stallId + " nativeDestination="+nativeDestination.x+","+nativeDestination.y);
    }

    static void runWithBlockedMap(Object client, int currentX, int currentY, int plane, AgentContext action) throws Exception {
        runWithTemporaryCollision(client, currentX, currentY, plane, tile -> PathFinder.isInTargetArea(tile, plane), action);
    }

    // Swaps a filtered copy of the plane's collision map in while the action runs.
    static void runWithTemporaryCollision(Object client, int currentX, int currentY, int plane,
                                          Predicate<Point> targetArea, AgentContext action) throws Exception {
        Object collisionMaps = getFieldValue(client, "fP"), planeMap = java.lang.reflect.Array.get(collisionMaps, plane);
        int[][] currentCollision = (int[][]) getField2(planeMap, "a");
        if (toInt(getFieldValue(planeMap, "b")) != 0 || toInt(getFieldValue(planeMap, "c")) != 0)
            throw new RunStopException("Unknown collision-map origin; direct stall input was blocked.");
        int[][] filteredCollision = PathFinder.filterCollisionMap(currentCollision, currentX, currentY, targetArea);
        Object temporaryMap = planeMap.getClass().getConstructor().newInstance();
        int[][] temporaryCollision = (int[][]) getField2(temporaryMap, "a");
        for (int x = 0; x < 104; x++) System.arraycopy(filteredCollision[x], 0, temporaryCollision[x], 0, 104);
        java.lang.reflect.Array.set(collisionMaps, plane, temporaryMap);
        try { action.run(); } finally { java.lang.reflect.Array.set(collisionMaps, plane, planeMap); }
    }

    static void waitForStallApproach(long runId, Stall stall, long xpBeforeClick) throws Exception {
        final long deadline = nowMillis() + 10000;
        Point lastTile = playerTile(); long lastTileChange = nowMillis();
        while (isRunCurrent(runId) && nowMillis() < deadline) {
            checkRunning(runId);
            Entity player = LocalPlayer.snapshot();
            if (!stall.matchesTile(player) || !player.home()) return;
            if (player.isSettled() && (isStallReachable(stall)
                    || thievingXp()>xpBeforeClick)) return;
            if (!player.tile.equals(lastTile)) { lastTile = player.tile; lastTileChange = nowMillis(); }
            if (nowMillis() - lastTileChange > 5000) throw new RunStopException(
                    "The clicked stall made no confirmed movement or XP progress; stopped.");
            pause2(runId, 100);
        }
        if (!isRunCurrent(runId)) throw new NotRunningException();
        throw new RunStopException("The stall interaction did not finish approaching within ten seconds.");
    }

    // Clears the client's pending scene-pick state before a route is sent.
    static void clearScenePick() throws Exception {
        Class sceneClass = Class.forName("rs.V", false, clientLoader);
        String[] pickFields = {"r", "s"};
        for (String fieldName : pickFields) {
            sceneClass.getField(fieldName).setInt(null, -1);
        }
        sceneFlagField(sceneClass).setBoolean(null, false);
    }

    // The flag's field name depends on the client build.
    static Field sceneFlagField(Class<?> sceneClass) throws Exception {
        Field declaredField = sceneClass.getDeclaredField(ClientMapper.clientVersion(Class.forName("rs.Client", false, sceneClass.getClassLoader())) >= 158
                ? "Y" : "V");
        if (declaredField.getType() == boolean.class && Modifier.isStatic(declaredField.getModifiers())) {
            declaredField.setAccessible(true);
            return declaredField;
        }
        throw new NoSuchFieldException("Native scene-pick flag contract failed");
    }
}
