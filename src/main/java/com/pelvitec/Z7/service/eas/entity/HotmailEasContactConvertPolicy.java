/*
 * Supplies the contact conversion rules: email validation is deferred to SharedUtils, and the
 * email type mapping lists Android's home, work and other email types.
 */
package com.pelvitec.Z7.service.eas.entity;

import android.provider.ContactsContract;

import com.pelvitec.Z7.common.util.SharedUtils;

import java.util.ArrayList;
import java.util.List;

public class HotmailEasContactConvertPolicy
         implements IEasContactConvertPolicy {

    @Override
    public boolean validateEmailAddress(String email) {
        return SharedUtils.validateEmailAddress(email);
    }

    @Override
    public List<Integer> getEmailTypeMapping() {
        // Position in the list carries the mapping, so the order home, work, other matters. A new
        // list is returned on each call.
        ArrayList<Integer> mapping = new ArrayList<>();

        // Map *_HOME - > Personal
        mapping.add(ContactsContract.CommonDataKinds.Email.TYPE_HOME);
        // Map *_WORK -> Work
        mapping.add(ContactsContract.CommonDataKinds.Email.TYPE_WORK);
        // Map *_OTHER-> Other
        mapping.add(ContactsContract.CommonDataKinds.Email.TYPE_OTHER);

        return mapping;
    }
}
