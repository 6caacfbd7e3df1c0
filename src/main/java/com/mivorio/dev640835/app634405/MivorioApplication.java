/*
 * Application subclass that sets up process-wide state at startup: it installs MultiDex, stores
 * the resources and application context in static fields, touches the AppManager and AppRegistry
 * singletons and initializes AdHelper.
 */
package com.mivorio.dev640835.app634405;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.a.a;

public class MivorioApplication extends AirBopApplication {
	private a refWatcher;

	private static Context appContext;

	private static Resources resources;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so classes in secondary dex files can load before
        // onCreate runs.
        android.support.multidex.MultiDex.install(this);
    }


    @Override
	public void onCreate() {
		super.onCreate();

		refWatcher = a.a;

		// Keep the application's resources and context for later use.
		resources=getResources();

		appContext=getApplicationContext();

		// Touch the singletons so they are created at startup.
		AppManager cp = AppManager.Holder.INSTANCE;
		AppManager bn = AppManager.Holder.INSTANCE;
        AppManager in = AppManager.Holder.INSTANCE;
        AppManager mps = AppManager.Holder.INSTANCE;

        AdHelper.initialize(this);
		AppRegistry registry = AppRegistry.Holder.INSTANCE;
		AppRegistry sameRegistry = AppRegistry.Holder.INSTANCE;
	}

}
