package com.norvomex.aituner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

//
//SimpleSingleChoiceItems.java
//
//Adapter class that set items captions, also sets style for selected and unselected rows, holds selected row id.
//

public class SimpleSingleChoiceItems extends BaseAdapter {
    private List<String> items;                             //All available items list
    private int selected;                                   //Selected item id
    private LayoutInflater layoutInflater;                  //Layout inflater
    private TextViewStyle defaultStyle;                     //Default style
    private TextViewStyle selectedStyle;                    //Selected item style
    /**
     * Rows are registered with this object in getView, and it is restarted whenever the list
     * contents change.
     */
    private StartListViewTiltAnimation startListViewTiltAnimation;           //Tilt animation object
    private boolean layoutInflated;                         //Check for initialization sequence to avoid repeated operations
    private boolean animations;                             //Checks if animation requested

    //Animation constants
    final float TILT_ANIMATION_START_ANGLE = 180f;
    final float TILT_ANIMATION_END_ANGLE = 0;
    final long TILT_ANIMATION_ELEMENT_OFFSET_TIME = 100;
    final long TILT_ANIMATION_ELEMENT_DURATION = 300;

    //Constructor
    public SimpleSingleChoiceItems(Context context, String[] items, TextViewStyle defaultStyle, TextViewStyle selectedStyle) {
        if (items == null) {
            this.items = new ArrayList<>();
        }
        else {
            this.items = new ArrayList<>(Arrays.asList(items));
        }
        // Starts at 0, so the first row shows the checked radio icon until setSelected is called.
        this.selected = 0;
        this.defaultStyle = defaultStyle;
        this.selectedStyle = selectedStyle;
        this.layoutInflater = LayoutInflater.from(context);
        this.startListViewTiltAnimation = new StartListViewTiltAnimation(TILT_ANIMATION_START_ANGLE, TILT_ANIMATION_END_ANGLE,
                TILT_ANIMATION_ELEMENT_OFFSET_TIME, TILT_ANIMATION_ELEMENT_DURATION);
        this.layoutInflated = false;
        // The animations flag is read only in initAnimations. getView passes every row to the
        // animation regardless of it.
        this.animations = true;
    }

    //Update list elements
    public void updateList(String[] items){
        if (items != null) {
            boolean ch = false;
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
            if (ch) {
                this.items = new ArrayList<>(Arrays.asList(items));
                // The tilt animation is restarted only when the contents actually change.
                startListViewTiltAnimation.restart();
                notifyDataSetChanged();
            }
        }
        else {
            // A null array empties the list. Unlike the non-null branch, it does not restart the
            // animation.
            boolean ch = false;
            if (this.items.size() > 0) {
                this.items.clear();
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
            rowView = layoutInflater.inflate(R.layout.simple_single_choice_row_layout, null);

            //Remember row elements
            rowViewHolder = new RowViewHolder();
            rowViewHolder.rowCaption = rowView.findViewById(R.id.rowCaption);
            rowViewHolder.rowIcon = rowView.findViewById(R.id.rowIcon);

            //Link holder
            rowView.setTag(rowViewHolder);
        } else {
            //Restore view
            rowView = convertView;
            rowViewHolder = (RowViewHolder) rowView.getTag();
        }

        //Get Row elements style from layout before setting it for the first time
        if (!layoutInflated) {
            layoutInflated = true;
            TextViewStyle pickedUpStyle = new TextViewStyle(rowViewHolder.rowCaption);
            //Check if we got defaultStyle and fill all empty properties with default
            if (defaultStyle != null) {
                if (defaultStyle.getTypeFace() == null) {
                    defaultStyle.setTypeFace(pickedUpStyle.getTypeFace());
                }
                if (defaultStyle.getFontColor() == null) {
                    defaultStyle.setFontColor(pickedUpStyle.getFontColor());
                }
            } else {
                defaultStyle = new TextViewStyle(pickedUpStyle);
            }
            //Check if we got selectedStyle and fill all empty properties with default
            if (selectedStyle != null) {
                if (selectedStyle.getTypeFace() == null) {
                    selectedStyle.setTypeFace(defaultStyle.getTypeFace());
                }
                if (selectedStyle.getFontColor() == null) {
                    selectedStyle.setFontColor(defaultStyle.getFontColor());
                }
            } else {
                selectedStyle = new TextViewStyle(pickedUpStyle);
            }
        }

        //Set elements style
        if (position == selected) {
            selectedStyle.toTextView(rowViewHolder.rowCaption);
            // The icon is set in both branches, because a recycled row would otherwise keep the
            // previous row's icon.
            rowViewHolder.rowIcon.setImageResource(R.drawable.radio_btn_on);
        } else {
            defaultStyle.toTextView(rowViewHolder.rowCaption);
            rowViewHolder.rowIcon.setImageResource(R.drawable.radio_btn_off);
        }

        //Set default row background
        rowView.setBackgroundResource(R.color.colorListRowDefault);

        //Set row text values data
        rowViewHolder.rowCaption.setText(items.get(position));

        //Pass row to tilt animation
        startListViewTiltAnimation.setView(rowView, position, 0);

        return rowView;
    }

    //Set animations availability
    public void initAnimations(boolean animations) {
        this.animations = animations;
        if (this.animations) {
            // Starts the animation from the first row.
            startListViewTiltAnimation.start(0);    //Animate from zero row position
        }
    }

    //Holder class
    class RowViewHolder {
        TextView rowCaption;
        ImageView rowIcon;
    }

}
