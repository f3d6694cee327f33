/*
 * Starts the app with Robolectric as its host: starts the stand-in bank server (stubs/), points
 * AppConfig at it, launches MainActivity, does the host's part (AppHost) and prints what the app did.
 * Run from the project's root: mvn -B -q test -Dtest=StartApp (see README.md).
 */
package host;

import android.graphics.PorterDuffColorFilter;
import android.widget.ProgressBar;

import bankserver.BankServer;

import com.obbevio.mobileapp.MainActivity;
import com.obbevio.mobileapp.fba.database.AppComponent;
import com.obbevio.mobileapp.fba.database.BranchLocationStore;
import com.obbevio.mobileapp.fba.database.CreditUnion;
import com.obbevio.mobileapp.feature.common.settings.FeatureSettings;
import com.obbevio.mobileapp.support.OAuthManager;

import io.realm.Realm;

import java.nio.file.Paths;
import java.util.TreeSet;

import net.reddyk.mobileapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Runs as a JUnit test so that Robolectric builds the app's Application and resources; the AppHost
 * shadow records each JobScheduler enqueue so runPendingWork can find the queued work.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BankServer server = new BankServer(Paths.get("stubs", "data"));
        System.out.println("Stand-in bank server at " + server.getUrl());
        // AppConfig has to point at the server before the activity is built, since onCreate
        // already starts the syncs and the OAuth load.
        AppHost.pointAt(server);

        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        // setup() only queues the settings sync; runPendingWork runs it and then idles the main
        // looper, so the result receiver can tint the loading bar.
        AppHost.runPendingWork();
        // Returns when the download flag drops or after about 20 s, and does not fail on a
        // timeout.
        AppHost.awaitBranchDownload();
        OAuthManager oauth = OAuthManager.getInstance();
        // MainActivity loads the OAuth options on a thread of its own
        for (int i = 0; i < 100 && !server.getRequests().toString().contains("/properties?"); i++) {
            // Polls up to 100 times every 50 ms, about 5 s, for the properties request to reach
            // the server.
            Thread.sleep(50);
        }
        // The request arriving does not mean the reply has been handled, so an extra half second
        // lets the OAuth thread finish before its values are printed.
        Thread.sleep(500);

        Realm branches = AppComponent.getInstance().getRealmSession();
        CreditUnion creditUnion = branches.where(CreditUnion.class).findFirst();
        branches.close();
        System.out.println("Credit union stored: " + (creditUnion == null ? null : creditUnion.getInstId()));
        // The TreeSet sorts the ids, so the printed list comes out in the same order on every run.
        System.out.println("Branch locations stored: " + new TreeSet<>(BranchLocationStore.getAll().keySet()));
        System.out.println("Settings stored: brand colour " + FeatureSettings.getInstance().get("FBA.Brand.Colour.Primary"));
        System.out.println("OAuth options: OAuth " + oauth.isOAuthEnabled() + " (" + oauth.getOAuthDomain()
                + "), Okta " + oauth.isOktaEnabled() + " (" + oauth.getOktaDomain() + ")");
        ProgressBar spinner = app.get().findViewById(R.id.progressBar);
        // The cast expects the current frame of the indeterminate drawable to carry a
        // PorterDuffColorFilter, as the tests also expect.
        PorterDuffColorFilter filter = (PorterDuffColorFilter) spinner.getIndeterminateDrawable().getCurrent().getColorFilter();
        // A colour with full alpha gives eight digits, e.g. 0xFF1E5A9C prints as #FF1E5A9C.
        System.out.println("Loading bar colour: #" + Integer.toHexString(filter.getColor()).toUpperCase());
        System.out.println("Requests the server answered: " + server.getRequests());

        // Destroying the activity unregisters its connectivity receiver before the server goes
        // away.
        app.destroy();
        server.stop();
    }
}
