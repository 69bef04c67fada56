package com.pelrivia.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelrivia.sdk.json.model.transmitter.Campaign;
import com.pelrivia.sdk.util.ApiConfig;
import com.pelrivia.sdk.util.SdkPreferences;
import com.pelrivia.stubs.StubServer;

import org.robolectric.RuntimeEnvironment;

import java.io.FileReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts the SDK in a test as a host app does, against the stand-in server of stubs/. The SDK's
 * singletons outlive a test's Application, so they are put back to their first state first.
 */
final class TestSdk {
    static final String APP_ID = StubServer.DEMO_APP_ID;
    static final String APP_SECRET = StubServer.DEMO_APP_SECRET;
    private static StubServer server;

    private TestSdk() {
    }

    static StubServer server() throws Exception {
        if (server == null) {
            server = StubServer.start(0);
        }
        return server;
    }

    /** Host app's part, then initSweepinConnectSdk; the server's data is reset too. */
    static Application init() throws Exception {
        return init(APP_SECRET);
    }

    static Application init(String appSecret) throws Exception {
        // Retrofit picks its callback thread by java.vm.name: on a device ("Dalvik") answers come
        // on the main thread, on a plain JVM on OkHttp's. Let it see a device, as the SDK expects.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform");
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        server().reset();
        ApiConfig.API_URL = server.url();
        ApiConfig.BASE_URL = server.url();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        Bundle metaData = new Bundle();
        metaData.putString(PelriviaUtils.META_APP_ID, APP_ID);
        metaData.putString(PelriviaUtils.META_APP_SECRET, appSecret);
        info.applicationInfo.metaData = metaData;
        resetWorkManager();
        WorkManager.initialize(app, new Configuration.Builder()
                .setExecutor(Runnable::run)
                .setDefaultProcessName(app.getPackageName()).build());
        for (Object singleton : new Object[]{ApiClient.getInstance(), SdkManager.getInstance(),
                CampaignNotifier.getInstance(), CampaignLogger.getInstance(), CampaignStore.getInstance(),
                GeofenceLocationTracker.getInstance(), PelriviaConfig.getInstance()}) {
            reset(singleton);
        }
        for (Field field : PelriviaConfig.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? false : null);
            }
        }
        PelriviaConfig.getInstance().initSweepinConnectSdk(app);
        return app;
    }

    /** Idles the main looper until the condition holds (network answers arrive on it). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Lets answers that should change nothing arrive. */
    static void settle() throws Exception {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** A campaign of the stub data file, as stored there. */
    static JsonObject json(int id) throws Exception {
        for (JsonElement e : JsonParser.parseReader(new FileReader("stubs/data/stub-data.json"))
                .getAsJsonObject().getAsJsonArray("campaigns")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError(id);
    }

    static Campaign campaign(int id) throws Exception {
        return new Gson().fromJson(json(id), Campaign.class);
    }

    /** "action campaign_id" of each log the server stored for this device's anonymous user. */
    static List<String> serverLogs() throws Exception {
        List<String> logs = new ArrayList<>();
        for (JsonObject log : server().logs(SdkPreferences.getAnonymousId(RuntimeEnvironment.getApplication()))) {
            logs.add(log.get("action").getAsString() + " " + log.get("campaign_id").getAsInt());
        }
        return logs;
    }

    private static void resetWorkManager() throws Exception {
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Copies a new instance's fields onto the singleton, keeping callbacks bound to the singleton. */
    private static void reset(Object singleton) throws Exception {
        Class<?> type = singleton.getClass();
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object fresh = constructor.newInstance();
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            Object value = field.get(fresh);
            if (value != null && value.getClass().getEnclosingClass() == type) {
                continue;
            }
            field.set(singleton, value);
        }
    }
}
