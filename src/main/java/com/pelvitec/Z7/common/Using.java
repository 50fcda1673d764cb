package com.pelvitec.Z7.common;

/**
 * Callback that receives a single value.
 * @param <ME> The type of the value passed to {@link #use}.
 */
 public interface Using<ME> {
    /**
     * The contract for the only method a using-wrapper interface needs to expose
     * @param value The value to use.
     */
    public void use(ME value);
}
