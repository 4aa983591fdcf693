package com.norvomex.aituner;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

//
//SavedInstruments.java
//
//Class stores all saved instruments settings collection.
//

@Root (name="instruments")
public class SavedInstruments {

    //Create SavedInstruments object from XML file from app storage
    public static SavedInstruments createFromFile(Context activityContext, String filename) {
        SavedInstruments savedInstruments = null;    //Inner object variable

        String xml;                 //String data buffer from XML file getting

        //Reading data from file as one line
        try {
            // Reads the whole file in one read sized by available(). new String uses the platform
            // default charset, the same one saveToFile uses in getBytes().
            FileInputStream fis = activityContext.openFileInput(filename);
            byte[] input = new byte[fis.available()];
            fis.read(input);
            fis.close();
            xml = new String(input);
            if (xml == null) {
                return null;        //If no data readed return null
            }
        }
        catch (FileNotFoundException fnf) {
            // A missing file yields null, the same result as unreadable or unparsable content.
            return null;            //If file not found return null
        }
        catch (IOException io) {
            return null;            //If file can't be readed return null
        }

        Serializer serializer = new Persister();
        try {
            // strict=false lets Simple XML skip elements and attributes that have no mapping in
            // this class.
            savedInstruments = serializer.read(SavedInstruments.class, xml, false);
        }
        catch (Exception e) {       //If XML can't be parsed return null
            return null;
        }

        return savedInstruments;
    }

    //Create SavedInstruments object from XML resource
    public static SavedInstruments createFromResource(Context activityContext, int resourceId) {
        SavedInstruments savedInstruments = null;    //Inner object variable

        Serializer serializer = new Persister();
        try (InputStream stream = activityContext.getResources().openRawResource(resourceId)) {
            // Same non-strict parse as createFromFile, but reads a bundled raw resource instead of
            // app storage.
            savedInstruments = serializer.read(SavedInstruments.class, stream, false);
        }
        catch (Exception e) {       //If XML can't be parsed return null
            return null;
        }

        return savedInstruments;
    }

    //Instrument selection containers
    @ElementList(inline=true,name="instrument",required=false)
    private List<SavedInstrument> savedInstruments;              //All saved instruments list
    // Index into savedInstruments, or -1 for none. Persisted as the "selected" attribute, so a
    // value loaded from a file may be out of range.
    private int selected;                                 //Selected instrument ID

    //Default constructor
    SavedInstruments() {
        this.savedInstruments = new ArrayList<>();
        this.selected = -1;
    }

    //Get selected instrument ID
    @Attribute(name="selected")
    public int getSelected() {
        return selected;
    }

    //Set selected instrument ID
    @Attribute(name="selected")
    public void setSelected(int selected) {
        this.selected = selected;
    }

    //Get selected instrument container element
    public SavedInstrument getSelectedSavedInstrument() {
        // Covers -1 and any stale index read from a file.
        if ((selected < 0) || (selected >= this.savedInstruments.size())) {
            return null;
        }
        return this.savedInstruments.get(selected);
    }

    //Write saved instruments container (inner object) to XML file in app storage
    public boolean saveToFile(Context activityContext, String filename) {
        String xml;                       //String object that will hold XML
        Writer stringWriter = new StringWriter();
        Serializer serializer = new Persister();

        //Serializing objects data into XML in stringWriter
        try {
            serializer.write(this,stringWriter);
            xml = stringWriter.toString();
        }
        catch (Exception e) {
            return false;      //If XML can't be written return false
        }

        //Writing XML to file as one line
        if (xml != null) {
            try {
                // MODE_PRIVATE replaces any earlier content of the file rather than appending to
                // it.
                FileOutputStream fos = activityContext.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    fos.write(xml.getBytes());
                } finally {
                    fos.close();
                }
            }
            catch (FileNotFoundException fnf) {
                return false;     //If data file wrong return false
            } catch (IOException e) {
                return false;     //If data can't be written return false
            }
        }

        return true;
    }
    //Add new instrument settings container, overwrite existed container or cancel
    //adding if such tag already exist (1st try, if overWrite = false)
    public boolean addInstrument(String instrumentTag, Instruments instruments, boolean overWrite) {
        // Requires a selected instrument, strings count and tuning in instruments, because each
        // link in the chain is dereferenced.
        return addInstrument(instrumentTag, instruments.getSelectedInstrument().getId(), instruments.getSelectedInstrument().getSelectedStringsCount().getId(),
                instruments.getSelectedInstrument().getSelectedStringsCount().getSelectedTuning().getValue(), overWrite);
    }
    public boolean addInstrument(String instrumentTag, int instrumentId, int stringsCountId, String tuningValue, boolean overWrite) {
        int i, j;
        i = j = 0;
        boolean anotherTag = true;
        if (this.savedInstruments.size() > 0) {
            // No break. If several entries share the tag, j ends on the last one.
            for (i = 0; i < savedInstruments.size(); i++) {
                if (this.savedInstruments.get(i).getTag().equals(instrumentTag)) {
                    anotherTag = false;
                    j = i;  //Save ID of the corresponded settings object
                }
            }
        }

        if (anotherTag) {
            // New tags go to index 0, shifting every other entry down one. Selection moves to the
            // new entry, not to the previously selected one.
            this.savedInstruments.add(0,new SavedInstrument(instrumentTag, instrumentId, stringsCountId, tuningValue));
            setSelected(0);     //Put saved element to the list beginning, newly saved element is selected
            return true;
        }
        else if (overWrite) {
            // An overwrite keeps the entry at its existing position j.
            this.savedInstruments.set(j,new SavedInstrument(instrumentTag, instrumentId, stringsCountId, tuningValue));
            setSelected(j);     //Overwrite corresponded found and selected element
            return true;
        }
        // Reached only when the tag exists and overWrite is false. The list and the selection are
        // left unchanged.
        return false;   //Return false if adding was not successful
    }

    //Clear all saved instruments
    public void clearAll() {
        // Replaces the list instead of clearing it. A list obtained earlier from
        // getSavedInstruments keeps its old contents.
        this.savedInstruments = new ArrayList<>();
        this.selected = -1;
    }

    //Remove selected instrument element by index
    public SavedInstrument removeInstrumentByIndex(int id) {
        if ((id < 0) || (id >= this.savedInstruments.size())) {
            return null;
        }

        //Adjust selected index for the element being removed
        if (getSelected() > id) {
            setSelected(getSelected()-1);
        }
        else if (getSelected() == id) {
            setSelected(-1);
        }

        //Return removing element
        return this.savedInstruments.remove(id);
    }

    //Get all saved instruments
    public List<SavedInstrument> getSavedInstruments() {
        return savedInstruments;
    }

    //Get instrument tags as Strings array
    public String[] getTagsArray() {
        String[] tags = null;
        // An empty collection gives null, not an empty array. The same holds for the other array
        // getters.
        if (savedInstruments.size() > 0) {
            tags = new String[savedInstruments.size()];
            for (int i = 0; i < savedInstruments.size(); i++) {
                tags[i] = this.savedInstruments.get(i).getTag();
            }
        }
        return tags;
    }

    //Get instruments IDs as array
    public int[] getInstrumentsIdsArray() {
        int[] ids = null;
        if (savedInstruments.size() > 0) {
            ids = new int[savedInstruments.size()];
            for (int i = 0; i < savedInstruments.size(); i++) {
                ids[i] = this.savedInstruments.get(i).getInstrumentId();
            }
        }
        return ids;
    }

    //Get strings count IDs as array
    public int[] getStringsCountIdsArray() {
        int[] ids = null;
        if (savedInstruments.size() > 0) {
            ids = new int[savedInstruments.size()];
            for (int i = 0; i < savedInstruments.size(); i++) {
                ids[i] = this.savedInstruments.get(i).getStringsCountId();
            }
        }
        return ids;
    }

    //Get tunings values as array
    public String[] getTuningsValuesArray() {
        String[] values = null;
        if (savedInstruments.size() > 0) {
            values = new String[savedInstruments.size()];
            for (int i = 0; i < savedInstruments.size(); i++) {
                // Values are passed through translateKeyNames, so this array holds translated
                // names rather than the stored ones.
                values[i] = NoteAnalyzer.translateKeyNames(this.savedInstruments.get(i).getTuningValue());
            }
        }
        return values;
    }

    //Exchange elements by IDs
    public void swapElements(int id1, int id2) {
        // Out-of-range indexes are ignored without any error.
        if ((id1 >=0) && (id1 < this.savedInstruments.size()) && (id2 >= 0) && (id2 < this.savedInstruments.size()))
        {
            //Swap elements
            SavedInstrument buffer = this.savedInstruments.get(id1);
            this.savedInstruments.set(id1, this.savedInstruments.get(id2));
            this.savedInstruments.set(id2, buffer);
            //Check for selected element (scan)
            if (id1 == selected) {
                selected = id2;
            }
            else if (id2 == selected) {
                selected = id1;
            }
        }
    }

    //Get all settings in collection
    public List<SavedInstrument> getAllSavedInstruments() {
        return this.savedInstruments;
    }

}
