/*
 * Shows a horizontal bar of installed apps from which the user picks one, and stores that choice.
 * onCreate reads the saved package and a package whitelist from resources, then filters installed
 * apps on a background task; its result becomes installedApps, and populateAppList builds one item
 * view per entry. Clicking an item cross-fades the large icon, saves the package and posts message
 * 1 to scrollHandler, which centers that item and retries every 200 ms until the list and scroll
 * view have been laid out. A local broadcast and the base class's service connection both refresh
 * the visibility of noOneMoreButton from the headset state.
 */
package com.priderio.app.smartheadset.android.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.utils.AppUtils;
import com.priderio.app.smartheadset.android.view.RoundAngleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class AppSelectorActivity extends PwmBaseActivity {

    private RoundAngleImageView selectedAppIcon;
    private LinearLayout appContainer;
    private View backButton;
    private TextView noOneMoreButton;
    private HorizontalScrollView bottomContainer;
    private Drawable selectedIcon;
    private TextView selectedAppText;
    private TextView selectedAppName;
    /**
     * Package currently chosen, seeded from AppUtils.getSelectedApp and replaced on each click;
     * null or empty means nothing is selected yet.
     */
    private String selectedPackage = null;
    /**
     * Apps shown in the bar, in the same order as appContainer's children; the scroll handler
     * turns a package into a child position through this order.
     */
    private List<ApplicationInfo> installedApps;
    private PackageManager packageManager;
    /**
     * Whitelist from R.array.app_package that decides which installed apps are offered.
     */
    private String[] appPackages;
    /**
     * Item whose label is currently white, kept so selectItem can restore its default color when
     * another item is chosen.
     */
    private View selectedItemView;

    // Scrolls the selected app to the center of the bar; retries until the list is laid out.
    Handler scrollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    boolean shouldReScroll = false;
                    // A zero height or child count means layout has not happened or the background
                    // load has not finished, so the handler reposts itself instead of scrolling.
                    if (selectedPackage == null ||
                            installedApps == null ||
                            installedApps.size() <= 0 ||
                            bottomContainer == null ||
                            bottomContainer.getHeight() <= 0 ||
                            appContainer == null ||
                            appContainer.getChildCount() <= 0) {
                        shouldReScroll = true;
                    }

                    if (!shouldReScroll) {
                        try {
                            int i = 0;
                            int index = 0;
                            // index counts the entries before the match; if no package matches, it
                            // ends equal to installedApps.size().
                            for (; i < installedApps.size(); i++) {
                                if (installedApps.get(i).packageName.equals(selectedPackage)) {
                                    break;
                                }
                                index++;
                            }

                            // Places the item's left edge half the leftover width from the bar's
                            // left edge, assuming every item is as wide as the first; e.g. item
                            // 200, bar 1080, index 5 gives 1000 - 440 = 560.
                            bottomContainer.smoothScrollTo(appContainer.getChildAt(0).getWidth() * index -
                                            (bottomContainer.getWidth() - appContainer.getChildAt(0).getWidth()) / 2,
                                    bottomContainer.getScrollY());

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        // Removing first keeps at most one retry pending, however often this is
                        // triggered.
                        scrollHandler.removeMessages(1);
                        scrollHandler.sendEmptyMessageDelayed(1, 200);
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void bindViews() {
        selectedAppIcon = (RoundAngleImageView) findViewById(R.id.selected_app);
        appContainer = (LinearLayout) findViewById(R.id.app_container);
        backButton = findViewById(R.id.back_btn);
        noOneMoreButton = (TextView) findViewById(R.id.no_1more_btn);
        bottomContainer = (HorizontalScrollView) findViewById(R.id.bottom_container);
        selectedAppText = (TextView) findViewById(R.id.selected_app_text);
        selectedAppName = (TextView) findViewById(R.id.selected_app_name);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSelectorActivity.this.finish();
            }
        });
    }

    /**
     * Fades from the previous large icon to the new one over 800 ms when both exist, or shows the
     * new one directly otherwise.
     */
    private void crossFadeIcon(Drawable from, Drawable to, ImageView imageView) {
        if (from != null && to != null && imageView != null) {
            Drawable[] drawables = {
                    from, to
            };
            TransitionDrawable transitionDrawable = new TransitionDrawable(drawables);
            imageView.setImageDrawable(transitionDrawable);
            transitionDrawable.setCrossFadeEnabled(true);
            transitionDrawable.startTransition(800);

        }else if(to != null && imageView != null){
            imageView.setImageDrawable(to);
        }
        // Updated even when to is null, so the next fade starts from whatever is now displayed.
        selectedIcon = to;
    }

    /**
     * Only resets the previously selected label; the caller has already turned the new item's
     * label white.
     */
    private void selectItem(View view) {
        if (selectedItemView != null && selectedItemView != view) {
            TextView textView = (TextView) selectedItemView.findViewById(R.id.app_name);
            textView.setTextColor(getResources().getColor(R.color.app_name_textcolor));
        }
        selectedItemView = view;
    }

    private boolean isListedPackage(String packageName) {
        // A null package, a null or empty whitelist, or null entries in it never match, so the
        // result is false.
        if (appPackages != null && packageName != null && appPackages.length > 0) {
            for (int i = 0; i < appPackages.length; i++) {
                if (appPackages[i] != null && appPackages[i].equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Visible only when the service is bound, a headset is connected and isOneMoreHeadset is
     * false; INVISIBLE otherwise, which keeps the layout space. Visibility is set only when it
     * changes.
     */
    private void updateBackButtonVisibility() {
        if (mService != null && !mService.isOneMoreHeadset() && mService.isHeadsetConnected()) {
            if (noOneMoreButton != null && noOneMoreButton.getVisibility() != View.VISIBLE) {
                noOneMoreButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (noOneMoreButton != null && noOneMoreButton.getVisibility() != View.INVISIBLE) {
                noOneMoreButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void loadInstalledApps() {
        // The loading dialog is shown on the UI thread, packages are queried off it, and the
        // result is applied back on the UI thread.
        new AsyncTask<Object, Void, List<ApplicationInfo>>() {

            @Override
            protected void onPreExecute() {
                AppUtils.showLoadingDialog(AppSelectorActivity.this);
            }

            @Override
            protected List<ApplicationInfo> doInBackground(Object... params) {
                List<ApplicationInfo> apps = new ArrayList<>();
                try {
                    // Flag 0 requests no extra metadata, only the basic entry for every installed
                    // app.
                    List<ApplicationInfo> packageInfos = packageManager.getInstalledApplications(0);

                    if (packageInfos != null && packageInfos.size() > 0) {
                        apps.clear();
                        // The default camera app is always offered
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // Resolves which package handles image capture; cameraPage stays null when
                        // no activity does.
                        ComponentName componentName = intent.resolveActivity(getPackageManager());
                        String cameraPage = componentName != null ? componentName.getPackageName() : null;
                        for (ApplicationInfo pi : packageInfos) {
                            String app_name = pi.loadLabel(getPackageManager()).toString();
                            // Writes each installed app's label and package name to the debug log,
                            // whether or not it is kept.
                            DebugLog.writeToFile(app_name, pi.packageName);
                            // An app is kept when it is installed and whitelisted, when it is this
                            // app itself, or when it is the default camera package and that name
                            // is longer than 10 characters.
                            if ((AppUtils.isPackageInstalled(pi.packageName, SmartHeadsetAppliaction.getInstance()) &&
                                    isListedPackage(pi.packageName)) ||
                                    pi.packageName.equals(getPackageName()) ||
                                    (cameraPage != null && cameraPage.equals(pi.packageName) && cameraPage.length() > 10)) {
                                apps.add(pi);
                            }
                        }
                    }
                } catch (Exception e) {
                    // On any failure the apps gathered so far are still returned.
                    e.printStackTrace();
                }
                return apps;
            }

            @Override
            protected void onPostExecute(List<ApplicationInfo> packageInfos) {
                super.onPostExecute(packageInfos);
                AppUtils.dismissLoading();
                // An empty result leaves the bar unchanged, and a null packageManager means
                // onDestroy already ran, so nothing is populated.
                if (packageManager != null && packageInfos != null && packageInfos.size() > 0) {
                    installedApps = packageInfos;
                    populateAppList();
                }
            }
        }.executeOnExecutor(Executors.newCachedThreadPool());
    }



    /**
     * Rebuilds the bar from installedApps; the saved package's item also fills the large icon and
     * the hint texts so the header matches the restored selection.
     */
    private void populateAppList() {
        appContainer.removeAllViews();
        for (final ApplicationInfo ai : installedApps) {

            try {
                final View appItem = LayoutInflater.from(this).inflate(R.layout.item_app_selector, null);

                final RoundAngleImageView iconView = (RoundAngleImageView) appItem.findViewById(R.id.app_icon);

                final TextView nameView = (TextView) appItem.findViewById(R.id.app_name);
                nameView.setText(ai.loadLabel(getPackageManager()).toString());
                iconView.setImageDrawable(packageManager.getApplicationIcon(ai.packageName));

                if (selectedPackage != null && ai.packageName != null && !selectedPackage.isEmpty() &&
                        selectedPackage.equals(ai.packageName)) {
                    selectedItemView = appItem;
                    selectedIcon = packageManager.getApplicationIcon(ai.packageName);
                    selectedAppIcon.setImageDrawable(selectedIcon);
                    nameView.setTextColor(getResources().getColor(android.R.color.white));
                    selectedAppText.setText(getResources().getString(R.string.app_selected_hint));
                    selectedAppName.setText(nameView.getText());
                } else {
                    nameView.setTextColor(getResources().getColor(R.color.app_name_textcolor));
                }

                appItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        scrollHandler.removeMessages(1);
                        // Clicking the already selected item only cancels a pending scroll.
                        if (selectedPackage == null || selectedPackage.isEmpty() ||
                                ai.packageName == null ||
                                !selectedPackage.equals(ai.packageName)) {
                            selectedPackage = ai.packageName;
                            // Fades from the current large icon to this item's own icon drawable.
                            crossFadeIcon(selectedIcon, iconView.getDrawable(), selectedAppIcon);
                            AppUtils.saveSelectedApp(AppSelectorActivity.this, ai.packageName);
                            nameView.setTextColor(getResources().getColor(android.R.color.white));
                            selectItem(appItem);
                            selectedAppText.setText(getResources().getString(R.string.app_selected_hint));
                            selectedAppName.setText(nameView.getText());
                            scrollHandler.removeMessages(1);
                            // Items already exist at this point, so centering is requested
                            // immediately rather than after a delay.
                            scrollHandler.sendEmptyMessage(1);
                        }
                    }
                });

                appContainer.addView(appItem);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_selector_layout);
        // Read before the list is built so populateAppList can highlight the saved choice.
        selectedPackage = AppUtils.getSelectedApp(this);
        packageManager = getPackageManager();
        appPackages = getResources().getStringArray(R.array.app_package);
        bindViews();
        loadInstalledApps();

        // The first centering attempt; the handler keeps retrying until the background load has
        // filled and laid out the bar.
        if (selectedPackage != null && !selectedPackage.isEmpty()) {
            scrollHandler.removeMessages(1);
            scrollHandler.sendEmptyMessageDelayed(1, 200);
        }

        // Any refresh broadcast on this action recomputes the button visibility.
        mLBM.registerReceiver(headsetReceiver, new IntentFilter("com.priderio.app.smartheadset.android.reflash.headset"));
    }

    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateBackButtonVisibility();
        }
    };

    @Override
    protected void onDestroy() {
        // Unregistering and dropping pending scroll messages stops the receiver and handler from
        // touching views after destruction.
        if (mLBM != null && headsetReceiver != null) {
            mLBM.unregisterReceiver(headsetReceiver);
        }
        scrollHandler.removeMessages(1);
        super.onDestroy();
        selectedIcon = null;
        installedApps = null;
        // Nulling this makes an unfinished load's onPostExecute skip populating.
        packageManager = null;
    }

    @Override
    protected void onResume() {
        // Only rebuilds when apps were already loaded, such as when returning to this screen; on
        // the first resume the background load normally has not finished yet.
        if (installedApps != null && installedApps.size() > 0) {
            populateAppList();

            if (selectedPackage != null && !selectedPackage.isEmpty()) {
                scrollHandler.removeMessages(1);
                // Layout of the rebuilt list is expected soon, so the retry starts after 20 ms
                // instead of 200.
                scrollHandler.sendEmptyMessageDelayed(1, 20);
            }
        }

        super.onResume();
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        updateBackButtonVisibility();
    }
}
