/*
 * Lets the user pick how the app may use location, either with a seekbar snapped to three stops
 * (or two) or by tapping option labels. Each choice keeps the description pager, the stored
 * preference, the analytics Engine and the privacy listener in step. If the user picks anything
 * other than never while the location permission is missing, the permission is requested first,
 * and onRequestPermissionsResult then settles and saves the mode. onResume re-reads the stored
 * mode and the current permission each time the screen returns, so a permission revoked in system
 * settings shows as never. Progress values 0, 4 and 8 stand for the modes, and currentProgress
 * tracks the last value the seekbar reported.
 */
package fi.fenravo.kit.sanomakit_controlcenter.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import fi.fenravo.kit.sanomakit_analytics_base.Engine;
import fi.fenravo.kit.sanomakit_controlcenter.PrivacyControlCenter;
import fi.fenravo.kit.sanomakit_controlcenter.R;
import fi.fenravo.kit.sanomakit_controlcenter.adapter.DescriptionPagerAdapter;
import fi.fenravo.kit.sanomakit_controlcenter.model.LocationAccessMode;
import fi.fenravo.kit.sanomakit_controlcenter.model.PrivacyContent;
import fi.fenravo.kit.sanomakit_controlcenter.model.PrivacyOption;
import fi.fenravo.kit.sanomakit_controlcenter.screen.InternalWebView;
import fi.fenravo.kit.sanomakit_controlcenter.utils.LocationUtil;
import fi.fenravo.kit.sanomakit_controlcenter.utils.PrivacyPreferenceUtil;
import fi.fenravo.kit.sanomakit_controlcenter.view.LockableViewPager;

public class LocationFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {

    private static final String TAG = LocationFragment.class.getName();

    /**
     * Reference to a seekbar which allow user to change location access option.
     */
    private AppCompatSeekBar locationAccessSeekBar;

    /**
     * The pager is locked against swiping, so its page changes only from code, to match the
     * selected mode.
     */
    private LockableViewPager descriptionPager;

    /**
     * Kept as a field so updateUIBasedOnLocationPermission can switch its enabled state when the
     * permission changes.
     */
    private DescriptionPagerAdapter descriptionPagerAdapter;

    /**
     * Current seekbar progress for the selected location access.
     */
    private int currentProgress;

    @Nullable
    private PrivacyContent privacyContent;

    /**
     * The content travels in the arguments as a Gson JSON string and is decoded again in onCreate.
     */
    public static LocationFragment getInstance(PrivacyContent privacyContent) {
        LocationFragment fragment = new LocationFragment();

        final Bundle arguments = new Bundle();
        arguments.putString("privacyContent",
                PrivacyControlCenter.getGson().toJson(privacyContent));
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle bundle = getArguments();
        handleArguments(bundle);
    }

    private void handleArguments(Bundle args) {
        if (args == null) {
            return;
        }

        final String content = args.getString("privacyContent");
        if (!TextUtils.isEmpty(content)) {
            privacyContent = PrivacyControlCenter.getGson().fromJson(content, PrivacyContent.class);
            // Exactly two descriptions select the two-option layout, which keeps only never and
            // one other stop. The flag is set here so it is ready before onViewCreated hides the
            // middle option and before any progress is computed.
            if (privacyContent.getDescription().size() == 2) {
                twoOptionsMode = true;
            }
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.screen_privacy_location, container, false);
    }

    /**
     * True when only two descriptions are given, so the middle option is hidden.
     */
    private boolean twoOptionsMode;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        locationAccessSeekBar = (AppCompatSeekBar) view.findViewById(R.id.location_access_seekbar);
        final AppCompatTextView title = (AppCompatTextView) view.findViewById(R.id.title);
        descriptionPager = (LockableViewPager) view.findViewById(R.id.viewpager);
        final AppCompatButton actionButton = (AppCompatButton) view.findViewById(R.id.action_button);

        final View neverOption = view.findViewById(R.id.location_target_option_never);
        final View whileUsingOption = view.findViewById(R.id.location_target_option_while_using);
        final View alwaysOption = view.findViewById(R.id.location_target_option_always);

        if (title != null) {
            CharSequence titleText = "";
            if (privacyContent != null && !TextUtils.isEmpty(privacyContent.getTitle())) {
                titleText = Html.fromHtml(privacyContent.getTitle());
            }
            title.setText(titleText);
        }

        // Also passes the disabled text, alongside the enabled state that
        // updateUIBasedOnLocationPermission sets later.
        descriptionPagerAdapter = new DescriptionPagerAdapter(
                getChildFragmentManager(),
                privacyContent != null ? privacyContent.getDescription() : null,
                privacyContent != null ? privacyContent.getDisabledText() : null
        );

        descriptionPager.setAdapter(descriptionPagerAdapter);
        // Paging is disabled because the selected page must follow the seekbar, not a swipe.
        descriptionPager.setPagingEnabled(false);

        updateActionButton(actionButton);
        locationAccessSeekBar.setOnSeekBarChangeListener(this);

        // Each option label moves the seekbar to its stop and applies the mode the same way
        // releasing the thumb does.
        if (neverOption != null) {
            neverOption.setOnClickListener(getOnLocationTargetClickListener(
                    locationAccessSeekBar, LocationAccessMode.NEVER));
        }

        if (whileUsingOption != null) {
            whileUsingOption.setOnClickListener(getOnLocationTargetClickListener(
                    locationAccessSeekBar, LocationAccessMode.WHILE_USING_THE_APP));
        }

        if (alwaysOption != null) {
            alwaysOption.setOnClickListener(getOnLocationTargetClickListener(
                    locationAccessSeekBar, LocationAccessMode.ALWAYS));
        }

        // In two-option mode the while-using label and the middle marker are hidden, leaving never
        // at 0 and the other stop at 8.
        if (twoOptionsMode) {
            if (whileUsingOption != null) {
                whileUsingOption.setVisibility(View.GONE);
            }
            view.findViewById(R.id.location_middle_option).setVisibility(View.GONE);
        }
    }

    private void updateActionButton(AppCompatButton button) {
        if (button == null) {
            return;
        }

        final boolean hideButton = privacyContent == null || TextUtils.isEmpty(privacyContent.getUrl());
        if (hideButton) {
            button.setVisibility(View.GONE);
        } else {
            if (!TextUtils.isEmpty(privacyContent.getActionLabel())) {
                button.setText(privacyContent.getActionLabel());
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    boolean intercepted = false;
                    if (PrivacyControlCenter.getPrivacyListener() != null) {
                        intercepted = PrivacyControlCenter.getPrivacyListener()
                                .onActionButtonClicked(view.getContext(), PrivacyOption.LOCATION);
                    }

                    if (intercepted) {
                        return;
                    }
                    startActivity(InternalWebView.prepareLaunchWithData(
                            view.getContext(), PrivacyOption.LOCATION, privacyContent.getUrl()));
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The stored mode is reloaded on every resume because the permission may have changed
        // while the screen was in the background.
        LocationAccessMode previouslySetLocationAccessMode = PrivacyPreferenceUtil.getPreviouslySetLocationAccessMode(getActivity());
        final boolean permissionGranted = LocationUtil.isPermissionGranted(getContext());
        if (!permissionGranted) {
            // if user revoke permission for the app update the access mode to OPT OUT.
            previouslySetLocationAccessMode = LocationAccessMode.NEVER;
            // Passing false leaves the stored preference untouched and only tells the Engine to
            // opt out, so the saved choice is read back on a later resume once the permission is
            // granted again.
            saveLocationAccess(LocationAccessMode.NEVER, false);
        }

        currentProgress = getProgressFromLocationAccessMode(previouslySetLocationAccessMode);
        locationAccessSeekBar.setProgress(currentProgress);
        updateLocationDescription(previouslySetLocationAccessMode);
        updateUIBasedOnLocationPermission();
    }

    private void updateLocationDescription(LocationAccessMode locationAccessMode) {
        descriptionPager.setCurrentItem(locationAccessMode.ordinal(), false);
    }

    /**
     * Maps a mode to its seekbar stop: NEVER 0, WHILE_USING_THE_APP 4, ALWAYS 8. In two-option
     * mode while-using also maps to 8 because there is no middle stop. The trailing return gives 8
     * for any case the switch does not list.
     */
    private int getProgressFromLocationAccessMode(final LocationAccessMode locationAccessMode) {
        switch (locationAccessMode) {
            case NEVER:
                return 0;
            case WHILE_USING_THE_APP:
                if (twoOptionsMode) {
                    return 8;
                }
                return 4;
            case ALWAYS:
                return 8;
        }

        return 8;
    }

    private View.OnClickListener getOnLocationTargetClickListener(final SeekBar locationAccessSeekBar, final LocationAccessMode locationAccessMode) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                locationAccessSeekBar.setProgress(getProgressFromLocationAccessMode(locationAccessMode));
                // Choosing never needs no permission, so it is applied at once even when the
                // permission is missing.
                final boolean requestPermissionForNonGrantedMode = !LocationUtil.isPermissionGranted(getContext()) && locationAccessMode != LocationAccessMode.NEVER;

                if (requestPermissionForNonGrantedMode) {
                    requestLocationPermission(locationAccessMode);
                } else {
                    saveLocationAccess(locationAccessMode, true);
                    updateLocationDescription(locationAccessMode);
                    notifyPrivacyListener(locationAccessMode);
                }

            }
        };
    }

    /**
     * With saveInPreference false, only the Engine is updated. When no Engine instance exists, the
     * Engine step is skipped with an error log, but the preference has already been written.
     */
    private void saveLocationAccess(LocationAccessMode locationAccessMode, boolean saveInPreference) {
        if (saveInPreference) {
            PrivacyPreferenceUtil
                    .saveLocationAccess(getContext(), locationAccessMode);
        }

        if (Engine.getInstance() == null) {
            Log.e(TAG, "Engine is not initialized. LocationAccessMode change cannot modify location access in Engine.");
            return;
        }

        // Any mode other than NEVER opts the location option in.
        Engine.optInOrOut(Engine.OptOption.OPT_LOCATION,
                locationAccessMode != LocationAccessMode.NEVER);
    }

    private void updateUIBasedOnLocationPermission() {
        final boolean permissionDenied = !LocationUtil.isPermissionGranted(getContext());

        LocationAccessMode previouslySetLocationAccessMode = PrivacyPreferenceUtil
                .getPreviouslySetLocationAccessMode(getContext());

        // Without the permission, the seekbar is forced to 0 whatever mode is stored, and the
        // adapter is disabled. The later updateLocationDescription call leaves the pager on the
        // page for that mode's ordinal.
        currentProgress = permissionDenied ? 0 : getProgressFromLocationAccessMode(previouslySetLocationAccessMode);
        locationAccessSeekBar.setProgress(currentProgress);

        descriptionPagerAdapter.setEnabled(!permissionDenied);
        descriptionPager.setCurrentItem(currentProgress);
        updateLocationDescription(permissionDenied ? LocationAccessMode.NEVER : previouslySetLocationAccessMode);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
        // Records every change, including those caused by setProgress calls, so
        // onStopTrackingTouch snaps from the last reported value.
        currentProgress = i;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int newPosition;
        // Snaps the released thumb to the nearest stop. With two options, anything below 4 goes to
        // 0 and the rest to 8. With three options, 0 to 2 go to 0, 3 to 5 go to 4, and 6 and above
        // go to 8; for example, releasing at 5 gives 4.
        if (twoOptionsMode) {
            if (currentProgress < 4) {
                newPosition = 0;
            } else {
                newPosition = 8;
            }
        } else {
            if (currentProgress < 3) {
                newPosition = 0;
            } else if (currentProgress < 6) {
                newPosition = 4;
            } else {
                newPosition = 8;
            }
        }

        // Integer division turns the stops into enum indexes: 0/3 is 0, 4/3 is 1 and 8/3 is 2.
        final LocationAccessMode locationAccessMode = LocationAccessMode.values()[newPosition / 3];
        seekBar.setProgress(newPosition);

        // Same rule as the option click listener: only a non-never mode without the permission
        // goes through a permission request.
        final boolean requestPermissionForNonGrantedMode = !LocationUtil.isPermissionGranted(getContext()) && locationAccessMode != LocationAccessMode.NEVER;
        if (requestPermissionForNonGrantedMode) {
            requestLocationPermission(locationAccessMode);
        } else {
            saveLocationAccess(locationAccessMode, true);
            updateLocationDescription(locationAccessMode);
            notifyPrivacyListener(locationAccessMode);
        }
    }

    private void notifyPrivacyListener(LocationAccessMode locationAccessMode) {
        if (PrivacyControlCenter.getPrivacyListener() == null) {
            return;
        }

        PrivacyControlCenter.getPrivacyListener()
                .onLocationAccessChanged(locationAccessMode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1: permission requested for "while using", 2: for "always"
        if (requestCode != 2 && requestCode != 1) {
            return;
        }

        LocationAccessMode locationAccessMode = LocationAccessMode.NEVER;
        // An empty result array, which the platform delivers when the request is interrupted,
        // counts as denied.
        final boolean permissionWasGranted = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // The UI is refreshed from the new permission state before the mode is chosen. On denial
        // the mode stays NEVER and is saved, so the stored choice becomes opt-out.
        updateUIBasedOnLocationPermission();

        if (permissionWasGranted) {
            locationAccessMode = requestCode == 2 ?
                    LocationAccessMode.ALWAYS : LocationAccessMode.WHILE_USING_THE_APP;
            if (locationAccessSeekBar != null) {
                locationAccessSeekBar.setProgress(getProgressFromLocationAccessMode(locationAccessMode));
            }
        }

        saveLocationAccess(locationAccessMode, true);
        updateLocationDescription(locationAccessMode);
        notifyPrivacyListener(locationAccessMode);

    }

    private void requestLocationPermission(LocationAccessMode locationAccessMode) {
        // Runtime permission requests exist only from Android M on. On older versions this returns
        // without requesting, and the chosen mode is neither saved nor reported here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // The request code records which mode asked, so onRequestPermissionsResult restores ALWAYS
        // for 2 and WHILE_USING_THE_APP for 1.
        int requestCode = 1;
        if (locationAccessMode == LocationAccessMode.ALWAYS) {
            requestCode = 2;
        }

        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        requestPermissions(permissions, requestCode);
    }

}
