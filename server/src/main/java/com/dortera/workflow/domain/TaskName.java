package com.dortera.workflow.domain;

/**
 * Pairs a process instance id with a single taskNames string. Equality uses both fields, so two
 * rows for the same procInstId with different taskNames are distinct.
 */
public class TaskName {
    private String procInstId;
    private String taskNames;

    public String getProcInstId() {
        return this.procInstId;
    }

    public String getTaskNames() {
        return this.taskNames;
    }

    public void setProcInstId(final String procInstId) {
        this.procInstId = procInstId;
    }

    public void setTaskNames(final String taskNames) {
        this.taskNames = taskNames;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof TaskName)) return false;
        final TaskName other = (TaskName) o;
        // The reverse canEqual check keeps equals symmetric if a subclass narrows equality.
        if (!other.canEqual((Object) this)) return false;
        final Object this$procInstId = this.getProcInstId();
        final Object other$procInstId = other.getProcInstId();
        if (this$procInstId == null ? other$procInstId != null : !this$procInstId.equals(other$procInstId))
            return false;
        final Object this$taskNames = this.getTaskNames();
        final Object other$taskNames = other.getTaskNames();
        if (this$taskNames == null ? other$taskNames != null : !this$taskNames.equals(other$taskNames)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof TaskName;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        // With both fields null the hash is (1*59+43)*59+43 = 6061.
        int result = 1;
        final Object $procInstId = this.getProcInstId();
        result = result * PRIME + ($procInstId == null ? 43 : $procInstId.hashCode());
        final Object $taskNames = this.getTaskNames();
        result = result * PRIME + ($taskNames == null ? 43 : $taskNames.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "TaskName(procInstId=" + this.getProcInstId() + ", taskNames=" + this.getTaskNames() + ")";
    }
}
