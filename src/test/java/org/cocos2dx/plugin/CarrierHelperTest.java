/*
 * Checks that CarrierHelper maps subscriber IDs to its carrier constants, and that it reads phone
 * identifiers through the Robolectric TelephonyManager shadow. Without the read-phone-state
 * permission it returns Unknown and empty strings.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class CarrierHelperTest {
    Context mContext = RuntimeEnvironment.getApplication();
    /**
     * The test runner makes a new instance per test, so values set on this shadow belong to one
     * test.
     */
    ShadowTelephonyManager mTelephony = shadowOf((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE));

    @Test
    public void subscriberIdPrefixesMapToCarriers() {
        // The test expects these IDs to map to the constants shown. An unmatched ID gives Unknown,
        // and so does null instead of throwing.
        assertEquals(CarrierHelper.ChinaMobile, CarrierHelper.fromSubscriberId("460071234567890"));
        assertEquals(CarrierHelper.ChinaUnicom, CarrierHelper.fromSubscriberId("460061234567890"));
        assertEquals(CarrierHelper.ChinaTelcom, CarrierHelper.fromSubscriberId("460111234567890"));
        assertEquals(CarrierHelper.Unknown, CarrierHelper.fromSubscriberId("310260000000000"));
        assertEquals(CarrierHelper.Unknown, CarrierHelper.fromSubscriberId(null));
    }

    @Test
    public void readsThroughTelephonyManager() {
        mTelephony.setSubscriberId("460031234567890");
        mTelephony.setLine1Number("13800000000");
        mTelephony.setSimSerialNumber("8986");
        mTelephony.setDeviceId("86000");
        // An ID starting 46003 is also expected to give ChinaTelcom.
        assertEquals(CarrierHelper.ChinaTelcom, CarrierHelper.getCarrier(mContext));
        assertEquals("13800000000", CarrierHelper.getPhoneNumber(mContext));
        assertEquals("460031234567890", CarrierHelper.getSubscriberId(mContext));
        assertEquals("8986", CarrierHelper.getSerialNumber(mContext));
        assertEquals("86000", CarrierHelper.getDeviceId(mContext));
    }

    @Test
    public void withoutThePermissionNothingIsRead() {
        mTelephony.setSubscriberId("460031234567890");
        mTelephony.setLine1Number("13800000000");
        mTelephony.setSimSerialNumber("8986");
        mTelephony.setDeviceId("86000");
        // With the permission denied, every getter is expected to give Unknown or "" even though
        // values were set.
        mTelephony.setReadPhoneStatePermission(false);
        assertEquals(CarrierHelper.Unknown, CarrierHelper.getCarrier(mContext));
        assertEquals("", CarrierHelper.getPhoneNumber(mContext));
        assertEquals("", CarrierHelper.getSubscriberId(mContext));
        assertEquals("", CarrierHelper.getSerialNumber(mContext));
        assertEquals("", CarrierHelper.getDeviceId(mContext));
    }
}
