/*
 * Holds one instrument's attributes, its list of Strings entries as read by Simple XML, and the
 * index of the chosen entry. Entries are arranged for a two-level picker. getGroupsArray builds
 * the top-level labels and getGroupsItemsArray builds the children under each label. The index
 * methods convert between the flat selected index and a {group, child} pair. Every grouping method
 * rebuilds the labels from the current list, so results stay consistent only while the list is
 * unchanged between calls.
 */
package com.norvomex.aituner;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

class Instrument {

    /**
     * Filled by Simple XML from the instrument's inline child elements; list order defines every
     * flat index and child position used below.
     */
    @ElementList(inline=true, name="strings")
    private List<Strings> strings = new ArrayList<>();

    private int id;

    private String group;

    private String name;

    /**
     * Flat index into strings; it is set without range checks, so readers check bounds before
     * using it.
     */
    private int selected = 0;

    /**
     * Returns null rather than an empty array when there are no entries.
     */
    public String[] getStringsCountsAsStringArray(){
        String[] ret = null;
        if (strings.size()>0){
            ret = new String[strings.size()];
            for (int i=0; i<strings.size(); i++){
                ret[i] = strings.get(i).getName();
            }
        }
        return ret;
    }

    @Attribute(name = "id")
    public int getId() {
        return this.id;
    }

    @Attribute(name = "id")
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Optional, so a missing attribute leaves group null, which the grouping code treats the same
     * as an empty string.
     */
    @Attribute(name = "group", required = false)
    public String getGroup() {
        return this.group;
    }

    @Attribute(name = "group", required = false)
    public void setGroup(String group) {
        this.group = group;
    }

    @Attribute(name = "name")
    public String getName() {
        return this.name;
    }

    @Attribute(name = "name")
    public void setName(String name) {
        this.name = name;
    }

    // Ungrouped entries appear under their own name, grouped ones once per group name.
    public List<String> getGroupsArray(){
        List<String> ret = null;
        if (strings.size()>0){
            ret = new ArrayList<>();
            for (Strings i: strings){
                if (i.getGroup()==null || i.getGroup().equals("")){
                    ret.add(i.getName());
                }
                else{
                    if (!ret.contains(i.getGroup())) {
                        ret.add(i.getGroup());
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Children are listed only for real group labels; an ungrouped entry's own label gets an empty
     * list, e.g. entries A, X:B, X:C give labels [A, X] and children [[], [B, C]].
     */
    public List<List<String>> getGroupsItemsArray(){
        List<List<String>> ret = null;
        if (strings.size()>0){
            List<String> groups = getGroupsArray();
            if (groups!=null && groups.size()>0) {
                ret = new ArrayList<>();
                for (String g : groups) {
                    List<String> items = new ArrayList<>();
                    for (Strings i : strings) {
                        if (i.getGroup() != null && !i.getGroup().equals("") && g.equals(i.getGroup())) {
                            items.add(i.getName());
                        }
                    }
                    ret.add(items);
                }
            }
        }
        return ret;
    }


    public int getSelectedStringsCountIndex(){
        return selected;
    }

    // Returns {group, child}; child is -1 for an ungrouped entry.
    public int[] getSelectedStringsCountGroupAndChildIndices(){
        // For A, X:B, X:C with C selected, g is 1 and counting only group X members gives B 0 and
        // C 1, so the result is {1, 1}; an out-of-range selection returns null.
        int[] ret = null;
        if (selected>=0 && selected<strings.size()) {
            List<String> groups = getGroupsArray();
            if (strings.get(selected).getGroup()==null || strings.get(selected).getGroup().equals("")) {
                int g = groups.indexOf(strings.get(selected).getName());
                ret = new int[]{g, -1};
            }
            else{
                int g = groups.indexOf(strings.get(selected).getGroup());
                String gr = groups.get(g);
                int ch = -1;
                int counter = -1;
                for (int i=0; i<strings.size(); i++){
                    if (strings.get(i).getGroup()!=null && !strings.get(i).getGroup().equals("")) {
                        if (gr.equals(strings.get(i).getGroup())) {
                            counter++;
                            if (i==selected){ch = counter;}
                        }
                    }
                }
                ret = new int[]{g, ch};
            }
        }
        return ret;
    }

    public void setSelectedStringsCountIndex(int id){
        selected = id;
    }

    /**
     * Inverse of the pair lookup: child -1 matches an ungrouped entry whose name equals the label,
     * otherwise the child-th member of that group counted in list order. If nothing matches,
     * selected is left as it was. Only the upper bound of group is checked, so it must not be
     * negative.
     */
    public void setSelectedStringsCountIndex(int group, int child){
        if (strings.size()>0) {
            List<String> groups = getGroupsArray();
            if (group < groups.size()) {
                String gr = groups.get(group);
                int counter = -1;
                for (int i=0; i<strings.size(); i++) {
                    if (strings.get(i).getGroup()==null || strings.get(i).getGroup().equals("")) {
                        if (gr.equals(strings.get(i).getName()) && child==-1){
                            selected = i;
                        }
                    }
                    else{
                        if (gr.equals(strings.get(i).getGroup())){
                            counter++;
                            if (child==counter) {selected = i;}
                        }
                    }
                }
            }
        }
    }

    public Strings getSelectedStringsCount(){
        if (selected >= 0 && selected < strings.size()) {
            return strings.get(selected);
        }
        return null;
    }

    public List<Strings> getStrings(int stringsCount) {
        return strings;
    }

    /**
     * Returns the live list itself, so changes made through it change what the index methods see.
     */
    public List<Strings> getAllStrings() {
        return strings;
    }

}
