/*
 * Non-cancelable dialog shown while a recording runs, with the replier's name, two info lines, a
 * spinning loading image, a red background layer and a circular progress bar. setupContent must be
 * called first, since it inflates the layout and finds the views; most other methods check views
 * for null before use. show resets the progress to 0 each time, then setProgress and setCountdown
 * update the bar and the remaining-time text.
 */
package com.priderio.app.smartheadset.android.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.entities.WechatContact;

public class RecordingDialog extends Dialog {
	private TextView replierView;
	private TextView infoView;
	private TextView info2View;
	private View replierLayout;
	private View redBg;
	private ImageView loadingImage;
	private BatteryCircleProgressBar progressBar;
	private RotateAnimation rotation;
	private Context context;

	public RecordingDialog(Context context, int theme) {
		super(context, theme);
		// The back key and outside taps cannot close it; only code dismisses it.
		setCancelable(false);
		this.context = context;
	}

	/**
	 * The first line turns white when given; a null info2 hides the second line, a non-null one
	 * shows it.
	 */
	private void setInfo(String info, String info2) {
		if (info != null && infoView != null) {
			infoView.setTextColor(context.getResources().getColor(
					R.color.white));
			infoView.setText(info);
		}

		if (info2 != null && info2View != null) {
			if (info2View != null
					&& info2View.getVisibility() != View.VISIBLE) {
				info2View.setVisibility(View.VISIBLE);
			}
			info2View.setText(info2);
		} else {
			if (info2View != null
					&& info2View.getVisibility() != View.GONE) {
				info2View.setVisibility(View.GONE);
			}
		}
	}

	public void startLoading() {
		if (loadingImage != null) {
			if (loadingImage.getVisibility() != View.VISIBLE) {
				loadingImage.setVisibility(View.VISIBLE);
			}

			LinearInterpolator lir = new LinearInterpolator();
			// Rotates from 360 to 0 degrees around the image centre, so it spins counter-clockwise
			// once per second; repeat count -1 repeats it forever at a constant rate.
			rotation = new RotateAnimation(360, 0,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotation.setDuration(1000);
			rotation.setRepeatCount(-1);
			rotation.setInterpolator(lir);
			loadingImage.startAnimation(rotation);
		}
	}

	public void setBackgroundAlpha(float alpha) {
		if (redBg != null) {
			// Divides by 10 and then by 255, e.g. 1275 gives alpha 0.5 and 2550 gives full
			// opacity.
			redBg.setAlpha((alpha / 10) / 255);
		}
	}

	public void setCountdown(int seconds) {
		if (context == null) {
			return;
		}

		// Only 1 to 60 updates the text, which shows 60 minus seconds, e.g. 50 shows 10; the
		// second line is hidden in every case while context is set.
		if (seconds > 0 && seconds <= 60 && infoView != null) {
			infoView.setText(String.format(
					context.getResources().getString(R.string.you_also_say_10seconds),
					(60 - seconds) + ""));
			infoView.setTextColor(context.getResources().getColor(
					R.color.play_music_info_textcolor));
		}

		if (info2View != null
				&& info2View.getVisibility() != View.GONE) {
			info2View.setVisibility(View.GONE);
		}
	}

	public void setupContent(WechatContact replier, String msg, String info2) {
		setContentView(R.layout.recording_dialog_layout);
		replierView = (TextView) findViewById(R.id.replier);
		infoView = (TextView) findViewById(R.id.info);
		info2View = (TextView) findViewById(R.id.info2);
		loadingImage = (ImageView) findViewById(R.id.loading_image);
		replierLayout = (View) findViewById(R.id.replier_layout);
		redBg = (View) findViewById(R.id.red_bg);
		progressBar = (BatteryCircleProgressBar) findViewById(R.id.item_progress);
		// The maximum is 600, so setProgress accepts values from 1 to 600.
		progressBar.setMaxProgress(100 * 6);

		// A null replier makes the layout invisible rather than gone, so it keeps its space.
		if (replier != null) {
			if (replierLayout != null
					&& replierLayout.getVisibility() != View.VISIBLE) {
				replierLayout.setVisibility(View.VISIBLE);
			}
			replierView.setText(replier.getUserName());
		} else {
			if (replierLayout != null
					&& replierLayout.getVisibility() != View.INVISIBLE) {
				replierLayout.setVisibility(View.INVISIBLE);
			}
		}

		setInfo(msg, info2);
	}

	/**
	 * Null leaves everything unchanged; a red message keeps its current colour, otherwise the
	 * standard info colour is set. Needs setupContent to have run.
	 */
	public void setMessage(String msg, boolean isInfoRed) {
		if (msg != null) {
			infoView.setText(msg);
			if (!isInfoRed) {
				infoView.setTextColor(context.getResources().getColor(
						R.color.play_music_info_textcolor));
			}

			if (info2View != null
					&& info2View.getVisibility() != View.GONE) {
				info2View.setVisibility(View.GONE);
			}
		}
	}

	public void stopLoading() {
		// Exceptions are caught and ignored, so calling this when no animation was started does
		// not throw.
		try {
			if (loadingImage != null
					&& loadingImage.getVisibility() != View.GONE) {
				loadingImage.getAnimation().cancel();
				loadingImage.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			// do nothing
		}
	}

	public void setProgress(int progress) {
		// Zero, negative values and values above the bar's maximum are ignored; only show sets the
		// bar back to 0.
		if (progressBar != null && progress > 0
				&& progress <= progressBar.getMaxProgress()) {
			progressBar.setProgress(progress);
		}
	}

	@Override
	public void show() {
		// Clears the bar before showing so each display starts from empty progress.
		if (progressBar != null) {
			progressBar.setProgress(0);
		}

		super.show();
	}
}
