/*
 * Declares the one operation that refreshes a Realm database type through a given session and
 * result receiver.
 */
package com.obbevio.mobileapp.feature.common.realmdb.service;

import android.os.ResultReceiver;

import com.obbevio.mobileapp.feature.common.realmdb.RealmDbType;

import io.realm.Realm;

public interface RealmSynchronizer {
    void synchronize(RealmDbType realmDbType, Realm session, ResultReceiver resultReceiver);
}
