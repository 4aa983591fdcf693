package com.norvomex.aituner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

//
//DynamicListView.java
//
//Saved instruments list whose rows can be reordered: a long press picks a row up, and each time
//the dragged row passes a neighbour both the adapter rows and the saved instruments collection
//swap the two elements (the selected element stays selected).
//

public class DynamicListView extends ListView {
    private SavedInstruments savedInstruments;              //Saved instruments collection reordered with the rows
    private int draggedPosition = INVALID_POSITION;         //Position of the dragged row, INVALID_POSITION when nothing is dragged

    //Constructor used by layout inflation (runs on the loading thread, so no Handler here)
    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The list consumes the long press, so the following moves neither scroll the list nor
        // end in an item click; a plain tap still reaches the item click listener.
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                draggedPosition = position;
                return true;
            }
        });
    }

    //Set saved instruments collection that is reordered together with the adapter rows
    public void setSavedInstruments(SavedInstruments savedInstruments) {
        this.savedInstruments = savedInstruments;
    }

    //Get saved instruments collection
    public SavedInstruments getSavedInstruments() {
        return savedInstruments;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (draggedPosition != INVALID_POSITION) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    // INVALID_POSITION (between rows or outside them) leaves the order as it is.
                    // A jump over several rows swaps with each passed row in turn.
                    int position = pointToPosition((int) event.getX(), (int) event.getY());
                    if (position != INVALID_POSITION) {
                        while (draggedPosition < position) {
                            swapDraggedRow(draggedPosition + 1);
                        }
                        while (draggedPosition > position) {
                            swapDraggedRow(draggedPosition - 1);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    draggedPosition = INVALID_POSITION;
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    //Exchange dragged row with its neighbour in the adapter and in the saved instruments
    private void swapDraggedRow(int neighbourPosition) {
        SavedInstrumentsItems savedInstrumentsItems = (SavedInstrumentsItems) getAdapter();
        savedInstrumentsItems.swapElements(draggedPosition, neighbourPosition);
        savedInstruments.swapElements(draggedPosition, neighbourPosition);
        // swapElements does not notify, so the rows are rebound here to show the new order.
        savedInstrumentsItems.notifyDataSetChanged();
        draggedPosition = neighbourPosition;
    }
}
