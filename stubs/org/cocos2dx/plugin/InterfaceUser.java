// Stand-in for the game engine's plugin protocol (cocos2d-x plugin-x): the user plugin's interface,
// with only the methods that UserDuwei overrides.
package org.cocos2dx.plugin;

import java.util.Hashtable;

public interface InterfaceUser {
    public void configDeveloperInfo(Hashtable<String, String> cpInfo);

    public void login();

    public void logout();

    public boolean isLogined();

    public String getSessionID();

    public void setDebugMode(boolean debug);

    public String getSDKVersion();

    public String getPluginVersion();

    public void exit();
}
