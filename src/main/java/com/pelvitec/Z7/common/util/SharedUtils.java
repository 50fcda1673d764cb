package com.pelvitec.Z7.common.util;

import android.text.TextUtils;
import android.util.Patterns;

public class SharedUtils {

    /** True for a single plain address such as "john.doe@example.com". */
    public static boolean validateEmailAddress(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }
}
