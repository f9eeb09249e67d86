package edu.nornedor.birds.ebirdcore;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.raizlabs.android.dbflow.config.FlowConfig;
import com.raizlabs.android.dbflow.config.FlowManager;

import edu.nornedor.birds.android.commons.ApplicationInformation;
import edu.nornedor.birds.ebirdcore.network.EBirdRequestQueue;

/**
 * This is responsible for setting up all required references within
 *  the ebird-core module.
 *
 */

public final class EBirdCore {

    /**
     * Initializes the entire collection of architectural components required.
     *  Initializes a new RequestQueue as a part.
     *
     * @param application the Application object for persistent state.
     *
     */
    public static void init(final Application application) {
        // Builds a default Volley queue on the application context, which does not hold a
        // reference to any activity.
        init(application, Volley.newRequestQueue(application.getApplicationContext()));
    }

    /**
     * Initializes the entire collection of architectural components required.
     *  Initializes with a specific RequestQueue.
     *
     * @param application the Application object for persistent state.
     * @param queue       the specific RequestQueue to use.
     *
     */
    public static void init(final Application application, final RequestQueue queue) {
        // Order matters: app info and the request queue come first, and FlowManager must be set up
        // before the database is opened.
        ApplicationInformation.getInstance(application.getApplicationContext());
        EBirdRequestQueue.initializeInstance(queue);
        FlowManager.init(new FlowConfig.Builder(application).build());
        EBirdDatabase.initializeDatabase();
    }

}
