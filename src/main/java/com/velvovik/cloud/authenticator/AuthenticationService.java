/*
 * A bound service that hands the system account manager the binder of a CloudAuthenticator. The
 * authenticator is created once in onCreate and returned from every onBind. Each log line is
 * written only when verbose logging is enabled for its tag.
 */
package com.velvovik.cloud.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class AuthenticationService extends Service {
    private CloudAuthenticator authenticator;


    @Override
    public void onCreate() {
        if (Log.isLoggable("AuthenticationService", Log.VERBOSE)) {
            Log.v("AuthenticationService", "SampleSyncAdapter Authentication Service started.");
        }
        authenticator = new CloudAuthenticator(this);
    }


    @Override
    public void onDestroy() {
        if (Log.isLoggable("AuthenticationService", Log.VERBOSE)) {
            Log.v("AuthenticationService", "SampleSyncAdapter Authentication Service stopped.");
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        if (Log.isLoggable("AuthenticationService", Log.VERBOSE)) {
            Log.v(
                    "AuthenticationService",
                    "getBinder()...  returning the AccountAuthenticator binder for intent "
                            + intent);
        }
        // authenticator is already set here because onCreate runs before onBind.
        return authenticator.getIBinder();
    }
}
