/*
 * The bound service through which AccountManager reaches EBirdAccountAuthenticator; the manifest
 * declares it with the android.accounts.AccountAuthenticator action and res/xml/authenticator.xml.
 */
package edu.nornedor.birds.ebirdcore.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorService extends Service {

    private EBirdAccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new EBirdAccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
