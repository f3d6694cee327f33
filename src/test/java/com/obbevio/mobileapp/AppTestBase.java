/*
 * Base class for Robolectric tests. Before each test it resets the app's static singletons and
 * Realm's cache of open databases, clears the settings endpoints' ETags, starts a BankServer on
 * the stub data and points AppConfig at it. After each test the server stops. Subclasses get the
 * application context and can count the requests to a path.
 */
package com.obbevio.mobileapp;

import android.content.Context;

import bankserver.BankServer;

import com.obbevio.mobileapp.fba.database.AppComponent;
import com.obbevio.mobileapp.feature.common.realmdb.RealmDbType;
import com.obbevio.mobileapp.feature.common.realmdb.SyncEndpoint;
import com.obbevio.mobileapp.feature.common.realmdb.service.AppSettingsRealmSynchronizer;
import com.obbevio.mobileapp.support.OAuthManager;
import com.obbevio.mobileapp.support.SessionManager;

import host.AppHost;

import io.realm.Realm;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Each test gets a fresh app (Robolectric makes a new Application; the app's singletons and Realm
 * stores, which outlive it, are cleared) pointed at its own stand-in bank server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.class)
public abstract class AppTestBase {

    protected BankServer server;

    protected Context context;

    @Before
    public void startApp() throws Exception {
        // Nulling each singleton's instance field makes the next getInstance build a new one
        // against the new Application, and clearing Realm's databases map drops the cached Realm
        // state. This list has to name every singleton that holds app state.
        for (Class<?> singleton : new Class<?>[] {AppComponent.class, OAuthManager.class, SessionManager.class,
                AppSettingsRealmSynchronizer.class}) {
            staticField(singleton, "instance").set(null, null);
        }
        ((Map<?, ?>) staticField(Realm.class, "databases").get(null)).clear();
        // The endpoints live in an enum constant and keep their ETags across tests, so without
        // this a test would start with the ETag a previous test stored.
        for (SyncEndpoint endpoint : RealmDbType.PRELOADABLE_AppSettings_DB.getEndpoints()) {
            endpoint.setEtag(null);
        }
        context = RuntimeEnvironment.getApplication();
        server = new BankServer(Paths.get("stubs", "data"));
        AppHost.pointAt(server);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected long requestsTo(String path) {
        // Matches any request whose text contains path, so a path that is part of another path
        // counts both.
        return server.getRequests().stream().filter(request -> request.contains(path)).count();
    }

    private static Field staticField(Class<?> owner, String name) throws Exception {
        // getDeclaredField finds only fields declared by owner itself, not inherited ones.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
