/*
 * Contract through which an inactivity callback reports that its trigger time changed.
 */
package com.pelvitec.client.task.inactivity;

/*package*/ interface InactivityListener 
{

    public void onChangedTriggerTime(InactivityCallback ic);
}
