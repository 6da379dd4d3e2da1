package zendesk.core;

import android.text.TextUtils;

import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

/**
 * Stand-in for the Zendesk SDK's push registration: it keeps the registered device identifier in
 * memory instead of sending it to the help desk.
 */
public class PushRegistrationProvider {
    private String mDeviceIdentifier;

    public void registerWithDeviceIdentifier(String identifier, ZendeskCallback<String> callback) {
        if (TextUtils.isEmpty(identifier)) {
            callback.onError(new ErrorResponse("Device identifier is empty", 400, null, true));
            return;
        }
        mDeviceIdentifier = identifier;
        callback.onSuccess(identifier);
    }

    public void unregisterDevice(ZendeskCallback<Void> callback) {
        if (mDeviceIdentifier == null) {
            callback.onError(new ErrorResponse("No device is registered", 404, null, true));
            return;
        }
        mDeviceIdentifier = null;
        callback.onSuccess(null);
    }
}
