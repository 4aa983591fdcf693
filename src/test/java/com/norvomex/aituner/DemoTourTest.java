/*
 * Runs the demo tour to its end twice, once on a first start and once from the options page's demo
 * button, and checks what it leaves behind. runTour polls the activity's private fields each frame
 * and acts only while the tour lets the user continue and a dialog is shown. It alternates a tap
 * on the slide with Back and sends touches to stage 8's list. The pages set records which views
 * were active while slides were up, and slidingEnabled reads the slider's private flag, which the
 * first test expects off during the tour and on after it.
 */
package com.norvomex.aituner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.norvomex.viewsslider.ViewsSlider;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The demo tour (MainActivity.nextDemoStage) run slide by slide as a user runs it: taps on the
 * slide, Back on the dialog, a touch-up on stage 8's list, and waits while the pages slide.
 */
public class DemoTourTest extends AppTestBase {

    /**
     * Filled by runTour at each advance; as a set it keeps each page once, however many slides
     * showed it.
     */
    private final Set<Object> pages = new HashSet<>();

    /** Advances the tour until it stops and returns how many stages ran (the stage counter). */
    private int runTour() {
        // One minute of real time for the whole tour; once it runs out, the assertion in the loop
        // fails and names the stage.
        long end = System.currentTimeMillis() + 60000;
        int advances = 0;
        while ((boolean) field(activity, "demo")) {
            assertTrue("demo tour stuck at stage " + field(activity, "currentDemoStage"), System.currentTimeMillis() < end);
            Dialog dialog = (Dialog) field(activity, "demoDialog");
            // Between slides only frames run, so each advance acts on a dialog that is shown and
            // accepts input.
            if (!(boolean) field(activity, "userCanContinue") || dialog == null) {
                idle(50);
                continue;
            }
            // The slide is the first child of the dialog's content view; the instruments list is
            // found in it only on stage 8's slide.
            View slide = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
            pages.add(ViewsSlider.getActiveView());
            View list = slide.findViewById(R.id.yourInstrumentsListView);
            if (list != null) {
                // the demo set loaded in stage 8
                assertEquals(4, ((DynamicListView) list).getCount());
                // stage 8's slide advances by a touch-up on its list, once
                list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
                assertEquals(9, (int) field(activity, "currentDemoStage"));
                // Two ups are sent, but the counter goes only from 9 to 10, so a repeated touch-up
                // does not advance the tour twice.
                list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
                list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
                assertEquals(10, (int) field(activity, "currentDemoStage"));
            } else if (advances % 2 == 0) {
                // advances starts at 0 and counts every advance, including the list one; even
                // counts tap the slide and odd counts press Back, so both ways of moving on are
                // used.
                slide.performClick();
            } else {
                dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
            advances++;
            idle(20);
        }
        // The counter after the tour stops; both tests below expect 31.
        return (int) field(activity, "currentDemoStage");
    }

    /**
     * Reads ViewsSlider's private static slideDrawView, then that view's private enabled flag.
     */
    private static boolean slidingEnabled() throws Exception {
        Field f = ViewsSlider.class.getDeclaredField("slideDrawView");
        f.setAccessible(true);
        return (boolean) field(f.get(null), "enabled");
    }

    private SavedInstruments saved() {
        return (SavedInstruments) field(activity, "savedInstrumentsIds");
    }

    @Test
    public void firstStartRunsAllStagesOnceAndLeavesTheUserDataAsBefore() throws Exception {
        startApp();
        assertTrue((boolean) field(activity, "demo"));
        assertFalse(slidingEnabled());

        // The pages seen must be exactly the main, tuner and options views.
        assertEquals(31, runTour());
        assertEquals(new HashSet<>(Arrays.asList(field(activity, "mainView"), field(activity, "tunerDrawView"),
                field(activity, "optionsView"))), pages);
        assertNull(field(activity, "demoDialog"));
        assertTrue(slidingEnabled());
        assertTrue(ViewsSlider.getActiveView() == field(activity, "mainView"));
        // the first start's empty list and default options are back
        assertEquals(0, saved().getAllSavedInstruments().size());
        assertEquals(0, ((DynamicListView) field(activity, "yourInstrumentsListView")).getCount());
        assertTrue(NoteAnalyzer.isDefaultAccidentalSharp());
        assertEquals(440f, NoteAnalyzer.getForkFrequency(), 0);

        // a second start finds user_instruments.xml and runs no tour
        controller.pause().stop().destroy();
        startApp();
        assertFalse((boolean) field(activity, "demo"));
        assertNull(field(activity, "demoDialog"));
        assertTrue(slidingEnabled());
    }

    @Test
    public void demoButtonGivesBackTheSavedSetupAndOptions() throws Exception {
        startAppAfterFirstRun();
        // Builds a setup that differs from the defaults: one saved instrument, the accidental
        // switch on (flats), the tuner mode switch on (Hz) and the fork one step up to 441 Hz; the
        // asserts after the tour expect all of it back.
        activity.onButtonInstrumentSaveClick(null);
        String[] tags = saved().getTagsArray();
        assertEquals(1, tags.length);
        int selected = saved().getSelected();
        TextView label = (TextView) field(activity, "instrumentTagTextView");
        String current = label.getText().toString();
        View options = (View) field(activity, "optionsView");
        ((CompoundButton) options.findViewById(R.id.switchAccidental)).setChecked(true);
        ((CompoundButton) options.findViewById(R.id.switchTunerMode)).setChecked(true);
        options.findViewById(R.id.imageButtonPitchforkUp).performClick();
        // At most 40 rounds of 50 ms for the slider to reach the options page, where the demo
        // button is.
        for (int i = 0; i < 40 && ViewsSlider.getActiveView() != options; i++) {
            // started again if it stopped short, as doTransitionToView does
            if (!ViewsSlider.isSliding())
                ViewsSlider.slideToView(options, 500);
            idle(50);
        }
        assertTrue(ViewsSlider.getActiveView() == options);

        options.findViewById(R.id.buttonDemo).performClick();
        assertTrue((boolean) field(activity, "demo"));
        assertEquals(31, runTour());

        // Every value read before the tour must match after it: tags, selection, label, list size,
        // accidental, meter mode, fork and both switches.
        assertArrayEquals(tags, saved().getTagsArray());
        assertEquals(selected, saved().getSelected());
        assertEquals(current, label.getText().toString());
        assertEquals(1, ((DynamicListView) field(activity, "yourInstrumentsListView")).getCount());
        assertFalse(NoteAnalyzer.isDefaultAccidentalSharp());
        assertEquals(FreqOMeter.DISPLAY_MODE_HZ, ((Tuner) field(activity, "tuner")).getDisplayFreqOMeterMode());
        assertEquals(441f, NoteAnalyzer.getForkFrequency(), 0);
        assertTrue(((CompoundButton) options.findViewById(R.id.switchAccidental)).isChecked());
        assertTrue(((CompoundButton) options.findViewById(R.id.switchTunerMode)).isChecked());
        assertTrue(slidingEnabled());
    }
}
