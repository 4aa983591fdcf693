package com.norvomex.aituner;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.SoundPool;
import android.view.View;
import android.view.WindowManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * The app's shared services, all static.
 */
public class ServiceMethods {

    // dialog gate
    private static boolean dialogShown = false;

    // sounds
    private static SoundPool soundPool;
    private static boolean soundsOn = true;
    // raw resource id -> SoundPool sample id
    private static HashMap<Integer, Integer> samples = new HashMap<>();
    private static HashSet<Integer> loadedSamples = new HashSet<>();
    // tag -> sample id asked for before it had loaded
    private static HashMap<String, Integer> waitingSounds = new HashMap<>();
    // tag -> stream id of the last play under that tag
    private static HashMap<String, Integer> streams = new HashMap<>();

    // tone
    private static final int TONE_SAMPLE_RATE = 44100;
    private static volatile AudioTrack toneTrack;

    /**
     * Takes the app-wide dialog gate. Returns true only when it was free, so of two callers in a
     * row only the first may show its dialog; dialogIsClosed() frees it again.
     */
    public static boolean dialogCanBeShown() {
        if (dialogShown)
            return false;
        dialogShown = true;
        return true;
    }

    public static void dialogIsClosed() {
        dialogShown = false;
    }

    /**
     * An alert with the title, the message and an OK button that only closes it. It does not
     * take the dialog gate.
     */
    public static void showMessageDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * The size in pixels of the display the app is drawn on, for example 1080 x 1920.
     */
    public static Point getDisplaySize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * With local true, (x, y) is in the view's own coordinates, so (0, 0) is its top-left corner;
     * otherwise it is in screen coordinates. The right and bottom edges are outside.
     */
    public static boolean isViewContains(View view, int x, int y, boolean local) {
        int left = 0;
        int top = 0;
        if (!local) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            left = location[0];
            top = location[1];
        }
        return x >= left && x < left + view.getWidth() && y >= top && y < top + view.getHeight();
    }

    /**
     * Writes the text as UTF-8 to the app's private files, replacing any earlier content.
     * Returns false when it could not be written.
     */
    public static boolean saveTextToFile(Context context, String fileName, String text) {
        try (FileOutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            stream.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads back what saveTextToFile wrote. Returns null when the file is missing or unreadable.
     */
    public static String loadTextFromFile(Context context, String fileName) {
        try (InputStreamReader reader = new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8)) {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            while ((count = reader.read(buffer)) != -1)
                text.append(buffer, 0, count);
            return text.toString();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The bounds of the text as the paint draws it, relative to the drawing origin on the
     * baseline; top is negative above the baseline.
     */
    public static Rect getDrawingTextRect(String text, Paint paint) {
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect;
    }

    /**
     * Rounds to at most maxDecimals decimals and drops trailing zeros, always with '.' whatever
     * the locale, so Float.parseFloat reads it back: 440.0 gives "440", 27.5 gives "27.5",
     * 466.16376 with 4 gives "466.1638".
     */
    public static String floatToString(float value, int maxDecimals) {
        String text = String.format(Locale.US, "%." + maxDecimals + "f", value);
        if (text.indexOf('.') >= 0) {
            text = text.replaceAll("0+$", "");
            if (text.endsWith("."))
                text = text.substring(0, text.length() - 1);
        }
        return text;
    }

    /**
     * The LCD text of a value: exactly `decimals` decimals with '.', for example 440 with 2 gives
     * "440.00".
     */
    private static String digitalScreenFloatValueText(float value, int decimals) {
        return String.format(Locale.US, "%." + decimals + "f", value);
    }

    /**
     * The bounds of what drawDigitalScreenFloatValue draws for the same value, decimals and
     * paint, relative to its (x, baselineY).
     */
    public static Rect getDigitalScreenFloatValueTextRect(float value, int decimals, Paint paint) {
        return getDrawingTextRect(digitalScreenFloatValueText(value, decimals), paint);
    }

    public static void drawDigitalScreenFloatValue(float value, int decimals, float x, float baselineY, Paint paint, Canvas canvas) {
        canvas.drawText(digitalScreenFloatValueText(value, decimals), x, baselineY, paint);
    }

    /**
     * Blends each channel linearly: t = 0 gives from, t = 1 gives to, t = 0.5 the middle. With
     * alpha false the result is opaque.
     */
    public static int gradientColorChange(int from, int to, float t, boolean alpha) {
        int red = Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * t);
        int green = Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * t);
        int blue = Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * t);
        if (alpha)
            return Color.argb(Math.round(Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * t), red, green, blue);
        return Color.rgb(red, green, blue);
    }

    /**
     * Returns a new mutable bitmap of the same size, blurred over about radius pixels. The work is
     * done on a copy scaled by scale (0.5 blurs a quarter of the pixels), then drawn back at full
     * size. Channels are blurred apart, alpha included, by two box passes each way, which is close
     * to a triangle kernel of that radius.
     */
    public static Bitmap fastBlur(Bitmap bitmap, float scale, float radius) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap source = bitmap;
        if (scale != 1.0f)
            source = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        int boxRadius = Math.max(1, Math.round(radius * scale / 2.0f));
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pixels, w, h, boxRadius, true);
            boxBlur(pixels, w, h, boxRadius, false);
        }
        Bitmap blurred = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, w, 0, 0, w, h);
        if (scale == 1.0f)
            return blurred;
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(blurred, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * One box pass along every row (horizontal) or column, with a running sum per channel. Pixels
     * past the ends repeat the edge pixel.
     */
    private static void boxBlur(int[] pixels, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int step = horizontal ? 1 : width;
        int window = 2 * radius + 1;
        int[] line = new int[length];
        for (int l = 0; l < lines; l++) {
            int start = horizontal ? l * width : l;
            for (int i = 0; i < length; i++)
                line[i] = pixels[start + i * step];
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int c = line[Math.min(Math.max(i, 0), length - 1)];
                a += c >>> 24;
                r += (c >> 16) & 0xff;
                g += (c >> 8) & 0xff;
                b += c & 0xff;
            }
            for (int i = 0; i < length; i++) {
                pixels[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                int out = line[Math.max(i - radius, 0)];
                int in = line[Math.min(i + radius + 1, length - 1)];
                a += (in >>> 24) - (out >>> 24);
                r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }

    /**
     * Plays a raw sound once under a tag, unless sounds are off. Each raw resource is loaded into
     * the SoundPool on its first request; a sound asked for before it has loaded plays when the
     * load completes (if sounds are still on and it was not stopped meanwhile). A new play under
     * a tag makes pause/resume/stop act on the new one.
     */
    public static void playSound(Context context, int rawId, String tag) {
        if (!soundsOn)
            return;
        if (soundPool == null) {
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(8)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .build();
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                    if (status == 0) {
                        loadedSamples.add(sampleId);
                        Iterator<Map.Entry<String, Integer>> waiting = waitingSounds.entrySet().iterator();
                        while (waiting.hasNext()) {
                            Map.Entry<String, Integer> sound = waiting.next();
                            if (sound.getValue() == sampleId) {
                                waiting.remove();
                                if (soundsOn)
                                    streams.put(sound.getKey(), pool.play(sampleId, 1.0f, 1.0f, 1, 0, 1.0f));
                            }
                        }
                    }
                }
            });
        }
        Integer sampleId = samples.get(rawId);
        if (sampleId == null) {
            sampleId = soundPool.load(context, rawId, 1);
            samples.put(rawId, sampleId);
        }
        if (loadedSamples.contains(sampleId))
            streams.put(tag, soundPool.play(sampleId, 1.0f, 1.0f, 1, 0, 1.0f));
        else
            waitingSounds.put(tag, sampleId);
    }

    public static void pauseSound(String tag) {
        Integer streamId = streams.get(tag);
        if (streamId != null)
            soundPool.pause(streamId);
    }

    public static void resumeSound(String tag) {
        Integer streamId = streams.get(tag);
        if (streamId != null)
            soundPool.resume(streamId);
    }

    /**
     * Stops what plays under the tag, and drops it if it is still waiting for its load.
     */
    public static void stopSound(String tag) {
        waitingSounds.remove(tag);
        Integer streamId = streams.remove(tag);
        if (streamId != null)
            soundPool.stop(streamId);
    }

    /**
     * The options page's sound switch. While off, playSound plays nothing; sounds already playing
     * are left to end.
     */
    public static void setSoundsState(boolean on) {
        soundsOn = on;
    }

    /**
     * Starts a continuous sine tone at the frequency, replacing any tone already playing. A
     * thread keeps feeding 16-bit mono samples to a streaming AudioTrack until stopTone(); the
     * phase runs on across buffers, so there are no clicks between them.
     */
    public static void playTone(final float frequency) {
        stopTone();
        final int bufferSize = AudioTrack.getMinBufferSize(TONE_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        final AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, TONE_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        toneTrack = track;
        track.play();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // little-endian 16-bit samples, a half-scale sine
                byte[] buffer = new byte[bufferSize - bufferSize % 2];
                double phase = 0.0;
                double phaseStep = 2.0 * Math.PI * frequency / TONE_SAMPLE_RATE;
                while (toneTrack == track) {
                    for (int i = 0; i < buffer.length; i += 2) {
                        short sample = (short) (Math.sin(phase) * Short.MAX_VALUE / 2);
                        buffer[i] = (byte) sample;
                        buffer[i + 1] = (byte) (sample >> 8);
                        phase += phaseStep;
                        if (phase >= 2.0 * Math.PI)
                            phase -= 2.0 * Math.PI;
                    }
                    track.write(buffer, 0, buffer.length);
                }
                // Only this thread touches the track, so it is released after its last write.
                track.pause();
                track.flush();
                track.release();
            }
        }).start();
    }

    /**
     * Stops the tone within one buffer; harmless when no tone plays.
     */
    public static void stopTone() {
        toneTrack = null;
    }

    /**
     * The magnitude spectrum of a Hann-windowed buffer whose length N is a power of two: bins 0 to
     * N/2 - 1, bin k at k * samplePerSec / N Hz. Magnitudes are in full-scale units, so a sine of
     * amplitude 32767 that falls on a bin gives about 1 there.
     */
    public static float[] audio2Spectrum(short[] buffData) {
        int n = buffData.length;
        double[] re = new double[n];
        double[] im = new double[n];
        for (int i = 0; i < n; i++) {
            re[i] = buffData[i] * (0.5 - 0.5 * Math.cos(2.0 * Math.PI * i / n));
        }
        fft(re, im);
        // The Hann window sums to N/2, so a sine of amplitude A peaks at A * N / 4.
        double scale = 4.0 / n / 32768.0;
        float[] magnitudes = new float[n / 2];
        for (int k = 0; k < magnitudes.length; k++) {
            magnitudes[k] = (float) (Math.sqrt(re[k] * re[k] + im[k] * im[k]) * scale);
        }
        return magnitudes;
    }

    /**
     * In-place iterative radix-2 FFT; the length must be a power of two.
     */
    private static void fft(double[] re, double[] im) {
        int n = re.length;
        // bit-reversed order
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                double t = re[i];
                re[i] = re[j];
                re[j] = t;
                t = im[i];
                im[i] = im[j];
                im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double stepRe = Math.cos(-2.0 * Math.PI / len);
            double stepIm = Math.sin(-2.0 * Math.PI / len);
            int half = len / 2;
            for (int start = 0; start < n; start += len) {
                double wRe = 1.0;
                double wIm = 0.0;
                for (int k = 0; k < half; k++) {
                    int a = start + k;
                    int b = a + half;
                    double tRe = re[b] * wRe - im[b] * wIm;
                    double tIm = re[b] * wIm + im[b] * wRe;
                    re[b] = re[a] - tRe;
                    im[b] = im[a] - tIm;
                    re[a] += tRe;
                    im[a] += tIm;
                    double nextRe = wRe * stepRe - wIm * stepIm;
                    wIm = wRe * stepIm + wIm * stepRe;
                    wRe = nextRe;
                }
            }
        }
    }
}
