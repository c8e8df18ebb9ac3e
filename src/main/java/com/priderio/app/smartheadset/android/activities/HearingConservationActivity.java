/*
 * Shows a switch for the headset's hearing-conservation mode and keeps it in step with the device.
 * refreshState reads the device mode: 1 shows the switch on, 2 shows it off, and 0 shows the ear
 * image instead. Mode is forced to 0 whenever the service is not ready, worn, paired and stable. A
 * user toggle sends a command and disables the switch until a refresh runs, either from a reply or
 * after a five-second timeout. Replies and Bluetooth state notices arrive through a local
 * broadcast receiver and trigger a short delayed refresh.
 */
package com.priderio.app.smartheadset.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.utils.AppUtils;
import com.priderio.app.smartheadset.android.view.CheckSwitchButton;

public class HearingConservationActivity extends PwmBaseActivity {

    private View conservationLayout;
    private View backButton;
    private CheckSwitchButton conservationSwitch;
    private TextView conservationText;
    private View earImageLayout;

    /**
     * Message 1 re-enables the switch and matches the label to the checked state; message 2 is the
     * refresh queued by the receiver.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // arg1 1 marks the five-second timeout after a toggle; it refreshes from the
                    // device instead, and refreshState queues a plain message 1, so the switch is
                    // still re-enabled.
                    if (msg.arg1 == 1) {
                        refreshState();
                        break;
                    }
                    if (conservationSwitch != null) {
                        conservationSwitch.setEnabled(true);
                    }

                    if (conservationText != null) {
                        if (conservationSwitch.isChecked()) {
                            conservationText.setText(getResources().getString(R.string.hearing_conservation_on));
                            conservationText.setTextColor(getResources().getColor(R.color.menu_btn_textcolor));
                        } else {
                            conservationText.setText(getResources().getString(R.string.hearing_conservation_off));
                            conservationText.setTextColor(getResources().getColor(R.color.menu_btn_textcolor));
                        }
                    }

                    break;

                case 2:
                    refreshState();
                    break;
            }


            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    });

    /**
     * Each recognised prefix, whether a headset reply or a Bluetooth off or disconnected notice,
     * queues the same refresh 200 ms later. Removing message 2 first collapses a burst into one
     * refresh.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without the "received_data" extra are ignored.
            String boardId = intent.getStringExtra("received_data");

            if (boardId != null) {
                if (boardId.startsWith("81 84 01") || boardId.startsWith("81 83 01") || boardId.startsWith("81 84 02") || boardId.startsWith("81 83 02")) {
                    handler.removeMessages(2);
                    handler.sendEmptyMessageDelayed(2, 200);
                } else if (boardId.startsWith("BT_STATE_OFF")) {
                    handler.removeMessages(2);
                    handler.sendEmptyMessageDelayed(2, 200);
                } else if (boardId.startsWith("BT_DISCONNECTED")) {
                    handler.removeMessages(2);
                    handler.sendEmptyMessageDelayed(2, 200);
                }
            }

        }
    };

    /**
     * Example: the device reports mode 1 but the service says not worn. Mode becomes 0, so the
     * switch layout hides, the ear image shows, and a fixed command is sent if the service is
     * ready. With no service, the device mode is used unchanged, and a mode other than 0, 1 or 2
     * changes no visibility.
     */
    private void refreshState() {
        int mode = SmartHeadsetAppliaction.getInstance().getN2Device().getMode();
        if (null != mService) {
            if (!mService.isReady() || !mService.isWorn() || !mService.isPaired() || !mService.isStable()) {
                mode = 0;
            }
        }
        if (mode == 0) {
            // 未佩戴
            if (null != conservationLayout && conservationLayout.getVisibility() != View.GONE) {
                conservationLayout.setVisibility(View.GONE);
            }

            if (earImageLayout != null && earImageLayout.getVisibility() != View.VISIBLE) {
                earImageLayout.setVisibility(View.VISIBLE);
            }

            // The command goes out only when the service is ready, even though mode 0 also covers
            // the not-ready case.
            if (null != mService && mService.isReady()) {
                mService.getBleManager().sendCommand(
                        AppUtils.hexToBytes("810401"));
            }
        } else if (mode == 1) {
            if (null != conservationLayout && conservationLayout.getVisibility() != View.VISIBLE) {
                conservationLayout.setVisibility(View.VISIBLE);
            }

            if (earImageLayout != null && earImageLayout.getVisibility() != View.GONE) {
                earImageLayout.setVisibility(View.GONE);
            }

            setConservationState(true);
        } else if (mode == 2) {
            if (null != conservationLayout && conservationLayout.getVisibility() != View.VISIBLE) {
                conservationLayout.setVisibility(View.VISIBLE);
            }

            if (earImageLayout != null && earImageLayout.getVisibility() != View.GONE) {
                earImageLayout.setVisibility(View.GONE);
            }

            setConservationState(false);
        }

        // Always ends by disabling the switch and queuing an immediate message 1, which re-enables
        // it and syncs the label.
        if (conservationSwitch != null) {
            conservationSwitch.setEnabled(false);
            handler.removeMessages(1);
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * setChecked fires the change listener. That listener returns early when the value already
     * matches the mode (1 checked, 2 unchecked), so syncing from the device sends no command back.
     */
    private void setConservationState(boolean isChecked) {
        if (conservationSwitch != null)
            conservationSwitch.setChecked(isChecked);
        if (conservationText != null) {
            if (isChecked) {
                conservationText.setText(getResources().getString(R.string.hearing_conservation_on));
                conservationText.setTextColor(getResources().getColor(R.color.menu_btn_textcolor));
            } else {
                conservationText.setText(getResources().getString(R.string.hearing_conservation_off));
                conservationText.setTextColor(getResources().getColor(R.color.menu_btn_textcolor));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.hearing_conservation_layout);

        conservationLayout = (View) findViewById(R.id.hearing_conservation_layout);

        conservationSwitch = (CheckSwitchButton) findViewById(R.id.hearing_conservation_btn);

        backButton = (View) findViewById(R.id.back_btn);

        conservationText = (TextView) findViewById(R.id.hearing_conservation_tv);

        earImageLayout = (View) findViewById(R.id.ear_img_layout);

        // Stays disabled until refreshState's message 1 is handled.
        conservationSwitch.setEnabled(false);

        refreshState();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Example: the mode is 2 and the user turns the switch on. The guards pass, the switch is
        // disabled, a timeout refresh is queued for 5000 ms, and the label shows the switching-on
        // text in the dimmed colour. If the service is ready, the on command is sent, and a
        // matching reply then refreshes within 200 ms.
        conservationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DebugLog.debug("headset_log", "onCheckedChanged isChecked = " + isChecked);
                int mode = SmartHeadsetAppliaction.getInstance().getN2Device().getMode();
                if (null != mService) {
                    if (!mService.isReady() || !mService.isWorn() || !mService.isPaired()) {
                        mode = 0;
                    }
                }
                // Mode 0 passes both guards, so a toggle still disables the switch and arms the
                // timeout even when no command can be sent.
                if (mode == 1 && isChecked) {
                    return;
                }
                if (mode == 2 && (!isChecked)) {
                    return;
                }

                conservationSwitch.setEnabled(false);
                handler.removeMessages(1);
                handler.sendMessageDelayed(handler.obtainMessage(1, 1, 0), 5000);

                if (null != mService && mService.isReady()) {
                    if (isChecked) {
                        conservationText.setText(getResources().getString(R.string.hearing_conservation_switching_on));
                        conservationText.setTextColor(getResources().getColor(R.color.menu_btn_textcolor_30));
                    } else {
                        conservationText.setText(getResources().getString(R.string.hearing_conservation_switching_off));
                        conservationText.setTextColor(getResources().getColor(R.color.menu_btn_textcolor_30));
                    }

                    if (isChecked)
                        mService.getBleManager().sendCommand(
                                AppUtils.hexToBytes("810301"));
                    else
                        mService.getBleManager().sendCommand(
                                AppUtils.hexToBytes("810302"));
                }
            }
        });

        // Registered on the local broadcast manager and unregistered in onDestroy.
        mLBM.registerReceiver(receiver, new IntentFilter("com.priderio.app.smartheadset.android.bluetooth.headset.received_data"));
    }

    @Override
    protected void onDestroy() {
        mLBM.unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onServiceConnected() {
        // Refreshes again now that mService is available, since the refresh in onCreate may have
        // run without it.
        refreshState();

        super.onServiceConnected();
    }
}
