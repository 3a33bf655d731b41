/*
 * Shows the flashlight's settings screen. Switches and the auto-off time are read from default
 * shared preferences into checkboxes and text, and each checkbox listener writes its key back at
 * once; three of them also log a select-content event to Firebase Analytics. Dialogs opened by
 * view click handlers set the auto-off minutes and the palette index in the same preferences. A
 * billing processor is created in onCreate, and purchases wait until onBillingInitialized sets
 * readyToPurchase. Purchase, consume and restore results all go through updatePurchasedUI, while
 * the toolbar up arrow and back both relaunch the main activity.
 */
package app.real.flashlight;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.real.flashlight.ratedialog.FiveStarsDialog;
import app.real.flashlight.ratedialog.ReviewListener;
import app.real.flashlight.util.PrefsUtil;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.firebase.analytics.FirebaseAnalytics;

public class SttngsActivity extends AppCompatActivity implements
        BillingProcessor.IBillingHandler{

    private FirebaseAnalytics mFirebaseAnalytics;
    private SharedPreferences prefs;
    private BillingProcessor billingP;
    private Vibrator vibe;
    /**
     * Auto-off time in minutes; the dialog only produces 1 to 61, and 61 is displayed as the
     * infinity sign. onCreate replaces this with the stored value, which defaults to 5.
     */
    private int currOffToutInMin = 1;
    private TextView offTimerSub;
    private RelativeLayout dwnldOtherApp;
    private ImageView purchasedImg;
    /**
     * Created only when sound is on, either in onCreate or on the first check of the sound box;
     * released in onDestroy.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Only readyToPurchase has an initializer, but all five start false; onCreate fills the first
     * four from preferences and onBillingInitialized sets readyToPurchase.
     */
    boolean autoOn, persist, vibro, sound, readyToPurchase = false;


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow takes the same path as back, relaunching the main activity instead of the
        // default up navigation.
        if (item.getItemId() == android.R.id.home) {
            backToMain();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Drops the first 16 chars and swaps the letter case to get the billing key
    private String decodeK(){

        byte[] bytes = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzATec2jY1gpIDCMFmNim1LtBKgQxwlIJImt26pAkIxs6qGnqhXgISQS9pK+3OwePeY3QkaqJHZtXSyWgN9vqw+cISEh9kavrv4c11+ko9NzJSjgWXcHXPDvgNgSYNeDfG6dbPLdar+yGl+4GwQMnWyiGvMPcU6vp3OAaeQXVMr0JaUCEuftQXe3zcuvdrDZtKlar4WuMzpVl37CgnwENOgVz5jK6im1Om7MU+11HSfW+VOkZNPM7qNfwHjbxIfkOum6IqSfcBv/cf4ZhvBtMrLzyEsX1BfNCFbFhajF/3ev0ZvalhMlj9HKJx8XwmYQ6mQu9BudkKzDJh28/MMVmrwIDAQAB"
                .substring(16).getBytes();
        int j = 0;
        // Each byte is an ASCII code: 65 to 90 move up by 32 and 97 to 122 move down by 32, so 'A'
        // (65) becomes 'a' (97) and back, while any other byte, such as a digit, is written back
        // unchanged.
        for(byte num : bytes){

            if (num >= 65 && num <= 90){
                //upp
                num = (byte) (num - 65 + 97);
            }
            else if (num >= 97 && num <= 122) {
                //low
                num = (byte) (num - 97 + 65);
            }
            // num is a loop copy, so the changed value must be stored back into the array at index
            // j, which follows the for-each position.
            bytes[j] = num;
            j++;

        }

        return new String(bytes);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);

        if (toolbar != null) {
            toolbar.setTitle(R.string.action_settings);
        }
        // setSupportActionBar runs even when no toolbar was found, which is why the action bar is
        // checked for null before the up arrow is enabled.
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        final AppCompatCheckBox cbAutoOn = findViewById(R.id.cb_auto_on),
                cbPersist = findViewById(R.id.cb_foreground),
                cbVibro = findViewById(R.id.cb_vibro),
                cbSound = findViewById(R.id.cb_sound);

        offTimerSub = findViewById(R.id.offtimer_dscrptn);
        dwnldOtherApp = findViewById(R.id.sttng_other_app);

        RelativeLayout vibroLayout = findViewById(R.id.sttng_vibro),
                autoOnLayout = findViewById(R.id.sttng_auto_on),
                persistLayout = findViewById(R.id.sttng_ghost);

        // Without a camera flash, the auto-on and persistence rows are hidden and get no row click
        // handler. Their checkboxes still load values and keep their save listeners.
        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)){
            autoOnLayout.setVisibility(View.GONE);
            persistLayout.setVisibility(View.GONE);
        }else {
            // Tapping anywhere on a row toggles its checkbox, which fires that checkbox's listener
            // and saves the preference.
            autoOnLayout.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {cbAutoOn.toggle();} });
            persistLayout.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {cbPersist.toggle();} });
        }
        vibroLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {cbVibro.toggle();} });

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        autoOn = prefs.getBoolean("auto_on", true);
        persist = prefs.getBoolean("persistence", true);
        sound = prefs.getBoolean("sound_pref", false);
        vibro = prefs.getBoolean("vibro_fback", true);
        currOffToutInMin = prefs.getInt("off_tout", 5);

        // The boxes are set before any listener is attached at the end of onCreate, so loading
        // them neither writes preferences nor logs events, vibrates or plays a tick.
        cbAutoOn.setChecked(autoOn);
        cbPersist.setChecked(persist);
        cbVibro.setChecked(vibro);
        cbSound.setChecked(sound);
        // The tick player is prepared in advance only when sound is already on; otherwise the
        // sound listener creates it when the box is first checked.
        if(sound) mediaPlayer = MediaPlayer.create(SttngsActivity.this, R.raw.sound_tick);

        purchasedImg = findViewById(R.id.purchased_img);
        // Restores the ad-free state from the cached flag before billing connects.
        // onPurchaseHistoryRestored may overwrite it later.
        updatePurchasedUI(prefs.getBoolean("noads_prchsd", false));

        //Purchases
        billingP = new BillingProcessor(this, decodeK(), this);

        String autoOffText =  getString(R.string.auto_off_dscrptn),
                minText = getString(R.string.minutes);

        // For example, a stored 12 gives the description, " 12 " and the minutes text, while 61
        // puts the infinity sign in place of the number.
        offTimerSub.setText(new StringBuilder().append(autoOffText).append(" ")
                .append(currOffToutInMin == 61 ? "\u221E" : "" + currOffToutInMin).append(" ").append(minText).toString());

        cbAutoOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the preference changes; the autoOn field keeps the value read in onCreate.
                prefs.edit().putBoolean("auto_on", isChecked).apply();

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "cb_auto_on");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "AutoON");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "checkbox");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        });
        cbPersist.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("persistence", isChecked).apply();

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "cb_foreground");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "GhostMode");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "checkbox");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        });
        cbVibro.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("vibro_fback", isChecked).apply();
                // A 25 ms buzz confirms the choice, and only when vibration is turned on.
                if(isChecked){
                    vibe.vibrate(25L);
                }
            }
        });

        cbSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("sound_pref", isChecked).apply();
                if(isChecked){
                    // A tick that is still playing is stopped and released, and a new player is
                    // created so that start plays from the beginning. An idle existing player is
                    // reused as it is.
                    if(mediaPlayer != null && mediaPlayer.isPlaying()){
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = MediaPlayer.create(SttngsActivity.this, R.raw.sound_tick);
                    }else if(mediaPlayer == null) {
                        mediaPlayer = MediaPlayer.create(SttngsActivity.this, R.raw.sound_tick);
                    }

                    mediaPlayer.start();
                }

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "cb_sound");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Sound");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "checkbox");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Opens a dialog whose seek bar picks the auto-off time. Nothing is saved or shown unless the
     * positive button is pressed.
     */
    public void setOffInterval(View v) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_off_tout, null);
        alertDialog.setView(view);

        final AppCompatSeekBar seekBar = view.findViewById(R.id.tmout_seekbar);
        final TextView tmoutTview = view.findViewById(R.id.tv_custom_tmout);
        // With max 60, progress runs from 0 to 60 and maps to 1 to 61 minutes by adding one; the
        // top value, 61, displays as the infinity sign.
        seekBar.setMax(60);

        if(currOffToutInMin != seekBar.getMax() + 1){
            tmoutTview.setText(currOffToutInMin + " " + getString(R.string.minutes));
        }else {
            tmoutTview.setText("\u221E");
        }

        // For example, a current time of 5 minutes places the thumb at progress 4.
        seekBar.setProgress(currOffToutInMin - 1);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows the thumb live, but currOffToutInMin changes only when Set is
                // pressed.
                int currProgressInMin = progress + 1; // Not 0 min!!!
                if(currProgressInMin != seekBar.getMax() + 1){
                    tmoutTview.setText(currProgressInMin + " " + getString(R.string.minutes));
                }else {
                    tmoutTview.setText("\u221E");
                }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        alertDialog.setTitle(getString(R.string.auto_off_title));
        alertDialog.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Uses the same plus-one mapping as the label, so progress 60 stores 61.
                currOffToutInMin = seekBar.getProgress() + 1; // not 0!
                prefs.edit().putInt("off_tout", currOffToutInMin).apply();

                String autoOffText =  getString(R.string.auto_off_dscrptn), minText = getString(R.string.minutes);
                // Builds the same summary text as onCreate. The literal 61 here must stay in step
                // with seekBar.getMax() + 1 in the dialog.
                String offInt = autoOffText + " " + (currOffToutInMin == 61 ? "\u221E" : ""+currOffToutInMin) + " ";
                offInt  =  offInt + minText;
                offTimerSub.setText(offInt);

            }

        });

        // Back only closes the dialog, leaving currOffToutInMin and the stored value unchanged.
        alertDialog.setNegativeButton(R.string.back,null);
        alertDialog.create().show();
    }

    /**
     * Logs the tap and then shows the rating dialog right away. Submitting a rating through the
     * review listener sets dnt_show_star and opens this app's store page.
     */
    public void onRateClick(View v){

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "sttng_rate_app");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "RateApp");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        new FiveStarsDialog(this,"feedback@support.example")
                .setRateText(getString(R.string.rate_dscrptn))
                .setTitle(getString(R.string.rate_title))
                .setForceMode(true)
                .showNeverButton(false)
                .setUpperBound(4)
                .setNegativeReviewListener(null)
                .setReviewListener(new ReviewListener() {
                    @Override
                    public void onReview(int rate) {
                        // The flag is stored before any store intent is tried, so it stays set
                        // even if neither intent can start.
                        prefs.edit().putBoolean("dnt_show_star",true).apply();
                        try {
                            // The market scheme needs a store app to handle it. If none exists,
                            // ActivityNotFoundException switches to the web address built the same
                            // way.
                            Intent intent = rateIntentForUrl("market://details");
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Intent intent = rateIntentForUrl("http://play.google.com/store/apps/details");
                            startActivity(intent);
                        }
                    }
                }).showAfter(-1);
    }

    public void onFbClick(View v){
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://social.example/lamp.page/")));
    }

    public void onKcClick(View v){
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.star.music")));
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "sttng_other_app");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "KClink");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Logs a share event and then offers the app's store link through the system share sheet.
     */
    public void onShareClick(View v){

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "sttng_share");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Share");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);

        // The shared text is the localized message, a newline, and then the app's store web link.
        String shareBody = getString(R.string.share_message) + "\n";
        shareBody = shareBody+"http://play.google.com/store/apps/details?id=app.real.flashlight";

        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        sharingIntent.setType("text/plain");
        // A chooser is shown every time, even if the user has set a default app for plain-text
        // sharing.
        startActivity(Intent.createChooser(
                sharingIntent, getResources().getString(R.string.share)));
    }

    private Intent rateIntentForUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, getPackageName())));
        // From Lollipop on, the store opens as a new document in its own task; earlier versions
        // use the clear-when-task-reset flag. NO_HISTORY and MULTIPLE_TASK are added in both
        // cases, so the store screen is not kept once the user leaves it.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK : Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
        flags |= Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        intent.addFlags(flags);
        return intent;
    }

    /* Color theme selection */
    public void setPalette(View v) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        alertDialog.setTitle(R.string.palette_title);
        // The checked row is the saved palette index, which defaults to 0. Picking a row saves its
        // index and closes the dialog at once, so OK only closes it without a change.
        alertDialog.setSingleChoiceItems(PrefsUtil.getPaletteNamesArray(), prefs.getInt("palette", 0), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                prefs.edit().putInt("palette", item).apply();
                dialog.dismiss();
            }
        });
        alertDialog.setPositiveButton(android.R.string.ok, null);
        alertDialog.show();
    }

    /**
     * Starts the main activity with the sttngs_back extra set to true and no transition animation,
     * then finishes this screen.
     */
    public void backToMain(){
        Intent intent = new Intent();
        intent.putExtra("sttngs_back",true);
        intent.setClass(SttngsActivity.this, MainActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }
    @Override
    public void onBackPressed() {
        // The default handling finishes this activity first, and backToMain then still starts the
        // main activity.
        super.onBackPressed();
        backToMain();
    }

    public void onBuyClick(View v){
        // readyToPurchase stays false until onBillingInitialized runs, so an early tap only shows
        // a toast.
        if(!readyToPurchase){
            Toast.makeText(this, "Purchasing Service is not ready ...", Toast.LENGTH_SHORT).show();
            return;
        }
        // The result arrives in onProductPurchased
        billingP.purchase(this, "real.flash.adsoff");
    }
    public void onConsumeClick(View v){
        // The UI and stored flag are reset to not purchased right after the call, whatever the
        // call returns.
        billingP.consumePurchase("real.flash.adsoff");
        updatePurchasedUI(false);
    }

    @Override
    public void onDestroy() {
        // Each is null-checked because the player exists only if sound was turned on at some
        // point.
        if (billingP != null) { billingP.release(); }
        if (mediaPlayer != null) { mediaPlayer.release(); }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor sees each result first; only results it does not handle go to the
        // default handling.
        if (!billingP.handleActivityResult(requestCode, resultCode, data)) { super.onActivityResult(requestCode, resultCode, data); }
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // Only the ad-free product changes the UI; other product ids are ignored.
        if(productId.equals("real.flash.adsoff")){
            updatePurchasedUI(true);
        }
    }

    /**
     * The flag is written on every call, so a purchase, consume or restore also updates the cached
     * value that onCreate reads next time.
     */
    public void updatePurchasedUI(boolean isPurchased){
        prefs.edit().putBoolean("noads_prchsd",isPurchased).apply();

        // The purchased badge and the promo row are shown in turn, never both at once.
        purchasedImg.setVisibility(isPurchased ? View.VISIBLE : View.GONE);
        dwnldOtherApp.setVisibility(!isPurchased ? View.VISIBLE : View.GONE);

        if(isPurchased) {
            dwnldOtherApp.clearAnimation();

        }else {

            // Pulses the promo row toward 98 percent scale over 400 ms and back, reversing
            // forever. Because each holder gets one value, the animation starts from the view's
            // current scale.
            ObjectAnimator scaleUpAnim = ObjectAnimator.ofPropertyValuesHolder(
                    dwnldOtherApp,
                    PropertyValuesHolder.ofFloat("scaleX", 0.98f),
                    PropertyValuesHolder.ofFloat("scaleY", 0.98f));
            scaleUpAnim.setDuration(400);
            scaleUpAnim.setRepeatCount(ValueAnimator.INFINITE);
            scaleUpAnim.setRepeatMode(ValueAnimator.REVERSE);

            scaleUpAnim.start();
        }
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
    }

    @Override
    public void onBillingInitialized() {
        // Loads the owned purchases from the store into the processor before purchases are
        // allowed.
        billingP.loadOwnedPurchasesFromGoogle();
        readyToPurchase = true;
    }

    @Override
    public void onPurchaseHistoryRestored() {
        // Rebuilds the ad-free state from the processor's record of the product, which can turn a
        // cached true back to false.
        updatePurchasedUI(billingP.isPurchased("real.flash.adsoff"));
    }
}
