package com.pelvitec.Z7.shared;

/** Autosync modes. **/
public enum AutosyncMode 
{
    
    /** Based on PUSH technology **/
    PUSH,
    
    /** Poll every time interval defined by TimeInterval between them. **/
    PULL, 
    
    /** Require manual user sync **/
    MANUAL;

}
