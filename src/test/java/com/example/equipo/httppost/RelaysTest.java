/*
 * Drives the app through Robolectric against a Board HTTP server on localhost, created before each
 * test and stopped after it. Tests type into and click views as a user would: connect through
 * MainActivity, catch the intent it starts, build relaysActivity from that intent, then check both
 * the drawn screen and Board's public state and request log. The tasks do their network work on
 * real threads, so waitFor polls a condition while idling the main looper to run the replies
 * posted there.
 */
package com.example.equipo.httppost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.widget.TextView;

import board.Board;

import java.time.Duration;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The app used as a phone user uses it, against the stand-in board. */
@RunWith(RobolectricTestRunner.class)
public class RelaysTest {

    /**
     * ARGB colours the button filters are compared against: GREEN for an ON relay or active
     * refresh, GREY otherwise.
     */
    static final int GREEN = 0xFF99CC00, GREY = 0xFFD6D7D7;
    /**
     * NAMES, BUTTONS and TIMES are indexed 0..7 like Board's arrays, so index n of each view array
     * matches board.names[n], board.on[n] and board.times[n].
     */
    static final int[] NAMES = {R.id.relay1_name, R.id.relay2_name, R.id.relay3_name, R.id.relay4_name,
            R.id.relay5_name, R.id.relay6_name, R.id.relay7_name, R.id.relay8_name};
    static final int[] BUTTONS = {R.id.button_r1, R.id.button_r2, R.id.button_r3, R.id.button_r4,
            R.id.button_r5, R.id.button_r6, R.id.button_r7, R.id.button_r8};
    static final int[] TIMES = {R.id.time_r1, R.id.time_r2, R.id.time_r3, R.id.time_r4,
            R.id.time_r5, R.id.time_r6, R.id.time_r7, R.id.time_r8};

    Board board;

    @Before
    public void startBoard() throws Exception {
        // Port 0 lets the system choose a free port, which url() then reads back.
        board = new Board(0);
    }

    @After
    public void stopBoard() {
        board.stop();
    }

    /** The AsyncTasks work on real threads: idle the main looper until done holds, for 10 s at most. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of 10 ms bound the wait at about 10 s. Idling after each sleep runs any
        // onPostExecute the worker thread has posted.
        for (int n = 0; n < 1000 && !done.getAsBoolean(); n++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more, so a condition that became true in the last round still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The button's background is a ripple: its first layer holds the colour filter. */
    static void assertColour(int colour, Activity activity, int id) {
        LayerDrawable background = (LayerDrawable) activity.findViewById(id).getBackground();
        assertEquals(new PorterDuffColorFilter(colour, PorterDuff.Mode.MULTIPLY),
                background.getDrawable(0).getColorFilter());
    }

    /** Launches MainActivity, types the address and presses its button. */
    static MainActivity connect(String address) {
        // setup() creates, starts and resumes the activity, so its views exist before typing.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(main, R.id.site_url, address);
        main.findViewById(R.id.button_connect).performClick();
        return main;
    }

    /** The intent that MainActivity starts when given the running board's address. */
    Intent connectToBoard() throws InterruptedException {
        ShadowActivity main = shadowOf(connect(board.url()));
        // peek does not consume the intent, so the getNextStartedActivity call after it returns
        // the same one.
        waitFor(() -> main.peekNextStartedActivity() != null);
        return main.getNextStartedActivity();
    }

    /** relaysActivity as MainActivity opens it, on the page of the running board. */
    relaysActivity open() throws InterruptedException {
        // Robolectric records a started activity without launching it, so the test builds it from
        // the recorded intent.
        return Robolectric.buildActivity(relaysActivity.class, connectToBoard()).setup().get();
    }

    @Test
    public void connectOpensRelaysWithThePageAndTheAddress() throws Exception {
        Intent intent = connectToBoard();
        assertEquals(relaysActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(board.url(), intent.getStringExtra("SiteURL"));
        relaysActivity relays = Robolectric.buildActivity(relaysActivity.class, intent).setup().get();
        // The device label drawn from the passed page text matches the board, proving the page
        // went along as the "text" extra.
        assertEquals(board.device, text(relays, R.id.device));
    }

    @Test
    public void connectToNoBoardShowsAMessageAndStays() throws Exception {
        // With the server down the GET fails, doInBackground returns "" and only the message
        // changes.
        board.stop();
        MainActivity main = connect(board.url());
        waitFor(() -> !text(main, R.id.message).isEmpty());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void showsTheBoardAsItsPageGivesIt() throws Exception {
        // Relay 3 (index 2) is set apart from the defaults, so a wrong index-to-view mapping shows
        // up.
        board.device = "Garage";
        board.names[2] = "Pump";
        board.on[2] = true;
        board.times[2] = "30";
        board.mac = "AA:BB:CC:DD:EE:FF";
        relaysActivity relays = open();
        assertEquals("Garage", text(relays, R.id.device));
        for (int n = 0; n < 8; n++) {
            assertEquals(board.names[n], text(relays, NAMES[n]));
            assertEquals(board.on[n] ? "ON" : "OFF", text(relays, BUTTONS[n]));
            assertColour(board.on[n] ? GREEN : GREY, relays, BUTTONS[n]);
            assertEquals(board.times[n], text(relays, TIMES[n]));
        }
        assertEquals("AA:BB:CC:DD:EE:FF", text(relays, R.id.mac_pc));
        // board.refresh starts false, so the refresh button is drawn grey.
        assertColour(GREY, relays, R.id.button_refresh);
    }

    @Test
    public void relayButtonsSwitchTheirRelayOnAndOffWithTheTypedTime() throws Exception {
        relaysActivity relays = open();
        for (int n = 0; n < 8; n++) {
            int relay = n;
            // Each relay gets its own time, for example "13" for relay 4, so board.times[n] proves
            // which field was sent.
            type(relays, TIMES[n], "1" + n);
            relays.findViewById(BUTTONS[n]).performClick();
            // The board changes its state before it answers, so once the reply is drawn the
            // board's fields can be checked.
            waitFor(() -> text(relays, BUTTONS[relay]).equals("ON"));
            assertTrue(board.on[n]);
            assertEquals("1" + n, board.times[n]);
            assertColour(GREEN, relays, BUTTONS[n]);
            relays.findViewById(BUTTONS[n]).performClick();
            waitFor(() -> text(relays, BUTTONS[relay]).equals("OFF"));
            assertFalse(board.on[n]);
        }
    }

    @Test
    public void wolSendsTheTypedMac() throws Exception {
        relaysActivity relays = open();
        type(relays, R.id.mac_pc, "AA:BB:CC:DD:EE:FF");
        relays.findViewById(R.id.button_wol).performClick();
        // Board URL-decodes the MAC, so equality shows the colons survived encoding.
        waitFor(() -> board.mac.equals("AA:BB:CC:DD:EE:FF"));
    }

    @Test
    public void resetSwitchesAllRelaysOff() throws Exception {
        // Relays 1 and 7 start ON, and relay 7 is checked before reset to show the change.
        board.on[0] = board.on[6] = true;
        relaysActivity relays = open();
        assertEquals("ON", text(relays, R.id.button_r7));
        relays.findViewById(R.id.button_reset).performClick();
        // One reply redraws every button, so waiting on relay 1 is enough to check relay 7.
        waitFor(() -> text(relays, R.id.button_r1).equals("OFF"));
        assertEquals("OFF", text(relays, R.id.button_r7));
    }

    @Test
    public void refreshRedrawsEveryTwoSecondsUntilPressedAgain() throws Exception {
        relaysActivity relays = open();
        relays.findViewById(R.id.button_refresh).performClick();
        waitFor(() -> relays.refresh);
        assertColour(GREEN, relays, R.id.button_refresh);
        // The request log holds the connect GET at index 0 and the Refresh POST at index 1, so the
        // timer's GET is index 2.
        waitFor(() -> board.requests.size() == 3); // the timer's first tick GETs at once
        assertEquals("GET ", board.requests.get(2));
        board.names[0] = "Pump";
        // Moving the looper clock 2 s fires the timer's next tick, which fetches the renamed
        // relay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> text(relays, R.id.relay1_name).equals("Pump"));

        relays.findViewById(R.id.button_refresh).performClick();
        waitFor(() -> !relays.refresh);
        // A second Refresh POST toggles the board's flag back to false.
        assertFalse(board.refresh);
        assertColour(GREY, relays, R.id.button_refresh);
        int sent = board.requests.size();
        // Four seconds cover two periods, and the sleep lets any stray request reach the server
        // before the count is compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Thread.sleep(300);
        assertEquals(sent, board.requests.size());
    }

    @Test
    public void refreshPollsOnlyWhileTheScreenIsShown() throws Exception {
        ActivityController<relaysActivity> screen =
                Robolectric.buildActivity(relaysActivity.class, connectToBoard()).setup();
        relaysActivity relays = screen.get();
        relays.findViewById(R.id.button_refresh).performClick();
        waitFor(() -> relays.refresh);
        relays.findViewById(R.id.button_logout).performClick();
        screen.pause().stop(); // MainActivity covers it
        // The Logout POST body the activity sends, with the empty hidden field first.
        waitFor(() -> board.requests.contains("POST &Pcrly=&submit=Logout"));
        int sent = board.requests.size();
        // Stopped, the screen sends nothing more, even with its refresh left on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Thread.sleep(300);
        assertEquals(sent, board.requests.size());

        screen.restart().resume(); // back to it
        // Resuming the screen starts polling again.
        waitFor(() -> board.requests.size() > sent);
    }

    @Test
    public void logoutTellsTheBoardAndOpensMainActivity() throws Exception {
        relaysActivity relays = open();
        relays.findViewById(R.id.button_logout).performClick();
        // Read right after the click without waiting, so MainActivity starts before the board
        // answers.
        Intent next = shadowOf(relays).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        waitFor(() -> board.requests.contains("POST &Pcrly=&submit=Logout"));
    }

    @Test
    public void unreachableBoardLeavesTheScreenAsItWas() throws Exception {
        board.on[1] = true;
        relaysActivity relays = open();
        board.stop();
        relays.findViewById(R.id.button_r2).performClick();
        // Waits on the activity's w_exception field, set when its request fails, and the next idle
        // runs anything posted after it.
        waitFor(() -> relays.w_exception);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ON", text(relays, R.id.button_r2));
        assertEquals(board.names[1], text(relays, R.id.relay2_name));
        assertEquals("", text(relays, R.id.message));

        // a request that can't be queued
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            throw new RejectedExecutionException();
        });
        relays.findViewById(R.id.button_reset).performClick();
        assertEquals(" relays exeption! ", text(relays, R.id.message));
    }

    @Test
    public void aFailedRequestLeavesTheReplyBeforeItToBeDrawn() throws Exception {
        board.on[1] = true;
        relaysActivity relays = open();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // a request runs at its click, its reply waits
        // This reset reaches the live board, which switches every relay off, and its reply waits
        // on the looper.
        relays.findViewById(R.id.button_reset).performClick();
        board.stop();
        relays.findViewById(R.id.button_reset).performClick();
        // Draining both replies shows that the second, failed reset does not undo the drawing of
        // the first.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("OFF", text(relays, R.id.button_r2));
    }
}
