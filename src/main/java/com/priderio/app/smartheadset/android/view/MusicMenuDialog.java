/*
 * Popup menu for one track with three actions: download or delete, a favourite toggle, and a third
 * command. Each is reported to a caller-supplied Handler as a message whose obj is the track.
 * setup must be called before show, since it inflates the layout, stores the track and flags,
 * draws the first two buttons from those flags, binds the clicks and places the window. Each
 * button press sends at most one command and then dismisses the dialog; tapping the background
 * only dismisses.
 */
package com.priderio.app.smartheadset.android.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.entities.MusicInfo;

public class MusicMenuDialog extends Dialog {

    private Context context;
    private ImageView firstButton;
    private ImageView favoriteButton;
    private ImageView thirdButton;
    /**
     * True when the track is already downloaded; read only while downloadEnabled is true.
     */
    private boolean down;
    /**
     * False turns the first button into a delete action instead of download.
     */
    private boolean downloadEnabled;
    private boolean collected;
    private MusicInfo musicInfo;
    private Handler callback;
    private TextView firstText;
    private TextView favoriteText;
    private View downIndicator;
    private Toast toast;
    private Window window = null;

    public MusicMenuDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    /**
     * Pending messages with the same what are removed before sending, so rapid taps leave one
     * queued instance of each command. callback must be non-null here; every click handler checks
     * it first.
     */
    private void sendCommand(int what) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = musicInfo;
        callback.removeMessages(what);
        callback.sendMessage(msg);
    }

    private void showToast(Context context, String text, int duration) {
        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(context, text, duration);
        toast.show();
    }

    /**
     * Collected shows the filled icon with the cancel-collect text, otherwise the plain icon with
     * the collect text; the views exist only after setup.
     */
    public void updateFavoriteState() {
        if (collected) {
            favoriteButton.setImageDrawable(context.getResources().getDrawable(
                    R.drawable.music_control_menu_favorite_hover));

            favoriteText.setText(context.getResources().getString(R.string.cancel_collect_music));
        } else {
            favoriteButton.setImageDrawable(context.getResources().getDrawable(
                    R.drawable.music_control_menu_favorite));

            favoriteText.setText(context.getResources().getString(R.string.collect_music));
        }
    }

    public void setPosition(int x, int y) {

        // The x and y in WindowManager.LayoutParams are offsets that the window manager applies
        // relative to the window's gravity.
        window = MusicMenuDialog.this.getWindow();

        // 设置window属性
        window.setWindowAnimations(R.style.AppDialog);

        WindowManager.LayoutParams params = window.getAttributes();
        params.x = x;
        params.y = y;

        window.setAttributes(params);
    }

    public void setup(MusicInfo musicInfo, boolean downloadEnabled, boolean down, boolean collected,
            Handler callback) {
        setContentView(R.layout.music_control_menu);

        this.callback = callback;
        this.downloadEnabled = downloadEnabled;
        this.collected = collected;
        this.down = down;
        this.musicInfo = musicInfo;
        // The same flags are written onto the track, so receivers of the messages see the state
        // the menu opened with; musicInfo must not be null.
        this.musicInfo.setCollected(collected);
        this.musicInfo.setDown(down);

        firstButton = (ImageView) findViewById(R.id.btn1);
        favoriteButton = (ImageView) findViewById(R.id.btn2);
        thirdButton = (ImageView) findViewById(R.id.btn3);
        firstText = (TextView) findViewById(R.id.btn1_text);
        favoriteText = (TextView) findViewById(R.id.btn2_text);
        downIndicator = (View) findViewById(R.id.is_down);

        updateDownloadState();
        updateFavoriteState();

        bindClicks();

        findViewById(R.id.background).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The same 80, 50 offset is applied on every setup.
        setPosition(80, 50);
    }

    /**
     * Three states: delete when downloads are disabled, download when the track is not yet
     * downloaded, and downloaded with the indicator shown otherwise.
     */
    public void updateDownloadState() {
        if (!downloadEnabled) {
            firstButton.setImageDrawable(context.getResources().getDrawable(
                    R.drawable.music_control_menu_del_selector));

            firstText.setText(context.getResources().getString(R.string.del_music));
        } else {
            if (!down) {
                downIndicator.setVisibility(View.GONE);
                firstText.setTextColor(
                        context.getResources().getColor(R.color.music_page_menu_selected_textcolor));
                firstButton.setImageDrawable(context.getResources()
                        .getDrawable(R.drawable.music_control_menu_download_selector));

                firstText.setText(context.getResources().getString(R.string.download_music));
            } else {
                downIndicator.setVisibility(View.VISIBLE);
                firstText.setTextColor(
                        context.getResources().getColor(R.color.music_control_menu_has_down));
                firstButton.setImageDrawable(context.getResources()
                        .getDrawable(R.drawable.music_control_menu_download_hover));
                firstText.setText(context.getResources().getString(R.string.has_download));
            }
        }
    }

    public void bindClicks() {
        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    if (!downloadEnabled) {
                        // 2001 is sent in delete mode, 2000 for a download, 2002 from the
                        // favourite button and 2003 from the third button.
                        sendCommand(2001);
                    } else {
                        if (!down) {
                            sendCommand(2000);
                            // Marks the track as downloaded here so the redraw below shows the
                            // downloaded state at once.
                            down = !down ? true : false;
                        } else {
                            showToast(context,
                                    context.getResources().getString(R.string.has_download),
                                    Toast.LENGTH_SHORT);
                        }
                    }
                }
                // Runs even without a callback, redrawing from the current flags before
                // dismissing.
                updateDownloadState();
                dismiss();
            }
        });

        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    sendCommand(2002);
                }
                // Toggled whether or not a callback exists, so the icon and text flip on every
                // tap.
                collected = !collected;
                updateFavoriteState();

                dismiss();
            }
        });

        thirdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    sendCommand(2003);
                }
                dismiss();
            }
        });
    }
}
