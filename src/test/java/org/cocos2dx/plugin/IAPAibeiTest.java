/*
 * Tests the IAPAibei payment plugin against a local HTTP host that serves OrderServer and
 * IAppPayOrderApi. The plugin is built from AppActivity with its launcher meta-data edited.
 * Payment results are read back as messages logged under the tag "IAPWrapper", and IAppPay's
 * static setNextResult and getLastPayment set and observe what the payment library sees.
 */
package org.cocos2dx.plugin;

import static com.velmenex.sdk.AccountSdkTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.iapppay.sdk.main.IAppPay;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.cocos2dx.javascript.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import standin.IAppPayOrderApi;
import standin.OrderServer;
import standin.StandInHost;

@RunWith(RobolectricTestRunner.class)
public class IAPAibeiTest {
    StandInHost mHost;

    @Before
    public void setUp() throws Exception {
        OrderServer orderServer = new OrderServer();
        // IAppPayOrderApi is constructed with the OrderServer's public key.
        mHost = new StandInHost().serve(OrderServer.HOST, orderServer)
                .serve(IAppPayOrderApi.HOST, new IAppPayOrderApi(orderServer.getPublicKey())).start();
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    /** The plugin as the engine creates it, with the launcher's meta-data, less the order URL or plus a key. */
    static IAPAibei plugin(boolean orderUrl, String appKey) throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        PackageManager pm = activity.getPackageManager();
        ActivityInfo info = pm.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
        if (!orderUrl) {
            // The meta-data is edited in the shadow package manager before the plugin is
            // constructed, so the plugin reads the changed values.
            info.metaData.remove("AibeiOrderURL");
        }
        if (appKey != null) {
            info.metaData.putString("AibeiAppKey", appKey);
        }
        shadowOf(pm).addOrUpdateActivity(info);
        // the engine creates the plugin once a process: each plugin here stands for a new process
        Field inited = IAPAibei.class.getDeclaredField("mPlatformInited");
        inited.setAccessible(true);
        // mPlatformInited is a static field, so it is reset to false by reflection each time.
        // Otherwise a second plugin in the same test would see it already set.
        inited.set(null, false);
        IAPAibei plugin = new IAPAibei(activity);
        // Runs the main-thread work that the constructor posted.
        ShadowLooper.idleMainLooper();
        return plugin;
    }

    static List<String> payResults() {
        // Logs are not cleared within a test, so results build up in order across every plugin and
        // purchase made in that test.
        return ShadowLog.getLogsForTag("IAPWrapper").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    static String awaitPayResult(int count) {
        waitFor(() -> payResults().size() == count);
        // Waits until exactly count results have been logged and returns the newest one.
        return payResults().get(count - 1);
    }

    static Hashtable<String, String> payment(String... pairs) {
        Hashtable<String, String> payment = new Hashtable<>();
        // Arguments alternate key and value. An odd count makes the last key index past the array
        // end.
        for (int i = 0; i < pairs.length; i += 2) {
            payment.put(pairs[i], pairs[i + 1]);
        }
        return payment;
    }

    /**
     * The identifier "5" is what later appears as "waresid":5 in the signed transdata.
     */
    static Hashtable<String, String> gems() {
        return payment("identifier", "5", "price", "6.0", "description", "Gems", "amount", "1",
                "userId", "u1", "zoneId", "z1");
    }

    @Test
    public void payForProductWithATransId() throws Exception {
        IAPAibei plugin = plugin(true, null);
        plugin.payForProduct(payment("transid", "T1"));
        // With no result set, a payment logs "1 unpaid". The payment library received the given
        // transid together with the plugin's appid.
        assertEquals("1 unpaid", awaitPayResult(1));
        assertEquals("transid=T1&appid=3000000001", IAppPay.getLastPayment());
        IAppPay.setNextResult(IAppPay.PAY_SUCCESS);
        plugin.payForProduct(payment("transid", "T2"));
        // PAY_SUCCESS logs "0 paid", and PAY_CANCEL logs "2 unpaid".
        assertEquals("0 paid", awaitPayResult(2));
        IAppPay.setNextResult(IAppPay.PAY_CANCEL);
        plugin.payForProduct(payment("transid", "T3"));
        assertEquals("2 unpaid", awaitPayResult(3));
    }

    @Test
    public void purchaseThroughTheOrderServerAndThePayToken() throws Exception {
        IAPAibei plugin = plugin(true, null);
        assertTrue(plugin.purchase(gems()));
        assertEquals("1 unpaid", awaitPayResult(1));
        // The transid comes from the order server and is 32 lowercase hex characters.
        assertTrue(IAppPay.getLastPayment().matches("transid=[0-9a-f]{32}&appid=3000000001"));

        String last = IAppPay.getLastPayment();
        mHost.stop();
        assertTrue(plugin.purchase(gems()));
        // With the host stopped, the order request fails. The result is "1 " with an empty
        // message, and no new payment reaches IAppPay.
        assertEquals("1 ", awaitPayResult(2));
        assertEquals(last, IAppPay.getLastPayment());
        // Restarted so tearDown's stop acts on a running host.
        mHost.start();
    }

    @Test
    public void purchaseSignedWithTheAppKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        String appKey = Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.NO_WRAP);
        for (boolean orderUrl : new boolean[] { false, true }) {
            IAPAibei plugin = plugin(orderUrl, appKey);
            assertTrue(plugin.purchase(gems()));
            // Logs build up across both loop rounds, so the second round waits for the second
            // result.
            awaitPayResult(orderUrl ? 2 : 1);
            Map<String, String> sent = StandInHost.parse(IAppPay.getLastPayment());
            assertEquals("RSA", sent.get("signtype"));
            assertTrue(sent.get("transdata").contains("\"waresid\":5"));
            Signature signature = Signature.getInstance("MD5withRSA");
            signature.initVerify(keys.getPublic());
            signature.update(sent.get("transdata").getBytes(StandardCharsets.UTF_8));
            // transdata must verify under MD5withRSA with the public half of the key given as
            // AibeiAppKey, in both rounds.
            assertTrue(signature.verify(Base64.decode(sent.get("sign"), Base64.DEFAULT)));
        }
    }

    @Test
    public void purchaseNeedsAnIdentifierAndAPrice() throws Exception {
        IAPAibei plugin = plugin(false, null);
        String last = IAppPay.getLastPayment();
        Hashtable<String, String> noId = gems();
        noId.remove("identifier");
        Hashtable<String, String> noPrice = gems();
        noPrice.remove("price");
        // A missing identifier or price makes purchase return false. Nothing reaches IAppPay and
        // nothing is logged, even after idling.
        assertFalse(plugin.purchase(noId));
        assertFalse(plugin.purchase(noPrice));
        ShadowLooper.idleMainLooper();
        assertEquals(last, IAppPay.getLastPayment());
        assertTrue(payResults().isEmpty());
    }
}
