/*
 * Lets any code reach the app-wide object through get(), which casts the context's application
 * context to this class. That cast throws ClassCastException if another Application class is
 * running.
 */
package com.zentania.newsflash.common;

import android.app.Application;
import android.content.Context;

import com.zentania.newsflash.AppUtils;

/**
 * The manifest's application class. Creating it creates the AppUtils that SharedAppUtils.get()
 * returns, and runs the app's one-time setup.
 */
public class ApplicationContext extends Application {

    public static ApplicationContext get(Context context) {
        return (ApplicationContext) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity or receiver is created, so the screens
        // find SharedAppUtils.get() already set.
        new AppUtils().initApplication(this);
    }
}
