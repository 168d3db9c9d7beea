package com.caltefen.kernel;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound service that owns the one ContentManager the screens share; they reach it through
 * LocalBinder.
 */
public class MainService extends Service {

    public class LocalBinder extends Binder {
        public ContentManager getContentManager() {
            return m_manager;
        }
    }

    private final IBinder m_binder = new LocalBinder();
    private ContentManager m_manager;

    @Override
    public void onCreate() {
        super.onCreate();
        m_manager = new ContentManager(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return m_binder;
    }
}
