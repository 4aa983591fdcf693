/*
 * Picks the order in which strings are tuned, lowest frequency first, and decides when the whole
 * session ends. After initASTA the caller reads getASTATargetString, feeds frequency and elapsed
 * time into updateASTA, and calls notifyASTATuned when the target string is in tune. A string that
 * took over 2800 ms or too many retries fails the round, and a failed round starts again from the
 * lowest string.
 */
package com.norvomex.aituner;

public class ASTATuningAlgorithm {
    private float[] stringsASTA;
    private long timeSpentASTA;
    private long maxTimeSpentASTA;
    private int[] stringsOrder;
    private boolean tuningCanBeFinishedASTA;
    private int currentStringInOrderASTA;
    private int currentRound;
    private int triesDone;
    private boolean firstStringUpdate;
    private boolean artifactSound;


    private final int MAX_TUNE_TIME_ASTA = 2800;
    private final int MIN_TUNE_TIME_ASTA = 800;

    private final int MIN_TRIES_COUNT = 1;
    private final int MAX_TRIES_COUNT = 2;

    ASTATuningAlgorithm() {}

    /**
     * Each pass takes the lowest remaining frequency, ties going to the lower index, e.g. {110,
     * 82.4, 146.8} gives order {1, 0, 2}. Also resets currentRound to 0.
     */
    public void initASTA(float[] strings) {
        stringsASTA = strings;

        stringsOrder = new int[strings.length];

        // расставляем порядок настройки в порядке нарастания частоты
        boolean[] isStringDone = new boolean[strings.length];
        for (int i = 0; i < isStringDone.length; i++) {
            isStringDone[i] = false;
        }

        for (int j = 0; j < stringsOrder.length; j++) {
            int nextString = 0;
            float nextStringFreq = Float.MAX_VALUE;
            for (int i = 0; i < strings.length; i++) {
                if (!isStringDone[i] && strings[i] < nextStringFreq) {
                    nextString = i;
                    nextStringFreq = strings[i];
                }
            }
            stringsOrder[j] = nextString;
            isStringDone[nextString] = true;
        }

        currentStringInOrderASTA = 0;
        timeSpentASTA = 0;
        maxTimeSpentASTA = 0;
        tuningCanBeFinishedASTA = true;

        triesDone = 0;
        firstStringUpdate = true;
        artifactSound = false;
        currentRound = 0;
    }

    public int getASTATargetString() {
        return stringsOrder[currentStringInOrderASTA];
    }

    /**
     * A positive freq adds ms to the current stretch, and sound present on the first update for a
     * string marks it as an artifact. freq ≤ 0 ends the stretch, which counts as a try only if it
     * was over 800 ms and no artifact, e.g. 500 + 400 ms then 0 gives triesDone 1 and max 900.
     */
    public void updateASTA(float freq, long ms) {
        if (freq > 0) {
            timeSpentASTA += ms;
            if (firstStringUpdate) {
                artifactSound = true;
            }
        } else {
            // очередной сброс строя
            if (timeSpentASTA > MIN_TUNE_TIME_ASTA && !artifactSound) {
                if (timeSpentASTA > maxTimeSpentASTA) {
                    maxTimeSpentASTA = timeSpentASTA;
                }
                triesDone++;
            }
            timeSpentASTA = 0;
            artifactSound = false;
        }
        firstStringUpdate = false;
    }

    /**
     * Returns true when the session is over. After round 0, a string with no counted try ends it
     * at once if the round has not failed; otherwise it ends after the last string of an unfailed
     * round. A failed round restarts with currentRound preserved across initASTA.
     */
    public boolean notifyASTATuned() {
        boolean res = false;

        if (timeSpentASTA > MAX_TUNE_TIME_ASTA || maxTimeSpentASTA > MAX_TUNE_TIME_ASTA) {
            tuningCanBeFinishedASTA = false;
        }

        if (triesDone + 1 > MAX_TRIES_COUNT) {
            tuningCanBeFinishedASTA = false;
        }

        currentStringInOrderASTA++;

        timeSpentASTA = 0;
        maxTimeSpentASTA = 0;
        firstStringUpdate = true;
        artifactSound = false;

        // проверяем возможность завершения настройки
        if (currentRound > 0 && (triesDone + 1) <= MIN_TRIES_COUNT && tuningCanBeFinishedASTA) {
            res = true;
        } else if (currentStringInOrderASTA >= stringsASTA.length) {
            if (!tuningCanBeFinishedASTA) {
                // новый круг настройки
                currentRound++;
                int tmpRound = currentRound;
                initASTA(stringsASTA);
                currentRound = tmpRound;
            }
            else {
                res = true;
            }
        }
        triesDone = 0;

        return res;
    }
}
