package com.norvomex.aituner;

import android.graphics.Color;

/**
 * The app's note model, all static. A key is a whole number of semitones from A4: key 0 is A4 at
 * the fork frequency, -12 is A3, 3 is C5. Note params are {note, octave, accidental} with note
 * 0..6 = C D E F G A B and accidental 0 natural, 1 sharp, 2 flat.
 */
public class NoteAnalyzer {

    /**
     * The accidental signs names are read with: sharps in row 0, flats in row 1, so a sign found
     * in row i gives accidental i + 1.
     */
    public static final String[][] ACCIDENTALS_DEFAULT = {{"#", "\u266F"}, {"b", "\u266D"}};

    private static final String SHARP_SIGN = "\u266F";
    private static final String FLAT_SIGN = "\u266D";
    private static final String[] NOTES = {"C", "D", "E", "F", "G", "A", "B"};
    private static final int[] NOTE_SEMITONES = {0, 2, 4, 5, 7, 9, 11};
    /**
     * Semitones from C0 up to A4.
     */
    private static final int A4_FROM_C0 = 4 * 12 + 9;

    // pitch detection
    private static final float MIN_NOTE_FREQUENCY = 20.0f;
    private static final float MAX_PEAK_FREQUENCY = 5000.0f;
    /**
     * Peaks below this (in full-scale units, see ServiceMethods.audio2Spectrum) are silence.
     */
    private static final float SILENCE_MAGNITUDE = 0.0005f;
    /**
     * The strongest peak must stand this many times over the mean magnitude; noise does not.
     */
    private static final float CLEAR_PEAK_RATIO = 10.0f;
    /**
     * A peak at 1/2, 1/3 or 1/4 of the strongest one, at least this part of it, is taken as the
     * fundamental.
     */
    private static final float FUNDAMENTAL_RATIO = 0.1f;
    private static final int MAX_HARMONIC = 4;

    private static float forkFrequency = 440.0f;
    private static boolean defaultAccidentalSharp = true;

    public static float getForkFrequency() {
        return forkFrequency;
    }

    public static void setForkFrequency(float forkFrequency) {
        NoteAnalyzer.forkFrequency = forkFrequency;
    }

    public static boolean isDefaultAccidentalSharp() {
        return defaultAccidentalSharp;
    }

    public static void setDefaultAccidentalSharp(boolean defaultAccidentalSharp) {
        NoteAnalyzer.defaultAccidentalSharp = defaultAccidentalSharp;
    }

    /**
     * Hz at the current fork pitch: with the fork at 440, key -29 (E2) gives 82.41.
     */
    public static float getKeyFrequency(int key) {
        return (float) (forkFrequency * Math.pow(2.0, key / 12.0));
    }

    /**
     * The nearest key at the current fork pitch; 0 Hz gives Integer.MIN_VALUE.
     */
    public static int getFrequencyKey(float frequency) {
        return Math.round((float) (12.0 * Math.log(frequency / forkFrequency) / Math.log(2.0)));
    }

    /**
     * With toA440 true, converts a frequency at the current fork pitch to the A4 = 440 scale (at a
     * 442 fork, 442 gives 440); false converts back.
     */
    public static float getA4PitchedFrequency(float frequency, boolean toA440) {
        if (toA440) {
            return frequency * 440.0f / forkFrequency;
        }
        return frequency * forkFrequency / 440.0f;
    }

    public static float getPitchedInCentsFrequency(float frequency, float cents) {
        return (float) (frequency * Math.pow(2.0, cents / 1200.0));
    }

    /**
     * Positive when to is higher than from: 440 to 880 is 1200.
     */
    public static float getFrequenciesDistanceInCents(float from, float to) {
        return (float) (1200.0 * Math.log(to / from) / Math.log(2.0));
    }

    /**
     * The frequency of the nearest key (0 stays 0).
     */
    public static float getTunedFrequency(float frequency) {
        return getKeyFrequency(getFrequencyKey(frequency));
    }

    /**
     * Where frequency lies between min and max on a logarithmic scale: 0 at or below min (silence
     * included), 1 at or above max.
     */
    public static float getRankedFrequencyValue(float frequency, float min, float max) {
        if (frequency <= min) {
            return 0.0f;
        }
        if (frequency >= max) {
            return 1.0f;
        }
        return (float) (Math.log(frequency / min) / Math.log(max / min));
    }

    /**
     * One hue per pitch class, 30 degrees apart round the colour wheel, the same in every octave.
     */
    public static int getKeyColor(int key) {
        return Color.HSVToColor(new float[]{Math.floorMod(key, 12) * 30.0f, 1.0f, 1.0f});
    }

    /**
     * Black keys are spelled with sharps when accidental is 1, with flats when it is 2: key 1 is
     * {A, 4, sharp} or {B, 4, flat}. White keys are always natural.
     */
    public static int[] getParamsFromKey(int key, int accidental) {
        int semitones = key + A4_FROM_C0;
        int octave = Math.floorDiv(semitones, 12);
        int pitchClass = Math.floorMod(semitones, 12);
        // the highest note at or below the pitch class; a black key lies one semitone above it
        int note = 0;
        while (note < NOTE_SEMITONES.length - 1 && NOTE_SEMITONES[note + 1] <= pitchClass) {
            note++;
        }
        if (NOTE_SEMITONES[note] == pitchClass) {
            return new int[]{note, octave, 0};
        }
        if (accidental == 2) {
            return new int[]{note + 1, octave, 2};
        }
        return new int[]{note, octave, 1};
    }

    /**
     * The inverse of getParamsFromKey for any spelling: E sharp 4 is F4, C flat 4 is B3.
     */
    public static int getKeyFromParams(int note, int octave, int accidental) {
        int shift = 0;
        if (accidental == 1) {
            shift = 1;
        } else if (accidental == 2) {
            shift = -1;
        }
        return octave * 12 + NOTE_SEMITONES[note] + shift - A4_FROM_C0;
    }

    /**
     * In the default accidental, with its sign and the octave: A♯4 or B♭4.
     */
    public static String getKeyName(int key) {
        return getKeyName(key, defaultAccidentalSharp, defaultAccidentalSharp ? SHARP_SIGN : FLAT_SIGN, true);
    }

    /**
     * sharp chooses the spelling of black keys; accidentalSign is the text written for it, so
     * (1, true, "#", false) gives "A#".
     */
    public static String getKeyName(int key, boolean sharp, String accidentalSign, boolean withOctave) {
        int[] params = getParamsFromKey(key, sharp ? 1 : 2);
        String name = NOTES[params[0]];
        if (params[2] != 0) {
            name += accidentalSign;
        }
        if (withOctave) {
            name += params[1];
        }
        return name;
    }

    /**
     * Reads a name such as "E2", "F#3", "Bb1" or "B♭1": the note letter, an optional sign from
     * accidentals, then the octave.
     */
    public static int getKeyFromKeyName(String keyName, String[][] accidentals) {
        int note = "CDEFGAB".indexOf(Character.toUpperCase(keyName.charAt(0)));
        int accidental = 0;
        int octaveStart = 1;
        for (int i = 0; i < accidentals.length; i++) {
            for (String sign : accidentals[i]) {
                if (keyName.startsWith(sign, 1)) {
                    accidental = i + 1;
                    octaveStart = 1 + sign.length();
                }
            }
        }
        return getKeyFromParams(note, Integer.parseInt(keyName.substring(octaveStart)), accidental);
    }

    /**
     * Respells a space-separated list of note names in the default accidental.
     */
    public static String translateKeyNames(String keyNames) {
        return translateKeyNames(keyNames, defaultAccidentalSharp);
    }

    /**
     * Respells a space-separated list of note names with sharps (♯) or flats (♭): with sharp
     * true, "Eb2 A2" gives "D♯2 A2".
     */
    public static String translateKeyNames(String keyNames, boolean sharp) {
        String[] names = keyNames.split(" ");
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            if (i > 0) {
                result.append(' ');
            }
            result.append(getKeyName(getKeyFromKeyName(names[i], ACCIDENTALS_DEFAULT), sharp, sharp ? SHARP_SIGN : FLAT_SIGN, true));
        }
        return result.toString();
    }

    /**
     * The fundamental in Hz of the sound whose magnitude spectrum (ServiceMethods.audio2Spectrum)
     * has bins df Hz apart, or 0 for silence or no clear pitch. The strongest peak may be the 2nd,
     * 3rd or 4th harmonic: when a clear peak lies at 1/4, 1/3 or 1/2 of it (tried in that order)
     * that is the fundamental. The peak position is refined between bins, and the fundamental is
     * reported as the strongest peak's frequency over its harmonic number.
     */
    public static float findNoteFrequency(float[] magnitudes, float df) {
        int minBin = Math.max(1, (int) Math.ceil(MIN_NOTE_FREQUENCY / df));
        int maxBin = Math.min(magnitudes.length - 2, (int) (MAX_PEAK_FREQUENCY / df));
        int peak = minBin;
        float sum = 0;
        for (int k = minBin; k <= maxBin; k++) {
            sum += magnitudes[k];
            if (magnitudes[k] > magnitudes[peak]) {
                peak = k;
            }
        }
        float max = magnitudes[peak];
        if (max < SILENCE_MAGNITUDE || max < CLEAR_PEAK_RATIO * sum / (maxBin - minBin + 1)) {
            return 0;
        }
        // For a Hann window a sine at peak + d (0 <= d <= 0.5) gives neighbour / peak bin ratio
        // (1 + d) / (2 - d), hence d below.
        float left = magnitudes[peak - 1];
        float right = magnitudes[peak + 1];
        float position;
        if (right >= left) {
            position = peak + (2 * right - max) / (max + right);
        } else {
            position = peak - (2 * left - max) / (max + left);
        }
        for (int harmonic = MAX_HARMONIC; harmonic >= 2; harmonic--) {
            float fundamental = position / harmonic;
            if (fundamental * df < MIN_NOTE_FREQUENCY) {
                continue;
            }
            // the peak of a true fundamental is one of the two bins around it
            int best = (int) fundamental;
            if (magnitudes[best + 1] > magnitudes[best]) {
                best++;
            }
            if (magnitudes[best] >= FUNDAMENTAL_RATIO * max
                    && magnitudes[best] > magnitudes[best - 1] && magnitudes[best] >= magnitudes[best + 1]) {
                return fundamental * df;
            }
        }
        return position * df;
    }
}
