/*
 * Status codes passed to onSwitchAccount: 0 for switch, 1 for success, 2 for cancel and 3 for
 * error.
 */
package com.velmenex.sdk;

public interface SwitchAccountListener {

    int STATUS_SWITCH_ACCOUNT = 0;
    int STATUS_SWITCH_ACCOUNT_SUCCESS = 1;
    int STATUS_SWITCH_ACCOUNT_CANCEL = 2;
    int STATUS_SWITCH_ACCOUNT_ERROR = 3;

    void onSwitchAccount(int status);
}
