package fr.sollafen.hippsystems;

/**
 * What a task hands to its callback: the task itself, its title, its progress and, on failure, the
 * reason.
 */
public class HSCallBackResponseBase {
    private final Object task;
    private String taskTitle = "";
    private String failReason = "";
    private int progress = 0;

    public HSCallBackResponseBase(Object task) {
        this.task = task;
    }

    public String getFailReason() {
        return failReason;
    }

    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }

    public int getProgress() {
        return progress;
    }

    public void setTaskTitle(String taskTitle) {
        this.taskTitle = taskTitle;
    }
}
