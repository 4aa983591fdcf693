/*
 * Shows a modal dialog where the user picks a target note in two linked ways: with three spinners
 * (note letter, octave, accidental) or by typing a frequency in hertz. A spinner change computes a
 * frequency through NoteAnalyzer and writes it into the edit field. Typed text is range-checked
 * and mapped back onto the spinners. The programmaticallyChangingFrequency flag stops code-driven
 * text from being mapped back again. checkFrequencyPermissible keeps correctFrequencyEditValue,
 * the red text color and the enabled state of the tune and play buttons in step. The positive
 * button commits the spinners and frequency into targetNoteParams and targetFrequency, and show()
 * restores the dialog from that committed state.
 */
package com.norvomex.aituner;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

public class NotePickerDialog {

    private MainActivity mainActivity;
    /**
     * Number of decimal digits used whenever a frequency is formatted into the edit field.
     */
    private final int frequencyDecimalDigits = 4;
    /**
     * Lower bound of the accepted frequency range; checkFrequencyPermissible treats 20 itself as
     * valid.
     */
    private final float minFrequency = 20;
    /**
     * Upper bound of the accepted range; 1300 itself is still valid.
     */
    private final float maxFrequency = 1300;
    /**
     * A notePicker value is an index into this array, so the initial index 5 in targetNoteParams
     * selects "A".
     */
    private final String[] notes = {"C", "D", "E", "F", "G", "A", "B"};
    /**
     * Symbols shown by accidentalsPicker; its value, an index into this array, is the third
     * element of targetNoteParams.
     */
    private final String[] accidentals = {"\u266E", "\u266F", "\u266D"};
    /**
     * Compared by exact equality in checkFrequencyPermissible, so the edit field's current text
     * color doubles as the "currently invalid" flag.
     */
    private final int textErrorColor = Color.rgb(0xFF, 0, 0);
    private final int buttonColor = Color.rgb(0, 0, 0);
    /**
     * Alpha of the black highlight drawn while a dialog button is held; buttonUpAlpha of 0 makes
     * it fully transparent again on release.
     */
    private final int buttonDownAlpha = 50;
    private final int buttonUpAlpha = 0;
    /**
     * Filled in the constructor, because the octave labels come from string resources of
     * mainActivity.
     */
    private String[] octaves = null;
    /**
     * Committed selection as {note index, octave index, accidental index}. Only a positive-button
     * release with a valid frequency changes it.
     */
    private int[] targetNoteParams;
    /**
     * Committed frequency, stored after NoteAnalyzer.getA4PitchedFrequency(..., true).
     * getTargetFrequencyA4in440 returns it as is, and getTargetFrequency converts it with false.
     */
    private float targetFrequency;
    private ValuePicker notePicker;
    private ValuePicker octavePicker;
    private ValuePicker accidentalsPicker;
    private EditText frequencyEdit;
    /**
     * True when the last checked frequency lay within minFrequency..maxFrequency; it gates the
     * commit and tone playback.
     */
    private boolean correctFrequencyEditValue;
    /**
     * Color that invalid text returns to; it is re-captured just before the field turns red.
     */
    private int textDefaultColor;
    /**
     * Press counts per dialog button, indexed by the BUTTON_ constants below; nothing in this
     * class resets them.
     */
    private int[] buttonsClickCounter;
    private TextView suffixText;
    /**
     * Set around code-driven setText calls so that updateFromFrequencyEditor ignores the resulting
     * text change.
     */
    private boolean programmaticallyChangingFrequency;
    private AlertDialog notePickerDialog;
    /**
     * Indices into buttonsClickCounter, not AlertDialog's own button constants.
     */
    public static final int BUTTON_POSITIVE = 0;
    public static final int BUTTON_NEUTRAL = 1;
    public static final int BUTTON_NEGATIVE = 2;

    NotePickerDialog(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        // названия октав:
        octaves = new String[]{"0 (" + mainActivity.getString(R.string.sub_contra_octave) + ")", "1 (" + mainActivity.getString(R.string.contra_octave) + ")", "2 (" + mainActivity.getString(R.string.great_octave) + ")", "3 (" + mainActivity.getString(R.string.small_octave) + ")", "4 (" + mainActivity.getString(R.string.one_line_octave) + ")", "5 (" + mainActivity.getString(R.string.two_line_octave) + ")", "6 (" + mainActivity.getString(R.string.three_line_octave) + ")"};
        programmaticallyChangingFrequency = false;
        correctFrequencyEditValue = true;
        // Initial selection of note index 5, octave index 4 and accidental index 0; it must stay
        // consistent with targetFrequency on the next line.
        targetNoteParams = new int[]{5, 4, 0};   // 440
        targetFrequency = 440;
        LayoutInflater inflater = mainActivity.getLayoutInflater();
        View view = inflater.inflate(R.layout.note_picker_layout, null);
        notePicker = view.findViewById(R.id.notePicker);
        notePicker.setMinValue(0);
        notePicker.setMaxValue(notes.length - 1);
        notePicker.setValue(targetNoteParams[0]);
        notePicker.setDisplayedValues(notes);
        octavePicker = view.findViewById(R.id.octavePicker);
        octavePicker.setMinValue(0);
        octavePicker.setMaxValue(octaves.length - 1);
        octavePicker.setValue(targetNoteParams[1]);
        octavePicker.setDisplayedValues(octaves);
        accidentalsPicker = view.findViewById(R.id.accidentalsPicker);
        accidentalsPicker.setMinValue(0);
        accidentalsPicker.setMaxValue(accidentals.length - 1);
        accidentalsPicker.setValue(targetNoteParams[2]);
        accidentalsPicker.setDisplayedValues(accidentals);
        frequencyEdit = view.findViewById(R.id.frequencyEdit);
        // The field shows the target converted with false, the same formatting show() uses later.
        frequencyEdit.setText(ServiceMethods.floatToString(NoteAnalyzer.getA4PitchedFrequency(targetFrequency, false), frequencyDecimalDigits));
        // Read before any error coloring, so this is the layout's own text color.
        textDefaultColor = frequencyEdit.getCurrentTextColor();
        buttonsClickCounter = new int[]{0, 0, 0};
        suffixText = view.findViewById(R.id.suffixText);
        suffixText.setText(mainActivity.getString(R.string.hz));
        // All three spinners call the same update, so any change recomputes the frequency from all
        // three current values.
        notePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateFromNotePicker();
            }
        });
        octavePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateFromNotePicker();
            }
        });
        accidentalsPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateFromNotePicker();
            }
        });
        // Only onTextChanged acts. It also fires for programmatic setText, which is why the flag
        // exists.
        frequencyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateFromFrequencyEditor();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // обработчики кнопок назначаются в onShow(), здесь они пустые:
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setView(view).setPositiveButton(mainActivity.getString(R.string.tune_up), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        }).setNeutralButton(mainActivity.getString(R.string.play), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setNegativeButton(mainActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        notePickerDialog = builder.create();
        notePickerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // getButton() returns the buttons only once the dialog is created; the handlers are
                // attached here, on each show.
                Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                Button neutralButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL);
                Button negativeButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                // на все кнопки диалога эффект нажатия:
                positiveButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // событие:
                        int eventAction = event.getAction();
                        // координаты касания:
                        int x = (int) event.getX();
                        // Coordinates are relative to the button; on release they decide whether
                        // the finger is still on it.
                        int y = (int) event.getY();
                        switch (eventAction) {
                            case MotionEvent.ACTION_DOWN: // нажатие
                                v.setBackgroundColor(Color.argb(buttonDownAlpha, Color.red(buttonColor), Color.green(buttonColor), Color.blue(buttonColor)));
                                break;
                            case MotionEvent.ACTION_UP: // сброс
                                ServiceMethods.stopTone();
                                v.setBackgroundColor(Color.argb(buttonUpAlpha, Color.red(buttonColor), Color.green(buttonColor), Color.blue(buttonColor)));
                                // The press counts only if ServiceMethods.isViewContains accepts
                                // the release point; releasing elsewhere leaves the dialog open.
                                if (ServiceMethods.isViewContains(v, x, y, true)) {
                                    // With an out-of-range frequency the dialog still closes and
                                    // the press is counted, but the committed target stays
                                    // unchanged.
                                    if (correctFrequencyEditValue) {
                                        targetNoteParams[0] = notePicker.getValue();
                                        targetNoteParams[1] = octavePicker.getValue();
                                        targetNoteParams[2] = accidentalsPicker.getValue();
                                        // The text is parsed and converted with true before
                                        // storing, whereas display uses false; e.g. the default
                                        // 440 target is shown through the false conversion.
                                        targetFrequency = NoteAnalyzer.getA4PitchedFrequency(Float.parseFloat(frequencyEdit.getText().toString()), true);
                                    }
                                    buttonsClickCounter[NotePickerDialog.BUTTON_POSITIVE] += 1;
                                    notePickerDialog.dismiss();
                                }
                                break;
                        }
                        return true;
                    }
                });
                neutralButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // событие:
                        int eventAction = event.getAction();
                        switch (eventAction) {
                            case MotionEvent.ACTION_DOWN: // нажатие
                                // The tone plays from the edit text while the button is held and
                                // stops on ACTION_UP; nothing plays when the value is out of
                                // range.
                                if (correctFrequencyEditValue) {
                                    ServiceMethods.playTone(Float.parseFloat(frequencyEdit.getText().toString()));
                                }
                                v.setBackgroundColor(Color.argb(buttonDownAlpha, Color.red(buttonColor), Color.green(buttonColor), Color.blue(buttonColor)));
                                break;
                            case MotionEvent.ACTION_UP: // сброс
                                ServiceMethods.stopTone();
                                v.setBackgroundColor(Color.argb(buttonUpAlpha, Color.red(buttonColor), Color.green(buttonColor), Color.blue(buttonColor)));
                                // The play button never dismisses, and it counts every release,
                                // even one outside the button.
                                buttonsClickCounter[NotePickerDialog.BUTTON_NEUTRAL] += 1;
                                break;
                        }
                        return true;
                    }
                });
                negativeButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // событие:
                        int eventAction = event.getAction();
                        // координаты касания:
                        int x = (int) event.getX();
                        int y = (int) event.getY();
                        switch (eventAction) {
                            case MotionEvent.ACTION_DOWN: // нажатие
                                v.setBackgroundColor(Color.argb(buttonDownAlpha, Color.red(buttonColor), Color.green(buttonColor), Color.blue(buttonColor)));
                                break;
                            case MotionEvent.ACTION_UP: // сброс
                                ServiceMethods.stopTone();
                                v.setBackgroundColor(Color.argb(buttonUpAlpha, Color.red(buttonColor), Color.green(buttonColor), Color.blue(buttonColor)));
                                // The cancel button closes the dialog without touching the
                                // committed target.
                                if (ServiceMethods.isViewContains(v, x, y, true)) {
                                    buttonsClickCounter[NotePickerDialog.BUTTON_NEGATIVE] += 1;
                                    notePickerDialog.dismiss();
                                }
                                break;
                        }
                        return true;
                    }
                });
            }
        });
        notePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Every dismissal, by any button, releases the gate that show() obtained from
                // ServiceMethods.dialogCanBeShown.
                ServiceMethods.dialogIsClosed();
            }
        });
        notePickerDialog.setCanceledOnTouchOutside(false);
        // Creating the dialog makes its buttons, which checkFrequencyPermissible may reach before
        // the first show.
        notePickerDialog.create();
    }

    /**
     * Runs on every spinner change. It maps the three indices to a key, the key to a frequency,
     * and writes the frequency into the field. The flag stops the text watcher from re-deriving
     * the spinners, which spells notes with option 1 and could replace the accidental the user
     * just picked. The range check runs last because some note and octave combinations fall
     * outside 20..1300.
     */
    private void updateFromNotePicker() {
        float frequency;
        programmaticallyChangingFrequency = true;
        frequency = NoteAnalyzer.getKeyFrequency(NoteAnalyzer.getKeyFromParams(notePicker.getValue(), octavePicker.getValue(), accidentalsPicker.getValue()));
        frequencyEdit.setText(ServiceMethods.floatToString(frequency, frequencyDecimalDigits));
        programmaticallyChangingFrequency = false;
        checkFrequencyPermissible(frequency);
    }

    /**
     * Handles user typing. A lone "." is cleared because Float.parseFloat(".") throws. Clearing
     * re-enters this method with empty text, and empty text counts as 0, which is below 20 and so
     * marked invalid. Example: typing "440" is in range, so the spinners are set from the key with
     * spelling option 1. Typing "5" is out of range, so the spinners stay put and the buttons are
     * disabled. NumberPicker.setValue does not fire the change listener, so no loop arises.
     */
    private void updateFromFrequencyEditor() {
        float frequency;
        String val;
        if (!programmaticallyChangingFrequency) {
            val = frequencyEdit.getText().toString();
            if (val.equalsIgnoreCase(".")) {
                val = "";
                frequencyEdit.setText(val);
            }
            frequency = 0;
            if (val.length() > 0)
                frequency = Float.parseFloat(val);
            checkFrequencyPermissible(frequency);
            if (correctFrequencyEditValue) {
                int[] noteParams = NoteAnalyzer.getParamsFromKey(NoteAnalyzer.getFrequencyKey(frequency), 1);
                notePicker.setValue(noteParams[0]);
                octavePicker.setValue(noteParams[1]);
                accidentalsPicker.setValue(noteParams[2]);
            }
        }
    }

    /**
     * Range check with inclusive bounds. Colors and button states change only on transitions, so
     * typing 10 and then 15 switches to red only once. getButton needs the dialog already created,
     * which the constructor guarantees.
     */
    private void checkFrequencyPermissible(float frequency) {
        correctFrequencyEditValue = true;
        if (frequency < minFrequency || frequency > maxFrequency)
            correctFrequencyEditValue = false;
        if (correctFrequencyEditValue) {
            if (frequencyEdit.getCurrentTextColor() == textErrorColor) {
                notePickerDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                notePickerDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
                frequencyEdit.setTextColor(textDefaultColor);
                suffixText.setTextColor(textDefaultColor);
            }
        } else if (frequencyEdit.getCurrentTextColor() != textErrorColor) {
            notePickerDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            notePickerDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
            // Saves whatever color is current so that a later valid value restores exactly it.
            textDefaultColor = frequencyEdit.getCurrentTextColor();
            frequencyEdit.setTextColor(textErrorColor);
            suffixText.setTextColor(textErrorColor);
        }
    }

    /**
     * Opens only if the dialog is not showing and ServiceMethods.dialogCanBeShown agrees. It
     * reloads the spinners and text from the committed target, dropping any uncommitted edits.
     * Colors are reset directly rather than through checkFrequencyPermissible, because the
     * committed state is treated as valid.
     */
    public void show() {
        if (!notePickerDialog.isShowing() && ServiceMethods.dialogCanBeShown()) {
            correctFrequencyEditValue = true;
            notePicker.setValue(targetNoteParams[0]);
            octavePicker.setValue(targetNoteParams[1]);
            accidentalsPicker.setValue(targetNoteParams[2]);
            programmaticallyChangingFrequency = true;
            frequencyEdit.setText(ServiceMethods.floatToString(NoteAnalyzer.getA4PitchedFrequency(targetFrequency, false), frequencyDecimalDigits));
            frequencyEdit.setTextColor(textDefaultColor);
            suffixText.setTextColor(textDefaultColor);
            programmaticallyChangingFrequency = false;
            // Keeps the soft keyboard hidden when the dialog opens, so the spinners are not
            // covered.
            notePickerDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            notePickerDialog.show();
            // Undoes a disable left over from a previous session or from an out-of-range
            // showWithFrequency.
            notePickerDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            notePickerDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
        }
    }

    /**
     * Opens preset to an arbitrary frequency, such as a detected pitch. An out-of-range value
     * opens nothing. Spinners are spelled with sharps or flats according to
     * NoteAnalyzer.isDefaultAccidentalSharp, and the text shows the frequency as given, without
     * the false conversion that show() applies.
     */
    public void showWithFrequency(float frequency) {
        if (!notePickerDialog.isShowing() && ServiceMethods.dialogCanBeShown()) {
            checkFrequencyPermissible(frequency);
            if (correctFrequencyEditValue) {
                int[] noteParams = NoteAnalyzer.getParamsFromKey(NoteAnalyzer.getFrequencyKey(frequency), (NoteAnalyzer.isDefaultAccidentalSharp() ? 1 : 2));
                correctFrequencyEditValue = true;
                notePicker.setValue(noteParams[0]);
                octavePicker.setValue(noteParams[1]);
                accidentalsPicker.setValue(noteParams[2]);
                programmaticallyChangingFrequency = true;
                frequencyEdit.setText(ServiceMethods.floatToString(frequency, frequencyDecimalDigits));
                frequencyEdit.setTextColor(textDefaultColor);
                suffixText.setTextColor(textDefaultColor);
                programmaticallyChangingFrequency = false;
                notePickerDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                notePickerDialog.show();
                notePickerDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                notePickerDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
            } else {
                // Nothing is shown, so the dialog gate taken above is given back.
                ServiceMethods.dialogIsClosed();
            }
        }
    }

    public boolean isShowing() {
        return notePickerDialog.isShowing();
    }

    /**
     * Committed frequency converted with false, the same form the edit field displays.
     */
    public float getTargetFrequency() {
        return NoteAnalyzer.getA4PitchedFrequency(targetFrequency, false);
    }

    public float getTargetFrequencyA4in440() {
        return targetFrequency;
    }

    /**
     * Stores the value raw and leaves targetNoteParams alone, while show() takes the spinners from
     * targetNoteParams and the text from this value.
     */
    public void setTargetFrequency(float targetFrequency) {
        this.targetFrequency = targetFrequency;
    }

    /**
     * id must be one of the BUTTON_ constants; any other index is outside the three-element array.
     */
    public int getButtonClickCounter(int id) {
        return buttonsClickCounter[id];
    }
}
