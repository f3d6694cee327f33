/*
 * The host's part of running the app under Robolectric, for the start (StartApp) and the tests:
 * Robolectric's JobScheduler keeps a JobIntentService's job but drops its work and never runs it,
 * so this shadow keeps the work and runPendingWork() hands it to the service, as a device does.
 * The other helpers point the app at the stand-in bank server and wait for the branch download's
 * thread.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import bankserver.BankServer;

import com.obbevio.mobileapp.fba.database.BranchSynchronizer;
import com.obbevio.plugins.commonplugin.AppConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class AppHost extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    private static final List<Map.Entry<JobInfo, JobWorkItem>> pendingWork = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        pendingWork.add(Map.entry(job, work));
        return super.enqueue(job, work);
    }

    /**
     * Runs each enqueued work item in a new instance of its service, then delivers what the work
     * posted to the main thread.
     */
    public static void runPendingWork() throws Exception {
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        while (!pendingWork.isEmpty()) {
            Map.Entry<JobInfo, JobWorkItem> work = pendingWork.remove(0);
            Class<? extends Service> serviceClass =
                    Class.forName(work.getKey().getService().getClassName()).asSubclass(Service.class);
            Service service = Robolectric.buildService(serviceClass).create().get();
            onHandleWork.invoke(service, work.getValue().getIntent());
            service.onDestroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Points the app's REST and web addresses at the server.
     */
    public static void pointAt(BankServer server) throws IOException {
        configure("baseUrl=" + server.getUrl() + "\nserverUrl=" + server.getUrl());
    }

    /**
     * Loads settings lines over those of the app's settings file.
     */
    public static void configure(String settings) throws IOException {
        AppConfig.getInstance().load(new ByteArrayInputStream(settings.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Waits up to 20 s for BranchSynchronizer's download thread.
     */
    public static void awaitBranchDownload() throws Exception {
        Field downloading = BranchSynchronizer.class.getDeclaredField("downloading");
        downloading.setAccessible(true);
        for (int i = 0; i < 1000 && downloading.getBoolean(null); i++) {
            Thread.sleep(20);
        }
    }
}
