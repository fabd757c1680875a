/*
 * Hosts one fragment from createFragment in activity_master's content frame and passes the
 * launching intent's extras to it as arguments. The toolbar's up arrow triggers back navigation,
 * the navigation drawer is removed, and the toolbar and status bar take their colours from the
 * hosted fragment when it is a BaseFragment, otherwise from the theme. The audio service is bound
 * from onStart to onStop, and the bridge is handed to the persistent audio button once bound.
 * Activity results, beacon events and location updates are forwarded to the fragment.
 */
package uk.co.lanbetro.core.modules;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.BaseActivity;
import uk.co.lanbetro.core.audio.AudioServiceBridge;
import uk.co.lanbetro.core.modules.audio.PersistentAudioButton;
import uk.co.lanbetro.core.modules.beacons.Beacon;
import uk.co.lanbetro.core.theme.Theme;

public abstract class BaseFragmentActivity extends BaseActivity {

    /**
     * Tag the fragment is committed under; locationUpdated uses it to find the fragment again.
     */
    private static String FRAGMENT_TAG = "FRAGMENT_TAG";

    /**
     * Set in onCreate to the newly created fragment; the other methods check it with instanceof
     * BaseFragment before using it.
     */
    private Fragment mFragment;
    private Toolbar mToolbar;
    public PersistentAudioButton persistentAudioButton;
    private AudioServiceBridge audioServiceBridge = new AudioServiceBridge();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_master);
        persistentAudioButton
                = new PersistentAudioButton(findViewById(R.id.fab_persistent_audio_button),
                disablePersistentAudioButton());

        mToolbar = findViewById(R.id.toolbar);

        setSupportActionBar(mToolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The shared layout includes a navigation drawer, which is removed so these screens offer
        // only the up arrow.
        NavigationView navigationView = findViewById(R.id.left_drawer);
        ((ViewGroup) navigationView.getParent()).removeView(navigationView);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // A new fragment is created on every onCreate, and replace swaps out whatever the
        // container already holds, including a restored fragment.
        Fragment fragment = createFragment();
        // getExtras() may return null; the fragment then has no arguments, and BaseFragment's
        // argument helpers return their defaults.
        fragment.setArguments(getIntent().getExtras());
        mFragment = fragment;

        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.content_frame, fragment, FRAGMENT_TAG);
        trans.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        setupToolbar(mToolbar);
        tintUpArrow();
        persistentAudioButton.onResume(this);
    }

    protected boolean disablePersistentAudioButton() {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Mirrors the onResume call, so the button is only active while the activity is resumed.
        persistentAudioButton.onPause(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The button only gets the bridge once the service is bound.
        audioServiceBridge.onFragmentStart(this, () -> {
            persistentAudioButton.setAudioServiceBridge(audioServiceBridge);
            return Unit.INSTANCE;
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        audioServiceBridge.onFragmentStop(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result reaches the hosted fragment before the base class handles it.
        if (mFragment != null) {
            mFragment.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public abstract Fragment createFragment();

    protected void hideToolbar() {
        mToolbar.setVisibility(View.GONE);
    }

    @Override
    public void configureStatusBar() {
        if (mFragment != null && mFragment instanceof BaseFragment) {
            // Uses the fragment's getColor with relatedSection false, so this is the plain theme
            // colour.
            int statusBarColor = ((BaseFragment) mFragment).getColor("general.ui_nav_background_color", false);
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusBarColor);
        } else {
            super.configureStatusBar();
        }
    }

    @Override
    public void setupToolbar(Toolbar toolbar) {
        int bgColor, fontColor;

        if (mFragment != null && mFragment instanceof BaseFragment) {
            bgColor = ((BaseFragment) mFragment).getColor("general.ui_nav_background_color", false);
            fontColor = ((BaseFragment) mFragment).getColor("general.ui_nav_font_color", false);
        } else {
            bgColor = Theme.getInstance().getColor("general.ui_nav_background_color");
            fontColor = Theme.getInstance().getColor("general.ui_nav_font_color");
        }

        toolbar.setBackgroundColor(bgColor);
        toolbar.setTitleTextAppearance(this, R.style.ToolbarTextAppearance);
        toolbar.setTitleTextColor(fontColor);
    }

    /**
     * Returns 0 when the hosted fragment is not a BaseFragment.
     */
    public int overrideUpArrowColor() {
        if (mFragment != null && mFragment instanceof BaseFragment) {
            return ((BaseFragment) mFragment).getColor("general.ui_nav_font_color", false);
        } else {
            return 0;
        }
    }

    @Override
    public void onBeaconFound(Beacon beacon, boolean multiple) {
        super.onBeaconFound(beacon, multiple);

        if (mFragment instanceof BaseFragment) {
            ((BaseFragment) mFragment).onBeaconFound(beacon, multiple);
        }
    }

    @Override
    public List<Beacon> getBeaconsToFind() {
        // The activity's own beacons come first, followed by the fragment's.
        List<Beacon> out = new ArrayList<>();

        out.addAll(super.getBeaconsToFind());

        if (mFragment instanceof BaseFragment) {
            out.addAll(((BaseFragment) mFragment).getBeaconsToFind());
        }

        return out;
    }

    @Override
    public boolean locationUpdated(Location location) {
        super.locationUpdated(location);

        // The fragment is found by tag in the fragment manager instead of through mFragment; the
        // method always returns true.
        Fragment fragment = getSupportFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG);

        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).locationUpdated();
        }

        return true;
    }
}
