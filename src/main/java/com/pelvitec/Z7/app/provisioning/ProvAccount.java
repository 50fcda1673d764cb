/*
 * Plain mutable holder for an account's email address, hostname and username; each field starts
 * null and each setter replaces the value without any checks.
 */
package com.pelvitec.Z7.app.provisioning;

public class ProvAccount {
  private String mEmail;
  private String mHostname;
  private String mUsername;

  public void setHostname(String hostname) {
    mHostname = hostname;
  }

  public String getHostname() {
    return mHostname;
  }

  public void setUsername(String username) {
    mUsername = username;
  }

  public String getUsername() {
    return mUsername;
  }

  public String getEmailAddress() {
    return mEmail;
  }

  public void setEmailAddress(String email) {
    mEmail = email;
  }

}
