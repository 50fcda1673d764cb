package com.pelvitec.Z7.service.eas.entity;

import java.util.List;

/**
 * The class contains helper methods with particular contact conversion policy applied.
 */
public interface IEasContactConvertPolicy {

    /**
     * Validates an email address during conversion of a Contact received from server
     */
    public boolean validateEmailAddress(String email);

    /**
     * Provides the Email type mapping used during conversion of a Contact received from server
     */
    public List<Integer> getEmailTypeMapping();
}
