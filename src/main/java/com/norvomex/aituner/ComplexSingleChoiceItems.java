/*
 * List adapter for a single-choice list whose rows show a caption, a sub-caption and a radio icon.
 * It keeps its own copies of both string lists, and updateList swaps them only when their contents
 * differ, restarting the row tilt animation. getView binds recycled rows through a tag holder,
 * fills missing style fields once from the first inflated row, and gives the row at index selected
 * the selected style and the checked icon.
 */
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

public class ComplexSingleChoiceItems extends BaseAdapter {

    private StartListViewTiltAnimation startListViewTiltAnimation;

    final float TILT_ANIMATION_START_ANGLE = 180;
    final float TILT_ANIMATION_END_ANGLE = 0;
    final long TILT_ANIMATION_ELEMENT_OFFSET_TIME = 100L;
    final long TILT_ANIMATION_ELEMENT_DURATION = 300L;

    private List<String> items;
    private List<String> subItems;

    private int selected;

    private TextViewStyle defaultStyle;
    private TextViewStyle selectedStyle;

    private LayoutInflater layoutInflater;

    private boolean layoutInflated;

    private boolean animations;

    /**
     * Null arrays become empty lists and others are copied, so later edits to the caller's arrays
     * do not reach the adapter. getView reads subItems at each item index, so subItems needs at
     * least as many entries as items.
     */
    public ComplexSingleChoiceItems(final Context context,
                                    final String[] items,
                                    final String[] subItems,
                                    final TextViewStyle defaultStyle,
                                    final TextViewStyle selectedStyle) {
        if (items == null) {
            this.items = new ArrayList<>();
        } else {
            this.items = new ArrayList<>(Arrays.asList(items));
        }

        if (subItems == null) {
            this.subItems = new ArrayList<>();
        } else {
            this.subItems = new ArrayList<>(Arrays.asList(subItems));
        }

        selected = 0;
        this.defaultStyle = defaultStyle;
        this.selectedStyle = selectedStyle;

        startListViewTiltAnimation = new StartListViewTiltAnimation(TILT_ANIMATION_START_ANGLE,
                TILT_ANIMATION_END_ANGLE, TILT_ANIMATION_ELEMENT_OFFSET_TIME, TILT_ANIMATION_ELEMENT_DURATION);
        layoutInflater = LayoutInflater.from(context);

        animations = true;
    }

    /**
     * With both arrays non-null, the lists are compared by length and element equality, and any
     * difference replaces both, restarts the animation and redraws; e.g. identical captions with
     * one extra sub-caption still counts as a change. If either array is null, both lists are
     * cleared. The selected index is kept as it was.
     */
    public void updateList(final String[] items, final String[] subItems) {
        if (items != null && subItems != null) {
            boolean needsUpdate = false;
            if (this.items.size() == items.length) {
                if (!needsUpdate) {
                    for (int i = 0; i < this.items.size(); i++) {
                        if (!this.items.get(i).equals(items[i])) {
                            needsUpdate = true;
                        }
                    }
                }
            } else {
                needsUpdate = true;
            }
            if (this.subItems.size() == subItems.length) {
                if (!needsUpdate) {
                    for (int i = 0; i < this.subItems.size(); i++) {
                        if (!this.subItems.get(i).equals(subItems[i])) {
                            needsUpdate = true;
                        }
                    }
                }
            } else {
                needsUpdate = true;
            }
            if (needsUpdate) {
                this.items = new ArrayList<>(Arrays.asList(items));
                this.subItems = new ArrayList<>(Arrays.asList(subItems));
                startListViewTiltAnimation.restart();
                notifyDataSetChanged();
            }
        } else {
            // считаем, что массивы пустые (или null)
            boolean needsUpdate = false;
            if (this.items.size() > 0) {
                this.items.clear();
                needsUpdate = true;
            }
            if (this.subItems.size() > 0) {
                this.subItems.clear();
                needsUpdate = true;
            }
            if (needsUpdate) {
                notifyDataSetChanged();
            }
        }
    }

    public int getSelected() {
        return selected;
    }

    /**
     * No range check is made; an index outside the list leaves no row marked.
     */
    public void setSelected(final int selected) {
        this.selected = selected;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Holds a row's child views in the row tag so a recycled row skips findViewById.
     */
    class RowViewHolder {
        TextView rowCaption;
        TextView rowSubCaption;
        ImageView rowIcon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.complex_single_choice_row_layout, null);

            RowViewHolder holder = new RowViewHolder();
            holder.rowCaption = convertView.findViewById(R.id.rowCaption);
            holder.rowSubCaption = convertView.findViewById(R.id.rowSubCaption);
            holder.rowIcon = convertView.findViewById(R.id.rowIcon);
            convertView.setTag(holder);
        }

        RowViewHolder holder = (RowViewHolder) convertView.getTag();
        // Runs once, on the first row bound. The default style takes any missing typeface or
        // colour from the layout's caption, and the selected style takes them from the resolved
        // default. Styles passed in are filled in place, so the caller's objects change too, and a
        // null style becomes a copy of the layout's own.
        if (!layoutInflated) {
            layoutInflated = true;

            TextViewStyle baseStyle = new TextViewStyle(holder.rowCaption);
            if (defaultStyle != null) {
                if (defaultStyle.getTypeFace() == null) {
                    defaultStyle.setTypeFace(baseStyle.getTypeFace());
                }

                if (defaultStyle.getFontColor() == null) {
                    defaultStyle.setFontColor(baseStyle.getFontColor());
                }
            } else {
                defaultStyle = new TextViewStyle(baseStyle);
            }

            if (selectedStyle != null) {
                if (selectedStyle.getTypeFace() == null) {
                    selectedStyle.setTypeFace(defaultStyle.getTypeFace());
                }

                if (selectedStyle.getFontColor() == null) {
                    selectedStyle.setFontColor(defaultStyle.getFontColor());
                }
            } else {
                selectedStyle = new TextViewStyle(baseStyle);
            }
        }

        if (position == selected) {
            selectedStyle.toTextView(holder.rowCaption);
            selectedStyle.toTextView(holder.rowSubCaption);
            holder.rowIcon.setImageResource(R.drawable.radio_btn_on);
        } else {
            defaultStyle.toTextView(holder.rowCaption);
            defaultStyle.toTextView(holder.rowSubCaption);
            holder.rowIcon.setImageResource(R.drawable.radio_btn_off);
        }

        convertView.setBackgroundResource(R.color.colorListRowDefault);
        holder.rowCaption.setText(items.get(position));
        holder.rowSubCaption.setText(subItems.get(position));

        // Every row is registered under animation group 0, the only group this adapter uses.
        startListViewTiltAnimation.setView(convertView, position, 0);

        return convertView;
    }

    /**
     * Starting group 0 covers every row, since getView puts them all in that group.
     */
    public void initAnimations(boolean isStartAnimationOn) {
        this.animations = isStartAnimationOn;
        if (this.animations) {
            startListViewTiltAnimation.start(0);
        }
    }
}
