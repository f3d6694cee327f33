/*
 * Checks PermissionUtil's request codes and grant check, PlayServicesChecker's failure dialog, and
 * BackgroundTask's delivery of results and errors. All of these run against one Robolectric
 * activity per test instance. The nested Task records each callback as a string and counts down a
 * latch, so the test can wait until the callback has run on whichever looper the task was given.
 */
package com.obbevio.mobileapp.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.HandlerThread;
import android.os.Looper;

import com.obbevio.mobileapp.AppTestBase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class SupportTest extends AppTestBase {

    /**
     * Set up once per test instance, so every test gets a fresh activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void cameraAndPhoneStateAreRequestedWithTheirCodesAndOthersNotAtAll() {
        ShadowActivity shadow = shadowOf(activity);
        PermissionUtil.requestPermission(activity, new String[] {Manifest.permission.RECORD_AUDIO},
                Manifest.permission.RECORD_AUDIO);
        // RECORD_AUDIO gets no request at all, so nothing is recorded.
        assertNull(shadow.getLastRequestedPermission());

        PermissionUtil.requestPermission(activity, new String[] {Manifest.permission.CAMERA}, Manifest.permission.CAMERA);
        // CAMERA is requested with code 2, and READ_PHONE_STATE below with code 1.
        assertEquals(2, shadow.getLastRequestedPermission().requestCode);
        PermissionUtil.requestPermission(activity, new String[] {Manifest.permission.READ_PHONE_STATE},
                Manifest.permission.READ_PHONE_STATE);
        assertEquals(1, shadow.getLastRequestedPermission().requestCode);
    }

    @Test
    public void aPermissionIsGrantedOnlyOnceTheUserAllowsIt() {
        // Robolectric denies every permission until the test grants it through the shadow
        // application.
        assertFalse(PermissionUtil.isPermissionGranted(context, Manifest.permission.CAMERA));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(PermissionUtil.isPermissionGranted(context, Manifest.permission.CAMERA));
    }

    @Test
    public void withoutPlayServicesTheCheckFailsAndShowsTheErrorDialog() {
        // Robolectric's environment has no Play services, so the check returns false and shows the
        // error dialog.
        assertFalse(new PlayServicesChecker().checkPlayServices(activity));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private static class Task extends BackgroundTask<String, Void, String> {
        /**
         * Callbacks in the order they ran; the latch starts at 1, so await ends after the first
         * success or error.
         */
        final List<String> calls = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        Thread worker;

        Task(Looper looper) {
            super(looper);
        }

        @Override
        protected String doInBackground(String... params) {
            // The worker thread is kept so the test can check that it finishes.
            worker = Thread.currentThread();
            if (params[0] == null) {
                // A null input throws, and the test expects the message to reach onError.
                throw new IllegalArgumentException("no input");
            }
            return params[0].toUpperCase();
        }

        @Override
        protected void onPostExecute(String result) {
            // The suffix records which looper ran the callback.
            calls.add(result + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : " on other"));
            done.countDown();
        }

        @Override
        protected void onError(String error) {
            calls.add("error " + error);
            done.countDown();
        }

        /**
         * Waits up to 250 × 20 ms; callbacks posted to Robolectric's paused main looper run only
         * when the test thread idles it, so onMainLooper must be true for main-looper tasks.
         */
        List<String> await(boolean onMainLooper) throws InterruptedException {
            for (int i = 0; i < 250 && done.getCount() > 0; i++) {
                if (onMainLooper) {
                    shadowOf(Looper.getMainLooper()).idle();
                }
                done.await(20, TimeUnit.MILLISECONDS);
            }
            return calls;
        }
    }

    @Test
    public void aBackgroundTaskDeliversItsResultOrErrorOnTheCallbackLooper() throws Exception {
        // With a null looper the result still arrives on the main looper.
        Task task = new Task(null);
        task.execute("statement");
        assertEquals(List.of("STATEMENT on main"), task.await(true));
        // Waits up to 5 s for the worker, then checks it has ended.
        task.worker.join(5000);
        assertFalse(task.worker.isAlive());

        task = new Task(Looper.getMainLooper());
        task.execute((String) null);
        // The exception's message reaches onError after the "error" prefix the Task adds.
        assertEquals(List.of("error no input"), task.await(true));

        HandlerThread callbacks = new HandlerThread("callbacks");
        callbacks.start();
        task = new Task(callbacks.getLooper());
        // A second task is built on the main looper but never run; the result below still arrives
        // on the other thread, so each task keeps its own looper.
        new Task(Looper.getMainLooper());
        task.execute("balance");
        assertEquals(List.of("BALANCE on other"), task.await(false));
        // Stops the callback thread so it does not outlive the test.
        callbacks.quit();
    }
}
