/*
 * Holds the three integer service states that getServiceStates collects, one each for contacts,
 * calendar and email. Each kind gets three yes/no questions answered by shared static tests: any
 * value except -1 counts as available, only 1 as enabled, and 2 or 3 as an error state.
 */
package com.pelvitec.Z7.api.pim;

public class PIMServiceState {
    private final int contactServiceState;
    private final int calendarServiceState;
    private final int emailServiceState;
    
    /**
     * Package-private, so it is built inside this package, as PIMServiceImpl does. The argument
     * order is contact, calendar, email.
     */
    PIMServiceState(int contactServiceState, int calendaServiceState, int emailServiceState) {
        this.contactServiceState = contactServiceState;
        this.calendarServiceState = calendaServiceState;
        this.emailServiceState = emailServiceState;
    }
    
    public boolean isContactSyncAvailable() {
        return isAvailableState(contactServiceState);
    }
    
    public boolean isContactSyncEnabled() {
        return isEnabledState(contactServiceState);
    }
        
    public boolean isContactSyncInErrorState() {
        return isErrorState(contactServiceState);
    }
    
    public boolean isCalendarSyncAvailable() {
        return isAvailableState(calendarServiceState);
    }
    
    public boolean isCalendarSyncEnabled() {
        return isEnabledState(calendarServiceState);
    }
        
    public boolean isCalendarSyncInErrorState() {
        return isErrorState(calendarServiceState);
    }
    
    public boolean isEmailSyncAvailable() {
        return isAvailableState(emailServiceState);
    }
    
    public boolean isEmailSyncEnabled() {
        return isEnabledState(emailServiceState);
    }
        
    public boolean isEmailSyncInErrorState() {
        return isErrorState(emailServiceState);
    }
    
    private static boolean isAvailableState(int serviceState) { 
         return serviceState != -1;
    }
    
    private static boolean isEnabledState(int serviceState) { 
         return serviceState == 1;
    }
    
    /**
     * The tests overlap. For example, 2 reads as available and in error but not enabled, 1 as
     * available and enabled but not in error, and -1 as none of the three.
     */
    private static boolean isErrorState(int serviceState) {
        return serviceState == 3 || serviceState == 2;
    }
}
