package solritec.core;

import java.util.Properties;
import java.util.Random;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

final class RoutineMouseTiming {
    static volatile boolean enabled=true;
    static void load(Properties properties){ enabled=Boolean.parseBoolean(properties.getProperty("client.routineMouse","true")); }
    static void save(Properties properties){ properties.setProperty("client.routineMouse",Boolean.toString(enabled)); }
    static long randomPauseDelay(Random random){ return random.nextInt(16)==0?120+random.nextInt(261):0L; }
    static boolean canPause(boolean panicOrClosing,boolean recheckOrStartup,boolean panicRetreat,boolean escapeInProgress,boolean gameOperatorThread){ return enabled&&!panicOrClosing&&!recheckOrStartup&&!panicRetreat&&!escapeInProgress&&!gameOperatorThread; }
    static void maybePause(long obstacleUntil) throws Exception {
        if(!canPause(SharedSafety.isSafeScope(),SharedSafety.isRecheckScope(),SharedSafety.isEscapeScope(),SharedSafety.isEscapeActive(),GameThreadDispatcher.onGameThread()||SwingUtilities.isEventDispatchThread())) return;
        long delay=randomPauseDelay(ThievingAgent.random); if(delay>0) ThievingAgent.pause2(obstacleUntil,delay);
    }
    static JCheckBox createToggle(){
        JCheckBox box=new JCheckBox("Variable routine mouse timing",enabled);
        box.setToolTipText("Smooth cursor paths, varied points inside buttons and tiles, variable NPC hover time and occasional 120-380 ms pauses. Safety actions bypass optional pauses. This does not guarantee that automation is undetectable.");
        box.addActionListener(event->{ enabled=box.isSelected(); ScriptSelector.saveSettings(); });
        return box;
    }
    private RoutineMouseTiming(){}
}
