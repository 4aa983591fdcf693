/*
 * Expandable list adapter for a two-level single choice. Group rows show captions from items,
 * child rows show the strings of the matching inner list in groupsItems, and a radio icon marks
 * the one selected group and child. The group count comes from groupsItems while captions come
 * from items, so items needs an entry for each group. Both lists are kept by reference. Group rows
 * use animation group 0 and the children of group g use group g + 1, the numbering that
 * setSelectedGroup and initAnimations start.
 */
package com.norvomex.aituner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ExpandableSimpleSingleChoiceItems extends BaseExpandableListAdapter {

    private StartListViewTiltAnimation startGroupsTiltAnimation;

    final float TILT_ANIMATION_START_ANGLE = 180;
    final float TILT_ANIMATION_END_ANGLE = 0;
    final long TILT_ANIMATION_ELEMENT_OFFSET_TIME = 100L;
    final long TILT_ANIMATION_ELEMENT_DURATION = 300L;

    private List<String> items;
    private List<List<String>> groupsItems;

    private int groupSelected;
    private int childSelected;

    private TextViewStyle defaultStyle;
    private TextViewStyle selectedStyle;

    private LayoutInflater layoutInflater;

    private boolean layoutInflated;

    private boolean animations;

    /**
     * Null lists become empty lists, and non-null ones are stored as given, so changes the caller
     * makes to them show up here. Animations stay off until initAnimations turns them on.
     */
    public ExpandableSimpleSingleChoiceItems(final Context context,
                                             final List<String> items,
                                             final List<List<String>> groupsItems,
                                             final TextViewStyle defaultStyle,
                                             final TextViewStyle selectedStyle) {
        if (items == null) {
            this.items = new ArrayList<>();
        } else {
            this.items = items;
        }

        if (groupsItems == null) {
            this.groupsItems = new ArrayList<>();
        } else {
            this.groupsItems = groupsItems;
        }

        groupSelected = 0;
        childSelected = 0;
        this.defaultStyle = defaultStyle;
        this.selectedStyle = selectedStyle;
        layoutInflater = LayoutInflater.from(context);
        startGroupsTiltAnimation = new StartListViewTiltAnimation(TILT_ANIMATION_START_ANGLE,
                TILT_ANIMATION_END_ANGLE, TILT_ANIMATION_ELEMENT_OFFSET_TIME, TILT_ANIMATION_ELEMENT_DURATION);

        layoutInflated = false;
        animations = false;
    }

    /**
     * With items non-null, captions are compared first and child lists only when the captions
     * match; a different group size, a different string, or any group that is empty in the current
     * data counts as a change. E.g. unchanged captions with one empty child list still replace the
     * lists and restart the animation. With items null, only the child lists are cleared, which
     * empties the caller's list in place and drops the group count to 0 while the captions stay.
     */
    public void updateList(final List<String> items, final List<List<String>> groupsItems) {
        if (items != null) {
            boolean needsUpdate = false;
            if (this.items.size() == items.size()) {
                if (!needsUpdate) {
                    for (int i = 0; i < this.items.size(); i++) {
                        if (!this.items.get(i).equals(items.get(i))) {
                            needsUpdate = true;
                        }
                    }
                }
            } else {
                needsUpdate = true;
            }
            if (!needsUpdate) {
                if (this.groupsItems.size() == groupsItems.size()) {
                    for (int i = 0; i < this.groupsItems.size(); i++) {
                        if (this.groupsItems.get(i).size() > 0 && this.groupsItems.get(i).size() == groupsItems.get(i).size()) {
                            if (!needsUpdate) {
                                for (int j = 0; j < this.groupsItems.get(i).size(); j++) {
                                    if (!this.groupsItems.get(i).get(j).equals(groupsItems.get(i).get(j))) {
                                        needsUpdate = true;
                                    }
                                }
                            }
                        } else {
                            needsUpdate = true;
                        }
                    }
                } else {
                    needsUpdate = true;
                }
            }
            if (needsUpdate) {
                this.items = items;
                this.groupsItems = groupsItems;
                startGroupsTiltAnimation.restart();
                notifyDataSetChanged();
            }
        } else {
            // считаем, что массивы пустые (или null)
            boolean needsUpdate = false;
            if (this.groupsItems.size() > 0) {
                this.groupsItems.clear();
                needsUpdate = true;
            }
            if (needsUpdate) {
                notifyDataSetChanged();
            }
        }
    }

    public int getSelectedGroup() {
        return groupSelected;
    }

    public int getSelectedChild() {
        return childSelected;
    }

    /**
     * A group change moves the child choice to the first child, or to -1 when the group has none,
     * so no child row is marked. When animations are on, the chosen group's children animation
     * starts even if the group did not change.
     */
    public void setSelectedGroup(final int groupSelected) {
        if (this.groupSelected != groupSelected) {
            this.groupSelected = groupSelected;
            childSelected = -1;
            if (getChildrenCount(groupSelected) > 0) {
                childSelected = 0;
            }
            notifyDataSetChanged();
        }

        if (animations) {
            startGroupsTiltAnimation.start(groupSelected + 1);
        }
    }

    /**
     * Sets both indices together and redraws only when one of them differs; the same group and
     * child cause no redraw.
     */
    public void setSelectedChild(final int groupSelected, final int childSelected) {
        if (this.groupSelected != groupSelected) {
            this.groupSelected = groupSelected;
            this.childSelected = childSelected;
            notifyDataSetChanged();
        } else if (this.childSelected != childSelected) {
            this.childSelected = childSelected;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getGroupCount() {
        return groupsItems.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groupsItems.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns the group's list of child strings, not its caption.
        return groupsItems.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groupsItems.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Ids are positions within their own level, so children of different groups share ids.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Group and child rows share this holder; neither row layout has a sub-caption.
     */
    class RowViewHolder {
        TextView rowCaption;
        ImageView rowIcon;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.simple_single_choice_row_layout, null);

            RowViewHolder holder = new RowViewHolder();
            holder.rowCaption = convertView.findViewById(R.id.rowCaption);
            holder.rowIcon = convertView.findViewById(R.id.rowIcon);
            convertView.setTag(holder);
        }

        RowViewHolder holder = (RowViewHolder) convertView.getTag();
        // layoutInflated is shared by both row kinds, so whichever row is bound first, group or
        // child, supplies the base style from its own caption. Missing default fields come from
        // that caption and missing selected fields from the resolved default, and styles passed in
        // are filled in place.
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

        // A group row is marked by groupSelected alone, whether or not a child is chosen.
        if (groupPosition == groupSelected) {
            selectedStyle.toTextView(holder.rowCaption);
            holder.rowIcon.setImageResource(R.drawable.radio_btn_on);
        } else {
            defaultStyle.toTextView(holder.rowCaption);
            holder.rowIcon.setImageResource(R.drawable.radio_btn_off);
        }

        convertView.setBackgroundResource(R.color.colorListRowDefault);
        holder.rowCaption.setText(items.get(groupPosition));

        startGroupsTiltAnimation.setView(convertView, groupPosition, 0);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.simple_single_choice_sub_row_layout, null);

            RowViewHolder holder = new RowViewHolder();
            holder.rowCaption = convertView.findViewById(R.id.rowCaption);
            holder.rowIcon = convertView.findViewById(R.id.rowIcon);
            convertView.setTag(holder);
        }

        RowViewHolder holder = (RowViewHolder) convertView.getTag();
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

        // A child is marked only when both indices match, so childSelected -1 marks none.
        if (groupPosition == groupSelected && childPosition == childSelected) {
            selectedStyle.toTextView(holder.rowCaption);
            holder.rowIcon.setImageResource(R.drawable.radio_btn_on);
        } else {
            defaultStyle.toTextView(holder.rowCaption);
            holder.rowIcon.setImageResource(R.drawable.radio_btn_off);
        }

        convertView.setBackgroundResource(R.color.colorListRowDefault);
        holder.rowCaption.setText(groupsItems.get(groupPosition).get(childPosition));

        // Children go in animation group groupPosition + 1, apart from the groups in group 0.
        startGroupsTiltAnimation.setView(convertView, childPosition, groupPosition + 1);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Starts group 0 for the captions, then the children of each caption with an offset growing by
     * 100 per caption, e.g. 100, 200 and 300 for three captions. The number of child groups
     * started follows items, not groupsItems.
     */
    public void initAnimations(boolean isStartAnimationOn) {
        this.animations = isStartAnimationOn;
        if (this.animations) {
            startGroupsTiltAnimation.start(0);
            for (int i=0; i<items.size(); i++) {
                startGroupsTiltAnimation.start(i+1, TILT_ANIMATION_ELEMENT_OFFSET_TIME*(i+1));
            }
        }
    }
}
