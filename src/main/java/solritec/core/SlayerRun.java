package solritec.core;

import java.util.function.LongSupplier;

/** Runs regular Slayer tasks in a loop until the actions report inactive. */
final class SlayerRun {
    private volatile int completed;
    private SlayerTasks.Assignment lastAssignment;
    private TaskTracker current;

    TaskTracker getCurrent() {
        return current;
    }

    int getCompleted() {
        return completed;
    }

    void reset() {
        completed = 0;
        lastAssignment = null;
        current = null;
    }

    interface SlayerRunActions {
        boolean active();

        void restock() throws Exception;

        SlayerTasks.Assignment assignment(SlayerTasks.Assignment previous) throws Exception;

        void enterSpawner() throws Exception;

        void spawn(SlayerTasks.Assignment assignment) throws Exception;

        void fight(TaskTracker tracker) throws Exception;

        void completed(int completedCount) throws Exception;
    }

    void run(SlayerRunActions actions, LongSupplier completionMessages) throws Exception {
        actions.restock();
        while (actions.active()) {
            if (current == null) {
                current = new TaskTracker(actions.assignment(lastAssignment), completionMessages.getAsLong());
            }
            TaskTracker next = current;
            if (!next.complete()) {
                actions.enterSpawner();
                actions.spawn(next.getTask());
                actions.fight(next);
            }
            if (!actions.active()) {
                return;
            }
            if (!next.complete()) {
                throw new IllegalStateException("Slayer fight returned without server-confirmed task completion.");
            }
            lastAssignment = next.getTask();
            completed++;
            current = null;
            actions.completed(completed);
        }
    }

    static final class TaskTracker {
        private SlayerTasks.Assignment task;
        private boolean done;
        private final long messagesAtStart;

        TaskTracker(SlayerTasks.Assignment task, long messagesAtStart) {
            if (task == null || task.count <= 0 || SlayerTasks.isExcluded(task.name)) {
                throw new IllegalArgumentException("A positive regular Slayer task is required.");
            }
            this.task = task;
            this.messagesAtStart = messagesAtStart;
        }

        SlayerTasks.Assignment getTask() {
            return task;
        }

        boolean complete() {
            return done;
        }

        boolean update(SlayerTasks.Assignment assignment, long messages) {
            if (done) {
                return true;
            }
            if (assignment != null && !SlayerTasks.sameTask(task.name, assignment.name)) {
                throw new IllegalStateException("The regular Slayer assignment changed unexpectedly.");
            }
            if (messages > messagesAtStart || assignment != null && assignment.count == 0) {
                done = true;
                return true;
            }
            if (assignment == null) {
                return false;
            }
            if (assignment.count > task.count) {
                throw new IllegalStateException("The Slayer kill count increased without a new task request.");
            }
            task = assignment;
            return false;
        }

        void markComplete() {
            done = true;
        }
    }
}
