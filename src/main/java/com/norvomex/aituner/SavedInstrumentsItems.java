package com.norvomex.aituner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

//
//SavedInstrumentsItems.java
//
//Adapter class that set saved instruments items captions and subcaptions, also
//sets style for selected and unselected rows, holds selected row id.
//

public class SavedInstrumentsItems extends BaseAdapter {
    private List<String> items;                    //All available items captions list
    private List<String> subItems;                 //All available items subcaptions list
    private int selected;                                   //Selected item id
    private LayoutInflater layoutInflater;                  //Layout inflater
    private TextViewStyle defaultStyle;                     //Default style
    private TextViewStyle selectedStyle;                    //Selected item style
    /**
     * Set on the first getView call. Style gaps are filled from the first inflated row only once.
     */
    private boolean layoutInflated;                         //Check for initialization sequence to avoid repeated operations

    //Constructor
    public SavedInstrumentsItems(Context context, String[] items, String[] subItems, int selected,
                                 TextViewStyle defaultStyle, TextViewStyle selectedStyle) {
        if (items == null) {
            this.items = new ArrayList<>();
        }
        else {
            // Copied into an ArrayList because a list from Arrays.asList is fixed-size, and
            // updateList later calls clear() on these lists.
            this.items = new ArrayList<>(Arrays.asList(items));
        }
        if (subItems == null) {
            this.subItems = new ArrayList<>();
        }
        else {
            this.subItems = new ArrayList<>(Arrays.asList(subItems));
        }
        // Not checked against the list size. It is only compared with row positions in getView.
        this.selected = selected;
        this.defaultStyle = defaultStyle;
        this.selectedStyle = selectedStyle;
        layoutInflater = LayoutInflater.from(context);
    }

    //Change two elements in the list by IDs
    public void swapElements(int id1, int id2) {
        // Both lists are checked because they may differ in length; the constructor accepts one of
        // them as null.
        if ((id1 >=0) && (id1 < this.items.size()) && (id1 >= 0) && (id1 < this.subItems.size()) &&
                (id2 >= 0) && (id2 < this.items.size()) && (id2 >= 0) && (id2 < this.subItems.size())) {
            //Swap elements
            String buffer = this.items.get(id1);
            this.items.set(id1, this.items.get(id2));
            this.items.set(id2, buffer);
            buffer = this.subItems.get(id1);
            this.subItems.set(id1, this.subItems.get(id2));
            this.subItems.set(id2, buffer);
            //Check for selected element (scan)
            if (id1 == selected) {
                selected = id2;
            }
            else if (id2 == selected) {
                selected = id1;
            }
        }
    }

    //Update list elements
    public void updateList(String[] items, String[] subItems){
        if ((items != null) && (subItems != null)) {
            boolean ch = false;
            // Compares old and new contents, so the adapter rebuilds and calls
            // notifyDataSetChanged only on a real change.
            if (this.items.size() == items.length) {
                if (!ch) {
                    for (int i = 0; i < this.items.size(); i++) {
                        if (!this.items.get(i).equals(items[i])) {
                            ch = true;
                        }
                    }
                }
            }
            else {
                ch = true;
            }
            if (this.subItems.size() == subItems.length) {
                if (!ch) {
                    for (int i = 0; i < this.subItems.size(); i++) {
                        if (!this.subItems.get(i).equals(subItems[i])) {
                            ch = true;
                        }
                    }
                }
            }
            else {
                ch = true;
            }
            if (ch) {
                // The selected index is kept as is, even if it now points past the end or at
                // another item.
                this.items = new ArrayList<>(Arrays.asList(items));
                this.subItems = new ArrayList<>(Arrays.asList(subItems));
                notifyDataSetChanged();
            }
        }
        else {
            // A null for either argument empties both lists.
            boolean ch = false;
            if (this.items.size() > 0) {
                this.items.clear();
                ch = true;
            }
            if (this.subItems.size() > 0) {
                this.subItems.clear();
                ch = true;
            }
            if (ch) {
                notifyDataSetChanged();
            }
        }
    }

    //Get selected item id
    public int getSelected() {
        return selected;
    }

    //Set selected item id
    public void setSelected(int selected) {
        this.selected = selected;
        // Triggers a rebind so the old and new selected rows are restyled.
        notifyDataSetChanged();
    }

    //Get all items number
    @Override
    public int getCount() {
        return items.size();
    }

    //Get list item
    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    //Get list id
    @Override
    public long getItemId(int i) {
        return i;
    }

    //Get list row for item
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        RowViewHolder rowViewHolder;
        //Check for already existing row view
        if (convertView == null) {
            //Create row layout
            rowView = layoutInflater.inflate(R.layout.saved_instrument_row_layout, null);

            //Remember row elements
            rowViewHolder = new RowViewHolder();
            rowViewHolder.rowCaption = rowView.findViewById(R.id.rowCaption);
            rowViewHolder.rowSubCaption = rowView.findViewById(R.id.rowSubCaption);

            //Link holder
            rowView.setTag(rowViewHolder);
        }
        else {
            //Restore view
            rowView = convertView;
            rowViewHolder = (RowViewHolder)rowView.getTag();
        }

        //Get Row elements style from layout before setting it for the first time
        if (!layoutInflated) {
            layoutInflated = true;
            // Must run before any style is applied to a row, so the picked-up style reflects the
            // layout as inflated.
            TextViewStyle pickedUpStyle = new TextViewStyle(rowViewHolder.rowCaption);
            //Check if we got defaultStyle and fill all empty properties with default
            if (defaultStyle != null) {
                if (defaultStyle.getTypeFace() == null) {
                    defaultStyle.setTypeFace(pickedUpStyle.getTypeFace());
                }
                if (defaultStyle.getFontColor() == null) {
                    defaultStyle.setFontColor(pickedUpStyle.getFontColor());
                }
            }
            else {
                defaultStyle = new TextViewStyle(pickedUpStyle);
            }
            //Check if we got selectedStyle and fill all empty properties with default
            if (selectedStyle != null) {
                if (selectedStyle.getTypeFace() == null) {
                    // The selected style fills its gaps from defaultStyle, which is already
                    // completed above. That is why the default style must be completed first.
                    selectedStyle.setTypeFace(defaultStyle.getTypeFace());
                }
                if (selectedStyle.getFontColor() == null) {
                    selectedStyle.setFontColor(defaultStyle.getFontColor());
                }
            }
            else {
                selectedStyle = new TextViewStyle(pickedUpStyle);
            }
        }

        //Set elements style
        if (position == selected) {
            // Styles are applied on every bind, because a recycled row keeps whatever style it was
            // given last.
            selectedStyle.toTextView(rowViewHolder.rowCaption);
            selectedStyle.toTextView(rowViewHolder.rowSubCaption);
        }
        else {
            defaultStyle.toTextView(rowViewHolder.rowCaption);
            defaultStyle.toTextView(rowViewHolder.rowSubCaption);
        }

        //Set row text values data
        rowViewHolder.rowCaption.setText(items.get(position));
        // subItems must be at least as long as items. getCount uses only items, so a shorter
        // subItems list makes this get throw.
        rowViewHolder.rowSubCaption.setText(subItems.get(position));

        return rowView;
    }

    //Holder class
    class RowViewHolder {
        TextView rowCaption;
        TextView rowSubCaption;
    }
}
