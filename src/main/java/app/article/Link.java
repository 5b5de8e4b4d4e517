/*
 * Holds one link entry: a target, a numeric type, a label, start and end times and an enabled
 * flag. Only the label and startTime can change after construction.
 */
package app.article;

public class Link {

    private String label;
    private final String target;

    private final int type;
    private final boolean enabled;
    private long startTime;
    private final long endTime;

    public Link(String target, int type, String label, long startTime, long endTime, boolean enabled) {
        this.target = target;
        this.type = type;
        this.label = label;
        this.startTime = startTime;
        this.endTime = endTime;
        this.enabled = enabled;
    }

    public String getLabel() {
        return label;
    }

    public String getTargetUrl() {
        return target;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * True only when startTime is exactly 1. It is not compared with the current time or with
     * endTime.
     */
    public boolean isActive() {
        return startTime == 1L;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Returns the same field as getTargetUrl.
     */
    public String getTarget() {
        return target;
    }
}
