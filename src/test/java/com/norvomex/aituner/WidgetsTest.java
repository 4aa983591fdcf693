package com.norvomex.aituner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The saved list's drag-to-reorder (DynamicListView) and the note picker's pickers (ValuePicker)
 * as MainActivity joins them.
 */
public class WidgetsTest extends AppTestBase {
    private NotePickerDialog notePicker;
    private AlertDialog dialog;
    private EditText frequency;

    @Test
    public void dragSecondSetupAboveFirstKeepsSelectionAndIsSaved() throws Exception {
        // two saved setups, the second selected; the file also means no demo
        FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("user_instruments.xml", 0);
        out.write(("<instruments selected=\"1\">"
                + "<savedInstrument tag=\"First\" instrument_id=\"1\" instrument_strings_count_id=\"1\" tuning_value=\"E2 A2 D3 G3 B3 E4\"/>"
                + "<savedInstrument tag=\"Second\" instrument_id=\"1\" instrument_strings_count_id=\"1\" tuning_value=\"D2 A2 D3 G3 B3 E4\"/>"
                + "</instruments>").getBytes());
        out.close();
        startApp();
        DynamicListView list = (DynamicListView) field(activity, "yourInstrumentsListView");
        // picked up and dropped in place: no reorder and no tap (apply/delete dialog)
        press(list, 1, 1, 1000);
        assertEquals("First", caption(list, 0));
        assertNull(field(activity, "chooseInstrumentFromListDialog"));
        press(list, 1, 0, 1000);
        assertEquals("Second", caption(list, 0));
        assertEquals("First", caption(list, 1));
        assertEquals(0, ((SavedInstrumentsItems) list.getAdapter()).getSelected());
        // a plain tap still reaches the item click listener
        press(list, 1, 1, 0);
        assertTrue(((AlertDialog) field(activity, "chooseInstrumentFromListDialog")).isShowing());

        controller.pause();
        SavedInstruments saved = SavedInstruments.createFromFile(activity, "user_instruments.xml");
        assertArrayEquals(new String[]{"Second", "First"}, saved.getTagsArray());
        assertEquals(0, saved.getSelected());
        controller.resume();
    }

    @Test
    public void pickersAndFieldRewriteEachOther() {
        openNotePicker();
        ValuePicker note = (ValuePicker) field(notePicker, "notePicker");
        ValuePicker octave = (ValuePicker) field(notePicker, "octavePicker");
        ValuePicker accidental = (ValuePicker) field(notePicker, "accidentalsPicker");
        // A/4/natural (440) turned one octave down and one accidental on
        turn(octave, AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
        turn(accidental, AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
        assertEquals("233.0819", frequency.getText().toString());

        frequency.setText("82.41");
        assertArrayEquals(new int[]{2, 2, 0}, new int[]{note.getValue(), octave.getValue(), accidental.getValue()});
    }

    @Test
    public void outOfRangeDisablesButtonsAndTuneUpSetsTarget() {
        openNotePicker();
        View tuneUp = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        View play = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        frequency.setText("1400");
        assertFalse(tuneUp.isEnabled() || play.isEnabled());
        frequency.setText("196");
        assertTrue(tuneUp.isEnabled() && play.isEnabled());
        frequency.setText("");
        assertFalse(tuneUp.isEnabled() || play.isEnabled());

        frequency.setText("196");
        long now = SystemClock.uptimeMillis();
        tuneUp.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        tuneUp.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        assertFalse(dialog.isShowing());
        Tuner tuner = (Tuner) field(activity, "tuner");
        waitFor(() -> tuner.getTargetFrequency() == 196f, 20000);
        assertEquals(196f, tuner.getTargetFrequency(), 0.001f);
    }

    /** Opens the tuner page (animations off, so its controls come up at once) and taps the manual mode button. */
    private void openNotePicker() {
        startAppAfterFirstRun();
        openTunerPage();
        tapModeButton(1);
        notePicker = (NotePickerDialog) field(activity, "notePickerDialog");
        dialog = (AlertDialog) field(notePicker, "notePickerDialog");
        // on screen: shown and laid out
        waitFor(() -> dialog.getWindow().getDecorView().isLaidOut(), 20000);
        assertTrue(dialog.isShowing());
        frequency = (EditText) field(notePicker, "frequencyEdit");
    }

    /** Turns the picker one step as a user's swipe (or accessibility scroll) does, then lets it settle. */
    private void turn(ValuePicker picker, int action) {
        int before = picker.getValue();
        picker.getAccessibilityNodeProvider().performAction(View.NO_ID, action, null);
        waitFor(() -> picker.getValue() != before, 20000);
    }

    /**
     * Touches the list's row from, holds it for holdMs, moves to row to and lifts, as the window
     * gets it. The list's tap and long-press timeouts run on the main looper's clock only.
     */
    private void press(DynamicListView list, int from, int to, long holdMs) {
        long down = SystemClock.uptimeMillis();
        touchRow(list, down, MotionEvent.ACTION_DOWN, from);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        touchRow(list, down, MotionEvent.ACTION_MOVE, to);
        touchRow(list, down, MotionEvent.ACTION_UP, to);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void touchRow(DynamicListView list, long downTime, int action, int row) {
        View rowView = list.getChildAt(row);
        int[] at = new int[2];
        list.getLocationInWindow(at);
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                at[0] + rowView.getLeft() + rowView.getWidth() / 2f, at[1] + rowView.getTop() + rowView.getHeight() / 2f, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    private static String caption(DynamicListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.rowCaption)).getText().toString();
    }
}
