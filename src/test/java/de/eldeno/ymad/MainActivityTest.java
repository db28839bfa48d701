/*
 * These Robolectric tests drive MainActivity through start, which decides whether the sound can be
 * prepared and optionally serves a JSON body from a local HttpServer. It points the ymad.url_data
 * system property at that server, runs AsyncTasks inline and idles the main looper, so all
 * start-up work has finished before any assertion. The helpers then read colours from the action
 * bar, the main view and the button, the snackbar text, and the next started intent. The server
 * field is the only state shared between start and the @After hook.
 */
package de.eldeno.ymad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set only when start is given JSON. A second start in the same test overwrites it, and then
     * only the last server would be stopped after the test.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /** Starts MainActivity; json == null leaves app.json unreachable. */
    private MainActivity start(String json, boolean playable) throws Exception {
        // MediaInfo(1000, 0) gives every data source a 1000 ms duration and no preparation delay,
        // so prepare succeeds. Without a provider, ShadowMediaPlayer throws for an unknown source,
        // which soundThatCannotBePreparedToastsAndNeverPlays relies on.
        if (playable) ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        String url = "http://127.0.0.1:1/app.json";
        if (json != null) {
            // Port 0 makes the system pick a free port, which is read back below to build the URL.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/app.json", exchange -> {
                // Every request gets the same body with status 200, whatever its query. The length
                // sent is the UTF-8 byte count, not the character count, so umlauts in the JSON
                // still match.
                byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
            url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.json?ref=app";
        }
        // Set before the activity is built, so anything read from it during setup sees this test's
        // URL.
        System.setProperty("ymad.url_data", url);
        // AsyncTask work then runs synchronously on the calling thread, so the app.json fetch
        // completes inside setup.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs main-thread work posted during setup, such as results delivered back from the
        // background task, so snackbars and toasts already exist.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The action bar colour is read from the private mBackground field by reflection. Every
     * background must be a ColorDrawable or the cast fails. The button colour is given as a hex
     * string and parsed, while screen is already a colour int.
     */
    private static void assertLook(MainActivity activity, int screen, String text, String button) {
        Object bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar_container);
        assertEquals(screen, ((ColorDrawable) ReflectionHelpers.getField(bar, "mBackground")).getColor());
        assertEquals(screen, ((ColorDrawable) activity.findViewById(R.id.mainView).getBackground()).getColor());
        Button mainBtn = activity.findViewById(R.id.mainBtn);
        assertEquals(text, mainBtn.getText().toString());
        assertEquals(Color.parseColor(button), ((ColorDrawable) mainBtn.getBackground()).getColor());
    }

    /**
     * When no snackbar was ever shown, the view is absent from the hierarchy and this gives null.
     */
    private static String snackbarText(MainActivity activity) {
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static void assertOpenedHomepage(MainActivity activity) {
        // getNextStartedActivity removes the intent it returns. If nothing was started it gives
        // null, and the next line fails with an exception.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://app-home.example/?ref=app", view.getDataString());
    }

    @Test
    public void startShowsRedScreenAndPreparesSound() throws Exception {
        MainActivity activity = start(null, true);
        assertEquals("www.homepage.example", activity.getSupportActionBar().getTitle());
        assertLook(activity, Color.RED, "I AM\nMAD :(", "#ff8282");
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(activity.player).getState());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(snackbarText(activity)); // app.json unreachable: nothing announced
    }

    @Test
    public void tapPlaysAndTurnsGreenForFourSeconds() throws Exception {
        MainActivity activity = start(null, true);
        Button mainBtn = activity.findViewById(R.id.mainBtn);
        mainBtn.performClick();
        assertTrue(activity.player.isPlaying());
        assertLook(activity, Color.GREEN, "BUT WHY?", "#abff82");
        // Advances the paused looper's clock by four seconds, running delayed work due by then,
        // including the return to red.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertLook(activity, Color.RED, "I AM\nMAD :(", "#ff8282");
        mainBtn.performClick();
        assertTrue(activity.player.isPlaying());
    }

    @Test
    public void silentRingerToastsAndTapsDuringFourSecondsAreIgnored() throws Exception {
        MainActivity activity = start(null, true);
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Button mainBtn = activity.findViewById(R.id.mainBtn);
        mainBtn.performClick();
        assertEquals("Der Ton ist aus :(", ShadowToast.getTextOfLatestToast());
        // At three seconds a tap must still be ignored, so the toast count stays at 1. One more
        // second reaches the four-second mark, and the next tap shows a second toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        mainBtn.performClick();
        assertEquals(1, ShadowToast.shownToastCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        mainBtn.performClick();
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void soundThatCannotBePreparedToastsAndNeverPlays() throws Exception {
        MainActivity activity = start(null, false);
        // The start-up toast carries the exception message of the failed prepare, so only its
        // prefix is checked.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Fehler beim Abspielen: Don't know what to do"));
        ((Button) activity.findViewById(R.id.mainBtn)).performClick();
        assertLook(activity, Color.RED, "I AM\nMAD :(", "#ff8282");
    }

    @Test
    public void shareMenuOffersHomepageLink() throws Exception {
        MainActivity activity = start(null, true);
        shadowOf(activity).clickMenuItem(R.id.menu_item_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Teilen mit", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("it's only gaem", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // Shared links carry ref=share, while the opened homepage carries ref=app.
        assertEquals("https://app-home.example/?ref=share", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void homepageMenuOpensHomepage() throws Exception {
        MainActivity activity = start(null, true);
        shadowOf(activity).clickMenuItem(R.id.menu_item_hp);
        assertOpenedHomepage(activity);
    }

    @Test
    public void newerVersionShowsDownloadSnackbar() throws Exception {
        MainActivity activity = start("{\"version\": 2}", true);
        // The expected text ends with a space, and the match is exact.
        assertEquals("Es ist eine neue Version 2 verfügbar ", snackbarText(activity));
        TextView action = activity.findViewById(android.support.design.R.id.snackbar_action);
        assertEquals("DOWNLOAD", action.getText().toString());
        action.performClick();
        assertOpenedHomepage(activity);
    }

    @Test
    public void messageOfTheDayShowsSnackbar() throws Exception {
        assertEquals("Hallo", snackbarText(start("{\"version\": 0, \"motd\": {\"msg\": \"Hallo\"}}", true)));
    }

    @Test
    public void versionZeroEmptyMessageOrNoJsonAnnounceNothing() throws Exception {
        assertNull(snackbarText(start("{\"version\": 0, \"motd\": {\"msg\": \"\"}}", true)));
        // Stopped here because the next start replaces the server field, and the @After hook stops
        // only the last one.
        server.stop(0);
        // A body that is not JSON must announce nothing rather than crash the start-up.
        assertNull(snackbarText(start("<html>kein JSON</html>", true)));
    }
}
