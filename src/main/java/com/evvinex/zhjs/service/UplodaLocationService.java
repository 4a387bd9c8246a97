package com.evvinex.zhjs.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// Placeholder so that the app compiles; the worker attendance work writes the real service.
public class UplodaLocationService extends Service
{
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
