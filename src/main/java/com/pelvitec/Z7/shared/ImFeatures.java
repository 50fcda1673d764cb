package com.pelvitec.Z7.shared;

/** Names of the IM features an account type may support ("supported_features.im"). */
public class ImFeatures
{
    public static boolean containsFeature(String feature)
    {
        return "invisible-sign-in".equals(feature);
    }
}
