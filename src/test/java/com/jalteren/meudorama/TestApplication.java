package com.jalteren.meudorama;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

/**
 * The app's Application under Robolectric (robolectric.properties): Android creates the content providers the
 * manifest declares when the app starts (Picasso.get() needs PicassoProvider); Robolectric does not, so this does.
 */
public class TestApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (int i = 0; providers != null && i < providers.length; i++) {
                ContentProvider provider = (ContentProvider) Class.forName(providers[i].name)
                        .getDeclaredConstructor().newInstance();
                provider.attachInfo(this, providers[i]);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
