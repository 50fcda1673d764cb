package com.pelvitec.Z7.shared;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Names of the email features an account type may support ("supported_features.email"). */
public class EmailFeatures
{
    private static final Set<String> FEATURES = new HashSet<String>(Arrays.asList(
            "compose", "delete", "forward", "move", "mark-read", "mark-unread", "html", "favorite"));

    public static boolean containsFeature(String feature)
    {
        return FEATURES.contains(feature);
    }
}
