package solritec.core;

/** Requests assignments until the slayer master offers a regular monster task. */
final class RegularTaskFinder {
    interface TaskContext {
        boolean active();
        long time();
        SlayerTasks.Assignment counter() throws Exception;
        SlayerTasks.Assignment dialogue() throws Exception;
        String chooseRegular() throws Exception;
        boolean continueDialogue() throws Exception;
        void pace() throws Exception;
    }

    static SlayerTasks.Assignment findRegularTask(SlayerTasks.Assignment previous, TaskContext context) throws Exception {
        SlayerTasks.Assignment baseline = previous;
        boolean requested = false;
        int choices = 0;
        int steps = 0;
        long deadline = context.time() + 22000;
        while (context.active() && context.time() < deadline && steps++ < 160) {
            SlayerTasks.Assignment counterTask = context.counter();
            SlayerTasks.Assignment dialogueTask = context.dialogue();
            if (requested && dialogueTask != null && dialogueTask.count > 0) {
                return dialogueTask;
            }
            if (requested && RegularSlayer.isNewAssignment(baseline, counterTask, null)) {
                return counterTask;
            }
            String option = context.chooseRegular();
            if (SlayerTasks.isRequest(option)) {
                if (SlayerTasks.classifyRequest(option) == SlayerTasks.TaskType.REGULAR && !requested) {
                    baseline = counterTask;
                    requested = true;
                }
                if (++choices > 8) {
                    break;
                }
            } else {
                context.continueDialogue();
            }
            context.pace();
        }
        if (!context.active()) {
            throw new ThievingAgent.NotRunningException();
        }
        throw new ThievingAgent.RunStopException("A fresh Regular task was not confirmed. Boss, vintage and blood tasks are excluded; see slayer-compatibility.txt.");
    }

    private RegularTaskFinder() {
    }
}
