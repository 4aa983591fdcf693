/*
 * Loads the instrument catalogue from an XML raw resource with Simple XML and holds the instrument
 * list and the chosen instrument's index. Selection is three levels deep: an instrument, then a
 * Strings entry of that instrument, then a tuning of that entry. Each level is bounded by the one
 * above. Grouping methods mirror those in Instrument, turning the flat list into top-level labels
 * and per-label children and converting between the flat index and a {group, child} pair.
 */
package com.norvomex.aituner;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;

@Root(name = "instruments")
public class Instruments {

    @ElementList(inline=true, name="instrument")
    private List<Instrument> instruments;

    /**
     * Flat index into instruments, defaulting to the first; it is set without range checks, so
     * getSelectedInstrument returns null when it is out of range.
     */
    private int selected = 0;

    /**
     * Returns null when the resource cannot be opened or parsed, because every exception is
     * caught. The third read argument turns off strict mode, so XML content without a matching
     * field does not fail the read.
     */
    public static Instruments createFromResource(Context context, int ResId){
        Persister serializer = new Persister();
        Instruments instruments = null;
        try (InputStream stream = context.getResources().openRawResource(ResId)) {
            instruments = serializer.read(Instruments.class, stream, false);
        } catch (Exception e) {
        }
        return instruments;
    }

    /**
     * Starts with an empty list so an instance built without XML still has a non-null list for the
     * size checks.
     */
    Instruments() {
        instruments = new ArrayList<>();
    }

    /**
     * Any null or out-of-range index makes the result false, but levels already passed stay
     * applied: a valid instrument with a bad strings index still changes the selected instrument.
     */
    public boolean select(Integer instrument, Integer strings, Integer tuning){
        if (instrument!=null && strings!=null && tuning!=null &&
                instrument >= 0 && instrument < getAllInstruments().size()){
            setSelectedInstrumentIndex(instrument);
            if (strings >= 0 && strings < getSelectedInstrument().getAllStrings().size()) {
                getSelectedInstrument().setSelectedStringsCountIndex(strings);
                // getSelectedStringsCount cannot be null here because the strings index was just
                // checked against the same list.
                if (tuning >= 0 && tuning < getSelectedInstrument().getSelectedStringsCount().getAllTunings().size()) {
                    getSelectedInstrument().getSelectedStringsCount().setSelectedTuningIndex(tuning);
                    return true;
                }
            }
        }
        return false;
    }

    public boolean select(SavedInstrument instrument){
        // The saved record is resolved against this bundle into instrument, strings and tuning
        // indices, which then go through the same checks.
        Integer[] ids = instrument.getSavedInstrumentInInstrumentsBundleIDs(this);
        return select(ids[0], ids[1], ids[2]);
    }

    // Ungrouped instruments appear under their own name, grouped ones once per group name.
    public List<String> getGroupsArray(){
        List<String> ret = null;
        if (instruments.size()>0){
            ret = new ArrayList<>();
            for (Instrument i: instruments){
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
     * Only group labels collect children; an ungrouped instrument's label gets an empty list.
     */
    public List<List<String>> getGroupsItemsArray(){
        List<List<String>> ret = null;
        if (instruments.size()>0){
            List<String> groups = getGroupsArray();
            if (groups!=null && groups.size()>0) {
                ret = new ArrayList<>();
                for (String g : groups) {
                    List<String> items = new ArrayList<>();
                    for (Instrument i : instruments) {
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


    public int getSelectedInstrumentIndex(){
        return selected;
    }

    // Returns {group, child}; child is -1 for an ungrouped instrument.
    public int[] getSelectedInstrumentGroupAndChildIndices(){
        // E.g. instruments P (no group) and Q, R in group G, with R selected: labels are [P, G]
        // and R is the second member of G, so the result is {1, 1}; ungrouped P would give {0,
        // -1}.
        int[] ret = null;
        if (selected>=0 && selected<instruments.size()) {
            List<String> groups = getGroupsArray();
            if (instruments.get(selected).getGroup()==null || instruments.get(selected).getGroup().equals("")) {
                int g = groups.indexOf(instruments.get(selected).getName());
                ret = new int[]{g, -1};
            }
            else{
                int g = groups.indexOf(instruments.get(selected).getGroup());
                String gr = groups.get(g);
                int ch = -1;
                int counter = -1;
                for (int i=0; i<instruments.size(); i++){
                    if (instruments.get(i).getGroup()!=null && !instruments.get(i).getGroup().equals("")) {
                        if (gr.equals(instruments.get(i).getGroup())) {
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

    public void setSelectedInstrumentIndex(int id){
        selected = id;
    }

    /**
     * child -1 selects the ungrouped instrument named by the label, otherwise the child-th member
     * of that group counted in list order. With no match the selection is unchanged, and only the
     * upper bound of group is checked.
     */
    public void setSelectedInstrumentIndex(int group, int child){
        if (instruments.size()>0) {
            List<String> groups = getGroupsArray();
            if (group < groups.size()) {
                String gr = groups.get(group);
                int counter = -1;
                for (int i=0; i<instruments.size(); i++) {
                    if (instruments.get(i).getGroup()==null || instruments.get(i).getGroup().equals("")) {
                        if (gr.equals(instruments.get(i).getName()) && child==-1){
                            selected = i;
                        }
                    }
                    else{
                        if (gr.equals(instruments.get(i).getGroup())){
                            counter++;
                            if (child==counter) {selected = i;}
                        }
                    }
                }
            }
        }
    }

    public Instrument getSelectedInstrument(){
        if (selected >= 0 && selected < instruments.size()) {
            return instruments.get(selected);
        }
        return null;
    }

    public List<Instrument> getInstruments() {
        return instruments;
    }

    public List<Instrument> getAllInstruments() {
        return instruments;
    }
}
