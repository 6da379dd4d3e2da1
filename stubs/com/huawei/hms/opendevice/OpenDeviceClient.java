package com.huawei.hms.opendevice;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.api.opendevice.OdidResult;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Stand-in for HMS Core's open-device client: getOdid answers on its own thread with the ODID,
 * which is made once per install and kept in the app's preferences.
 */
public class OpenDeviceClient {

    private final Context context;

    OpenDeviceClient(Context context) {
        this.context = context;
    }

    public Task<OdidResult> getOdid() {
        final FutureTask<OdidResult> future = new FutureTask<OdidResult>(new Callable<OdidResult>() {
            @Override
            public OdidResult call() {
                return new OdidResult(readOdid());
            }
        });
        new Thread(future).start();
        return new Task<OdidResult>() {
            @Override
            public boolean isComplete() {
                return future.isDone();
            }

            @Override
            public OdidResult getResult() {
                try {
                    return future.get();
                } catch (InterruptedException | ExecutionException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    /**
     * The ODID is a random UUID kept in this app's preferences, whereas HMS Core supplies it from
     * the device.
     */
    private String readOdid() {
        final SharedPreferences preferences =
                context.getSharedPreferences("hms_stand_in", Context.MODE_PRIVATE);
        synchronized (OpenDeviceClient.class) {
            String odid = preferences.getString("odid", null);
            if (odid == null) {
                odid = UUID.randomUUID().toString();
                preferences.edit().putString("odid", odid).commit();
            }
            return odid;
        }
    }
}
