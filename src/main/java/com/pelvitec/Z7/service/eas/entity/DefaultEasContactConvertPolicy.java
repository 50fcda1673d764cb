/*
 * Permissive contact conversion policy that accepts every email address and supplies an empty
 * email type mapping.
 */
package com.pelvitec.Z7.service.eas.entity;

import java.util.Collections;
import java.util.List;

public class DefaultEasContactConvertPolicy implements IEasContactConvertPolicy {

    @Override
    public boolean validateEmailAddress(String emailAddress) {
        return true;
    }

    @Override
    public List<Integer> getEmailTypeMapping() {
        return Collections.emptyList();
    }

}
