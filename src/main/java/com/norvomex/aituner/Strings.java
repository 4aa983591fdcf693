/*
 * Holds one XML-mapped entry read by Simple XML, with an id, an optional group, a name and an
 * inline list of tuning elements, plus an in-memory selected tuning index. Callers read the
 * tunings as a list, or as name and translated-value arrays that line up by index.
 */
package com.norvomex.aituner;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

class Strings {
              
    private int     id;

    private String  group;

    private String  name;

    /**
     * Carries no XML annotation and starts at 0.
     */
    private int     selected;

    public Strings() {
        selected = 0;
    }

    @Attribute(name = "id")
    public int getId() {
        return id;
    }

    @Attribute(name = "id")
    public void setId(int id) {
        this.id = id;
    }

    @Attribute(name = "group", required = false)
    public String getGroup() {
        return group;
    }

    @Attribute(name = "group", required = false)
    public void setGroup(String group) {
        this.group = group;
    }

    @Attribute(name = "name")
    public String getName() {
        return name;
    }

    @Attribute(name = "name")
    public void setName(String name) {
        this.name = name;
    }


    public int getSelectedTuningIndex() {
        return selected;
    }

    public void setSelectedTuningIndex(int n) {
        selected = n;
    }

    /**
     * Returns null when the index is outside the list, including when there are no tunings.
     */
    public Tuning getSelectedTuning() {
        Tuning t = null;
        if (selected >= 0 && selected < tunings.size()) t = tunings.get(selected);
        return t;
    }

    @ElementList(inline = true, name = "tuning")
    private List<Tuning> tunings = new ArrayList<>();

    /**
     * Ignores its argument and returns the list field itself, the same list as getAllTunings.
     */
    public List<Tuning> getTunings(int nStringsCount) {
        return tunings;
    }

    public List<Tuning> getAllTunings() {
        return tunings;
    }


    /**
     * Returns null rather than an empty array when there are no tunings.
     */
    public String[] getTuningsNamesArray() {
        String[] res;
        if (tunings.size() > 0) {
            res = new String[tunings.size()];
            for (int n=0; n < tunings.size(); n++) {
                res[n] = tunings.get(n).getName();
            }
        } else res = null;
        return res;
    }


    /**
     * Follows the same null rule and order as the names array, so both arrays line up by index.
     */
    public String[] getTuningsValuesArray() {
        String[] res;
        if (tunings.size() > 0) {
            res = new String[tunings.size()];
            for (int n=0; n < tunings.size(); n++) {
                res[n] = NoteAnalyzer.translateKeyNames(tunings.get(n).getValue());
            }
        } else res = null;
        return res;
    }
}
