package com.pelvitec.eas.protocol.provision;

import com.pelvitec.eas.protocol.EasConnectionInfo;
import com.pelvitec.eas.protocol.parser.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a Provision response into ProvisionData: the policy key, the PolicySet from the WBXML
 * EASProvisionDoc or from the 2.5 wap-provisioningdoc XML, and a remote wipe request.
 */
public class ProvisionParser extends Parser {

    private static final Pattern XML_PARM = Pattern.compile("<parm\\s+name=\"([^\"]*)\"\\s+value=\"([^\"]*)\"");

    private ProvisionData mProvisionData;
    private boolean mRemoteWipe;
    private boolean mFailed;
    private boolean mKeyReceived;

    public ProvisionData getProvisionData() {
        return mProvisionData;
    }

    /** Data to update, e.g. the policies being acknowledged. */
    public void setProvisionData(ProvisionData data) {
        mProvisionData = data;
    }

    /**
     * True when the response succeeded with a policy key or asks for remote wipe.
     */
    @Override
    public Boolean parse(InputStream in) throws IOException {
        setInput(in);
        if (mProvisionData == null) {
            mProvisionData = new ProvisionData();
        }
        if (nextTag(0) != 901) {
            throw new IOException("Not a Provision response");
        }
        while (nextTag(0) != 3) {
            switch (tag) {
                case 907: // Status
                    mFailed |= getValueInt() != 1;
                    break;
                case 908: // RemoteWipe
                    skipTag();
                    mRemoteWipe = true;
                    break;
                case 902: // Policies
                    parsePolicies();
                    break;
                default:
                    skipTag();
            }
        }
        if (mRemoteWipe) {
            PolicySet set = mProvisionData.getPolicySet();
            if (set == null) {
                mProvisionData.setPolicySet(new PolicySet(0, PolicySet.PASSWORD_MODE_NONE, 0, 0, true));
            } else {
                set.setRequireRemoteWipe(true);
            }
        }
        return mRemoteWipe || (!mFailed && mKeyReceived);
    }

    private void parsePolicies() throws IOException {
        while (nextTag(902) != 3) {
            if (tag != 903) {
                skipTag();
                continue;
            }
            String policyType = null;
            while (nextTag(903) != 3) {
                switch (tag) {
                    case 904: // PolicyType
                        policyType = getValue();
                        break;
                    case 905: // PolicyKey
                        mProvisionData.setPolicyKey(getValue());
                        mKeyReceived = true;
                        break;
                    case 907: // Status
                        mFailed |= getValueInt() != 1;
                        break;
                    case 906: // Data
                        if (EasConnectionInfo.EAS_2_POLICY_TYPE.equals(policyType)) {
                            parseXmlPolicy(getValue());
                        } else {
                            parseDataPolicy();
                        }
                        break;
                    default:
                        skipTag();
                }
            }
        }
    }

    private void parseDataPolicy() throws IOException {
        boolean passwordEnabled = false, alphanumeric = false;
        int length = 0, fails = 0, lockTime = 0;
        while (nextTag(906) != 3) {
            switch (tag) {
                case 909: // EASProvisionDoc: descend
                    break;
                case 910: // DevicePasswordEnabled
                    passwordEnabled = getValueInt() == 1;
                    break;
                case 911: // AlphanumericDevicePasswordRequired
                    alphanumeric = getValueInt() == 1;
                    break;
                case 916: // MinDevicePasswordLength
                    length = getValueInt();
                    break;
                case 917: // MaxInactivityTimeDeviceLock, seconds
                    lockTime = getValueInt();
                    break;
                case 918: // MaxDevicePasswordFailedAttempts
                    fails = getValueInt();
                    break;
                default:
                    skipTag();
            }
        }
        setPolicy(passwordEnabled, alphanumeric, length, fails, lockTime);
    }

    /** The 2.5 form: SecurityPolicy 4131 = 0 requires a password; LASSD registry values. */
    private void parseXmlPolicy(String xml) {
        boolean passwordEnabled = false, alphanumeric = false;
        int length = 0, fails = 0, lockTime = 0;
        Matcher m = XML_PARM.matcher(xml == null ? "" : xml);
        while (m.find()) {
            String name = m.group(1), value = m.group(2);
            try {
                if (name.equals("4131")) {
                    passwordEnabled = value.equals("0");
                } else if (name.equals("AEFrequencyValue")) {
                    lockTime = Integer.parseInt(value) * 60;
                } else if (name.equals("DeviceWipeThreshold")) {
                    fails = Integer.parseInt(value);
                } else if (name.equals("MinimumPasswordLength")) {
                    length = Integer.parseInt(value);
                } else if (name.equals("PasswordComplexity")) {
                    alphanumeric = value.equals("0");
                }
            } catch (NumberFormatException e) {
                // value left at its default
            }
        }
        setPolicy(passwordEnabled, alphanumeric, length, fails, lockTime);
    }

    private void setPolicy(boolean passwordEnabled, boolean alphanumeric, int length, int fails, int lockTime) {
        int mode = !passwordEnabled ? PolicySet.PASSWORD_MODE_NONE
                : alphanumeric ? PolicySet.PASSWORD_MODE_STRONG : PolicySet.PASSWORD_MODE_SIMPLE;
        mProvisionData.setPolicySet(new PolicySet(length, mode, fails, lockTime, mRemoteWipe));
    }
}
