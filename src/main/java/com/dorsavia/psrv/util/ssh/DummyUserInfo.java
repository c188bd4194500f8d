/*
 * JSch UserInfo that supplies no password or passphrase, declines every prompt for one, answers
 * yes to every yes/no question such as host key confirmations, and ignores messages.
 */
package com.dorsavia.psrv.util.ssh;

import com.jcraft.jsch.UserInfo;

public class DummyUserInfo implements UserInfo {
    @Override public String getPassphrase() { return null; }
    @Override public String getPassword() { return null; }
    @Override public boolean promptPassword(String message) { return false; }
    @Override public boolean promptPassphrase(String message) { return false; }
    @Override public boolean promptYesNo(String message) { return true; }
    @Override public void showMessage(String message) { }
}
