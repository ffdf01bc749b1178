// Stand-in for the game engine's plugin protocol (cocos2d-x plugin-x): the payment plugin's
// interface, with only the methods that IAPAibei overrides.
package org.cocos2dx.plugin;

import java.util.Hashtable;

public interface InterfaceIAP {
    public void configDeveloperInfo(Hashtable<String, String> cpInfo);

    public void setDebugMode(boolean debug);

    public String getSDKVersion();

    public String getPluginVersion();

    public void payForProduct(Hashtable<String, String> info);
}
