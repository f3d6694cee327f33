/*
 * Tests BranchSynchronizer's download rules against the BankServer. A feed fetched within the last
 * week is not fetched again, and a not-modified reply leaves the stored locations as they are. A
 * new feed keeps only the locations present in it, a malformed feed changes nothing, and a new
 * feed URL resets the store and downloads at once. The helper waits for the download thread after
 * each sync, and weekPasses moves the last download time back instead of waiting.
 */
package com.obbevio.mobileapp.fba.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bankserver.BankServer;

import com.obbevio.mobileapp.AppTestBase;

import host.AppHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Set;

import org.junit.Test;

public class BranchSynchronizerTest extends AppTestBase {

    private static final String FEED = "/rest/public/atm_branch/search";

    private static void sync() throws Exception {
        // Uses a fresh instance for each call, then waits until the download flag drops.
        new BranchSynchronizer().sync();
        AppHost.awaitBranchDownload();
    }

    private static void weekPasses() {
        SyncPreferences preferences = AppComponent.getInstance().getSyncPreferences();
        // Subtracts eight days in milliseconds, 691,200,000, so the last download looks more than
        // a week old. Only the in-memory field of the shared SyncPreferences changes.
        preferences.setLastDownload(preferences.getLastDownload() - Duration.ofDays(8).toMillis());
    }

    @Test
    public void downloadsAtMostWeeklyAndANotModifiedFeedLeavesTheStoreAlone() throws Exception {
        sync();
        sync();
        // The second sync, within the week, must not reach the server.
        assertEquals(1, requestsTo(FEED));

        // Deleting a location that the feed still holds shows below whether the third sync rewrote
        // the store.
        BranchLocationStore.getAll().get("branch::103").deleteFromRealm();
        weekPasses();
        sync();
        assertEquals(2, requestsTo(FEED));
        // The location is still missing after a download, so the reply was taken as not modified
        // and the store was left alone.
        assertFalse(BranchLocationStore.getAll().containsKey("branch::103"));
    }

    @Test
    public void locationsMissingFromTheFeedAreDeletedAndAMalformedFeedChangesNothing() throws Exception {
        Path data = Files.createTempDirectory("feed");
        Files.copy(Paths.get("stubs", "data", "atm_branch.json"), data.resolve("atm_branch.json"));
        BankServer changingFeed = new BankServer(data);
        try {
            AppHost.configure("baseUrl=" + changingFeed.getUrl());
            sync();
            Set<String> stored = BranchLocationStore.getAll().keySet();
            // The test treats this feed as malformed: its second result has an empty location and
            // a branch given as a bare string.
            Files.writeString(data.resolve("atm_branch.json"), "{\"results\": [{\"location\": {\"lat\": 45.4, \"lon\": -75.7},"
                    + " \"branches\": [{\"id\": \"104\"}]}, {\"location\": {}, \"branches\": [\"105\"]}]}");
            weekPasses();
            sync();
            assertEquals(stored, BranchLocationStore.getAll().keySet());
            // A valid feed with the single branch 103 should leave only branch::103 and delete the
            // rest.
            Files.writeString(data.resolve("atm_branch.json"),
                    "{\"results\": [{\"location\": {\"lat\": 45.4, \"lon\": -75.7}, \"branches\": [{\"id\": \"103\"}]}]}");
            weekPasses();
            sync();
        } finally {
            changingFeed.stop();
        }
        assertEquals(Set.of("branch::103"), BranchLocationStore.getAll().keySet());
    }

    @Test
    public void aNewFeedUrlResetsTheStoreAndDownloadsAtOnce() throws Exception {
        sync();
        BranchLocationStore.getAll().get("branch::103").deleteFromRealm();
        BankServer sameFeed = new BankServer(Paths.get("stubs", "data"));
        try {
            // Same data on a new URL, so a fresh download can only come from the changed feed URL.
            AppHost.configure("baseUrl=" + sameFeed.getUrl());
            sync();
            // Exactly one request shows the sync downloaded at once, although the first download
            // was recent.
            assertEquals(1, sameFeed.getRequests().size());
        } finally {
            sameFeed.stop();
        }
        // The stored ETag went with the reset, so the whole feed came again
        assertTrue(BranchLocationStore.getAll().containsKey("branch::103"));
    }
}
