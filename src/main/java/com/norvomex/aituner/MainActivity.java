/*
 * Runs the whole tuner screen: a splash view shows while a worker thread loads the instrument
 * catalogue, the user's saved instruments and three pages (instrument panel, tuner drawing,
 * options), then hands them to ViewsSlider and finishes setup on the UI thread. A three-value
 * state field gates the lifecycle and input hooks so they never reach half-built objects. Options
 * live in a small key=value text file and saved instruments in an XML file; both are written on
 * pause and read back on resume. A scripted walkthrough of numbered stages swaps the user's data
 * for defaults, shows overlay slides over each page, then puts everything back.
 */
package com.norvomex.aituner;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvomex.adviewbanner.AdViewBanner;
import com.norvomex.apprater.AppRater;
import com.norvomex.viewsslider.ViewsSlider;

import java.io.File;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/**
 * Besides driving the lifecycle, the activity is the target for layout clicks: the public methods
 * that take a single View (onButton...Click, onPitchfork...Click, onDefaultsClick, onRateAppClick,
 * onDemoClick) have the onClick handler signature and are not called from inside this class.
 */
public class MainActivity extends AppCompatActivity {
    // Splash screen
    private SplashScreen splashScreenView;
    /**
     * Moves one way from STATE_LOADING through STATE_READY_ACTIVATE to STATE_ACTIVE. onResume,
     * onPause, onDestroy, onBackPressed and onTouchEvent act only in STATE_ACTIVE, because until
     * show() finishes the tuner, dialogs and pages they use may still be null.
     * STATE_READY_ACTIVATE is assigned but never tested in this class.
     */
    private int state;

    // AppRater
    private AppRater.StarBuilder starRater;

    /**
     * Root of the first slider page, inflated on the worker thread during loading; onTouchEvent
     * and the demo compare ViewsSlider.getActiveView() against it by reference.
     */
    private View mainView;
    private TextView instrumentTagTextView;
    private TextView instrumentInfoTextView;
    private TextView currentInstrumentTextView;
    private TextView yourInstrumentsTextView;
    /**
     * Receives both the adapter and the SavedInstruments object in initMainView; row taps open the
     * apply/delete dialog for that position.
     */
    private DynamicListView yourInstrumentsListView;

    private TunerDrawView tunerDrawView;

    private Tuner tuner;
    /**
     * Catalogue parsed from R.raw.instruments. It also holds the current pick (instrument,
     * string-count group and child, tuning index), which the three selector dialogs read and
     * write.
     */
    private Instruments allInstrumentsBundle;
    /**
     * The user's saved instruments plus the index of the selected one; -1 means the displayed
     * instrument comes from the catalogue instead.
     */
    private SavedInstruments savedInstrumentsIds;
    /**
     * Adapter fed with parallel tag and tuning arrays taken from savedInstrumentsIds; every
     * handler that changes the saved list calls updateList and setSelected on it afterwards, and
     * any new change must do the same or the list shows stale rows.
     */
    private SavedInstrumentsItems savedInstrumentsItems;

    private Button buttonDefaults;
    private Button buttonDemo;

    private AlertDialog exitDialog;
    private AlertDialog defaultsDialog;

    private AlertDialog instrumentsDialog;
    /**
     * Holds the pending pick while the instrument dialog is open; cancel and each new opening pull
     * it back to the catalogue's stored pick.
     */
    private ExpandableSimpleSingleChoiceItems instrumentExpandableSimpleSingleChoiceItems;

    private AlertDialog stringsDialog;
    private ExpandableSimpleSingleChoiceItems stringsExpandableSimpleSingleChoiceItems;

    private AlertDialog tuningsDialog;
    /**
     * Pending tuning choice; only Apply copies it into the catalogue, and cancel or a new opening
     * resets it from the catalogue.
     */
    private ComplexSingleChoiceItems tuningsSingleChoiceItems;

    /**
     * These three are rebuilt from scratch each time their show method runs, so their listeners
     * capture the state of that moment, such as the tapped list position in the choose dialog.
     */
    private AlertDialog overwriteInstrumentDialog;
    private AlertDialog chooseInstrumentFromListDialog;
    private AlertDialog editInstrumentTagDialog;

    private TextView accidentalTextView;
    private TextView accidentalSharpTextView;
    /**
     * Checked means flat: its listener turns NoteAnalyzer's sharp default off when checked.
     */
    private SwitchCompat switchAccidental;
    private TextView accidentalFlatTextView;
    private TextView tunerModeTextView;
    private TextView tunerModeNoteTextView;
    /**
     * Checked selects the hertz readout, unchecked the note readout.
     */
    private SwitchCompat switchTunerMode;
    private TextView tunerModeHzTextView;
    private TextView animationTextView;
    private TextView animationOnTextView;
    /**
     * Inverted meaning: checked turns animations off.
     */
    private SwitchCompat switchAnimation;
    private TextView animationOffTextView;
    private TextView soundTextView;
    private TextView soundOnTextView;
    /**
     * Inverted meaning: checked mutes system sounds.
     */
    private SwitchCompat switchSound;
    private TextView soundOffTextView;
    private TextView pitchforkTextView;
    private TextView textViewPitchforkValue;
    /**
     * The up and down buttons step the reference frequency by 1 within 430..450;
     * updateOptionsTextPitchfork swaps them to disabled images at the limits.
     */
    private ImageButton imageButtonPitchforkUp;
    private ImageButton imageButtonPitchforkDown;

    /**
     * demoInitHandler polls for the background demo setup in runDemo; demoAnimationHandler drives
     * the page-slide polling in doTransitionToView. Both are created with the no-argument
     * constructor on the UI thread, so their runnables run there.
     */
    private Handler demoInitHandler;
    private Handler demoAnimationHandler;
    /**
     * Single full-screen overlay reused across all demo slides; null means no overlay, and
     * showDemoSlide creates it lazily.
     */
    private Dialog demoDialog;

    /**
     * Created before the Tuner, which receives it in its constructor.
     */
    private NotePickerDialog notePickerDialog;

    /**
     * System stream volume saved by disableSounds and put back by enableSounds; reset to 0 once
     * restored.
     */
    private int systemSoundsVolume;

    /**
     * Becomes false only after disableSounds actually muted the system stream; this guard stops a
     * second disable from saving the already-muted 0 as the volume to restore.
     */
    private boolean sounds;
    private boolean animations;

    /**
     * True from the start of a demo until stopDemo; while set, pause() skips saving and resume()
     * skips loading, so demo data and demo defaults are not written over the user's files.
     */
    private boolean demo = false;
    /**
     * Set once the demo setup has reset instruments and disabled the slider; runDemo's UI runnable
     * waits for it.
     */
    private boolean demoInited = false;
    /**
     * Index of the stage nextDemoStage runs next; it increments after every call, including calls
     * made when a page transition arrives.
     */
    private int currentDemoStage;
    /**
     * Gates every demo advance (slide tap, back key, list tap); cleared while a page slide runs so
     * a tap cannot skip the stage that the transition runs on arrival.
     */
    private boolean userCanContinue = false;

    /**
     * Third slider page, holding the option switches, the reference frequency controls and the
     * demo and defaults buttons.
     */
    private View optionsView;

    /**
     * One runtime permission request: the permission name, the request code passed to the system,
     * and the text shown when a rationale is due or when the result is a denial.
     */
    class Permission {
        public String permission;
        public int requestCode;
        public String explanation;

        Permission(String permission, int requestCode, String explanation){
            this.permission = permission;
            this.requestCode = requestCode;
            this.explanation = explanation;
        }
    }

    /**
     * Every request made by requestPermission, kept so onRequestPermissionsResult can find the
     * explanation for a request code.
     */
    private Vector<Permission> permissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the splash view becomes content here; the real pages go to ViewsSlider during
        // loading, and the rate dialog is merely configured, not shown.
        state = STATE_LOADING;
        splashScreenView = new SplashScreen(this);
        setContentView(splashScreenView);
        prepareToShow();
        initRateDialog();
    }

    private void initRateDialog(){
        // The star threshold and launch counters are settings handed to the AppRater library; this
        // class only reports launches in show() and opens the dialog in onRateAppClick.
        starRater = new AppRater.StarBuilder(this, "com.norvomex.aituner")
                .showDefault()
                .minimumNumberOfStars(4)
                .email("feedback@tuner.example");
        starRater.timeToWait(TimeUnit.MINUTES, 0).timesToLaunch(3).timesToLaunchInterval(3);
    }

    /**
     * Lets anonymous listeners and runnables pass the activity where a plain this would mean the
     * inner object.
     */
    public MainActivity getThisActivity() {
        return this;
    }

    /**
     * Saved-instruments file in the app's private file area; whether it exists at startup also
     * decides whether the first-run demo plays.
     */
    private final String userInstrumentsXMLFile = "user_instruments.xml";
    /**
     * Options text file, read and written through ServiceMethods.
     */
    private final String optionsFile = "options.dat";

    /**
     * Keys are written verbatim, spaces included, as the left side of each options line; renaming
     * one makes existing files lose that setting, because loadOptions ignores keys it does not
     * recognise.
     */
    private final String OPTION_ACCIDENTAL_IS_SHARP = "accidental is sharp";
    private final String OPTION_TUNER_MODE_IS_NOTE = "tuner mode is note";
    private final String OPTION_ANIMATIONS_ENABLED = "animations enabled";
    private final String OPTION_SOUNDS_ENABLED = "sounds enabled";
    private final String OPTION_PITCH_FORK_VALUE = "pitch fork value";

    /**
     * Values for the state field, in the order they are reached.
     */
    private final int STATE_LOADING = 0;
    private final int STATE_READY_ACTIVATE = 1;
    private final int STATE_ACTIVE = 2;

    /**
     * Fonts, the note picker and window flags are set up on the UI thread first; the loading then
     * runs on a worker thread and returns to the UI thread through the Handler created here, which
     * binds to the calling thread's looper.
     */
    private void prepareToShow(){
        initFonts();
        notePickerDialog = new NotePickerDialog(this);
        systemSetups();

        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The demo runs only when the saved-instruments file is absent; initMainDemo saves
                // the user's list to that file, so once it is written a later start skips the
                // demo.
                boolean demoNeeded = true;
                // Progress is reported as a fraction of loadTime, so the last report is 1.0 on
                // both paths: 1783/1783 with the demo, 1200/1200 without. For example the
                // catalogue step reports 260/1783 ≈ 0.146 with the demo and 260/1200 ≈ 0.217
                // without.
                float loadTime = 1783;
                File userInstrumentsXMLFile = getThisActivity().getFileStreamPath(MainActivity.this.userInstrumentsXMLFile);
                if (userInstrumentsXMLFile.exists()) {
                    demoNeeded = false;
                    loadTime = 1200;
                }

                splashScreenView.notifySystemLoadProgress(0 / loadTime);

                // resetInstrumentsToDefaults parses this same resource again, which is how the
                // demo gets a fresh default catalogue.
                allInstrumentsBundle = Instruments.createFromResource(getThisActivity(), R.raw.instruments);

                splashScreenView.notifySystemLoadProgress(260 / loadTime);
                // createFromFile can give null, which the check below replaces with an empty list.
                savedInstrumentsIds = SavedInstruments.createFromFile(getThisActivity(), MainActivity.this.userInstrumentsXMLFile);

                splashScreenView.notifySystemLoadProgress(275 / loadTime);
                if (savedInstrumentsIds == null)
                    savedInstrumentsIds = new SavedInstruments();
                splashScreenView.notifySystemLoadProgress(276 / loadTime);
                // The tuner must exist before the draw view and before initOptionsView, both of
                // which use it.
                tuner = new Tuner(getThisActivity(), notePickerDialog);

                splashScreenView.notifySystemLoadProgress(278 / loadTime);
                mainView = inflateLayoutFromResource(R.layout.main_layout);
                splashScreenView.notifySystemLoadProgress(414 / loadTime);
                tunerDrawView = new TunerDrawView(getThisActivity(), tuner);
                splashScreenView.notifySystemLoadProgress(415 / loadTime);
                optionsView = inflateLayoutFromResource(R.layout.options_layout);
                splashScreenView.notifySystemLoadProgress(538 / loadTime);

                // The array order is the page order the demo relies on: it slides from mainView to
                // tunerDrawView and then to optionsView.
                ViewsSlider.create(getThisActivity(), new View[] {mainView, tunerDrawView, optionsView}, 0);

                splashScreenView.notifySystemLoadProgress(1180 / loadTime);

                // initMainView must precede initOptionsView: the latter ends with loadOptions,
                // whose accidental handler refreshes the saved-instruments list and labels built
                // here.
                initMainView();

                splashScreenView.notifySystemLoadProgress(1185 / loadTime);
                initOptionsView();

                splashScreenView.notifySystemLoadProgress(1195 / loadTime);
                // Decides what the tag and pitch labels show and which instrument the tuner uses,
                // preferring the saved list when an entry is selected.
                updateCurrentInstrument();

                splashScreenView.notifySystemLoadProgress(1200 / loadTime);
                tuner.update();

                // Demo
                if (demoNeeded){
                    // Only the data swap runs here on the worker thread; the slides start later on
                    // the UI thread through runMainDemo in show().
                    initMainDemo();
                    splashScreenView.notifySystemLoadProgress(1783 / loadTime);
                }

                // Once the splash view reports it may close, show() is queued on the UI thread;
                // the worker thread spins in the empty loop until then.
                state = STATE_READY_ACTIVATE;
                while (!splashScreenView.isReadyToClose()){};
                handler.post(new Runnable() {
                    public void run() {
                        show();
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on the UI thread once loading is done. runMainDemo goes before resume() so that, when
     * the demo is on, resume skips loadOptions and the demo's defaults stay in place. The state
     * becomes STATE_ACTIVE last, so lifecycle hooks start calling resume and pause only after
     * dialogs and permissions are set up.
     */
    private void show(){
        // Init AdViewBanner in main
        AdViewBanner.create(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", Gravity.BOTTOM, (long)1000*30);
        ViewsSlider.show();
        AdViewBanner.show();

        // Demo
        runMainDemo();

        // Called directly because the system's onResume already ran during loading, when the state
        // was not yet STATE_ACTIVE and the call was skipped.
        resume();

        initDialogs();

        initPermissions();

        // Counts one launch per completed load, not one per resume.
        starRater.appLaunched();

        state = STATE_ACTIVE;
    }

    /**
     * Rebuilds the request list from scratch; only audio recording is requested, under code 100.
     */
    private void initPermissions(){
        permissions = new Vector<Permission>();
        requestPermission(Manifest.permission.RECORD_AUDIO, 100, getString(R.string.audio_record_explanation));
    }

    /**
     * Every request is recorded first, even when it is already granted, so a later result can be
     * matched to its explanation. Below API 23 permissions come from the manifest and no runtime
     * request is made. When a rationale is due, the explanation is shown along with the request.
     */
    private void requestPermission(String permission, int requestCode, String explanation) {
        permissions.add(new Permission(permission, requestCode, explanation));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale( permission))
                    ServiceMethods.showMessageDialog(this, getString(R.string.app_name), explanation);
                requestPermissions(new String[]{permission}, requestCode);
            }
    }

    /**
     * Walks every recorded request rather than stopping at the first match, so two requests
     * sharing a code would each show their explanation on denial. Only grantResults[0] is read, as
     * each request here asks for a single permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        for(Permission p : this.permissions){
            if(p.requestCode == requestCode)
                if(grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // denied
                    ServiceMethods.showMessageDialog(this, getString(R.string.app_name), p.explanation);
                }
        }
    }

    /**
     * Below API 24 (N) this always reports access as granted, so muting proceeds without asking;
     * from N on it asks NotificationManager.
     */
    public boolean isNotificationPolicyAccessGranted(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager notificationManager =
                    (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager.isNotificationPolicyAccessGranted())
                return true;
            else
                return false;
        } else
            return true;
    }

    /**
     * Unlike the other dialogs here, this prompt bypasses the dialogCanBeShown and dialogIsClosed
     * pair and is created fresh on each call; its single button leads to the system settings page.
     */
    public void checkAndRequestNotificationPolicyAccess(){
        if (!isNotificationPolicyAccessGranted()) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.notification_policy_access_explanation))
                    .setPositiveButton(R.string.notification_policy_access_explanation_button,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openNotificationPolicyAccessSettings(getThisActivity());
                                }
                            }).create();
            alertDialog.show();
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK allows the start from any Context, not only an activity; below N
     * nothing happens.
     */
    public void openNotificationPolicyAccessSettings(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            context.startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Shared by onResume and show(): restarts tuner processing and, outside the demo, reapplies
     * stored options, which may mute system sounds again after pause() restored them.
     */
    private void resume(){
        AdViewBanner.resume();

        tuner.runProcessing();

        if (!demo)
            loadOptions();
    }

    /**
     * Stops audio processing, persists user data unless a demo is running, and always calls
     * enableSounds, so a mute set by this app is lifted whenever it leaves the foreground.
     */
    private void pause(){
        AdViewBanner.pause();

        tuner.stopProcessing();

        if (!demo) {
            savedInstrumentsIds.saveToFile(this, userInstrumentsXMLFile);
            saveOptions();
        }

        enableSounds();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (state == STATE_ACTIVE)
            resume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (state == STATE_ACTIVE)
            pause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The ad banner and slider are created only in show(), so they are destroyed only in
     * STATE_ACTIVE.
     */
    @Override
    protected void onDestroy() {
        if (state == STATE_ACTIVE) {
            AdViewBanner.destroy();
            ViewsSlider.destroy();
        }
        super.onDestroy();
    }

    /**
     * Back never leaves directly: in STATE_ACTIVE it asks through exitDialog, before that it is
     * ignored, and super is not called in either case.
     */
    @Override
    public void onBackPressed(){
        if (state == STATE_ACTIVE){
            if(!exitDialog.isShowing())
                if (ServiceMethods.dialogCanBeShown())
                    exitDialog.show();
        }
    }

    /**
     * Only the tuner page receives touches here; the main-page branch does nothing, and super's
     * result is returned in every case.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (state == STATE_ACTIVE) {
            if (ViewsSlider.getActiveView() == mainView) {
                int eventAction = event.getAction();
                switch (eventAction) {
                    case MotionEvent.ACTION_DOWN:
                        // finger touches the screen
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // finger moves on the screen
                        break;

                    case MotionEvent.ACTION_UP:
                        // finger leaves the screen
                        break;
                }
            }
            if (ViewsSlider.getActiveView() == tunerDrawView){
                tunerDrawView.touchEvent(event);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Inflates with no parent, so layout_ attributes on the root element are not applied until the
     * view is attached to a container.
     */
    public View inflateLayoutFromResource(int i_Resource){
        return getLayoutInflater().inflate(i_Resource, null, false);
    }

    /**
     * Applied before loading starts, so the splash view is already full screen with the screen
     * kept on.
     */
    public void systemSetups(){
        // Keep screen ON
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Fullscreen: hide status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Registers named typefaces that later code fetches with Fonts.getFont. The Russian branch
     * swaps the LCD font file and passes an extra 0.83f argument; the other three names map to the
     * same files in both branches.
     */
    public void initFonts() {
        if (getString(R.string.language).equals("ru")) {
            Fonts.create(this, "caption_main_font", "fonts/American-Retro.ttf");
            Fonts.create(this, "caption_music_font", "fonts/DejaVuSerif.ttf");
            Fonts.create(this, "caption_lcd_font", "fonts/a_LCDNova.ttf", 0.83f);
            Fonts.create(this, "caption_demo", "fonts/festus.ttf");
        }
        else {
            Fonts.create(this, "caption_main_font", "fonts/American-Retro.ttf");
            Fonts.create(this, "caption_music_font", "fonts/DejaVuSerif.ttf");
            Fonts.create(this, "caption_lcd_font", "fonts/LCD.ttf");
            Fonts.create(this, "caption_demo", "fonts/festus.ttf");
        }
    }

    /**
     * Binds the main-page labels, sizes two captions at 7 percent of the display width in pixels
     * (a 1080 px wide display gives 75.6 px), and wires the saved-instruments list. The adapter
     * starts with no row selected (-1); updateCurrentInstrument sets the real selection
     * afterwards.
     */
    public void initMainView(){
        instrumentTagTextView = mainView.findViewById(R.id.instrumentTagTextView);
        instrumentInfoTextView = mainView.findViewById(R.id.instrumentInfoTextView);
        currentInstrumentTextView = mainView.findViewById(R.id.currentInstrumentTextView);
        yourInstrumentsTextView = mainView.findViewById(R.id.yourInstrumentsTextView);

        float textSize = ServiceMethods.getDisplaySize(this).x * 0.07f;
        currentInstrumentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        yourInstrumentsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        instrumentTagTextView.setTypeface(Fonts.getFont("caption_music_font"));
        instrumentInfoTextView.setTypeface(Fonts.getFont("caption_music_font"));
        currentInstrumentTextView.setTypeface(Fonts.getFont("caption_main_font"));
        yourInstrumentsTextView.setTypeface(Fonts.getFont("caption_main_font"));

        TextViewStyle defaultStyle = new TextViewStyle(Fonts.getFont("caption_music_font"), null, null, null, null, null);
        TextViewStyle selectedStyle = new TextViewStyle(Fonts.getFont("caption_music_font"), ContextCompat.getColor(getThisActivity(), R.color.colorNeonTextMain), ContextCompat.getColor(getThisActivity(), R.color.colorGlowNeonTextMain), 12f, 0f, 0f);

        savedInstrumentsItems = new SavedInstrumentsItems(getThisActivity(), savedInstrumentsIds.getTagsArray(), savedInstrumentsIds.getTuningsValuesArray(), -1, defaultStyle, selectedStyle);
        yourInstrumentsListView = mainView.findViewById(R.id.yourInstrumentsListView);
        yourInstrumentsListView.setAdapter(savedInstrumentsItems);
        yourInstrumentsListView.setSavedInstruments(savedInstrumentsIds);

        // The tapped position goes to the apply/delete dialog, which captures it when built.
        yourInstrumentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showChooseInstrumentFromListDialog(position);
            }
        });
    }

    /**
     * A selected index of 0 or more means a saved entry drives the display; -1 means the
     * catalogue's current pick does.
     */
    public void updateCurrentInstrument(){
        if (savedInstrumentsIds.getSelected() >= 0)
            updateCurrentInstrumentFromSavedInstruments();
        else
            updateCurrentInstrumentFromInstrumentsBundle();
    }

    /**
     * Takes the catalogue's chosen instrument, its chosen string count and that tuning's value,
     * turned into display note names by NoteAnalyzer, which follows the sharp/flat setting. The
     * saved selection is then cleared so no list row stays highlighted once the display comes from
     * the catalogue.
     */
    public void updateCurrentInstrumentFromInstrumentsBundle(){
        Instrument i = allInstrumentsBundle.getSelectedInstrument();
        tuner.setInstrument(allInstrumentsBundle.getSelectedInstrument());
        instrumentTagTextView.setText(i.getName());

        String pitches = NoteAnalyzer.translateKeyNames(i.getSelectedStringsCount().getSelectedTuning().getValue());
        instrumentInfoTextView.setText(pitches);

        savedInstrumentsIds.setSelected(-1);
        savedInstrumentsItems.setSelected(savedInstrumentsIds.getSelected());
    }

    /**
     * Shows the saved tag and tuning, then asks the catalogue to select the matching instrument;
     * the tuner switches only when select returns true, otherwise it keeps its previous instrument
     * while the labels show the saved entry.
     */
    public void updateCurrentInstrumentFromSavedInstruments(){
        instrumentTagTextView.setText(savedInstrumentsIds.getSelectedSavedInstrument().getTag());
        String pitches = NoteAnalyzer.translateKeyNames(savedInstrumentsIds.getSelectedSavedInstrument().getTuningValue());
        instrumentInfoTextView.setText(pitches);

        savedInstrumentsItems.setSelected(savedInstrumentsIds.getSelected());

        if (allInstrumentsBundle.select(savedInstrumentsIds.getSelectedSavedInstrument()))
            tuner.setInstrument(allInstrumentsBundle.getSelectedInstrument());
    }

    /**
     * A changed tag detaches the display from any saved entry, so the saved selection is cleared;
     * setting the same text changes nothing.
     */
    public void updateCurrentInstrumentTag(String Tag){
        if (!instrumentTagTextView.getText().toString().equals(Tag)){
            instrumentTagTextView.setText(Tag);

            savedInstrumentsIds.setSelected(-1);
            savedInstrumentsItems.setSelected(savedInstrumentsIds.getSelected());
        }
    }

    /**
     * Snapshots taken by resetInstrumentsToDefaults and put back by restoreInstrumentsLastState;
     * they hold the previous objects themselves, not copies, and have meaning only between those
     * two calls.
     */
    Instruments lastInstrumentsBundleState;
    SavedInstruments lastSavedInstrumentsIds;

    /**
     * Swaps in an empty saved list and a freshly parsed catalogue, keeping the old objects for
     * restore. Detaching the adapter empties the visible list without touching
     * savedInstrumentsItems, which keeps its old rows until restore or loadDemoInstruments refills
     * it.
     */
    public void resetInstrumentsToDefaults(){
        lastSavedInstrumentsIds = savedInstrumentsIds;
        savedInstrumentsIds = new SavedInstruments();

        lastInstrumentsBundleState = allInstrumentsBundle;
        allInstrumentsBundle = Instruments.createFromResource(getThisActivity(), R.raw.instruments);

        updateCurrentInstrument();
        yourInstrumentsListView.setAdapter(null);
    }

    /**
     * Replaces the saved list with the bundled demo entries. The user's list survives only in
     * lastSavedInstrumentsIds, so this must come after resetInstrumentsToDefaults; the other way
     * round, the snapshot would capture the demo list.
     */
    public void loadDemoInstruments(){
        savedInstrumentsIds = SavedInstruments.createFromResource(getThisActivity(), R.raw.demo_saved_instruments);

        savedInstrumentsItems.updateList(savedInstrumentsIds.getTagsArray(), savedInstrumentsIds.getTuningsValuesArray());
        savedInstrumentsItems.setSelected(savedInstrumentsIds.getSelected());

        yourInstrumentsListView.setAdapter(savedInstrumentsItems);
        savedInstrumentsItems.notifyDataSetChanged();
    }

    /**
     * Puts back both snapshots, recomputes the displayed instrument, then refills and reattaches
     * the adapter that resetInstrumentsToDefaults detached.
     */
    public void restoreInstrumentsLastState(){
        allInstrumentsBundle = lastInstrumentsBundleState;
        savedInstrumentsIds = lastSavedInstrumentsIds;

        updateCurrentInstrument();
        savedInstrumentsItems.updateList(savedInstrumentsIds.getTagsArray(), savedInstrumentsIds.getTuningsValuesArray());
        savedInstrumentsItems.setSelected(savedInstrumentsIds.getSelected());

        yourInstrumentsListView.setAdapter(savedInstrumentsItems);
        savedInstrumentsItems.notifyDataSetChanged();
    }

    /**
     * Dialogs are built once, after loading, because they read the catalogue and fonts; the
     * handlers that show them assume this has already run.
     */
    public void initDialogs(){
        createExitDialog();
        createDefaultsDialog();
        createInstrumentsDialog();
        createStringsDialog();
        createTuningsDialog();
    }

    /**
     * Exit path taken from the quit dialog: saves both files, restores system sounds, finishes the
     * activity and ends the process with System.exit(0).
     */
    public void destroy() {
        tuner.stopProcessing();
        savedInstrumentsIds.saveToFile(this, userInstrumentsXMLFile);
        saveOptions();

        enableSounds();

        finish();
        System.runFinalization();
        System.exit(0);
    }

    /**
     * Yes ends the app through destroy(); No only closes the dialog. The dismiss listener reports
     * the close for both buttons and for cancel, pairing with the dialogCanBeShown check in
     * onBackPressed.
     */
    private void createExitDialog() {
        exitDialog = new AlertDialog.Builder(this).create();
        exitDialog.setTitle(getString(R.string.app_name));
        exitDialog.setMessage(getString(R.string.quit_question));
        exitDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                destroy();
            }
        });
        exitDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        exitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ServiceMethods.dialogIsClosed();
            }
        });
        exitDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Yes resets the switches and the reference frequency through optionsDefaults; the new values
     * reach the file at the next pause.
     */
    private void createDefaultsDialog() {
        defaultsDialog = new AlertDialog.Builder(this).create();
        defaultsDialog.setTitle(getString(R.string.app_name));
        defaultsDialog.setMessage(getString(R.string.defaults_notice));
        defaultsDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                optionsDefaults();
            }
        });
        defaultsDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        defaultsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ServiceMethods.dialogIsClosed();
            }
        });
        defaultsDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Shown when a plain save is refused; Yes repeats addInstrument with the current tag and its
     * last argument true, then refreshes the adapter from the updated list.
     */
    private void showOverwriteInstrumentDialog(){
        overwriteInstrumentDialog = new AlertDialog.Builder(this).create();
        overwriteInstrumentDialog.setTitle(getString(R.string.app_name));
        overwriteInstrumentDialog.setMessage(getString(R.string.overwrite_instrument_question));
        overwriteInstrumentDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                savedInstrumentsIds.addInstrument(instrumentTagTextView.getText().toString(), allInstrumentsBundle, true);
                savedInstrumentsItems.updateList(savedInstrumentsIds.getTagsArray(), savedInstrumentsIds.getTuningsValuesArray());
                savedInstrumentsItems.setSelected(savedInstrumentsIds.getSelected());
            }
        });
        overwriteInstrumentDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        overwriteInstrumentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ServiceMethods.dialogIsClosed();
            }
        });
        overwriteInstrumentDialog.setCanceledOnTouchOutside(false);
        if(!overwriteInstrumentDialog.isShowing())
            if (ServiceMethods.dialogCanBeShown())
                overwriteInstrumentDialog.show();
    }

    /**
     * Apply selects the captured position and redraws from that entry; Delete removes it by index
     * and refreshes the adapter with whatever selection SavedInstruments reports afterwards.
     */
    private void showChooseInstrumentFromListDialog(final int elementId){
        chooseInstrumentFromListDialog = new AlertDialog.Builder(this).create();
        chooseInstrumentFromListDialog.setTitle(getString(R.string.app_name));
        chooseInstrumentFromListDialog.setMessage(getString(R.string.instrument_from_list_message));
        chooseInstrumentFromListDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.apply_instrument), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                savedInstrumentsIds.setSelected(elementId);
                savedInstrumentsItems.setSelected(savedInstrumentsIds.getSelected());
                updateCurrentInstrumentFromSavedInstruments();
            }
        });

        chooseInstrumentFromListDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        chooseInstrumentFromListDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.delete_instrument_from_list), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                savedInstrumentsIds.removeInstrumentByIndex(elementId);
                savedInstrumentsItems.updateList(savedInstrumentsIds.getTagsArray(), savedInstrumentsIds.getTuningsValuesArray());
                savedInstrumentsItems.setSelected(savedInstrumentsIds.getSelected());
            }
        });

        chooseInstrumentFromListDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ServiceMethods.dialogIsClosed();
            }
        });
        chooseInstrumentFromListDialog.setCanceledOnTouchOutside(false);
        if(!chooseInstrumentFromListDialog.isShowing())
            if (ServiceMethods.dialogCanBeShown())
                chooseInstrumentFromListDialog.show();

    }

    /**
     * Prefills the current tag; OK passes the edited text to updateCurrentInstrumentTag, which
     * renames only the displayed instrument and leaves every saved entry as it is.
     */
    private void showEditInstrumentTagDialog(){
        editInstrumentTagDialog = new AlertDialog.Builder(this).create();
        final EditText input = new EditText(this);
        input.setText(instrumentTagTextView.getText());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        editInstrumentTagDialog.setView(input);
        editInstrumentTagDialog.setTitle(getString(R.string.app_name));
        editInstrumentTagDialog.setMessage(getString(R.string.instrument_tag_message));
        editInstrumentTagDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                updateCurrentInstrumentTag(input.getText().toString());
            }
        });

        editInstrumentTagDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        // Added after setText, so prefilling does not trigger it; it runs only on user edits, when
        // the dialog is already shown and getButton returns the button. An empty field disables
        // OK, so a blank tag cannot be applied.
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Button positiveButton = editInstrumentTagDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (input.getText().toString().length() == 0)
                    positiveButton.setEnabled(false);
                else
                    positiveButton.setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        editInstrumentTagDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ServiceMethods.dialogIsClosed();
            }
        });
        editInstrumentTagDialog.setCanceledOnTouchOutside(false);
        if(!editInstrumentTagDialog.isShowing())
            if (ServiceMethods.dialogCanBeShown())
                editInstrumentTagDialog.show();
    }

    /**
     * Groups and their items come from the catalogue; the adapter tracks the pending pick, and
     * Apply copies it into the catalogue by group and child index before redrawing from the
     * catalogue.
     */
    private void createInstrumentsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        TextViewStyle defaultStyle = new TextViewStyle(Fonts.getFont("caption_music_font"), null, null, null, null, null);
        TextViewStyle selectedStyle = new TextViewStyle(Fonts.getFont("caption_music_font"), Color.rgb(177, 235, 255), Color.rgb(19, 84, 255), 12f, 0f, 0f);

        instrumentExpandableSimpleSingleChoiceItems = new ExpandableSimpleSingleChoiceItems(this, allInstrumentsBundle.getGroupsArray(), allInstrumentsBundle.getGroupsItemsArray(), defaultStyle, selectedStyle);

        View expandableListViewLayout = inflateLayoutFromResource(R.layout.expandable_list_view_layout);
        final ExpandableListView expandableListView = expandableListViewLayout.findViewById(R.id.expandableListView);

        expandableListView.setAdapter(instrumentExpandableSimpleSingleChoiceItems);

        // Expanding any group collapses every other, so at most one group is open at a time.
        expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                for (int i = 0; i < instrumentExpandableSimpleSingleChoiceItems.getGroupCount(); i++) {
                    if (i != groupPosition) {
                        expandableListView.collapseGroup(i);
                    }
                }
            }
        });
        // Records the group, then returns false so the list still performs its normal expand or
        // collapse.
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                instrumentExpandableSimpleSingleChoiceItems.setSelectedGroup(groupPosition);
                return false;
            }
        });
        // Records the child as the pending pick; returning false keeps the list's default
        // handling.
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                instrumentExpandableSimpleSingleChoiceItems.setSelectedChild(groupPosition, childPosition);
                return false;
            }
        });

        builder.setView(expandableListViewLayout)
                       .setPositiveButton(getString(R.string.apply_instrument), new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               allInstrumentsBundle.setSelectedInstrumentIndex(instrumentExpandableSimpleSingleChoiceItems.getSelectedGroup(), instrumentExpandableSimpleSingleChoiceItems.getSelectedChild());
                               updateCurrentInstrumentFromInstrumentsBundle();
                           }
                       })
                       .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                           // Pulls the pending pick back to the catalogue's stored group and
                           // child, so a discarded choice is not highlighted the next time.
                           public void onClick(DialogInterface dialog, int id) {
                               int[] groupAndChild = allInstrumentsBundle.getSelectedInstrumentGroupAndChildIndices();
                               instrumentExpandableSimpleSingleChoiceItems.setSelectedChild(groupAndChild[0], groupAndChild[1]);
                           }
                       })
        .setTitle(getString(R.string.instrument));

        instrumentsDialog = builder.create();
        // Each opening starts fully collapsed with the stored pick highlighted, and the current
        // animation flag is passed to the adapter, so toggling animations takes effect at the next
        // opening.
        instrumentsDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                for (int i = 0; i < instrumentExpandableSimpleSingleChoiceItems.getGroupCount(); i++)
                    expandableListView.collapseGroup(i);

                int[] groupAndChild = allInstrumentsBundle.getSelectedInstrumentGroupAndChildIndices();
                instrumentExpandableSimpleSingleChoiceItems.setSelectedChild(groupAndChild[0], groupAndChild[1]);

                instrumentExpandableSimpleSingleChoiceItems.initAnimations(isAnimations());
            }
        });
        instrumentsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ServiceMethods.dialogIsClosed();
            }
        });
        instrumentsDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Same structure as the instrument dialog, but groups and items come from the selected
     * instrument's string-count options and Apply sets its selected string count by group and
     * child. onButtonStringsSelectorClick refills the adapter first, because the selected
     * instrument can change after this dialog is built.
     */
    private void createStringsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        TextViewStyle defaultStyle = new TextViewStyle(Fonts.getFont("caption_music_font"), null, null, null, null, null);
        TextViewStyle selectedStyle = new TextViewStyle(Fonts.getFont("caption_music_font"), Color.rgb(177, 235, 255), Color.rgb(19, 84, 255), 12f, 0f, 0f);

        stringsExpandableSimpleSingleChoiceItems = new ExpandableSimpleSingleChoiceItems(this, allInstrumentsBundle.getSelectedInstrument().getGroupsArray(), allInstrumentsBundle.getSelectedInstrument().getGroupsItemsArray(), defaultStyle, selectedStyle);

        View expandableListViewLayout = inflateLayoutFromResource(R.layout.expandable_list_view_layout);
        final ExpandableListView expandableListView = expandableListViewLayout.findViewById(R.id.expandableListView);

        expandableListView.setAdapter(stringsExpandableSimpleSingleChoiceItems);

        expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                for (int i = 0; i < stringsExpandableSimpleSingleChoiceItems.getGroupCount(); i++) {
                    if (i != groupPosition) {
                        expandableListView.collapseGroup(i);
                    }
                }
            }
        });
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                stringsExpandableSimpleSingleChoiceItems.setSelectedGroup(groupPosition);
                return false;
            }
        });
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                stringsExpandableSimpleSingleChoiceItems.setSelectedChild(groupPosition, childPosition);
                return false;
            }
        });

        builder.setView(expandableListViewLayout)
                .setPositiveButton(getString(R.string.apply_instrument), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        allInstrumentsBundle.getSelectedInstrument().setSelectedStringsCountIndex(stringsExpandableSimpleSingleChoiceItems.getSelectedGroup(), stringsExpandableSimpleSingleChoiceItems.getSelectedChild());
                        updateCurrentInstrumentFromInstrumentsBundle();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        int[] groupAndChild = allInstrumentsBundle.getSelectedInstrument().getSelectedStringsCountGroupAndChildIndices();
                        stringsExpandableSimpleSingleChoiceItems.setSelectedChild(groupAndChild[0], groupAndChild[1]);
                    }
                })
                .setTitle(getString(R.string.strings));

        stringsDialog = builder.create();
        stringsDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                for (int i = 0; i < stringsExpandableSimpleSingleChoiceItems.getGroupCount(); i++)
                    expandableListView.collapseGroup(i);

                int[] groupAndChild = allInstrumentsBundle.getSelectedInstrument().getSelectedStringsCountGroupAndChildIndices();
                stringsExpandableSimpleSingleChoiceItems.setSelectedChild(groupAndChild[0], groupAndChild[1]);

                stringsExpandableSimpleSingleChoiceItems.initAnimations(isAnimations());
            }
        });
        stringsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ServiceMethods.dialogIsClosed();
            }
        });
        stringsDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Flat single-choice list of the current string count's tunings, names and values side by
     * side. The builder gets a null click listener and the item listener set on the created
     * dialog's list view records the tap, so a tap only marks the choice and Apply commits it.
     */
    private void createTuningsDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        TextViewStyle defaultStyle = new TextViewStyle(Fonts.getFont("caption_music_font"), null, null, null, null, null);
        TextViewStyle selectedStyle = new TextViewStyle(Fonts.getFont("caption_music_font"), ContextCompat.getColor(this, R.color.colorNeonTextList), ContextCompat.getColor(this, R.color.colorGlowNeonTextList), 12f, 0f, 0f);

        tuningsSingleChoiceItems = new ComplexSingleChoiceItems(this, allInstrumentsBundle.getSelectedInstrument().getSelectedStringsCount().getTuningsNamesArray(), allInstrumentsBundle.getSelectedInstrument().getSelectedStringsCount().getTuningsValuesArray(), defaultStyle, selectedStyle);

        builder.setAdapter(tuningsSingleChoiceItems, null)
                .setPositiveButton(getString(R.string.apply_instrument), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        allInstrumentsBundle.getSelectedInstrument().getSelectedStringsCount().setSelectedTuningIndex(tuningsSingleChoiceItems.getSelected());
                        updateCurrentInstrumentFromInstrumentsBundle();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        tuningsSingleChoiceItems.setSelected(allInstrumentsBundle.getSelectedInstrument().getSelectedStringsCount().getSelectedTuningIndex());
                    }
                })
                .setTitle(getString(R.string.tuning));

        tuningsDialog = builder.create();
        tuningsDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                tuningsSingleChoiceItems.setSelected(allInstrumentsBundle.getSelectedInstrument().getSelectedStringsCount().getSelectedTuningIndex());

                tuningsSingleChoiceItems.initAnimations(isAnimations());
            }
        });
        tuningsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ServiceMethods.dialogIsClosed();
            }
        });
        tuningsDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tuningsSingleChoiceItems.setSelected(position);
            }
        });
        tuningsDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Guarded twice: a dialog already on screen is not shown again, and the shared ServiceMethods
     * gate can refuse; each dialog that passes reports its close through dialogIsClosed.
     */
    public void onButtonInstrumentSelectorClick(View view) {
        if(!instrumentsDialog.isShowing())
            if (ServiceMethods.dialogCanBeShown())
                instrumentsDialog.show();
    }

    /**
     * The strings adapter is refilled from the currently selected instrument, which may differ
     * from the one the dialog was built with.
     */
    public void onButtonStringsSelectorClick(View view) {
        stringsExpandableSimpleSingleChoiceItems.updateList(allInstrumentsBundle.getSelectedInstrument().getGroupsArray(), allInstrumentsBundle.getSelectedInstrument().getGroupsItemsArray());

        if(!stringsDialog.isShowing())
            if (ServiceMethods.dialogCanBeShown())
                stringsDialog.show();
    }

    /**
     * Refills the tunings adapter from the currently selected string count, as the catalogue pick
     * may have changed since the dialog was built.
     */
    public void onButtonFormationsSelectorClick(View view) {
        tuningsSingleChoiceItems.updateList(allInstrumentsBundle.getSelectedInstrument().getSelectedStringsCount().getTuningsNamesArray(), allInstrumentsBundle.getSelectedInstrument().getSelectedStringsCount().getTuningsValuesArray());

        if(!tuningsDialog.isShowing())
            if (ServiceMethods.dialogCanBeShown())
                tuningsDialog.show();
    }

    /**
     * Saves the displayed tag with the catalogue's current pick; when addInstrument returns false,
     * the overwrite dialog asks before repeating the call.
     */
    public void onButtonInstrumentSaveClick(View view) {
        if (savedInstrumentsIds.addInstrument(instrumentTagTextView.getText().toString(), allInstrumentsBundle, false)) {
            savedInstrumentsItems.updateList(savedInstrumentsIds.getTagsArray(), savedInstrumentsIds.getTuningsValuesArray());
            savedInstrumentsItems.setSelected(savedInstrumentsIds.getSelected());
        } else
            showOverwriteInstrumentDialog();
    }

    public void onButtonInstrumentEditClick(View view) {
        showEditInstrumentTagDialog();
    }

    /**
     * Resets the sound and animation flags to on, binds and styles the option controls, colours
     * each pair of side labels to match its switch, attaches the listeners and then applies stored
     * options. Labels are sized at 5.5 percent of the display width (1080 px gives 59.4 px).
     */
    private void initOptionsView(){
        // No saved volume yet: sounds start enabled, so there is nothing to restore.
        systemSoundsVolume = 0;

        sounds = true;
        animations = true;

        accidentalTextView = optionsView.findViewById(R.id.textViewAccidental);
        accidentalSharpTextView = optionsView.findViewById(R.id.textViewAccidentalSharp);
        accidentalFlatTextView = optionsView.findViewById(R.id.textViewAccidentalFlat);
        tunerModeTextView = optionsView.findViewById(R.id.textViewTunerMode);
        tunerModeNoteTextView = optionsView.findViewById(R.id.textViewTunerModeNote);
        tunerModeHzTextView = optionsView.findViewById(R.id.textViewTunerModeHz);
        animationTextView = optionsView.findViewById(R.id.textViewAnimation);
        animationOnTextView = optionsView.findViewById(R.id.textViewAnimationOn);
        animationOffTextView = optionsView.findViewById(R.id.textViewAnimationOff);
        soundTextView = optionsView.findViewById(R.id.textViewSound);
        soundOnTextView = optionsView.findViewById(R.id.textViewSoundOn);
        soundOffTextView = optionsView.findViewById(R.id.textViewSoundOff);
        pitchforkTextView = optionsView.findViewById(R.id.textViewPitchfork);

        switchAccidental = optionsView.findViewById(R.id.switchAccidental);

        switchTunerMode = optionsView.findViewById(R.id.switchTunerMode);

        switchAnimation = optionsView.findViewById(R.id.switchAnimation);

        switchSound = optionsView.findViewById(R.id.switchSound);

        textViewPitchforkValue = optionsView.findViewById(R.id.textViewPitchforkValue);
        imageButtonPitchforkUp = optionsView.findViewById(R.id.imageButtonPitchforkUp);
        imageButtonPitchforkDown = optionsView.findViewById(R.id.imageButtonPitchforkDown);

        buttonDemo = optionsView.findViewById(R.id.buttonDemo);
        buttonDefaults = optionsView.findViewById(R.id.buttonDefaults);

        TextView[] textViews = {accidentalTextView, accidentalSharpTextView, accidentalFlatTextView,
                tunerModeTextView, tunerModeNoteTextView, tunerModeHzTextView,
                animationTextView, animationOnTextView, animationOffTextView,
                soundTextView, soundOnTextView, soundOffTextView,
                pitchforkTextView, textViewPitchforkValue};

        float textSize = ServiceMethods.getDisplaySize(this).x * 0.055f;
        for (TextView textView : textViews) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        accidentalTextView.setTypeface(Fonts.getFont("caption_main_font"));
        accidentalSharpTextView.setTypeface(Fonts.getFont("caption_music_font"));
        accidentalFlatTextView.setTypeface(Fonts.getFont("caption_music_font"));
        tunerModeTextView.setTypeface(Fonts.getFont("caption_main_font"));
        tunerModeNoteTextView.setTypeface(Fonts.getFont("caption_main_font"));
        tunerModeHzTextView.setTypeface(Fonts.getFont("caption_main_font"));
        animationTextView.setTypeface(Fonts.getFont("caption_main_font"));
        animationOnTextView.setTypeface(Fonts.getFont("caption_main_font"));
        animationOffTextView.setTypeface(Fonts.getFont("caption_main_font"));
        soundTextView.setTypeface(Fonts.getFont("caption_main_font"));
        soundOnTextView.setTypeface(Fonts.getFont("caption_main_font"));
        soundOffTextView.setTypeface(Fonts.getFont("caption_main_font"));
        pitchforkTextView.setTypeface(Fonts.getFont("caption_main_font"));
        textViewPitchforkValue.setTypeface(Fonts.getFont("caption_main_font"));

        updateOptionsTextPitchfork();

        buttonDemo.setTypeface(Fonts.getFont("caption_main_font"));
        buttonDefaults.setTypeface(Fonts.getFont("caption_main_font"));

        // Style 1 uses the music font for the sharp and flat labels, style 2 the main font for the
        // rest; active labels add a glow colour and extra numeric style values, inactive ones use
        // only the dim colour.
        final TextViewStyle inactiveStyle1 = new TextViewStyle(Fonts.getFont("caption_music_font"), ContextCompat.getColor(this, R.color.colorNeonInactiveTextCaption), null, null, null, null);
        final TextViewStyle activeStyle1 = new TextViewStyle(Fonts.getFont("caption_music_font"), ContextCompat.getColor(this, R.color.colorNeonActiveTextCaption), ContextCompat.getColor(this, R.color.colorGlowNeonActiveTextCaption), 12f, 0f, 0f);
        final TextViewStyle inactiveStyle2 = new TextViewStyle(Fonts.getFont("caption_main_font"), ContextCompat.getColor(this, R.color.colorNeonInactiveTextCaption), null, null, null, null);
        final TextViewStyle activeStyle2 = new TextViewStyle(Fonts.getFont("caption_main_font"), ContextCompat.getColor(this, R.color.colorNeonActiveTextCaption), ContextCompat.getColor(this, R.color.colorGlowNeonActiveTextCaption), 12f, 0f, 0f);

        // Initial styling comes from the switches' layout state, before any listener exists;
        // loadOptions at the end corrects both switches and labels when stored options differ.
        if (switchAccidental.isChecked()) {
            inactiveStyle1.toTextView(accidentalSharpTextView);
            activeStyle1.toTextView(accidentalFlatTextView);
        } else {
            activeStyle1.toTextView(accidentalSharpTextView);
            inactiveStyle1.toTextView(accidentalFlatTextView);
        }

        if (switchTunerMode.isChecked()) {
            inactiveStyle2.toTextView(tunerModeNoteTextView);
            activeStyle2.toTextView(tunerModeHzTextView);
        }
        else {
            activeStyle2.toTextView(tunerModeNoteTextView);
            inactiveStyle2.toTextView(tunerModeHzTextView);
        }

        if (switchAnimation.isChecked()) {
            inactiveStyle2.toTextView(animationOnTextView);
            activeStyle2.toTextView(animationOffTextView);
        }
        else {
            activeStyle2.toTextView(animationOnTextView);
            inactiveStyle2.toTextView(animationOffTextView);
        }

        if (switchSound.isChecked()) {
            inactiveStyle2.toTextView(soundOnTextView);
            activeStyle2.toTextView(soundOffTextView);
        }
        else {
            activeStyle2.toTextView(soundOnTextView);
            inactiveStyle2.toTextView(soundOffTextView);
        }

        // Checked highlights the flat label and makes flat the default accidental;
        // updateAccidentalSign then redraws every note name shown.
        switchAccidental.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    inactiveStyle1.toTextView(accidentalSharpTextView);
                    activeStyle1.toTextView(accidentalFlatTextView);

                    NoteAnalyzer.setDefaultAccidentalSharp(false);
                }
                else {
                    activeStyle1.toTextView(accidentalSharpTextView);
                    inactiveStyle1.toTextView(accidentalFlatTextView);

                    NoteAnalyzer.setDefaultAccidentalSharp(true);
                }
                updateAccidentalSign();
            }
        });

        // Checked switches the tuner's readout to hertz, unchecked back to note names.
        switchTunerMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    inactiveStyle2.toTextView(tunerModeNoteTextView);
                    activeStyle2.toTextView(tunerModeHzTextView);

                    tuner.setDisplayFreqOMeterMode(FreqOMeter.DISPLAY_MODE_HZ);
                }
                else {
                    activeStyle2.toTextView(tunerModeNoteTextView);
                    inactiveStyle2.toTextView(tunerModeHzTextView);

                    tuner.setDisplayFreqOMeterMode(FreqOMeter.DISPLAY_MODE_NOTE);
                }
            }
        });

        // Inverted switch: checked turns animations off; the flag is read when a selector dialog
        // opens.
        switchAnimation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    inactiveStyle2.toTextView(animationOnTextView);
                    activeStyle2.toTextView(animationOffTextView);

                    disableAnimations();
                }
                else {
                    activeStyle2.toTextView(animationOnTextView);
                    inactiveStyle2.toTextView(animationOffTextView);

                    enableAnimations();
                }
            }
        });

        // Inverted switch: checked mutes system sounds. Without notification policy access,
        // disableSounds only opens the access prompt and the sounds flag keeps its value.
        switchSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    inactiveStyle2.toTextView(soundOnTextView);
                    activeStyle2.toTextView(soundOffTextView);

                    disableSounds();
                }
                else {
                    activeStyle2.toTextView(soundOnTextView);
                    inactiveStyle2.toTextView(soundOffTextView);

                    enableSounds();
                }
            }
        });

        // Runs last so its setChecked calls fire the listeners attached above; on a first run with
        // no file, the layout's switch states and the flags set at the top remain.
        loadOptions();
    }

    /**
     * Unchecking each switch applies sharp accidentals, note readout, animations on and sounds on
     * through the listeners; CompoundButton notifies only on a real change, so a switch already
     * unchecked triggers nothing. The reference frequency is set to 440 directly and its label and
     * the tuner controls are refreshed.
     */
    public void optionsDefaults(){
        switchAccidental.setChecked(false);
        switchTunerMode.setChecked(false);
        switchAnimation.setChecked(false);
        switchSound.setChecked(false);

        NoteAnalyzer.setForkFrequency(440);
        updateOptionsTextPitchfork();
    }

    /**
     * Pushes current model values into the switches, each inverted as its listener expects;
     * setChecked fires the listener only for switches whose state changes, which restyles the
     * labels and re-applies the same value.
     */
    public void updateOptionControlElements(){
        switchAccidental.setChecked(!NoteAnalyzer.isDefaultAccidentalSharp());
        switchTunerMode.setChecked((tuner.getDisplayFreqOMeterMode() == FreqOMeter.DISPLAY_MODE_NOTE) ? false : true);
        switchAnimation.setChecked(!isAnimations());
        switchSound.setChecked(!isSounds());
        updateOptionsTextPitchfork();
    }

    /**
     * Builds five newline-terminated key=value lines, for example sounds enabled=false or pitch
     * fork value=440 with the frequency rounded to a whole number, and returns whether
     * ServiceMethods wrote the file.
     */
    private boolean saveOptions(){
        String options = "";
        options += OPTION_ACCIDENTAL_IS_SHARP + "=" + ((NoteAnalyzer.isDefaultAccidentalSharp()) ? "true" : "false") + "\n";
        options += OPTION_TUNER_MODE_IS_NOTE + "=" + ((tuner.getDisplayFreqOMeterMode() == FreqOMeter.DISPLAY_MODE_NOTE) ? "true" : "false") + "\n";
        options += OPTION_ANIMATIONS_ENABLED + "=" + ((isAnimations()) ? "true" : "false") + "\n";
        options += OPTION_SOUNDS_ENABLED + "=" + ((isSounds()) ? "true" : "false") + "\n";
        options += OPTION_PITCH_FORK_VALUE + "=" + Math.round(NoteAnalyzer.getForkFrequency()) + "\n";

        if (ServiceMethods.saveTextToFile(this, optionsFile, options))
            return true;
        return false;
    }

    /**
     * Default overload: also syncs the switches with the loaded values.
     */
    private boolean loadOptions(){
        return loadOptions(true);
    }

    /**
     * Applies each recognised line in file order. With updateControlElements false, as at the end
     * of the demo, the switches are left for stopDemo to sync. Returns false only when no text
     * could be read, in which case nothing changes. Trace: pitch fork value=442 splits into pitch
     * fork value and 442, setting the frequency to 442.
     */
    private boolean loadOptions(boolean updateControlElements){
        boolean loaded = true;
        String optionsText = ServiceMethods.loadTextFromFile(this, optionsFile);
        if (optionsText != null){
            // Lines are split at the first and any further '='; only keyValue[0] and keyValue[1] are used.
            // Keys match the OPTION_ constants exactly, including spaces.
            String[] optionsLines = optionsText.split("\n");
            for (String line : optionsLines){
                String[] keyValue = line.split("=");
                // The String switch compares with equals, so keys must match exactly; keys
                // matching no case fall through with no effect. For the boolean keys any value
                // other than true counts as false.
                switch (keyValue[0]){
                    case OPTION_ACCIDENTAL_IS_SHARP:
                        if (keyValue[1].equals("true"))
                            NoteAnalyzer.setDefaultAccidentalSharp(true);
                        else
                            NoteAnalyzer.setDefaultAccidentalSharp(false);
                        // Redraws note names at once, which needs savedInstrumentsItems and the
                        // list view from initMainView.
                        updateAccidentalSign();
                        break;
                    case OPTION_TUNER_MODE_IS_NOTE:
                        if (keyValue[1].equals("true"))
                            tuner.setDisplayFreqOMeterMode(FreqOMeter.DISPLAY_MODE_NOTE);
                        else
                            tuner.setDisplayFreqOMeterMode(FreqOMeter.DISPLAY_MODE_HZ);
                        break;
                    case OPTION_ANIMATIONS_ENABLED:
                        if (keyValue[1].equals("true"))
                            enableAnimations();
                        else
                            disableAnimations();
                        break;
                    case OPTION_SOUNDS_ENABLED:
                        if (keyValue[1].equals("true"))
                            enableSounds();
                        else
                            disableSounds();
                        break;
                    case OPTION_PITCH_FORK_VALUE:
                        // The stored value is applied as read; the 430..450 limits belong only to
                        // the step buttons.
                        NoteAnalyzer.setForkFrequency(Integer.parseInt(keyValue[1]));
                        break;
                }
            }
            if (updateControlElements)
                updateOptionControlElements();
        } else
            loaded = false;
        return loaded;
    }

    public boolean isSounds() {
        return sounds;
    }

    /**
     * Does nothing when already muted. With access (always granted below N) it records the system
     * stream volume, sets it to 0, clears the flag and tells ServiceMethods; without access it
     * only opens the access prompt. Example: volume 5 is saved and the stream goes to 0; a second
     * call is skipped, so the 5 is not overwritten.
     */
    private void disableSounds(){
        if (sounds) {
            if (isNotificationPolicyAccessGranted()){
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                systemSoundsVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
                // FLAG_REMOVE_SOUND_AND_VIBRATE drops any queued or playing sound or vibration for
                // this change.
                audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

                sounds = false;

                ServiceMethods.setSoundsState(false);
            } else
                checkAndRequestNotificationPolicyAccess();
        }
    }

    /**
     * Mirror of disableSounds: puts back the saved volume (5 in that example), resets the stored
     * value to 0 and sets the flag; skipped when sounds are already on, so a pause with sounds on
     * leaves the volume untouched.
     */
    private void enableSounds(){
        if (!sounds) {
            if (isNotificationPolicyAccessGranted()){
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, systemSoundsVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

                systemSoundsVolume = 0;

                sounds = true;

                ServiceMethods.setSoundsState(true);
            } else
                checkAndRequestNotificationPolicyAccess();
        }
    }

    public boolean isAnimations() {
        return animations;
    }

    /**
     * Only flips the flag; an open selector dialog keeps its setting until it is shown again.
     */
    private void disableAnimations(){
        animations = false;
    }

    private void enableAnimations(){
        animations = true;
    }

    /**
     * Note names depend on the sharp/flat setting, so the saved list, the current instrument
     * labels and the tuner are all rebuilt; reattaching the adapter makes the list draw its rows
     * again.
     */
    private void updateAccidentalSign(){
        savedInstrumentsItems.updateList(savedInstrumentsIds.getTagsArray(), savedInstrumentsIds.getTuningsValuesArray());
        yourInstrumentsListView.setAdapter(savedInstrumentsItems);

        updateCurrentInstrument();
        tuner.accidentalSignUpdate();
    }

    /**
     * Steps by 1 up to a ceiling of 450: at 449 one tap gives 450, and at 450 the value stays. The
     * label refresh runs either way.
     */
    public void onPitchforkUpClick(View v){
        if (NoteAnalyzer.getForkFrequency() < 450)
            NoteAnalyzer.setForkFrequency(NoteAnalyzer.getForkFrequency() + 1);
        updateOptionsTextPitchfork();
    }

    /**
     * Same step downward with a floor of 430.
     */
    public void onPitchforkDownClick(View v){
        if (NoteAnalyzer.getForkFrequency() > 430)
            NoteAnalyzer.setForkFrequency(NoteAnalyzer.getForkFrequency() - 1);
        updateOptionsTextPitchfork();
    }

    public void onDefaultsClick(View v){
        if(!defaultsDialog.isShowing())
            if (ServiceMethods.dialogCanBeShown())
                defaultsDialog.show();
    }

    /**
     * Shows the rounded frequency followed by the unit string, swaps each arrow to its disabled
     * image at its limit, and lets the tuner refresh its controls for the new reference value.
     */
    private void updateOptionsTextPitchfork(){
        textViewPitchforkValue.setText(Integer.toString(Math.round(NoteAnalyzer.getForkFrequency())) + " " + getString(R.string.hz));

        if (NoteAnalyzer.getForkFrequency() >= 450) imageButtonPitchforkUp.setImageResource(R.drawable.btn_inc_disable);
        else imageButtonPitchforkUp.setImageResource(R.drawable.btn_inc_selector);

        if (NoteAnalyzer.getForkFrequency() <= 430) imageButtonPitchforkDown.setImageResource(R.drawable.btn_dec_disable);
        else imageButtonPitchforkDown.setImageResource(R.drawable.btn_dec_selector);

        tuner.updateControls();
    }

    /**
     * Opens the rating dialog directly, independent of the launch counting done in show().
     */
    public void onRateAppClick(View v) {
        starRater.showAppRaterDialog(true, true, false);
    }

    public void onDemoClick(View v){
        runDemo();
    }

    /**
     * First-run setup, run on the loading thread: saves the user's files first, then swaps in
     * defaults, puts the tuner in demo mode and locks the slider. The stage counter starts at 0
     * for runMainDemo.
     */
    public void initMainDemo() {
        if (!demo) {
            demo = true;
            userCanContinue = false;

            savedInstrumentsIds.saveToFile(getThisActivity(), userInstrumentsXMLFile);
            saveOptions();

            resetInstrumentsToDefaults();
            tuner.setDemoOn();

            currentDemoStage = 0;

            ViewsSlider.disable();

            demoInited = true;
        }
    }

    /**
     * Starts the first-run slides on the UI thread from show(); it takes a slot from the dialog
     * gate, which stopDemo returns at the end.
     */
    public void runMainDemo(){
        if (demo && ServiceMethods.dialogCanBeShown()) {
            demoAnimationHandler = new Handler();

            userCanContinue = true;
            nextDemoStage();
        }
    }

    /**
     * Demo started from the options page. The overlay appears at once with an empty slide while a
     * worker thread saves the user's data and swaps in defaults; a UI runnable polls every 5 ms
     * until demoInited, then either slides to the main page, whose arrival runs stage 0, or runs
     * stage 0 directly.
     */
    public void runDemo(){
        if (ServiceMethods.dialogCanBeShown() && !demo) {
            demo = true;
            userCanContinue = false;

            showDemoSlide();

            demoAnimationHandler = new Handler();

            // Cleared before the worker starts so the poller cannot see the value left from an
            // earlier demo.
            demoInited = false;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    savedInstrumentsIds.saveToFile(getThisActivity(), userInstrumentsXMLFile);
                    saveOptions();

                    tuner.setDemoOn();
                    resetInstrumentsToDefaults();

                    currentDemoStage = 0;

                    ViewsSlider.disable();

                    demoInited = true;
                }
            }).start();

            demoInitHandler = new Handler();
            demoInitHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!demoInited){
                        demoInitHandler.postDelayed(this, 5);
                    } else {
                        userCanContinue = true;
                        if (ViewsSlider.getActiveView() != mainView)
                            doTransitionToView(mainView);
                        else
                            nextDemoStage();
                        // The runnable is not re-posted in this branch, so polling ends here.
                        demoInitHandler.removeCallbacks(this);
                    }
                }
            });
        }
    }

    /**
     * Final stage: syncs the switches with the options reloaded at stage 28, removes the overlay,
     * re-enables sliding, returns the gate slot taken when the demo started, and clears the demo
     * flag so pause and resume persist data again.
     */
    private void stopDemo(){
        if (demo){
            updateOptionControlElements();
            closeDemoSlide();

            ViewsSlider.enable();

            ServiceMethods.dialogIsClosed();

            demo = false;
        }
    }

    /**
     * Blocks demo input, then polls every 5 ms: it starts a slide to the target only when none is
     * running, and once the target is the active page it re-allows input and runs the next stage.
     * The caller's counter increment happens before the first poll, so arrival runs the stage
     * after the one that asked for the move.
     */
    private void doTransitionToView(final View view){
        userCanContinue = false;
        demoAnimationHandler.post(new Runnable() {
            @Override
            public void run() {
                if (ViewsSlider.getActiveView() != view) {
                    if (!ViewsSlider.isSliding())
                        ViewsSlider.slideToView(view, 500);
                    demoAnimationHandler.postDelayed(this, 5);
                } else {
                    userCanContinue = true;
                    nextDemoStage();
                    demoAnimationHandler.removeCallbacks(this);
                }
            }
        });
    }

    /**
     * Runs the current stage, then counts it. Stages 0 to 11 cover the main page, 12 to 22 the
     * tuner page, 23 to 27 the options page, 28 restores the user's data and slides back, 29 is
     * the closing slide and 30 ends the demo; higher values match no case and only increment.
     */
    private void nextDemoStage(){
        switch (currentDemoStage){
            case 0: // =================== view 1 ========================
                // The demo starts from default options; the user's options were saved beforehand
                // and come back at stage 28.
                optionsDefaults();
                showDemoSlideView(0, 0);
                break;
            case 1:
                showDemoSlideView(0, 1);
                break;
            case 2:
                showDemoSlideView(0, 2);
                break;
            case 3:
                showDemoSlideView(0, 3);
                break;
            case 4:
                showDemoSlideView(0, 4);
                break;
            case 5:
                showDemoSlideView(0, 5);
                break;
            case 6:
                showDemoSlideView(0, 6);
                break;
            case 7:
                // Renames the displayed instrument to the demo name, which also clears any saved
                // selection.
                updateCurrentInstrumentTag(getString(R.string.demo_current_instrument_name));
                showDemoSlideView(0, 7);
                break;
            case 8:
                // Fills the list with bundled demo entries for the list slide shown alongside.
                loadDemoInstruments();
                showDemoSlideView(0, 8);
                break;
            case 9:
                showDemoSlideView(0, 9);
                break;
            case 10:
                showDemoSlideView(0, 10);
                break;
            case 11:
                showDemoSlideView(0, 11);
                // The counter becomes 12 before the slide finishes, so arrival runs stage 12,
                // which shows this same slide again until the next tap moves to stage 13.
                doTransitionToView(tunerDrawView);
                break;
            case 12: // =================== view 2 ========================
                showDemoSlideView(0, 11);
                break;
            case 13:
                showDemoSlideView(1, 0);
                break;
            case 14:
                showDemoSlideView(1, 1);
                break;
            case 15:
                showDemoSlideView(1, 2);
                break;
            case 16:
                showDemoSlideView(1, 3);
                break;
            case 17:
                showDemoSlideView(1, 4);
                break;
            case 18:
                showDemoSlideView(1, 5);
                break;
            case 19:
                showDemoSlideView(1, 6);
                break;
            case 20:
                showDemoSlideView(1, 7);
                break;
            case 21:
                showDemoSlideView(1, 8);
                break;
            case 22:
                showDemoSlideView(1, 9);
                // Slide 1,9 clears the highlight and shows an empty overlay before moving to the
                // options page; arrival runs stage 23.
                doTransitionToView(optionsView);
                break;
            case 23: // =================== view 3 ========================
                showDemoSlideView(2, 0);
                break;
            case 24:
                showDemoSlideView(2, 1);
                break;
            case 25:
                showDemoSlideView(2, 2);
                break;
            case 26:
                showDemoSlideView(2, 3);
                break;
            case 27:
                showDemoSlideView(2, 4);
                break;
            case 28: // =================== to view 1 ========================
                // Puts back the user's instruments and options (switches are synced later in
                // stopDemo) and takes the tuner out of demo mode while an empty slide covers the
                // slide back; arrival runs stage 29.
                restoreInstrumentsLastState();
                loadOptions(false);
                tuner.setDemoOff();
                showDemoSlideView(-1, 0);
                doTransitionToView(mainView);
                break;
            case 29: // ==================== stop ===========================
                showDemoSlideView(3, 0);
                break;
            case 30:
                stopDemo();
                break;
        }
        currentDemoStage++;
    }

    // windowN:
    // -1: empty window
    // 0: view 1
    // 1: view 2
    // 2: view 3
    // 3: last page (stop demo)
    private void showDemoSlideView(int windowN, int slideN){
        // Stays null for slides that need no adjustment; only branches that assign it read it.
        View slideView = null;

        switch (windowN) {
            case -1: // empty window
                showDemoSlide(R.layout.demo_slide_empty_layout);
                break;
            case 0: // view 1
                switch (slideN) {
                    case 0: showDemoSlide(R.layout.demo_slide_1_1_layout); break;
                    case 1: showDemoSlide(R.layout.demo_slide_1_2_layout); break;
                    case 2: slideView = showDemoSlide(R.layout.demo_slide_1_3_layout); break;
                    case 3: slideView = showDemoSlide(R.layout.demo_slide_1_4_layout); break;
                    case 4: slideView = showDemoSlide(R.layout.demo_slide_1_5_layout); break;
                    case 5: slideView = showDemoSlide(R.layout.demo_slide_1_6_layout); break;
                    case 6: slideView = showDemoSlide(R.layout.demo_slide_1_7_layout); break;
                    case 7: slideView = showDemoSlide(R.layout.demo_slide_1_8_layout); break;
                    case 8: slideView = showDemoSlide(R.layout.demo_slide_1_9_layout); break;
                    case 9: slideView = showDemoSlide(R.layout.demo_slide_1_10_layout); break;
                    case 10: slideView = showDemoSlide(R.layout.demo_slide_1_11_layout); break;
                    case 11: slideView = showDemoSlide(R.layout.demo_slide_1_12_layout); break;
                }

                // These slides carry their own copies of the instrument labels, filled from the
                // live ones so the overlay matches the page beneath.
                if (slideN >= 2 && slideN <= 7){ // instruments panel
                    final TextView instrumentTagTextViewSlide = slideView.findViewById(R.id.instrumentTagTextView);
                    final TextView instrumentInfoTextViewSlide = slideView.findViewById(R.id.instrumentInfoTextView);

                    instrumentTagTextViewSlide.setText(instrumentTagTextView.getText());
                    instrumentTagTextViewSlide.setTypeface(instrumentTagTextView.getTypeface());

                    instrumentInfoTextViewSlide.setText(instrumentInfoTextView.getText());
                    instrumentInfoTextViewSlide.setTypeface(instrumentInfoTextView.getTypeface());
                }

                // Only slide 8 gets a live copy of the list, sharing the real adapter and
                // SavedInstruments object.
                if (slideN >= 8 && slideN <= 8){
                    final DynamicListView yourInstrumentsListViewSlide = slideView.findViewById(R.id.yourInstrumentsListView);
                    yourInstrumentsListViewSlide.setAdapter(yourInstrumentsListView.getAdapter());
                    yourInstrumentsListViewSlide.setSavedInstruments(yourInstrumentsListView.getSavedInstruments());
                    // One-element array so the anonymous listener can change it; it lets the list
                    // advance the demo only once even if several taps arrive.
                    final boolean[] nextStage = {false};
                    yourInstrumentsListViewSlide.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            int eventAction = event.getAction();
                            switch (eventAction) {
                                case MotionEvent.ACTION_DOWN:
                                    // finger touches the screen
                                    break;

                                case MotionEvent.ACTION_MOVE:
                                    // finger moves on the screen
                                    break;

                                case MotionEvent.ACTION_UP:
                                    // finger leaves the screen
                                    if (userCanContinue && !nextStage[0]){
                                        yourInstrumentsListViewSlide.playSoundEffect(SoundEffectConstants.CLICK);
                                        nextDemoStage();
                                        nextStage[0] = true;
                                    }
                                    break;
                            }
                            // Consumes every touch, so rows cannot be clicked or dragged on the
                            // overlay copy and the slide root's click listener never sees taps on
                            // the list.
                            return true;
                        }
                    });
                }
                break;
            case 1: // view 2
                RectF slideRect = null;
                switch (slideN) {
                    case 0: showDemoSlide(R.layout.demo_slide_2_1_layout); break;
                    case 1: {
                        // The tuner marks one element for the demo and returns its screen
                        // rectangle; the tint starts at its bottom edge and fills the rest of the
                        // screen, and the text shares that area. Example: display height 1920 and
                        // bottom 600.4 give a tint at y 600.4 with height 1920 − 600 = 1320.
                        slideRect = tuner.setDemoElement(0);

                        slideView = showDemoSlide(R.layout.demo_slide_2_2_layout);
                        final LinearLayout tintArea = slideView.findViewById(R.id.tintArea);
                        tintArea.setX(0);
                        tintArea.setY(slideRect.bottom);
                        tintArea.getLayoutParams().width = ServiceMethods.getDisplaySize(this).x;
                        tintArea.getLayoutParams().height = ServiceMethods.getDisplaySize(this).y - Math.round(slideRect.bottom);

                        TextView textView = slideView.findViewById(R.id.textView);
                        textView.setY(slideRect.bottom);
                        textView.getLayoutParams().height = ServiceMethods.getDisplaySize(this).y - Math.round(slideRect.bottom);
                        break;
                    }
                    case 2: {
                        // Two tint strips leave a clear band where the element is: one from the
                        // top down to rect.top, one from rect.bottom to the screen bottom, with
                        // the text in the upper strip. Cases 3 to 5 repeat this for elements 2 to
                        // 4.
                        slideRect = tuner.setDemoElement(1);

                        slideView = showDemoSlide(R.layout.demo_slide_2_3_layout);
                        final LinearLayout tintArea1 = slideView.findViewById(R.id.tintArea1);
                        tintArea1.setX(0);
                        tintArea1.setY(0);
                        tintArea1.getLayoutParams().width = ServiceMethods.getDisplaySize(this).x;
                        tintArea1.getLayoutParams().height = Math.round(slideRect.top);
                        final LinearLayout tintArea2 = slideView.findViewById(R.id.tintArea2);
                        tintArea2.setX(0);
                        tintArea2.setY(slideRect.bottom);
                        tintArea2.getLayoutParams().width = ServiceMethods.getDisplaySize(this).x;
                        tintArea2.getLayoutParams().height = ServiceMethods.getDisplaySize(this).y - Math.round(slideRect.bottom);

                        final TextView textView = slideView.findViewById(R.id.textView);
                        textView.setY(0);
                        textView.getLayoutParams().height = Math.round(slideRect.top);
                        break;
                    }
                    case 3: {
                        slideRect = tuner.setDemoElement(2);

                        slideView = showDemoSlide(R.layout.demo_slide_2_4_layout);
                        final LinearLayout tintArea1 = slideView.findViewById(R.id.tintArea1);
                        tintArea1.setX(0);
                        tintArea1.setY(0);
                        tintArea1.getLayoutParams().width = ServiceMethods.getDisplaySize(this).x;
                        tintArea1.getLayoutParams().height = Math.round(slideRect.top);
                        final LinearLayout tintArea2 = slideView.findViewById(R.id.tintArea2);
                        tintArea2.setX(0);
                        tintArea2.setY(slideRect.bottom);
                        tintArea2.getLayoutParams().width = ServiceMethods.getDisplaySize(this).x;
                        tintArea2.getLayoutParams().height = ServiceMethods.getDisplaySize(this).y - Math.round(slideRect.bottom);

                        final TextView textView = slideView.findViewById(R.id.textView);
                        textView.setY(0);
                        textView.getLayoutParams().height = Math.round(slideRect.top);
                        break;
                    }
                    case 4: {
                        slideRect = tuner.setDemoElement(3);

                        slideView = showDemoSlide(R.layout.demo_slide_2_5_layout);
                        final LinearLayout tintArea1 = slideView.findViewById(R.id.tintArea1);
                        tintArea1.setX(0);
                        tintArea1.setY(0);
                        tintArea1.getLayoutParams().width = ServiceMethods.getDisplaySize(this).x;
                        tintArea1.getLayoutParams().height = Math.round(slideRect.top);
                        final LinearLayout tintArea2 = slideView.findViewById(R.id.tintArea2);
                        tintArea2.setX(0);
                        tintArea2.setY(slideRect.bottom);
                        tintArea2.getLayoutParams().width = ServiceMethods.getDisplaySize(this).x;
                        tintArea2.getLayoutParams().height = ServiceMethods.getDisplaySize(this).y - Math.round(slideRect.bottom);

                        final TextView textView = slideView.findViewById(R.id.textView);
                        textView.setY(0);
                        textView.getLayoutParams().height = Math.round(slideRect.top);
                        break;
                    }
                    case 5: {
                        slideRect = tuner.setDemoElement(4);

                        slideView = showDemoSlide(R.layout.demo_slide_2_6_layout);
                        final LinearLayout tintArea1 = slideView.findViewById(R.id.tintArea1);
                        tintArea1.setX(0);
                        tintArea1.setY(0);
                        tintArea1.getLayoutParams().width = ServiceMethods.getDisplaySize(this).x;
                        tintArea1.getLayoutParams().height = Math.round(slideRect.top);
                        final LinearLayout tintArea2 = slideView.findViewById(R.id.tintArea2);
                        tintArea2.setX(0);
                        tintArea2.setY(slideRect.bottom);
                        tintArea2.getLayoutParams().width = ServiceMethods.getDisplaySize(this).x;
                        tintArea2.getLayoutParams().height = ServiceMethods.getDisplaySize(this).y - Math.round(slideRect.bottom);

                        final TextView textView = slideView.findViewById(R.id.textView);
                        textView.setY(0);
                        textView.getLayoutParams().height = Math.round(slideRect.top);
                        break;
                    }
                    case 6: {
                        // Cases 6 to 8 tint only above the element, leaving everything from
                        // rect.top down uncovered, with the text in the tinted area; cases 6 and 7
                        // both highlight element 5.
                        slideRect = tuner.setDemoElement(5);

                        slideView = showDemoSlide(R.layout.demo_slide_2_7_layout);
                        final LinearLayout tintArea = slideView.findViewById(R.id.tintArea);
                        tintArea.setX(0);
                        tintArea.setY(0);
                        tintArea.getLayoutParams().width = ServiceMethods.getDisplaySize(this).x;
                        tintArea.getLayoutParams().height = Math.round(slideRect.top);

                        final TextView textView = slideView.findViewById(R.id.textView);
                        textView.setY(0);
                        textView.getLayoutParams().height = Math.round(slideRect.top);
                        break;
                    }
                    case 7: {
                        slideRect = tuner.setDemoElement(5);

                        slideView = showDemoSlide(R.layout.demo_slide_2_8_layout);
                        final LinearLayout tintArea = slideView.findViewById(R.id.tintArea);
                        tintArea.setX(0);
                        tintArea.setY(0);
                        tintArea.getLayoutParams().width = ServiceMethods.getDisplaySize(this).x;
                        tintArea.getLayoutParams().height = Math.round(slideRect.top);

                        final TextView textView = slideView.findViewById(R.id.textView);
                        textView.setY(0);
                        textView.getLayoutParams().height = Math.round(slideRect.top);
                        break;
                    }
                    case 8: {
                        slideRect = tuner.setDemoElement(6);

                        slideView = showDemoSlide(R.layout.demo_slide_2_9_layout);
                        final LinearLayout tintArea = slideView.findViewById(R.id.tintArea);
                        tintArea.setX(0);
                        tintArea.setY(0);
                        tintArea.getLayoutParams().width = ServiceMethods.getDisplaySize(this).x;
                        tintArea.getLayoutParams().height = Math.round(slideRect.top);

                        final TextView textView = slideView.findViewById(R.id.textView);
                        textView.setY(0);
                        textView.getLayoutParams().height = Math.round(slideRect.top);
                        break;
                    }
                    case 9: {
                        // The last setDemoElement call passes -1; the draw view, the empty slide
                        // and the overlay window are then invalidated so they redraw.
                        slideRect = tuner.setDemoElement(7);
                        slideRect = tuner.setDemoElement(-1);
                        tunerDrawView.invalidate();
                        slideView = showDemoSlide(R.layout.demo_slide_empty_layout);
                        slideView.invalidate();
                        demoDialog.getWindow().getDecorView().invalidate();
                        break;
                    }
                }
                break;
            case 2:
                switch (slideN) { // view 3
                    case 0: showDemoSlide(R.layout.demo_slide_3_1_layout); break;
                    case 1: {
                        slideView = showDemoSlide(R.layout.demo_slide_3_2_layout);
                        // Looked up in the activity's own views, not the slide; the text area
                        // starts at that view's bottom and runs to the screen bottom.
                        View v = findViewById(R.id.pitchforkGroupLeft);
                        TextView tintText = slideView.findViewById(R.id.textView);
                        float top = v.getBottom();
                        tintText.setY(top);
                        tintText.getLayoutParams().height = ServiceMethods.getDisplaySize(this).y - Math.round(top);
                        break;
                    }
                    case 2: showDemoSlide(R.layout.demo_slide_3_3_layout); break;
                    case 3: {
                        slideView = showDemoSlide(R.layout.demo_slide_3_4_layout);
                        ((Button) slideView.findViewById(R.id.buttonDemo)).setTypeface(Fonts.getFont("caption_main_font"));
                        break;
                    }
                    case 4: {
                        slideView = showDemoSlide(R.layout.demo_slide_3_5_layout);
                        ((Button) slideView.findViewById(R.id.buttonDefaults)).setTypeface(Fonts.getFont("caption_main_font"));
                        break;
                    }
                }
                break;
            case 3:
                switch (slideN) { // last page
                    case 0: showDemoSlide(R.layout.demo_slide_4_1_layout); break;
                }
                break;
        }
    }

    /**
     * Dropping the reference makes the next showDemoSlide create a new overlay with its listeners.
     */
    private void closeDemoSlide(){
        demoDialog.dismiss();
        demoDialog = null;
    }

    /**
     * Blank overlay used at the start of runDemo while setup runs in the background.
     */
    private void showDemoSlide(){
        showDemoSlide(R.layout.demo_slide_empty_layout);
    }

    /**
     * Creates the overlay once, then swaps its content on each call. A fresh layout is inflated
     * every time, gets the demo font on all its text, and advances the demo on a tap when allowed.
     * The back key-up is always consumed while the overlay is up, advancing only when allowed, so
     * back does not close it.
     */
    private View showDemoSlide(int resId){
        if (demoDialog == null) {
            demoDialog = new Dialog(this, R.style.DemoTransparentSlideTheme);

            demoDialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean consumed = false;

                    // Matching only the key-up of an uncancelled press advances once per press
                    // rather than on both down and up.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                        if (userCanContinue)
                            nextDemoStage();
                        consumed = true;
                    }
                    return consumed;
                }
            });

            demoDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            demoDialog.show();
        }

        View view = inflateLayoutFromResource(resId);
        // The root of every slide layout must be a ViewGroup for this cast to hold.
        setFontForChildTextViews((ViewGroup)view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (userCanContinue)
                    nextDemoStage();
            }
        });
        demoDialog.setContentView(view);

        return view;
    }

    /**
     * Walks the view tree depth-first, children in reverse order, giving every TextView, buttons
     * included, the demo typeface; ViewGroups are only descended into, never styled themselves.
     */
    private void setFontForChildTextViews(final ViewGroup parent) {
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            final View child = parent.getChildAt(i);
            if (child != null) {
                if (child instanceof ViewGroup) {
                    setFontForChildTextViews((ViewGroup) child);
                } else if (child instanceof TextView) {
                    ((TextView) child).setTypeface(Fonts.getFont("caption_demo"));
                }
            }
        }
    }
}
