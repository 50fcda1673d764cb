/*
 * Holds one country's display name, three-letter code and dialing-code string as public, mutable
 * fields.
 */
package com.pelvitec.Z7.common.ping.shared;

public class CountryProps {

    public CountryProps(String name, String iso3, String countryCode) {
        mISO3 = iso3;
        mName = name;
        mCountryCode = countryCode;
    }

    public String mISO3;
    public String mName;
    public String mCountryCode;
}
