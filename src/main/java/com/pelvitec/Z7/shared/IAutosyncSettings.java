package com.pelvitec.Z7.shared;

/** An account's autosync settings: mode, pull interval and the next pull time. */
public interface IAutosyncSettings
{
    public AutosyncMode getAutosyncMode();

    /** The pull interval, or null when none is set. */
    public TimeInterval getPollInterval();

    /** The next pull time in ms, or null when none is stored. */
    public Long getNextTriggerTime();

    public void setNextTriggerTime(Long triggerTime);

    /** Re-reads mode and interval from the settings. */
    public void refresh();
}
