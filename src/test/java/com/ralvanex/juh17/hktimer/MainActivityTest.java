/*
 * Robolectric tests that launch MainActivity through the package's launcher intent, drive it by
 * clicking buttons and choosing items in list dialogs, then check the view texts and the sounds
 * its SoundPool was asked to play. launch() sets up the shared controller and activity before each
 * test. pick and assertDialog both read the most recently shown dialog. idle advances the main
 * looper's clock. beats builds on idle and played: it steps the clock in 100 ms ticks and reads
 * and clears the pool's play record after each tick. A test calls played() to discard earlier
 * sounds before counting new ones.
 */
package com.ralvanex.juh17.hktimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

// The app's package is instrumented so that its System.currentTimeMillis() follows Robolectric's clock.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ralvanex.juh17.hktimer")
public class MainActivityTest {
    /**
     * Kept so a test can drive the rest of the lifecycle, such as pause, stop and destroy, after
     * setup.
     */
    private ActivityController<? extends Activity> controller;
    private MainActivity activity;

    /** Starts the app as the launcher does: the package's MAIN/LAUNCHER entry. */
    @Before
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The activity class comes from the manifest's launcher component. The cast below throws
        // if that component is not MainActivity.
        Class<? extends Activity> launched = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(launched, intent).setup();
        activity = (MainActivity) controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Position is a zero-based index into the dialog's list. For example, index 8 in a list that
     * starts at 2초 selects 10초.
     */
    private void pick(int button, int position) {
        activity.findViewById(button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
    }

    /**
     * Each list has 120 entries. The seconds list runs one per second from 2 to 121, and the
     * minutes list runs in steps of 5 from 5 to 600, so index 5 is 30분.
     */
    private void assertDialog(String title, String first, String last) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        ListAdapter items = dialog.getListView().getAdapter();
        assertEquals(120, items.getCount());
        assertEquals(first, items.getItem(0));
        assertEquals(last, items.getItem(119));
    }

    /**
     * Runs every main-looper task that falls due within the given time, including delayed ones.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The sounds played since the last call: D done, i inhale, e exhale. */
    private String played() {
        // Reads the activity's soundManager field directly, so the test depends on that field
        // being package-visible.
        ShadowSoundPool pool = shadowOf(activity.soundManager);
        // Reports only whether each sound played since the last clear. It does not record counts
        // or order, so the letters always come out in D, i, e order.
        String sounds = (pool.wasResourcePlayed(R.raw.done2) ? "D" : "")
                + (pool.wasResourcePlayed(R.raw.a_sharp_louder) ? "i" : "")
                + (pool.wasResourcePlayed(R.raw.grave_louder) ? "e" : "");
        pool.clearPlayed();
        return sounds;
    }

    /** The sounds of each of the next beats, one a second; ticks come every 100 ms. */
    private String beats(int count) {
        StringBuilder sounds = new StringBuilder();
        // A tick where several sounds play counts as one beat. If no sound ever plays, the loop
        // never ends.
        while (count > 0) {
            idle(100);
            String beat = played();
            if (!beat.isEmpty()) {
                sounds.append(' ').append(beat);
                count--;
            }
        }
        return sounds.toString();
    }

    @Test
    public void opensOnTheMainScreen() {
        assertNotNull(activity.getSupportActionBar());
        // Before a session starts, both info fields are empty, so the string ends with "Start "
        // and nothing after it.
        assertEquals("호흡 시작 2초 최종 목표 3초 수련 시간 5분 높이기 시간 5분 Start ",
                text(R.id.intervalTimeList) + " " + text(R.id.selectedIntervalTime) + " "
                + text(R.id.destIntervalList) + " " + text(R.id.selectedDestInterval) + " "
                + text(R.id.MeditationTimeList) + " " + text(R.id.selectedMeditationTime) + " "
                + text(R.id.upIntervalTimeList) + " " + text(R.id.selectedUpIntervalTime) + " "
                + text(R.id.startButton) + " " + text(R.id.infoIntervalTime) + text(R.id.infoIntervalCount));
    }

    @Test
    public void picksTheStartingBreath() {
        pick(R.id.destIntervalList, 8);
        pick(R.id.intervalTimeList, 5);
        assertDialog("호흡 시작 초수를 선택하세요.", "2초", "121초");
        assertEquals("7초", text(R.id.selectedIntervalTime));
    }

    @Test
    public void picksTheTargetBreath() {
        pick(R.id.destIntervalList, 8);
        assertDialog("최종 목표 초수를 선택하세요.", "2초", "121초");
        assertEquals("10초", text(R.id.selectedDestInterval));
    }

    @Test
    public void picksTheSessionLength() {
        pick(R.id.MeditationTimeList, 5);
        assertDialog("수련 시간을 선택해주세요.", "5분", "600분");
        assertEquals("30분", text(R.id.selectedMeditationTime));
    }

    @Test
    public void picksTheRampTime() {
        pick(R.id.MeditationTimeList, 5);
        pick(R.id.upIntervalTimeList, 3);
        assertDialog("높이기 시간을 선택해주세요.", "5분", "600분");
        assertEquals("20분", text(R.id.selectedUpIntervalTime));
    }

    @Test
    public void picksOutOfOrderAreCorrected() {
        // Each out-of-range pick is clamped to the bound it crossed, not rejected.
        pick(R.id.intervalTimeList, 5);    // 7 s start past the 3 s target
        assertEquals("3초", text(R.id.selectedIntervalTime));
        pick(R.id.destIntervalList, 0);    // 2 s target below the 3 s start
        assertEquals("3초", text(R.id.selectedDestInterval));
        pick(R.id.upIntervalTimeList, 3);  // 20 min ramp past the 5 min session
        assertEquals("5분", text(R.id.selectedUpIntervalTime));
        pick(R.id.MeditationTimeList, 5);
        pick(R.id.upIntervalTimeList, 3);
        pick(R.id.MeditationTimeList, 1);  // 10 min session below the 20 min ramp
        assertEquals("20분", text(R.id.selectedMeditationTime));
    }

    @Test
    public void runsASessionThatRampsUpTheBreath() {
        pick(R.id.destIntervalList, 2);    // target 4 s
        pick(R.id.MeditationTimeList, 1);  // 10 min; the 5 min ramp makes a step every 150 s
        activity.findViewById(R.id.startButton).performClick();
        // Runs the tasks that are already due, so the session's first tick happens before the
        // texts are read.
        idle(0);
        assertEquals("Stop 호흡 2초 00 : 10 : 00",
                text(R.id.startButton) + " " + text(R.id.infoIntervalTime) + " " + text(R.id.infoIntervalCount));
        // The start plays D with an inhale. A 2 s breath then gives two inhale beats and two
        // exhale beats, one per second. After the fourth beat, 4 s have passed, so the countdown
        // shows 9:56.
        assertEquals("Di i e e i", played() + beats(4));
        assertEquals("00 : 09 : 56", text(R.id.infoIntervalCount));
        // About 4 s plus 146.5 s is roughly 150.5 s, which passes the first 150 s step, since
        // moving from 2 s to 4 s in one-second steps over 300 s takes 150 s per step.
        idle(146500);
        assertEquals("호흡 3초", text(R.id.infoIntervalTime));
        played();
        // One exhale beat finishes the 2 s breath. D and an inhale then mark the first 3 s breath,
        // which gives three inhale beats and three exhale beats.
        assertEquals(" e Di i i e e e", beats(7));
        // This passes the 300 s mark, where the second step reaches the 4 s target.
        idle(300000);
        assertEquals("호흡 4초", text(R.id.infoIntervalTime));
    }

    @Test
    public void stopsASession() {
        activity.findViewById(R.id.startButton).performClick();
        idle(2000);
        activity.findViewById(R.id.startButton).performClick();
        assertEquals("Start", text(R.id.startButton) + text(R.id.infoIntervalTime) + text(R.id.infoIntervalCount));
        // Clears any sound played before the stop, so the next check counts only what follows it.
        played();
        idle(10000);
        assertEquals("", played() + text(R.id.infoIntervalCount));
        activity.findViewById(R.id.startButton).performClick();
        idle(2000);
        // Destroying the activity mid-session must also stop its ticks.
        controller.pause().stop().destroy();   // closed with Back mid-session
        played();
        idle(10000);
        assertEquals("", played());
    }

    @Test
    public void endsTheSessionWhenTimeRunsOut() {
        activity.findViewById(R.id.startButton).performClick();
        // The default session lasts 5 minutes (300000 ms). Half a second short of that, the
        // session is still running.
        idle(299500);
        played();
        // Crossing 300 s ends the session, which plays the done sound once and resets the screen.
        idle(1000);
        assertEquals("D", played());
        assertEquals("Start", text(R.id.startButton) + text(R.id.infoIntervalTime) + text(R.id.infoIntervalCount));
        idle(5000);
        assertEquals("", played());
    }

    @Test
    public void breathNeverGrowsWithoutARamp() {
        pick(R.id.destIntervalList, 0);    // target 2 s, equal to the start
        activity.findViewById(R.id.startButton).performClick();
        idle(0);
        played();
        // Staying just under the 300 s end avoids the done sound. Since start equals target, no
        // step ever lengthens the breath.
        idle(299000);
        assertEquals("호흡 2초 ie", text(R.id.infoIntervalTime) + " " + played());
    }
}

