package com.norvomex.aituner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

//
//ValuePicker.java
//
//Picker of note_picker_layout (note, octave and accidental); NotePickerDialog uses only the
//NumberPicker members on it.
//

public class ValuePicker extends NumberPicker {

    //Constructor used by layout inflation
    public ValuePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
