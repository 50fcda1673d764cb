package com.pelvitec.Z7.shared;

/** Names of the IM features an account type may support ("supported_features.im"). */
public class ImFeatures
{
    public static final String INVISIBLE_SIGN_IN = "invisible-sign-in";

    public static boolean containsFeature(String feature)
    {
        return INVISIBLE_SIGN_IN.equals(feature);
    }
}
