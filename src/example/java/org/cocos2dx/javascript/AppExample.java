/*
 * Drives the whole flow under Robolectric against local services on the account, order and payment
 * hosts, idling the main looper by hand so posted work runs at known points. Each SDK screen is
 * built from the intent that the screen before it started, is kept in mScreens, and is torn down
 * once login ends. Results reach the test only through the UserWrapper and IAPWrapper log tags,
 * which print reads and then clears.
 */
package org.cocos2dx.javascript;

import static com.velmenex.sdk.AccountSdkTest.click;
import static com.velmenex.sdk.AccountSdkTest.type;
import static com.velmenex.sdk.AccountSdkTest.waitFor;
import static com.velmenex.sdk.AccountSdkTest.waitForRequest;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.velmenex.duweisdk.R;
import com.velmenex.sdk.ShellActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.cocos2dx.plugin.IAPAibei;
import org.cocos2dx.plugin.UserDuwei;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import standin.AccountServer;
import standin.IAppPayOrderApi;
import standin.OrderServer;
import standin.StandInHost;

/**
 * Starts the app here and does the game engine's part: creates the user and payment plugins with
 * the launcher activity, logs a new player in through the SDK's screens, then pays twice, printing
 * what the plugins report to the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    /**
     * Every ShellActivity that open builds, in order, so all of them can be paused, stopped and
     * destroyed after login.
     */
    List<ActivityController<ShellActivity>> mScreens = new ArrayList<>();

    /**
     * Builds a ShellActivity from the next intent that from started, takes it through create,
     * start and resume, and waits on waitForRequest before returning it.
     */
    ShellActivity open(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        ActivityController<ShellActivity> screen = Robolectric.buildActivity(ShellActivity.class, intent).setup();
        mScreens.add(screen);
        waitForRequest();
        return screen.get();
    }

    /**
     * Blocks until the tag has at least one entry, prints every entry, then resets the log so a
     * later call for the same tag sees only newer messages.
     */
    void print(String what) {
        waitFor(() -> !ShadowLog.getLogsForTag(what).isEmpty());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(what)) {
            System.out.println(what + " received: " + item.msg);
        }
        ShadowLog.reset();
    }

    @Test
    public void run() throws Exception {
        OrderServer orderServer = new OrderServer();
        // The payment API is built with the order server's public key, so orderServer has to exist
        // before the host is set up.
        StandInHost host = new StandInHost().serve(AccountServer.HOST, new AccountServer())
                .serve(OrderServer.HOST, orderServer)
                .serve(IAppPayOrderApi.HOST, new IAppPayOrderApi(orderServer.getPublicKey())).start();
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        UserDuwei user = new UserDuwei(game);
        IAPAibei iap = new IAPAibei(game);
        // Runs any work posted to the main thread so far, before login starts.
        ShadowLooper.idleMainLooper();

        user.login();
        // Lets the work that login posted start the login screen, so open finds its intent.
        ShadowLooper.idleMainLooper();
        ShellActivity login = open(game);
        ((View) login.findViewById(R.id.dw_account_login_reg).getParent()).performClick();
        // The register screen is started by the login screen, so its intent is read from login,
        // not from game.
        ShellActivity register = open(login);
        type(register, R.id.dw_account_register_account, "player@mail.com");
        type(register, R.id.dw_account_register_password, "secret1");
        click(register, R.id.dw_account_register_complete);
        // Waits until the login screen finishes, which is what ends registration here.
        waitFor(() -> login.isFinishing());
        for (ActivityController<ShellActivity> screen : mScreens) {
            screen.pause().stop().destroy();
        }
        print("UserWrapper");

        Hashtable<String, String> transaction = new Hashtable<>();
        transaction.put("transid", "example-transaction");
        iap.payForProduct(transaction);
        print("IAPWrapper");

        Hashtable<String, String> gems = new Hashtable<>();
        gems.put("identifier", "5");
        gems.put("price", "6.0");
        gems.put("description", "Gems");
        gems.put("amount", "1");
        gems.put("userId", "player");
        gems.put("zoneId", "1");
        iap.purchase(gems);
        // The first print reset the log, so this second IAPWrapper read shows only what purchase
        // logged.
        print("IAPWrapper");
        host.stop();
    }
}
