/*
 * Robolectric tests of MainActivity's height-setting calculator and of the PIN check in front of
 * it. Each test launches the activity, types into its fields, clicks its buttons, and reads back
 * the result text, toasts and saved settings. Tests that need the screen unlocked call onOk(true)
 * directly. The refusal test instead starts a local HTTP process that answers false to every PIN,
 * and drives the real DialogPin through sendPin: it waits for the thread OK starts, then runs the
 * main looper so the answer reaches the activity. Settings saved by one launch are read by the
 * next launch in the same test.
 */
package au.com.evrino.fvb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity launch() {
        // setup() drives the activity through create, start, resume and visible, so saved settings
        // are already loaded into the views when it returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static EditText field(MainActivity activity, int id) {
        return activity.findViewById(id);
    }

    private static String result(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.result)).getText().toString();
    }

    private static void calculate(MainActivity activity) {
        activity.findViewById(R.id.calculate).performClick();
    }

    /** Focuses the field as a window does; Robolectric's activity reports only the focus set here. */
    private static void focus(MainActivity activity, EditText field) {
        field.requestFocus();
        shadowOf(activity).setCurrentFocus(field);
    }

    private static void pressDone(MainActivity activity) {
        EditText blade = field(activity, R.id.blade);
        focus(activity, blade);
        // This sends Done from the blade field, the same path a keyboard's Done key takes; the
        // tests use it as a second way to recalculate besides the calculate button.
        blade.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static SharedPreferences settings(MainActivity activity) {
        // This uses the same file name and private mode as the activity, so the test reads and
        // writes exactly what the activity persists.
        return activity.getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Unlocked as DialogPin does on acceptance, with the comment's example entered. */
    private static MainActivity unlockedWithExample() {
        MainActivity activity = launch();
        field(activity, R.id.blade).setText("2");
        // This calls the PinListener callback with true, which skips the network. The activity
        // computes at once: the next test expects 62.87 for diameter 215, distance 140, angle 12
        // and thickness 2 without a click.
        activity.onOk(true);
        return activity;
    }

    /**
     * Types the PIN into the shown dialog and presses OK; waits, bounded, for the thread that OK
     * started, which posts the answer before it ends, then idles the main looper to hand it on.
     */
    private static void sendPin(String pin) throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pin)).setText(pin);
        // A snapshot of the live threads is taken before the click, so that only threads started
        // by OK are joined below.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        dialog.findViewById(R.id.ok).performClick();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Daemon threads are skipped because a thread that may run forever would stall the
            // join for its full bound.
            if (before.contains(thread) || thread.isDaemon())
                continue;
            // The 15000 ms bound covers checkPin's 5000 ms connect timeout plus its 5000 ms read
            // timeout, so a thread that has not ended by then never posted an answer.
            thread.join(15000);
            assertFalse("no answer was handed on", thread.isAlive());
        }
        // The thread only posted listener.onOk to the main handler; idling the paused main looper
        // runs that runnable here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensWithStartValuesAndComputesNothingBeforeThePin() {
        MainActivity activity = launch();
        assertEquals("215.0", field(activity, R.id.diameter).getText().toString());
        assertEquals("140.0", field(activity, R.id.distance).getText().toString());
        assertEquals("12.0", field(activity, R.id.angle).getText().toString());
        assertEquals("", field(activity, R.id.blade).getText().toString());
        assertTrue(((RadioButton) activity.findViewById(R.id.tormek8)).isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.fvb_knives)).isChecked());
        assertFalse(field(activity, R.id.adhoc).isEnabled());
        assertEquals("", result(activity));

        field(activity, R.id.blade).setText("2");
        // While locked, Done with valid input still leaves the result blank.
        pressDone(activity);
        assertEquals("", result(activity));
    }

    @Test
    public void pinRefusedByTheServiceLeavesTheScreenLocked() throws Exception {
        MainActivity activity = launch();
        field(activity, R.id.blade).setText("2");
        // The port comes from the same pin_check_url setting that DialogPin connects to, so the
        // process listens exactly where the request goes.
        int port = new URL(activity.getString(R.string.pin_check_url)).getPort();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // This runs the single-file source with the JVM that runs the tests, with a path relative
        // to the working directory. Merging stderr into the log lets startup errors show up in the
        // readLine below.
        Process service = new ProcessBuilder(java, "stubs/PinCheckService.java", String.valueOf(port))
                .redirectErrorStream(true).start();
        BufferedReader log = new BufferedReader(new InputStreamReader(service.getInputStream()));
        try {
            // readLine blocks until the server prints after server.start(), so no request is sent
            // before the port is bound.
            assertTrue(log.readLine().contains("listening"));
            calculate(activity);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof DialogPin && dialog.isShowing());

            sendPin("1234");
            // The handler prints before it sends its response, and sendPin has already waited for
            // that response. ready() checks that the line is there without blocking forever when
            // no request arrived.
            assertTrue("the service got no PIN", log.ready());
            assertEquals("refused PIN '1234'", log.readLine());
            assertEquals("", result(activity));
            assertFalse(settings(activity).contains(MainActivity.APP_PREFERENCES_PIN));

            calculate(activity);
            // The second calculate shows the same DialogPin instance again, not a new one.
            assertSame(dialog, ShadowDialog.getLatestDialog());
            assertTrue(dialog.isShowing());
            // An empty PIN is still posted and refused, not caught before sending.
            sendPin("");
            assertTrue("the service got no PIN", log.ready());
            assertEquals("refused PIN ''", log.readLine());
            assertEquals("", result(activity));
        } finally {
            service.destroy();
            // Waiting for the process to end releases the port before a later test binds it.
            service.waitFor();
        }
    }

    @Test
    public void noAnswerFromTheServiceLeavesTheScreenLocked() throws Exception {
        MainActivity activity = launch();
        field(activity, R.id.blade).setText("2");
        calculate(activity);
        // No process is started on the port in this test, so checkPin is expected to fail and hand
        // on null, which must also keep the screen locked.
        sendPin("1234");
        assertEquals("", result(activity));
        assertFalse(settings(activity).contains(MainActivity.APP_PREFERENCES_PIN));
    }

    @Test
    public void computesTheHeightSettingForEachGrinderJigAndSwitch() {
        MainActivity activity = unlockedWithExample();
        assertEquals("62.87", result(activity));
        activity.findViewById(R.id.tormek7).performClick();
        assertEquals("66.66", result(activity));
        activity.findViewById(R.id.tormek4).performClick();
        assertEquals("100.43", result(activity));
        activity.findViewById(R.id.other_grinder).performClick();
        assertEquals("30.92", result(activity));

        field(activity, R.id.distance).setText("250");
        // Editing a field clears the result until the next recalculation.
        assertEquals("", result(activity));
        pressDone(activity);
        assertEquals("175.67", result(activity));
        activity.findViewById(R.id.fvb_cleavers).performClick();
        assertEquals("127.98", result(activity));
        ((Switch) activity.findViewById(R.id.switch1)).setChecked(true);
        assertEquals("124.25", result(activity));
    }

    @Test
    public void angleCorrectionFollowsThicknessAndAngle() {
        MainActivity activity = unlockedWithExample();
        field(activity, R.id.blade).setText("1");
        calculate(activity);
        assertEquals("64.45", result(activity));
        field(activity, R.id.blade).setText("3");
        calculate(activity);
        assertEquals("60.94", result(activity));

        activity.findViewById(R.id.tormek4).performClick();
        field(activity, R.id.blade).setText("1");
        calculate(activity);
        assertEquals("102.01", result(activity));
        field(activity, R.id.angle).setText("20");
        calculate(activity);
        assertEquals("116.78", result(activity));
    }

    @Test
    public void adHocEnablesItsFieldAndItsValueMovesTheResult() {
        MainActivity activity = unlockedWithExample();
        activity.findViewById(R.id.ad_hoc).performClick();
        assertTrue(field(activity, R.id.adhoc).isEnabled());
        assertEquals("90.42", result(activity));
        field(activity, R.id.adhoc).setText("12");
        calculate(activity);
        assertEquals("79.21", result(activity));

        activity.findViewById(R.id.fvb_knives).performClick();
        assertFalse(field(activity, R.id.adhoc).isEnabled());
        assertEquals("62.87", result(activity));
    }

    @Test
    public void inputChecksShowTheirMessageFocusTheirFieldAndLeaveTheResultBlank() {
        MainActivity activity = unlockedWithExample();
        // Each row gives a field's id name, the text to enter, and the toast expected. Note that
        // distance -5 counts as a missing value, not an out-of-limits one.
        String[][] cases = {
                {"diameter", "", "Missing value for Wheel Diameter"},
                {"diameter", "301", "Wheel Diameter outside of valid limits"},
                {"distance", "-5", "Missing value for the Jig Distance"},
                {"distance", "99", "Jig Projection outside of valid limits"},
                {"angle", "", "Missing value for Grinding Angle"},
                {"angle", "81", "Angle outside of valid limits"},
                {"blade", "", "Missing value for Thickness"},
                {"blade", "0.1", "Thickness outside of valid limits"},
                {"blade", "10.5", "Thickness outside of valid limits"},
        };
        for (String[] c : cases) {
            // The field is found by the resource id name in the row.
            EditText edited = field(activity, activity.getResources().getIdentifier(c[0], "id", activity.getPackageName()));
            String kept = edited.getText().toString();
            // A valid calculation first makes sure a result is showing, so the clearing step below
            // is observable.
            calculate(activity);
            assertFalse(result(activity).isEmpty());
            edited.setText(c[1]);
            assertEquals("", result(activity));
            calculate(activity);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            assertTrue(c[0], edited.hasFocus());
            assertEquals("", result(activity));
            // The valid text is restored so the next row starts from input that computes.
            edited.setText(kept);
        }

        // 100 passes each field's own check (diameter under 301, distance above the refused 99),
        // but the pair together is rejected.
        field(activity, R.id.diameter).setText("100");
        field(activity, R.id.distance).setText("100");
        calculate(activity);
        assertEquals("Knife Jig Distance or Wheel Diameter is invalid", ShadowToast.getTextOfLatestToast());
        assertEquals("", result(activity));
    }

    @Test
    public void remembersFieldsChoicesAndTheAcceptedPin() {
        MainActivity first = unlockedWithExample();
        field(first, R.id.diameter).setText("250");
        field(first, R.id.distance).setText("150");
        field(first, R.id.angle).setText("15");
        field(first, R.id.blade).setText("3");
        first.findViewById(R.id.tormek4).performClick();
        first.findViewById(R.id.ad_hoc).performClick();
        field(first, R.id.adhoc).setText("12");
        ((Switch) first.findViewById(R.id.switch1)).setChecked(true);

        MainActivity next = launch();
        assertEquals("250", field(next, R.id.diameter).getText().toString());
        assertEquals("150", field(next, R.id.distance).getText().toString());
        assertEquals("15", field(next, R.id.angle).getText().toString());
        assertEquals("3", field(next, R.id.blade).getText().toString());
        assertTrue(((RadioButton) next.findViewById(R.id.tormek4)).isChecked());
        assertTrue(((RadioButton) next.findViewById(R.id.ad_hoc)).isChecked());
        assertTrue(field(next, R.id.adhoc).isEnabled());
        assertEquals("12", field(next, R.id.adhoc).getText().toString());
        assertTrue(((Switch) next.findViewById(R.id.switch1)).isChecked());
        assertEquals("128.11", result(next));

        // With the accepted PIN remembered, calculate on a new launch shows no further dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        calculate(next);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals("128.11", result(next));

        // Choices saved by an earlier build, under ids that no button has now, leave the layout's.
        settings(next).edit().putInt(MainActivity.APP_PREFERENCES_TYPE, 0x7f0fffff)
                .putInt(MainActivity.APP_PREFERENCES_ADHOC_TYPE, 0x7f0fffff).commit();
        // The saved numbers are kept (250, 150, 15, 3, switch on), but with the layout's default
        // buttons the result becomes 95.72.
        MainActivity updated = launch();
        assertTrue(((RadioButton) updated.findViewById(R.id.tormek8)).isChecked());
        assertTrue(((RadioButton) updated.findViewById(R.id.fvb_knives)).isChecked());
        assertFalse(field(updated, R.id.adhoc).isEnabled());
        assertEquals("95.72", result(updated));
    }

    @Test
    public void touchOnAnyViewButATextFieldHidesTheKeyboard() {
        MainActivity activity = launch();
        EditText diameter = field(activity, R.id.diameter);
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        focus(activity, diameter);
        keyboard.showSoftInput(diameter, 0);

        // A touch on the focused text field leaves the keyboard shown; a touch on the result view
        // hides it.
        touch(diameter);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        touch(activity.findViewById(R.id.result));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // One ACTION_DOWN event at (1, 1) with no meta state is enough to trigger the hiding.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        view.dispatchTouchEvent(down);
        // recycle returns the event to MotionEvent's pool once dispatch is done.
        down.recycle();
    }
}
