/*
 * Runs a four-page first-start flow inside one layout, showing one page at a time by toggling the
 * visibility of the page containers. The step field indexes the parallel arrays pageLayouts and
 * pageViewIds; showCurrentPage redraws the screen for the current step, and advance checks the
 * current page's requirement before moving on. Page 0 needs a Google sign-in, whose result in
 * onActivityResult stores the name and calls advance; page 1 needs a nickname of at least two
 * characters; page 2 needs Bluetooth and location. Reaching the last page writes setup-complete
 * preferences, logs a SetupFinished event and starts FirstStartTask. step, userName and loggedIn
 * survive recreation through the saved instance state.
 */
package de.talbelor.activities;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.db.User;

import app.ui.FirstStartTask;

import app.analytics.EventLogger;

import app.helpers.AppPrefs;

import app.helpers.ConnectivityUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.Task;

import de.talbelor.R;
import de.talbelor.VidemicApplication;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReentrantLock;



import org.json.JSONException;
import org.json.JSONObject;



public class FirstStartActivity extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {
    /**
     * pageLayouts and pageViewIds are parallel arrays: index i of each describes page i, and step
     * indexes both. showCurrentPage switches on pageLayouts[step], so a layout added here without
     * a matching case throws AssertionError.
     */
    public static final int[] pageLayouts = {
        R.layout.activity_first_start_email,
        R.layout.activity_first_start_name_city,
        R.layout.activity_first_start_permissions,
        R.layout.activity_first_start_finish
    };
    public static final int[] pageViewIds = {
        R.id.firststart_email,
        R.id.firststart_name,
        R.id.firststart_permissions,
        R.id.firststart_finish
    };
    /**
     * Indexed by the "videonr" intent extra, so that extra must be 0, 1 or 2. Page 0 shows the
     * chosen drawable as its background.
     */
    public static final int[] promoDrawables = {
        R.drawable.seriesland_promo_crop,
        R.drawable.seriesland_promo_crop,
        R.drawable.seriesland_promo_crop
    };
    public SharedPreferences prefs;
    public Button prevButton;
    public Button nextButton;
    public ImageView closeButton;
    public Drawable background;

    /**
     * These hold colour resource ids, not colour values. showCurrentPage resolves them with
     * getColor and uses them only on page 0.
     */
    public int textColor = R.color.light_blue;
    public int linkColor = R.color.dark_blue;


    /**
     * Current page index, kept between 0 and pageLayouts.length - 1 while pages are shown.
     */
    public int step = 0;
    public String userName = "";
    /**
     * Set only by a successful sign-in. advance refuses to leave page 0 while this is false.
     */
    public boolean loggedIn = false;

    /**
     * Created in onCreate before any click handler can use it.
     */
    public GoogleSignInClient apiClient;

    public FirstStartActivity() {
        new Handler();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_start);

        initGoogleApiClient();

        Intent iIntent = getIntent();


        // Colours are overridden and background is set only when the "videonr" extra is present.
        // Page 0 reads them in showCurrentPage.
        if (iIntent != null && iIntent.hasExtra("videonr")) {
            int iVideoNumber = iIntent.getIntExtra("videonr", 0);
            switch (iVideoNumber) {
                case 0:
                    textColor = R.color.light_blue;
                    linkColor = R.color.dark_blue;
                    break;
                case 1:
                    textColor = R.color.light_blue;
                    linkColor = R.color.dark_blue;
                    break;
                case 2:
                    textColor = R.color.light_blue;
                    linkColor = R.color.dark_blue;
                    break;
                default:
                    break;
            }
            background = getDrawable(promoDrawables[iVideoNumber]);
        }

        TextView agreeTextView = findViewById(R.id.firststart_readAndAcceptedTOSViewEmail);
        agreeTextView.setMovementMethod(LinkMovementMethod.getInstance());
        agreeTextView.setText(Html.fromHtml(this.getResources().getString(R.string.firststart_readAndAcceptedTOS)));
        agreeTextView.setVisibility(View.VISIBLE);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        findViewById(R.id.firststart_buttonPanel);
        prevButton = findViewById(R.id.previous);
        prevButton.setOnClickListener(this);
        nextButton = findViewById(R.id.next);
        nextButton.setOnClickListener(this);
        closeButton = findViewById(R.id.ivClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirstStartActivity.this.startActivity(new Intent(FirstStartActivity.this, DemoActivity.class));
                finish();
            }
        });

        // Restored after the views are wired but before showCurrentPage, so a recreated activity
        // reopens on the saved page with the saved name.
        if (savedInstanceState != null) {
            step = savedInstanceState.getInt("current_layout");
            userName = savedInstanceState.getString("username");
            loggedIn = savedInstanceState.getBoolean("logged_in");
        }

        showCurrentPage();
        Button signInButton = findViewById(R.id.btnLoginWithGoogle);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Converts 32 dp to whole pixels for the Google icon: density 2.0 gives 64 by 64, and
        // density 1.5 gives 48 by 48. setCompoundDrawables needs these bounds already set, or the
        // icon has no size.
        float width = displayMetrics.density * 32.0f;
        width = Math.round(width);
        float height = displayMetrics.density * 32.0f;
        height = Math.round(height);
        Drawable googleDrawable = getDrawable(R.drawable.ic_google_login);
        googleDrawable.setBounds(0, 0, (int) width, (int) height);
        signInButton.setCompoundDrawables(googleDrawable, null, null, null);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-in is offered only over Wi-Fi. Its result comes back through
                // onActivityResult.
                if (!ConnectivityUtils.isWifiConnected(FirstStartActivity.this)) {
                    Toast.makeText(FirstStartActivity.this, R.string.need_wifi_to_register, Toast.LENGTH_LONG).show();
                } else {
                    GoogleSignInClient client = FirstStartActivity.this.apiClient;
                    Intent signInIntent = client.getSignInIntent();
                    FirstStartActivity.this.startActivityForResult(signInIntent, 1);
                }
            }
        });
        ImageView clearNickname = findViewById(R.id.ivClearNickname);
        clearNickname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing userName as well as the field stops a later showCurrentPage on page 1
                // from putting the old name back.
                userName = "";
                ((EditText) findViewById(R.id.username)).setText("");
            }
        });
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("current_layout", step);
        outState.putString("username", userName);
        outState.putBoolean("logged_in", loggedIn);
    }

    public final void showCurrentPage() {
        EditText usernameEditText;
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

        // Exactly one page container stays visible: the one at index step.
        for (int i = 0; i < pageLayouts.length; i++) {
            View layout = findViewById(pageViewIds[i]);
            if (i != step) {
                layout.setVisibility(View.GONE);
            } else {
                layout.setVisibility(View.VISIBLE);
            }
        }

        if (step == 0) {
            findViewById(R.id.layoutFirstStartContainer).setBackground(background);
            ((TextView) findViewById(R.id.firststart_readAndAcceptedTOSViewEmail)).setTextColor(getColor(textColor));
            ((TextView) findViewById(R.id.firststart_readAndAcceptedTOSViewEmail)).setLinkTextColor(getColor(linkColor));
        } else {
            findViewById(R.id.layoutFirstStartContainer).setBackgroundColor(getColor(R.color.firststart_backgroundColor));
            ((TextView) findViewById(R.id.firststart_readAndAcceptedTOSViewEmail)).setTextColor(getColor(R.color.dark_blue));
            ((TextView) findViewById(R.id.firststart_readAndAcceptedTOSViewEmail)).setLinkTextColor(getColor(R.color.light_blue));
        }

        // Sets the default buttons. Previous is hidden on the first and last page, and next is
        // hidden on the last page; the switch below then overrides these per page.
        prevButton.setVisibility((step <= 0 || step + 1 >= pageLayouts.length) ? View.GONE : View.VISIBLE);
        nextButton.setVisibility(step + 1 < pageLayouts.length ? View.VISIBLE : View.GONE);
        closeButton.setVisibility(step == 0 ? View.VISIBLE : View.GONE);

        usernameEditText = findViewById(R.id.username);
        // Hides the keyboard on every page change, using the window token of the username field.
        IBinder windowToken = findViewById(R.id.username).getWindowToken();
        imm.hideSoftInputFromWindow(windowToken, 0);

        switch (pageLayouts[step]) {
            case R.layout.activity_first_start_email:
                // Page 0 has no next button. The user leaves it only through sign-in, which calls
                // advance.
                nextButton.setVisibility(View.GONE);
                imm.hideSoftInputFromWindow(windowToken, 0);
                break;
            case R.layout.activity_first_start_name_city:
                usernameEditText.setText(userName);
                usernameEditText.requestFocus();
                nextButton.setText(R.string.next);
                // The button cannot take page 1 back to the sign-in page.
                prevButton.setVisibility(View.GONE);
                break;
            case R.layout.activity_first_start_permissions:
                // Relabelled with the cancel string; pressing it goes back to page 1 through
                // onClick.
                prevButton.setVisibility(View.VISIBLE);
                prevButton.setText(R.string.videmic_cancel);
                nextButton.setText(R.string.next);
                break;
            case R.layout.activity_first_start_finish:
                break;
            default:
                throw new AssertionError("Unknown layout");
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.next) {
            advance();
            return;
        }
        if (viewId == R.id.previous) {
            // Going back from page 1 still stores the typed name when it is long enough. The
            // return value is ignored here.
            if (step == 1) {
                saveUserName();
            }
            if (step == 0) {
                finish();
                return;
            }
            if (step > 0) {
                --step;
                showCurrentPage();
            }

        }
    }

    /**
     * requestCode is not checked, so every result is treated as a sign-in result. A missing Intent
     * or a missing account gives a failed task.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Task<GoogleSignInAccount> result = GoogleSignIn.getSignedInAccountFromIntent(data);
        boolean success = result.isSuccessful();
        if (!success) {
            return;
        }
        GoogleSignInAccount account = result.getResult();
        if (account == null) {
            return;
        }
        // Prefers the given name. Otherwise it uses the first space-separated word of the display
        // name, for example "Ab Cd" gives "Ab".
        String userId = account.getGivenName(), tagName = account.getDisplayName();
        if (userId == null && tagName != null) {
            userId = tagName.split(" ")[0];
        }
        // A missing name or the literal text "null" clears the name and keeps the user on the
        // current page.
        if (userId == null || "null".equals(userId)) {
            userName = "";
            return;
        }
        // Stores the name behind a fixed "0||" prefix under "linkedAccount". loggedIn and userName
        // are set before advance so that page 0's check passes and page 1 opens with the name
        // filled in.
        prefs.edit().putString("linkedAccount", "0||".concat(userId)).apply();
        loggedIn = true;
        userName = userId;
        advance();
    }

    @Override
    public final void onBackPressed() {
        if (step + 1 < pageLayouts.length) { // back is ignored on the last page
            // Together with the check above, only step 2 goes back, to page 1. Back on pages 0, 1
            // and 3 does nothing, and super is not called, so the system back key never closes
            // this activity.
            if (step > 1) {
                if (step == 1) {
                    saveUserName();
                }
                if (step == 0) {
                    finish();
                    return;
                }
                if (step > 0) {
                    --step;
                    showCurrentPage();
                }
           }
        }
    }

    public final void advance() {
        // Each page's guard returns early without changing step, which leaves the user on the same
        // page with a toast.
        if (step == 1) {
            if (!saveUserName()) {
                Toast.makeText(this, R.string.username_too_short, Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (step == 0) {
            if (!loggedIn) {
                Toast.makeText(this, R.string.please_register_with_an_account, Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (step == 2) {
            // check permissions and bluetooth
            BluetoothManager bManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            // A device with no Bluetooth adapter counts as disabled.
            boolean bluetoothDisabled = (bManager.getAdapter() == null || !bManager.getAdapter().isEnabled());

            if (bluetoothDisabled) {
                Toast.makeText(this, R.string.videmic_bluetooth_enable, Toast.LENGTH_LONG).show();
                return;
            }
            boolean locationEnabled = ConnectivityUtils.isLocationEnabled(true, this);
            if (!locationEnabled) {

                // Returns without advancing, so the user presses next again once location is on.
                ConnectivityUtils.requestLocationAccess(0, this);
                return;
            }
            String POST_NOTIFICATIONS = Manifest.permission.POST_NOTIFICATIONS;
            final String[] neededPermissions = new String[]{POST_NOTIFICATIONS};

            // The notification permission is requested, but the step advances at once without
            // waiting for the answer.
            ActivityCompat.requestPermissions(this, neededPermissions, 159);
        }

        // From step 2, step becomes 3 and the finish page is shown. Then 3 + 1 >= 4 is true, so
        // the completion block below runs.
        step++;
        if (step < pageLayouts.length)
            showCurrentPage();
        if (step + 1 >= pageLayouts.length) {
            // firstStart set to false marks setup as done. activate_app_at is set 30000 ms, that
            // is 30 seconds, after registerDate.
            prefs.edit().putBoolean("firstStart", false).putLong("registerDate", System.currentTimeMillis()).putLong("activate_app_at", System.currentTimeMillis() + 30000).apply();
            Date date = new Date();
            AppPrefs.editPrefs().putLong("videmic_setup_complete_time", date.getTime()).apply();
            // Resets the connection counter to 0 for the newly set-up app.
            AppPrefs.editPrefs().putInt("number_p2p_connections", 0).apply();
            AppPrefs.setOnboardingEnabled("onboarding_nearby", true);
            EventLogger eventLogger = ((VidemicApplication) getApplicationContext()).metrics;
            JSONObject event = new JSONObject();
            try {
                event.put("Type", "SetupFinished");
            } catch (JSONException e) {
                // The throw statement lets the compiler see that this branch ends. The
                // JSONException itself propagates unchecked.
                throw sneakyThrow(e);
            }
            eventLogger.appendToLog(event);

            // Runs only once the last page has been reached.
            new FirstStartTask(this).execute();
        }

    }

    public final boolean saveUserName() {
        // The name is trimmed first, so " a " becomes "a" with length 1 and is rejected before
        // anything is stored.
        String displayName = ((EditText) findViewById(R.id.username)).getText().toString().trim();
        if (displayName.length() < 2)
            return false;
        // save display name
        AppPrefs.setDisplayName(displayName);
        // The name is stored both through setDisplayName and under the "userName" key.
        AppPrefs.editPrefs().putString("userName", displayName).apply();
        userName = displayName;

        boolean generateTagName = false;
        String tagName = AppPrefs.getTagName();

        // A new tag is generated when none is stored or when the stored one starts with
        // User.PREFIX_PADDED. Otherwise the existing tag is kept.
        if (tagName.isEmpty()) {
            generateTagName = true;
        } else {
             generateTagName = tagName.startsWith(User.PREFIX_PADDED);
        }

        if (generateTagName) {
            String newTag = User.IdGenerator.generate(false);
            AppPrefs.editPrefs().putString("tagName", newTag).apply();
        }
        return true;
    }

    // Builds the Google sign-in client with the default sign-in options.
    private void initGoogleApiClient() {
        apiClient = GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_SIGN_IN);
    }

    @Override
    public final void onConnectionFailed(ConnectionResult result) {
        // Only logs the error code. The flow itself is not changed.
        Log.e("FirstStart", "Failed to connect to Google Api: " + result.getErrorCode());
    }

    // Rethrows a checked exception unchanged from code that cannot declare it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
