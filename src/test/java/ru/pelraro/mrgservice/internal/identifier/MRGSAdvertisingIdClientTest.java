/*
 * Checks which advertising ID MRGSAdvertisingIdClient returns for each "billing" option given to
 * init. Huawei gives the HMS OAID, and when HMS Core is switched off it falls back to the ODID
 * with ad tracking not limited. "facebook-cloud" gives null, and init with null, empty or
 * billing-less options leaves that choice in place. "google" asks Play services, which fails here.
 * The tests rely on the Huawei stubs keeping their IDs in the app's preferences, so the test and
 * the client see the same values.
 */
package ru.pelraro.mrgservice.internal.identifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.opendevice.OpenDevice;
import com.huawei.hms.support.api.opendevice.OdidResult;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class MRGSAdvertisingIdClientTest {

    private Context context;

    @Before
    public void setUp() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        context = UnityPlayer.currentActivity;
    }

    @After
    public void tearDown() {
        // The HMS Core switch is static, so it is turned back on so that later tests are not
        // affected.
        com.huawei.hms.ads.identifier.AdvertisingIdClient.setHmsCoreAvailable(true);
    }

    /**
     * Builds the options bundle whose "billing" string init reads to choose the ID source.
     */
    private static Bundle billing(String type) {
        final Bundle options = new Bundle();
        options.putString("billing", type);
        return options;
    }

    @Test
    public void huaweiGivesOaidElseOdid() throws Exception {
        // The OAID is read straight from the HMS stub. The stub stores it in preferences, so this
        // is the value the client should return.
        final String oaid = com.huawei.hms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        MRGSAdvertisingIdClient.init(billing("huawei"));
        assertEquals(oaid, MRGSAdvertisingIdClient.getAdvertisingIdInfo(context).getId());

        com.huawei.hms.ads.identifier.AdvertisingIdClient.setHmsCoreAvailable(false);
        // init runs again after HMS Core is switched off, so the client's choice is remade under
        // the new condition.
        MRGSAdvertisingIdClient.init(billing("huawei"));
        final AdvertisingIdClient.Info info = MRGSAdvertisingIdClient.getAdvertisingIdInfo(context);
        final Task<OdidResult> odid = OpenDevice.getOpenDeviceClient(context).getOdid();
        // getOdid answers on its own thread, so the test polls until the task is complete before
        // reading the result.
        while (!odid.isComplete()) {
            Thread.sleep(10);
        }
        assertEquals(odid.getResult().getId(), info.getId());
        // This checks that the fallback really is the ODID and not a repeated OAID.
        assertNotEquals(oaid, info.getId());
        assertFalse(info.isLimitAdTrackingEnabled());
    }

    @Test
    public void facebookCloudGivesNullAndInvalidOptionsKeepIt() throws Exception {
        MRGSAdvertisingIdClient.init(billing("facebook-cloud"));
        final Bundle noBilling = new Bundle();
        noBilling.putString("store", "huawei");
        // Each of null, an empty bundle and a bundle lacking "billing" is passed to init; the null
        // result each time shows the earlier facebook-cloud choice is kept.
        for (Bundle options : new Bundle[]{null, new Bundle(), noBilling}) {
            MRGSAdvertisingIdClient.init(options);
            assertNull(MRGSAdvertisingIdClient.getAdvertisingIdInfo(context));
        }
    }

    @Test
    public void googleDefaultAsksPlayServices() throws Exception {
        MRGSAdvertisingIdClient.init(billing("google"));
        // Play services refuses calls from the main thread, so ask from another one, as apps do.
        final FutureTask<AdvertisingIdClient.Info> call = new FutureTask<AdvertisingIdClient.Info>(
                new Callable<AdvertisingIdClient.Info>() {
                    @Override
                    public AdvertisingIdClient.Info call() throws Exception {
                        return MRGSAdvertisingIdClient.getAdvertisingIdInfo(context);
                    }
                });
        // The call runs on a new thread, and FutureTask.get wraps any exception it throws in an
        // ExecutionException.
        new Thread(call).start();
        try {
            call.get();
            // This line is reached only if the call returned instead of throwing.
            fail("Play services is not on this machine");
        } catch (ExecutionException e) {
            // The cause is printed in the message so that an unexpected exception type is visible
            // when the check fails.
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof GooglePlayServicesNotAvailableException);
        }
    }
}
