/*
 * Drives the main page's instrument jobs through their dialogs and checks what the labels, the
 * tuner's string frequencies and the saved list show afterwards; the last two tests check
 * Instruments and SavedInstrument matching directly on the bundled data. Each app test begins with
 * start, which writes a saved list to user_instruments.xml so no demo tour runs. The helpers press
 * buttons by caption, idle the main looper so that clicks and the dialogs they open take effect,
 * answer the latest AlertDialog, and read private fields such as the labels, the tuner's
 * stringsTuning and savedInstrumentsIds by reflection.
 */
package com.norvomex.aituner;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Instrument jobs on the main page: the instrument, strings and tuning dialogs, saving, the saved
 * list and renaming; then the rules they rest on.
 */
public class InstrumentsTest extends AppTestBase {

    /** Starts the app with this saved list already on file, so the first-run demo stays away. */
    private void start(SavedInstrument... entries) {
        SavedInstruments s = new SavedInstruments();
        // Entries are added from the last back to the first, so rows come out in the order passed:
        // savedListAppliesAndDeletesAnEntry taps row 1 and gets the second entry, Uke.
        for (int i = entries.length - 1; i >= 0; i--)
            s.addInstrument(entries[i].getTag(), entries[i].getInstrumentId(), entries[i].getStringsCountId(), entries[i].getTuningValue(), false);
        // Written under the file name whose presence keeps the demo tour from starting.
        s.saveToFile(RuntimeEnvironment.getApplication(), "user_instruments.xml");
        startApp();
    }

    /** Presses the main page's button with this caption and returns the dialog it opened. */
    private AlertDialog press(String caption) {
        ArrayList<View> found = new ArrayList<>();
        ((View) field(activity, "mainView")).findViewsWithText(found, caption, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText also finds views whose text only contains the caption, in any case, so
        // the exact match picks the one button among them.
        for (View v : found)
            if (v instanceof Button && ((Button) v).getText().toString().equals(caption)) {
                v.performClick();
                // Runs the posted work so that the dialog the click opens exists before
                // getLatestDialog is read.
                shadowOf(Looper.getMainLooper()).idle();
                return (AlertDialog) ShadowAlertDialog.getLatestDialog();
            }
        throw new AssertionError("no button " + caption);
    }

    private void answer(AlertDialog d, int button) {
        assertTrue(d.isShowing());
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog must be open before the click and closed after it.
        assertFalse(d.isShowing());
    }

    /** Taps a group, then (unless child is -1) one of its children, in an open two-level dialog. */
    private void tap(AlertDialog d, int group, int child) {
        ExpandableListView list = d.findViewById(R.id.expandableListView);
        // performItemClick takes a flat position, so group and child are packed and converted; the
        // child's flat position is worked out only after the group tap.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
        if (child >= 0)
            list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
    }

    private void chooseTuning(int n) {
        AlertDialog d = press(activity.getString(R.string.tuning));
        // Row n of the tuning list, then OK; on the six-string guitar, row 1 gives D2 A2 D3 G3 B3
        // E4.
        d.getListView().performItemClick(null, n, n);
        answer(d, DialogInterface.BUTTON_POSITIVE);
    }

    private String text(String view) {
        return ((TextView) field(activity, view)).getText().toString();
    }

    private float[] tunerStrings() {
        // Index 0 holds the first note of the info text: 82.41 Hz for E2, 73.42 for D2 and 146.83
        // for D3.
        return (float[]) field(field(activity, "tuner"), "stringsTuning");
    }

    private SavedInstruments saved() {
        return (SavedInstruments) field(activity, "savedInstrumentsIds");
    }

    private ListView savedList() {
        return (ListView) field(activity, "yourInstrumentsListView");
    }

    /** Taps a row of the saved list, answers the dialog it opens with this button. */
    private void tapSaved(int row, int button) {
        // The row's position also serves as its id.
        savedList().performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
        answer((AlertDialog) ShadowAlertDialog.getLatestDialog(), button);
    }

    @Test
    public void startsWithSixStringGuitarAndAppliesChosenInstrument() {
        start();
        assertEquals("Guitar", text("instrumentTagTextView"));
        assertEquals("E2 A2 D3 G3 B3 E4", text("instrumentInfoTextView"));
        assertEquals(82.41f, tunerStrings()[0], 0.01f);

        AlertDialog d = press(activity.getString(R.string.instrument));
        // Group 1, child 1 of the instrument dialog is the baritone ukulele, as the labels below
        // show.
        tap(d, 1, 1);
        answer(d, DialogInterface.BUTTON_POSITIVE);

        assertEquals("Baritone ukulele", text("instrumentTagTextView"));
        assertEquals("D3 G3 B3 E4", text("instrumentInfoTextView"));
        assertEquals(4, tunerStrings().length);
        // 146.83 Hz is D3, the first of the ukulele's four notes.
        assertEquals(146.83f, tunerStrings()[0], 0.01f);
    }

    @Test
    public void choosingTwelveStringsGivesTheTunerDoubledCourses() {
        start();
        AlertDialog d = press(activity.getString(R.string.strings));
        // Group 2 of the strings dialog with no child tap; the info text below shows twelve
        // strings in doubled pairs.
        tap(d, 2, -1);
        answer(d, DialogInterface.BUTTON_POSITIVE);

        assertEquals("Guitar", text("instrumentTagTextView"));
        assertEquals("E3 E2 A3 A2 D4 D3 G4 G3 B3 B3 E4 E4", text("instrumentInfoTextView"));
        Tuner tuner = (Tuner) field(activity, "tuner");
        // The panel is built outside the tuner page only to read how it groups the strings: with
        // twelve frequencies it keeps 12 strings and sets adjacentStrings to 1.
        StringsPanel panel = new StringsPanel(tuner, 100, 100, tunerStrings(), (int[]) field(tuner, "fieryColors"), 0.2f, 0.55f, 100, 300, true);
        assertEquals(12, panel.getStrings().length);
        assertEquals(1, field(panel, "adjacentStrings"));   // DUAL_STRINGS
    }

    @Test
    public void choosingATuningRetunesTheStrings() {
        start();
        chooseTuning(1);
        assertEquals("D2 A2 D3 G3 B3 E4", text("instrumentInfoTextView"));
        assertEquals(73.42f, tunerStrings()[0], 0.01f);
    }

    @Test
    public void saveAddsTheSetupToTheListUnderItsName() {
        start();
        press("Save");

        assertArrayEquals(new String[]{"Guitar"}, saved().getTagsArray());
        assertEquals("E2 A2 D3 G3 B3 E4", saved().getSelectedSavedInstrument().getTuningValue());
        assertEquals(1, savedList().getAdapter().getCount());
    }

    @Test
    public void savingUnderATakenNameAsksAndYesOverwrites() {
        // Saved under Guitar, the same name as the default setup, so Save meets a taken name and
        // asks first.
        start(new SavedInstrument("Guitar", 1, 1, "E2 A2 D3 G3 B3 E4"));
        chooseTuning(1);
        AlertDialog d = press("Save");
        assertEquals(activity.getString(R.string.overwrite_instrument_question), shadowOf(d).getMessage().toString());
        answer(d, DialogInterface.BUTTON_POSITIVE);

        assertEquals(1, saved().getAllSavedInstruments().size());
        assertEquals("D2 A2 D3 G3 B3 E4", saved().getAllSavedInstruments().get(0).getTuningValue());
        // The overwrite keeps a single entry, now with the D2 tuning, and it is selected at index
        // 0.
        assertEquals(0, saved().getSelected());
    }

    @Test
    public void savedListAppliesAndDeletesAnEntry() {
        start(new SavedInstrument("Old", 1, 1, "E2 A2 D3 G3 B3 E4"), new SavedInstrument("Uke", 3, 5, "D3 G3 B3 E4"));

        // Row 1 is Uke; OK applies it, which gives four strings and moves the selection to 1.
        tapSaved(1, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Uke", text("instrumentTagTextView"));
        assertEquals(4, tunerStrings().length);
        assertEquals(1, saved().getSelected());

        // The negative button deletes row 0, Old; Uke moves up to index 0 and the selection
        // follows it.
        tapSaved(0, DialogInterface.BUTTON_NEGATIVE);
        assertArrayEquals(new String[]{"Uke"}, saved().getTagsArray());
        assertEquals(1, savedList().getAdapter().getCount());
        assertEquals(0, saved().getSelected());
    }

    @Test
    public void renameDisablesOkWhileTheNameIsEmpty() {
        start();
        AlertDialog d = press("Edit");
        // The rename dialog's view is the EditText itself.
        EditText input = (EditText) shadowOf(d).getView();
        Button ok = d.getButton(DialogInterface.BUTTON_POSITIVE);

        input.setText("");
        // The OK button's state is read right after each setText: disabled for an empty name,
        // enabled again for a non-empty one.
        assertFalse(ok.isEnabled());
        input.setText("My guitar");
        assertTrue(ok.isEnabled());
        answer(d, DialogInterface.BUTTON_POSITIVE);

        assertEquals("My guitar", text("instrumentTagTextView"));
        // Saving after the rename stores the new name as the tag.
        press("Save");
        assertArrayEquals(new String[]{"My guitar"}, saved().getTagsArray());
    }

    @Test
    public void savedListComesBackAfterARestart() {
        start();
        press("Save");
        controller.pause().stop().destroy();

        // A new activity after the old one is destroyed must read the list back from
        // user_instruments.xml, together with the selected entry's label.
        startApp();
        assertArrayEquals(new String[]{"Guitar"}, saved().getTagsArray());
        assertEquals(1, savedList().getAdapter().getCount());
        assertEquals("Guitar", text("instrumentTagTextView"));

        // a list emptied and saved reads back as an empty list
        new SavedInstruments().saveToFile(activity, "user_instruments.xml");
        assertEquals(0, SavedInstruments.createFromFile(activity, "user_instruments.xml").getAllSavedInstruments().size());
    }

    @Test
    public void savedSetupSpelledWithFlatsIsFoundInTheSharpSpelledData() {
        Instruments bundle = Instruments.createFromResource(RuntimeEnvironment.getApplication(), R.raw.instruments);
        // Eb2 is the same pitch as D#2, so this tuning matches the bundle's sharp-spelled tuning
        // at instrument index 0, strings count 0 and tuning 2, although the saved ids are 1 and 1.
        SavedInstrument flats = new SavedInstrument("Electric", 1, 1, "Eb2 Ab2 Db3 Gb3 Bb3 Eb4");
        assertArrayEquals(new Integer[]{0, 0, 2}, flats.getSavedInstrumentInInstrumentsBundleIDs(bundle));
        assertTrue(bundle.select(flats));
        assertEquals("D#2 G#2 C#3 F#3 A#3 D#4", bundle.getSelectedInstrument().getSelectedStringsCount().getSelectedTuning().getValue());

        // A tuning the string count does not have leaves the tuning unmatched and nothing selected.
        SavedInstrument unknown = new SavedInstrument("Odd", 2, 4, "A4 A4 A4 A4");
        // Ids 2 and 4 map to indices 1 and 0; the tuning index is null rather than a number.
        assertArrayEquals(new Integer[]{1, 0, null}, unknown.getSavedInstrumentInInstrumentsBundleIDs(bundle));
        assertFalse(bundle.select(unknown));
    }

    @Test
    public void groupAndChildSelectInAGroupedList() {
        Instruments bundle = Instruments.createFromResource(RuntimeEnvironment.getApplication(), R.raw.instruments);
        // Group 1, child 1 is the same baritone ukulele that the instrument dialog picks.
        bundle.setSelectedInstrumentIndex(1, 1);
        assertEquals("Baritone ukulele", bundle.getSelectedInstrument().getName());
        assertArrayEquals(new int[]{1, 1}, bundle.getSelectedInstrumentGroupAndChildIndices());

        // An ungrouped entry is chosen only with child -1, a grouped one only with its child index.
        bundle.setSelectedInstrumentIndex(0, 0);
        // Neither this call nor the (0, 0) before it changes the selection, which is still the
        // baritone ukulele from above.
        bundle.setSelectedInstrumentIndex(1, -1);
        assertEquals("Baritone ukulele", bundle.getSelectedInstrument().getName());
        bundle.setSelectedInstrumentIndex(0, -1);
        assertEquals("Guitar", bundle.getSelectedInstrument().getName());
        // An ungrouped entry reports -1 as its child.
        assertArrayEquals(new int[]{0, -1}, bundle.getSelectedInstrumentGroupAndChildIndices());

        Instrument guitar = bundle.getSelectedInstrument();
        // Strings counts are grouped the same way: group 1, child 0 is 7 strings.
        guitar.setSelectedStringsCountIndex(1, 0);
        assertEquals("7 strings", guitar.getSelectedStringsCount().getName());
        assertArrayEquals(new int[]{1, 0}, guitar.getSelectedStringsCountGroupAndChildIndices());
    }
}
