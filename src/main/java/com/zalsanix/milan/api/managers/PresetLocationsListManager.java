/*
 * Singleton whose getInstance ignores both arguments and keeps no state; getHasList and
 * isLoadingLocations always answer false, so callers polling them never see a list or a load in
 * progress.
 */
package com.zalsanix.milan.api.managers;

import android.app.Application;

import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;

/**
 * Preset locations the user could choose from at startup. The API has no endpoint for them and no
 * loader fetches them, so no list is ever held and no load ever runs: StartupScreenActivity always
 * goes on to its fixed-location and location-choice checks.
 */
public class PresetLocationsListManager {

    private static PresetLocationsListManager instance = null;

    /**
     * Unlike the other managers it has no destroyInstance, so the first instance stays for the
     * life of the process.
     */
    public static synchronized PresetLocationsListManager getInstance(Application app, MilanTaskRunnerManager.LoadingDataListener listener) {
        if (instance == null) {
            instance = new PresetLocationsListManager();
        }
        return instance;
    }

    public boolean getHasList() {
        return false;
    }

    public boolean isLoadingLocations() {
        return false;
    }
}
