/*
 * Checks the note model two ways. One test starts the app, opens the tuner page and waits until a
 * tone set through the inherited toneFrequency reaches the tuner's current frequency. The rest
 * call NoteAnalyzer's static conversions directly, with keys counted in semitones from A4. Some
 * tests change static settings (default accidental, fork frequency), and later checks in the same
 * test depend on them. findNote builds a synthetic E2 buffer and passes it through
 * ServiceMethods.audio2Spectrum into findNoteFrequency.
 */
package com.norvomex.aituner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;


import org.junit.Test;

import java.util.Random;

/**
 * The tuning pipeline as MainActivity joins it (microphone, spectrum, pitch, the tuner's current
 * frequency), then the note model's rules.
 */
public class NoteAnalyzerTest extends AppTestBase {
    /**
     * E2 is 29 semitones below A4: 440 × 2^(-29/12) ≈ 82.41 Hz, the value key -29 must give.
     */
    private static final float E2 = 82.41f;

    @Test
    public void toneInMicrophoneBecomesCurrentFrequency() throws Exception {
        startAppAfterFirstRun();
        Tuner tuner = openTunerPage();
        toneFrequency = E2;
        // The reading arrives asynchronously, so the test polls for up to five seconds, then
        // asserts again so a timeout fails showing the measured value.
        waitFor(() -> Math.abs(cents(E2, tuner.getCurrentFrequency())) <= 3, 5000);
        assertEquals(0, cents(E2, tuner.getCurrentFrequency()), 3);
    }

    @Test
    public void keysAndNamesBothWays() {
        assertEquals(440, NoteAnalyzer.getKeyFrequency(0), 0.001);
        assertEquals(E2, NoteAnalyzer.getKeyFrequency(-29), 0.01);
        // 84 Hz is about 33 cents above E2 and far from F2 (87.31 Hz), so the nearest key is still
        // -29.
        assertEquals(-29, NoteAnalyzer.getFrequencyKey(84));
        assertEquals("A\u266F4", NoteAnalyzer.getKeyName(1));
        assertEquals("A#", NoteAnalyzer.getKeyName(1, true, "#", false));
        // Key 1 is A♯4 (note 5 counted from C, octave 4, accidental 1) or B♭4 (note 6, accidental
        // 2); key -57 is 4 octaves and 9 semitones below A4, so C0 with no accidental.
        assertArrayEquals(new int[]{5, 4, 1}, NoteAnalyzer.getParamsFromKey(1, 1));
        assertArrayEquals(new int[]{6, 4, 2}, NoteAnalyzer.getParamsFromKey(1, 2));
        assertArrayEquals(new int[]{0, 0, 0}, NoteAnalyzer.getParamsFromKey(-57, 1));
        NoteAnalyzer.setDefaultAccidentalSharp(false);
        assertEquals("B\u266D4", NoteAnalyzer.getKeyName(1));
        // E sharp is F, C flat is B of the octave below
        assertEquals(NoteAnalyzer.getKeyFromParams(3, 4, 0), NoteAnalyzer.getKeyFromParams(2, 4, 1));
        assertEquals(NoteAnalyzer.getKeyFromParams(6, 3, 0), NoteAnalyzer.getKeyFromParams(0, 4, 2));
        // Runs from C0 (key -57) to B6 (key 26), and each key must round-trip in both spellings
        // through params and through names written with '#' or 'b'.
        for (int key = -57; key <= 26; key++) {
            for (int accidental = 1; accidental <= 2; accidental++) {
                int[] p = NoteAnalyzer.getParamsFromKey(key, accidental);
                assertEquals(key, NoteAnalyzer.getKeyFromParams(p[0], p[1], p[2]));
                String name = NoteAnalyzer.getKeyName(key, accidental == 1, accidental == 1 ? "#" : "b", true);
                assertEquals(key, NoteAnalyzer.getKeyFromKeyName(name, NoteAnalyzer.ACCIDENTALS_DEFAULT));
            }
        }
        assertEquals(-29, NoteAnalyzer.getKeyFromKeyName("E2", NoteAnalyzer.ACCIDENTALS_DEFAULT));
        // ♭ and ♯ symbols parse like the ASCII signs: B♭1 is 35 semitones below A4 and C♯4 is 8
        // below.
        assertEquals(-35, NoteAnalyzer.getKeyFromKeyName("B\u266D1", NoteAnalyzer.ACCIDENTALS_DEFAULT));
        assertEquals(-8, NoteAnalyzer.getKeyFromKeyName("C\u266F4", NoteAnalyzer.ACCIDENTALS_DEFAULT));
    }

    @Test
    public void translateKeyNamesRespells() {
        // Either spelling is rewritten in the default accidental, sharp here, so flats become
        // sharps and E4 stays.
        assertEquals("D\u266F2 G\u266F2 E4", NoteAnalyzer.translateKeyNames("Eb2 Ab2 E4"));
        // The second argument overrides the default and asks for flats.
        assertEquals("E\u266D2 A2", NoteAnalyzer.translateKeyNames("D#2 A2", false));
        NoteAnalyzer.setDefaultAccidentalSharp(false);
        assertEquals("E\u266D2 A\u266D2", NoteAnalyzer.translateKeyNames("D\u266F2 G#2"));
    }

    @Test
    public void forkPitchShiftsEveryConversion() {
        NoteAnalyzer.setForkFrequency(442);
        assertEquals(442, NoteAnalyzer.getKeyFrequency(0), 0.001);
        assertEquals(E2 * 442 / 440, NoteAnalyzer.getKeyFrequency(-29), 0.01);
        assertEquals(0, NoteAnalyzer.getFrequencyKey(442));
        // 445 Hz rounds to the nearest key, A4, which under a 442 fork is 442 Hz.
        assertEquals(442, NoteAnalyzer.getTunedFrequency(445), 0.001);
        // With true the frequency moves from the 442 scale back to 440; with false from 440 onto
        // 442.
        assertEquals(440, NoteAnalyzer.getA4PitchedFrequency(442, true), 0.001);
        assertEquals(442, NoteAnalyzer.getA4PitchedFrequency(440, false), 0.001);
    }

    @Test
    public void centsAreSignedAndRankIsLogarithmic() {
        assertEquals(1200, NoteAnalyzer.getFrequenciesDistanceInCents(440, 880), 0.01);
        // 415.305 Hz is one semitone below 440, and the minus sign marks the second frequency as
        // lower.
        assertEquals(-100, NoteAnalyzer.getFrequenciesDistanceInCents(440, 415.305f), 0.01);
        assertEquals(220, NoteAnalyzer.getPitchedInCentsFrequency(440, -1200), 0.001);
        // The rank is logarithmic between 20 and 1300 Hz: √(20 × 1300) ≈ 161 Hz lands at 0.5, and
        // values outside the range clamp to 0 and 1.
        assertEquals(0, NoteAnalyzer.getRankedFrequencyValue(0, 20, 1300), 0);
        assertEquals(0.5f, NoteAnalyzer.getRankedFrequencyValue((float) Math.sqrt(20 * 1300), 20, 1300), 0.001);
        assertEquals(1, NoteAnalyzer.getRankedFrequencyValue(2000, 20, 1300), 0);
    }

    @Test
    public void silenceAndNoiseHaveNoPitch() {
        // Zero means no pitch, both for silence and for Gaussian noise at 0.2 full scale with no
        // tone.
        assertEquals(0, findNote(0, new double[0]), 0);
        assertEquals(0, findNote(0.2, new double[0]), 0);
    }

    @Test
    public void pureE2WithinThreeCents() {
        assertEquals(0, cents(E2, findNote(0, new double[]{0.5})), 3);
    }

    /** A string whose second harmonic is the strongest still reads as its fundamental. */
    @Test
    public void e2WithStrongestSecondHarmonicWithinThreeCents() {
        assertEquals(0, cents(E2, findNote(0.01, new double[]{0.2, 0.6, 0.3})), 3);
    }

    /** Runs a buffer of E2 harmonics (amplitudes in full scale) plus white noise through the app's analysis. */
    private static float findNote(double noise, double[] harmonics) {
        AudioCapturer microphone = new AudioCapturer();
        // A fixed seed makes the noise, and so every result, repeatable.
        Random random = new Random(1);
        short[] buffer = new short[microphone.buffDataSize];
        for (int i = 0; i < buffer.length; i++) {
            double v = noise * random.nextGaussian();
            for (int h = 0; h < harmonics.length; h++) {
                // Harmonic h+1 sits at (h+1) × E2 with a phase offset of h radians.
                v += harmonics[h] * Math.sin(2 * Math.PI * E2 * (h + 1) * i / microphone.samplePerSec + h);
            }
            // Clipping to [-1, 1] before scaling to 16 bits makes loud sums saturate instead of
            // wrapping.
            buffer[i] = (short) (32767 * Math.max(-1, Math.min(1, v)));
        }
        // samplePerSec / buffDataSize is the width of one spectrum bin in hertz.
        return NoteAnalyzer.findNoteFrequency(ServiceMethods.audio2Spectrum(buffer), (float) microphone.samplePerSec / microphone.buffDataSize);
    }

    private static float cents(float expected, float actual) {
        return NoteAnalyzer.getFrequenciesDistanceInCents(expected, actual);
    }
}
