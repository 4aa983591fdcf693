package com.norvomex.aituner;

import org.simpleframework.xml.Attribute;

//
//SavedInstrument.java
//
//Class stores all instrument settings element.
//

class SavedInstrument {
    /**
     * Values round-trip through the "tag", "instrument_id", "instrument_strings_count_id" and
     * "tuning_value" XML attributes via the annotated getters and setters.
     */
    private String tag;                     //Instrument tag
    private int instrumentId;               //Instrument ID
    private int stringsCountId;             //Strings count ID
    private String tuningValue;             //Tuning value (keynote)

    //Default constructor
    SavedInstrument() {
    }

    //New element constructor
    SavedInstrument(String tag, int instrumentId, int stringsCountId, String tuningValue) {
        setTag(tag);
        setInstrumentId(instrumentId);
        setStringsCountId(stringsCountId);
        setTuningValue(tuningValue);
    }

    //Get tag
    @Attribute(name="tag")
    public String getTag() {
        return tag;
    }

    //Set tag
    @Attribute(name="tag")
    public void setTag(String tag) {
        this.tag = tag;
    }

    //Get instrument ID
    @Attribute(name="instrument_id")
    public int getInstrumentId() {
        return instrumentId;
    }

    //Set instrument ID
    @Attribute(name="instrument_id")
    public void setInstrumentId(int instrumentId) {
        this.instrumentId = instrumentId;
    }

    //Get strings count ID
    @Attribute(name="instrument_strings_count_id")
    public int getStringsCountId() {
        return stringsCountId;
    }

    //Set strings count ID
    @Attribute(name="instrument_strings_count_id")
    public void setStringsCountId(int stringsCountId) {
        this.stringsCountId = stringsCountId;
    }

    //Get tuning value
    @Attribute(name="tuning_value")
    public String getTuningValue() {
        return tuningValue;
    }

    //Set tuning value
    @Attribute(name="tuning_value")
    public void setTuningValue(String tuningValue) {
        this.tuningValue = tuningValue;
    }

    /* Get Instrument selection indexes corresponding to SavedInstrument values.
       Instrument and strings count are matched by ID, tuning is matched by its
       translated tuning value.
     */
    public Integer[] getSavedInstrumentInInstrumentsBundleIDs(Instruments instrumentsBundle) {
        // Integer rather than int so that null can mark a level that was not matched.
        Integer instrumentIndex = null;  //Selected instrument index
        Integer stringsCountIndex = null;   //Strings count index of the provided instrument
        Integer tuningIndex = null;      //Tuning index of the provided instrument

        //Check if data exists
        if ((instrumentsBundle != null) && (instrumentsBundle.getAllInstruments() != null) && (instrumentsBundle.getAllInstruments().size() > 0)) {

            // The saved tuning and each candidate go through translateKeyNames with the same flag,
            // so both sides are compared in one naming form.
            String tuningValue = NoteAnalyzer.translateKeyNames(getTuningValue(), true);

            //Cycle searching for corresponded instrument ID
            for (int i = 0; i < instrumentsBundle.getAllInstruments().size(); i++) {
                if (getInstrumentId() == instrumentsBundle.getInstruments().get(i).getId()) {
                    // Stores the list position, not the ID. The returned array holds indexes into
                    // the bundle lists.
                    instrumentIndex = new Integer(i);

                    //Cycle searching for corresponded strings count ID for selected istrument
                    for (int j = 0; j < instrumentsBundle.getInstruments().get(i).getAllStrings().size(); j++) {
                        if (getStringsCountId() == instrumentsBundle.getInstruments().get(i).getAllStrings().get(j).getId()) {
                            stringsCountIndex = new Integer(j);

                            //Cycle searching for corresponded tuning ID for selected istrument and strings count
                            for (int k = 0; k < instrumentsBundle.getInstruments().get(i).getAllStrings().get(j).getAllTunings().size(); k++) {
                                String currentTuningValue = NoteAnalyzer.translateKeyNames(instrumentsBundle.getInstruments().get(i).getAllStrings().get(j).getAllTunings().get(k).getValue(), true);
                                if (tuningValue.equals(currentTuningValue)) {
                                    // The first matching tuning ends the search at once. If no
                                    // tuning matches, the loops keep going, so a later entry with
                                    // the same instrument or strings ID overwrites the stored
                                    // index.
                                    tuningIndex = new Integer(k);
                                    //If corresponded tuning values found, return Instruments ID set
                                    return new Integer[] {instrumentIndex, stringsCountIndex, tuningIndex};
                                }
                            }
                        }
                    }
                }
            }
        }
        //Return the found IDs, null for every item not found
        return new Integer[] {instrumentIndex, stringsCountIndex, tuningIndex};
    }
}
