/*
 * Shows and edits a five-band audio equalizer with a strip of presets, and runs a five-page
 * animated explanation of loudness compensation. loadPresets creates an Equalizer on a throwaway
 * MediaPlayer session. refreshBands copies the band levels into vertical sliders, scaled up by
 * compensateLevel when compensation is on and music volume is at most 40 percent. Slider releases
 * and preset clicks write levels back to the equalizer. Every change goes through the Handler: 2
 * persists the state through AppUtils, 1 scrolls the strip to the selection, 3 asks the service
 * controller to apply it, 4 rereads the volume, and 5 opens the explanation. currentPreset is
 * shared by all of these paths: -1 means unsaved custom, 0 to 99 a device preset, and 100 and up a
 * saved custom preset.
 */
package com.priderio.app.smartheadset.android.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;
import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.entities.EqualizerInfo;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.utils.AppUtils;
import com.priderio.app.smartheadset.android.utils.DotIndicator;
import com.priderio.app.smartheadset.android.view.CheckSwitchButton;
import com.priderio.app.smartheadset.android.view.ConfirmDialog2;
import com.priderio.app.smartheadset.android.view.EqualizerDialog;
import com.priderio.app.smartheadset.android.view.EqualizerView;
import com.priderio.app.smartheadset.android.view.MaskAnimationView;
import com.priderio.app.smartheadset.android.view.VerticalSeekBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The mService field polled by message 3 comes from PwmBaseActivity. The Equalizer owned here is
 * released in loadPresets before a new one is made, and again in onDestroy.
 */
@SuppressLint("UseSparseArrays")
public class EqualizerActivity extends PwmBaseActivity {

	/**
	 * One slider per band, in layout order; only the first getNumberOfBands() sliders are bound to
	 * the equalizer, each with max = maxLevel - minLevel.
	 */
	private VerticalSeekBar[] bandSliders = new VerticalSeekBar[5];
	/**
	 * Layout ids for the five sliders and the five frequency labels, indexed by band.
	 */
	private static final int[] PROGRESS_IDS = {R.id.progress_eq0, R.id.progress_eq1, R.id.progress_eq2, R.id.progress_eq3, R.id.progress_eq4};
	private static final int[] HZ_IDS = {R.id.eq0_hz, R.id.eq1_hz, R.id.eq2_hz, R.id.eq3_hz, R.id.eq4_hz};
	private TextView[] bandHzTexts = new TextView[5];
	/**
	 * Band centre frequencies in Hz; entries past the device band count stay 0 and go to
	 * EqualizerView.setRange as they are.
	 */
	private float[] bandFreqs = new float[5];
	/**
	 * Created in loadPresets and released there before replacement and in onDestroy; most methods
	 * skip their work while it is null.
	 */
	private Equalizer equalizer;
	/**
	 * Band level range in millibels from getBandLevelRange; stored custom band values are kept as
	 * offsets above minLevel.
	 */
	private short minLevel, maxLevel;
	/**
	 * Strip entries: index 0 is Custom with id -1, then recognised device presets under their
	 * device index, then saved custom presets with ids 100 and up.
	 */
	private List<EqualizerInfo> presets = new ArrayList<EqualizerInfo>();
	/**
	 * Saved custom presets read from AppUtils in onCreate; the save and delete dialogs keep this
	 * list and presets in step.
	 */
	private List<EqualizerInfo> customPresets = new ArrayList<EqualizerInfo>();
	/**
	 * Decides which button shows: -1 and ids of 100 and up show the save/delete text, and device
	 * ids 0 to 99 show the FAQ button instead.
	 */
	private int currentPreset = 0;
	private boolean loudnessOn = false;
	/**
	 * Music stream volume in percent; it stays -1 until readVolume gets a nonzero max, and while
	 * it is -1 compensateLevel returns levels unchanged.
	 */
	private int volumePercent = -1;
	private HorizontalScrollView bottomContainer;
	private LinearLayout presetContainer;
	/**
	 * The highlighted strip item; customView is the item for id -1, which message 1 re-highlights
	 * after a slider edit.
	 */
	private View selectedView;
	private View customView;
	private EqualizerView equalizerView;
	private CheckSwitchButton loudnessBtn;
	private TextView saveEqText;
	private View eqFaq;
	private View exitView;
	private View eqPageLayout;
	private View explainLayout;
	private View imgContainer;
	private MaskAnimationView curveOptimize;
	private MaskAnimationView curve1;
	private MaskAnimationView curve234;
	private MaskAnimationView lineBegin;
	private MaskAnimationView lineLast;
	private ImageView pageNum;
	private ImageView arrowLeft;
	private ImageView arrowRight;
	private View arrowLayout;
	private TextView explainText;
	private LinearLayout paginationContainer;

	/**
	 * Explanation page on screen, 0 to 4; several showPage methods read the old value before
	 * overwriting it to choose their transition.
	 */
	int pageIndex = 0;
	/**
	 * True only between onStartTrackingTouch and onStopTrackingTouch, so onProgressChanged sends
	 * notifications for user drags but not for animateSeekBar frames.
	 */
	private boolean isSeekBarBusy = false;
	private int touchDownX;
	private int touchDownY;
	/**
	 * Minimum horizontal travel in pixels for a swipe between explanation pages; setupTouchSwipe
	 * rescales it.
	 */
	private int swipeThreshold = 100;
	private float scale = 1;

	/**
	 * These animation objects are shared and reused; animateDirection, animateArrow and
	 * showLoudnessExplain replace their listeners on each call, so only the latest caller's
	 * callback runs.
	 */
	private TranslateAnimation slideIn;
	private TranslateAnimation slideOut;
	private AlphaAnimation fadeIn;
	private AlphaAnimation fadeToDim;
	private AlphaAnimation fadeFromDim;
	private AlphaAnimation fadeOutFast;
	private AlphaAnimation fadeInFast;
	private AlphaAnimation blinkOut;
	private AlphaAnimation blinkIn;
	private AnimationSet explainAnim;

	/**
	 * Length in ms of the slider movement in animateSeekBar.
	 */
	private static int animDuration = 400;

	/**
	 * Boosts a slider value for quiet playback by multiplying it by 1 + k/(b+c)^2*sqrt(d-b), where
	 * b is the band id; the boost is larger at lower volume and for lower band ids. Outside 0 to
	 * 40 percent, including the unread -1, the level comes back unchanged. Example: volume 35 on
	 * band 0 gives 11/144*sqrt(15)+1 ≈ 1.296, so 1000 becomes 1295 after truncation.
	 */
	private int compensateLevel(int level, short bandId) {
		// bands from index 4 on use the same factor as band 1
		bandId = bandId >= 4 ? 1 : bandId;
		if ((volumePercent >= 0) && (volumePercent <= 40)) {
			// Tiers are tested from the top: 30 to 40, then 15 to 29, then 0 to 14. At volume 10
			// on band 0 the factor is 7/64*sqrt(70)+1 ≈ 1.915.
			if (volumePercent >= 30) {
				return (int) (level * (11.0 / Math.pow(12 + bandId, 2) * Math.sqrt(15 - bandId) + 1));
			}

			if (volumePercent >= 15) {
				return (int) (level * (9.0 / Math.pow(10 + bandId, 2) * Math.sqrt(32 - bandId) + 1));
			}

			return (int) (level * (7.0 / Math.pow(8 + bandId, 2) * Math.sqrt(70 - bandId) + 1));
		}

		return level;
	}

	/**
	 * Reverses compensateLevel when a slider value is written back. Compensating 1,000,000
	 * recovers the factor with little truncation loss, and the division is rounded. At volume 35
	 * on band 0 the factor is about 1.29585, so 1295 maps back to 999. Outside 0 to 40 percent the
	 * factor is 1.
	 */
	private int uncompensateLevel(int level, short bandId) {
		double factor = compensateLevel(1000000, bandId) / 1000000.0;
		return (int) Math.round(level / factor);
	}

	/**
	 * Binds the explanation overlay views; onCreate calls it after setContentView and before
	 * exitView gets its click listener.
	 */
	private void initViews() {
		explainLayout = findViewById(R.id.loudness_compensation_explain_layout);
		imgContainer = findViewById(R.id.img_container);
		curveOptimize = (MaskAnimationView) findViewById(R.id.curve_optimize);
		curve1 = (MaskAnimationView) findViewById(R.id.curve1);
		curve234 = (MaskAnimationView) findViewById(R.id.curve234);
		lineBegin = (MaskAnimationView) findViewById(R.id.line_begin);
		lineLast = (MaskAnimationView) findViewById(R.id.line_last);
		pageNum = (ImageView) findViewById(R.id.page_num);
		explainText = (TextView) findViewById(R.id.explain_text);
		paginationContainer = (LinearLayout) findViewById(R.id.pagination_container);
		exitView = findViewById(R.id.exit);
	}

	/**
	 * Inflates one strip item tagged with its id, colours it as selected when it matches
	 * currentPreset, and appends it to presetContainer. The label comes from the first presets
	 * entry with that id; an id with no entry keeps the layout's own text.
	 */
	private void addPresetView(final int key) {
		final View presetView = LayoutInflater.from(this).inflate(R.layout.item_equalizer, null);
		presetView.setTag(key);
		TextView name = (TextView) presetView.findViewById(R.id.preset_name);

		for (int i = 0; i < presets.size(); i++) {
			if (key == presets.get(i).getmPreset()) {
				name.setText(presets.get(i).getmPresetName());
				break;
			}
		}

		if (currentPreset == key) {
			selectedView = presetView;
			name.setTextColor(getResources().getColor(R.color.play_music_info_textcolor));
		} else {
			name.setTextColor(getResources().getColor(R.color.app_name_textcolor));
		}
		if (key == -1) {
			customView = presetView;
		}
		// A click applies the entry. Ids 0 to 99 go to usePreset. Ids of 100 and up replay their
		// saved band map and persist it as the current state. Id -1 keeps the current levels and
		// only changes the selection.
		presetView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (key >= 0 && equalizer != null && key < 100) {
					equalizer.usePreset((short) key);
				}
				DebugLog.debug("EqDebug", "onClick key = " + key);

				if (key >= 100 && equalizer != null && customPresets != null && customPresets.size() > 0) {
					for (int i = 0; i < customPresets.size(); i++) {
						if (key == customPresets.get(i).getmPreset()) {
							Map<Integer, Integer> bands = customPresets.get(i).getmBands();
							DebugLog.debug("EqDebug", "onClick mBands.size() = " + bands.size());
							if (bands != null && bands.size() > 0) {
								for (int m : bands.keySet()) {
									// Stored values are offsets above minLevel: with a range of
									// -1500 to 1500, a stored 1500 sets the band to 0 mB.
									equalizer.setBandLevel((short) m, (short) (bands.get(m) + minLevel));
								}
							}
							AppUtils.saveEqualizerInfo(EqualizerActivity.this, customPresets.get(i).getEqualizerJsonString());
							break;
						}
					}
				}
				// currentPreset must change before refreshBands, because its notifyEqChanged
				// persists currentPreset through message 2.
				currentPreset = key;
				refreshBands(true);
				selectPresetView(presetView);
				// Both custom states show the save/delete text and hide the FAQ button, while
				// device presets do the reverse; the same block recurs in the slider listeners,
				// loadPresets and the delete dialog.
				if (currentPreset == -1 || currentPreset >= 100) {
					if (saveEqText != null && saveEqText.getVisibility() != View.VISIBLE) {
						saveEqText.setVisibility(View.VISIBLE);
					}
					if (eqFaq != null && eqFaq.getVisibility() != View.INVISIBLE) {
						eqFaq.setVisibility(View.INVISIBLE);
					}
					if (currentPreset == -1) {
						saveEqText.setText(getResources().getString(R.string.save));
					} else {
						saveEqText.setText(getResources().getString(R.string.delete));
					}
				} else {
					if (saveEqText != null && saveEqText.getVisibility() != View.INVISIBLE) {
						saveEqText.setVisibility(View.INVISIBLE);
					}
					if (eqFaq != null && eqFaq.getVisibility() != View.VISIBLE) {
						eqFaq.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		presetContainer.addView(presetView);
	}

	/**
	 * Lists a device preset only when its name, lower-cased in the default locale, matches one of
	 * ten names, and gives it a localised label. Other device presets never appear in the strip,
	 * while the listed ones keep their device index i for usePreset.
	 */
	private void addPresetFromName(int i, String name) {
		String mPresetName = "";
		if (name.toLowerCase(Locale.getDefault()).equals("normal")) {
			mPresetName = getString(R.string.normal);
		}
		if (name.toLowerCase(Locale.getDefault()).equals("classical")) {
			mPresetName = getString(R.string.classical);
		}
		if (name.toLowerCase(Locale.getDefault()).equals("dance")) {
			mPresetName = getString(R.string.dance);
		}
		if (name.toLowerCase(Locale.getDefault()).equals("flat")) {
			mPresetName = getString(R.string.flat);
		}
		if (name.toLowerCase(Locale.getDefault()).equals("folk")) {
			mPresetName = getString(R.string.folk);
		}
		if (name.toLowerCase(Locale.getDefault()).equals("heavy metal")) {
			mPresetName = getString(R.string.heavy_metal);
		}
		if (name.toLowerCase(Locale.getDefault()).equals("hip hop")) {
			mPresetName = getString(R.string.hip_hop);
		}
		if (name.toLowerCase(Locale.getDefault()).equals("jazz")) {
			mPresetName = getString(R.string.jazz);
		}
		if (name.toLowerCase(Locale.getDefault()).equals("pop")) {
			mPresetName = getString(R.string.pop);
		}
		if (name.toLowerCase(Locale.getDefault()).equals("rock")) {
			mPresetName = getString(R.string.rock);
		}
		// mPresetName is still empty when none of the names matched, and then nothing is added.
		if (mPresetName != null && !mPresetName.isEmpty()) {
			EqualizerInfo info = new EqualizerInfo();
			info.setmPreset(i);
			info.setmPresetName(mPresetName);
			presets.add(info);
		}
	}

	/**
	 * Bound to the looper of the thread that builds the activity. Senders call removeMessages
	 * before sending, so repeated requests of one kind collapse into a single pending message.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// scroll the preset list to the selected preset once the layout is ready
				if (equalizer == null || presets == null || presets.size() <= 0) {
					handler.removeMessages(1);
					handler.sendEmptyMessageDelayed(1, 200);
					break;
				}

				if (bottomContainer == null || bottomContainer.getHeight() <= 0) {
					handler.removeMessages(1);
					handler.sendEmptyMessageDelayed(1, 200);
					break;
				}

				if (presetContainer == null || presetContainer.getChildCount() <= 1) {
					handler.removeMessages(1);
					handler.sendEmptyMessageDelayed(1, 200);
					break;
				}
				try {
					// Every item is taken to be as wide as the first. j ends at the matching
					// child's index, or at the child count when none matches. Because
					// onWindowFocusChanged pads the strip, scrolling to index × width centres the
					// item: 200 px items with index 3 scroll to 600.
					int width = presetContainer.getChildAt(0).getWidth();
					int j = 0;
					for (int i = 0; i < presetContainer.getChildCount(); i++, j++) {
						if (((Integer) presetContainer.getChildAt(i).getTag()) == currentPreset) {
							// After a slider edit sets currentPreset to -1, this moves the
							// highlight to the Custom item.
							if (currentPreset == -1) {
								selectPresetView(customView);
							}
							break;
						}
					}

					int to = width * j;
					bottomContainer.smoothScrollTo(to, bottomContainer.getScrollY());
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case 2:
				// Persists the current state as JSON with an empty name, built from currentPreset
				// and the equalizer's present levels.
				AppUtils.saveEqualizerInfo(EqualizerActivity.this, AppUtils.buildEqualizerJson(currentPreset, "", equalizer));
				break;

			case 3:
				// Polls once a second until the service and its controller exist, then asks the
				// controller to apply the equalizer.
				if (mService == null || mService.getController() == null) {
					handler.removeMessages(3);
					handler.sendEmptyMessageDelayed(3, 1000);
					break;
				}
				mService.getController().applyEqualizer();
				break;

			case 4:
				// Sent after the loudness switch or a volume key: it rereads the volume so
				// compensation uses the new tier, moves the sliders, and applies 100 ms later.
				readVolume();
				refreshBands(true);
				handler.removeMessages(3);
				handler.sendEmptyMessageDelayed(3, 100);
				break;
			case 5:
				showLoudnessExplain();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Swaps the page-number image with a 300 ms fade-out and a 500 ms fade-in; the drawable
	 * changes in the fade-out's end callback, while the image is invisible.
	 */
	private void animateDirection(final Drawable drawable) {
		fadeOutFast.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				pageNum.setImageDrawable(drawable);
				pageNum.startAnimation(fadeInFast);
			}
		});
		pageNum.startAnimation(fadeOutFast);
	}

	/**
	 * Moves the highlight colour from the previous item to view; passing null only removes the old
	 * highlight and leaves nothing selected.
	 */
	private void selectPresetView(View view) {
		if (selectedView != null && selectedView != view) {
			((TextView) selectedView.findViewById(R.id.preset_name)).setTextColor(getResources().getColor(R.color.app_name_textcolor));
		}
		if (view != null) {
			((TextView) view.findViewById(R.id.preset_name)).setTextColor(getResources().getColor(R.color.play_music_info_textcolor));
		}
		selectedView = view;
	}

	/**
	 * Draws count dots through DotIndicator with the one at index highlighted; a negative index or
	 * count is replaced by 1.
	 */
	private void showPageDots(LinearLayout groupImageView, int index, int count) {
		if (groupImageView != null) {
			DotIndicator.showDots(EqualizerActivity.this, groupImageView, (index >= 0 ? index : 1), (count >= 0 ? count : 1), getResources().getColor(R.color.loudness_compensation_explain_indicators_color1), getResources().getColor(
					R.color.loudness_compensation_explain_indicators_color2));
		}
	}

	/**
	 * Moves a slider from its current progress to the target over animDuration; each frame calls
	 * setProgress, which fires the slider's change listener.
	 */
	private void animateSeekBar(final SeekBar bar, int progress) {
		ValueAnimator valueAnimator = ValueAnimator.ofInt(bar.getProgress(), progress);
		valueAnimator.setDuration(animDuration);
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (Integer) animation.getAnimatedValue();
				bar.setProgress(value);
			}
		});
		valueAnimator.start();
	}

	/**
	 * Copies each device band into its slider and rebinds that slider's listener. With doSave
	 * true, it also persists, scrolls and applies through notifyEqChanged. Bands beyond five fail
	 * the length check and are skipped, and nothing happens without an equalizer.
	 */
	private void refreshBands(boolean doSave) {
		if (equalizer == null) {
			return;
		}
		for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
			if (bandSliders.length > band) {
				bandSliders[band].setMax(maxLevel - minLevel);
				// A slider's position is the band level shifted up by half the span: with a range
				// of -1500 to 1500 the max is 3000, and level 0 sits at 1500. With loudness on,
				// the slider shows the compensated value.
				int level = equalizer.getBandLevel(band) + (maxLevel - minLevel) / 2;
				if (loudnessOn) {
					level = compensateLevel(level, band);
				}
				// The animator's frames arrive after the new listener is bound, so they reach it
				// with isSeekBarBusy false and only redraw the curve.
				bandSliders[band].setOnSeekBarChangeListener(null);
				animateSeekBar(bandSliders[band], level);
				bandSliders[band].setTag(band);
				final short bandId = band;
				bandSliders[bandId].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Releasing a slider marks the state as unsaved custom and writes the
						// band. Message 2 is queued before setBandLevel, but it runs only after
						// this callback returns, so it stores the new level.
						currentPreset = -1;
						isSeekBarBusy = false;
						handler.removeMessages(2);
						handler.sendEmptyMessage(2);
						handler.removeMessages(1);
						handler.sendEmptyMessageDelayed(1, 50);
						int progress = bandSliders[bandId].getProgress();
						// The slider shows a compensated value, so it is converted back first;
						// adding minLevel then maps the slider's 0 to span back onto the band
						// range.
						if (loudnessOn) {
							progress = uncompensateLevel(progress, bandId);
						}
						equalizer.setBandLevel(bandId, (short) (progress + minLevel));

						notifyEqChanged();

						if (currentPreset == -1 || currentPreset >= 100) {
							if (saveEqText != null && saveEqText.getVisibility() != View.VISIBLE) {
								saveEqText.setVisibility(View.VISIBLE);
							}
							if (eqFaq != null && eqFaq.getVisibility() != View.INVISIBLE) {
								eqFaq.setVisibility(View.INVISIBLE);
							}
							if (currentPreset == -1) {
								saveEqText.setText(getResources().getString(R.string.save));
							} else {
								saveEqText.setText(getResources().getString(R.string.delete));
							}
						} else {
							if (saveEqText != null && saveEqText.getVisibility() != View.INVISIBLE) {
								saveEqText.setVisibility(View.INVISIBLE);
							}
							if (eqFaq != null && eqFaq.getVisibility() != View.VISIBLE) {
								eqFaq.setVisibility(View.VISIBLE);
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Touching a slider switches to Custom at once, so the save text shows
						// during the drag and message 1 scrolls the strip to Custom after 50 ms.
						isSeekBarBusy = true;
						currentPreset = -1;
						handler.removeMessages(2);
						handler.sendEmptyMessage(2);
						handler.removeMessages(1);
						handler.sendEmptyMessageDelayed(1, 50);
						if (currentPreset == -1 || currentPreset >= 100) {
							if (saveEqText != null && saveEqText.getVisibility() != View.VISIBLE) {
								saveEqText.setVisibility(View.VISIBLE);
							}
							if (eqFaq != null && eqFaq.getVisibility() != View.INVISIBLE) {
								eqFaq.setVisibility(View.INVISIBLE);
							}
							if (currentPreset == -1) {
								saveEqText.setText(getResources().getString(R.string.save));
							} else {
								saveEqText.setText(getResources().getString(R.string.delete));
							}
						} else {
							if (saveEqText != null && saveEqText.getVisibility() != View.INVISIBLE) {
								saveEqText.setVisibility(View.INVISIBLE);
							}
							if (eqFaq != null && eqFaq.getVisibility() != View.VISIBLE) {
								eqFaq.setVisibility(View.VISIBLE);
							}
						}
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Redraws the curve on every change. During a drag, notifyEqChanged also
						// restarts the 200 ms apply timer, so the apply request follows about 200
						// ms after the last movement.
						saveBandLevels();
						if (isSeekBarBusy) {
							notifyEqChanged();
						}
					}
				});
			}
		}

		if (doSave) {
			notifyEqChanged();
		}
	}

	/**
	 * Stores music volume as an integer percent, e.g. 6 of 15 steps gives 40; when the reported
	 * max is 0, the previous value is kept.
	 */
	@SuppressWarnings("deprecation")
	private void readVolume() {
		AudioManager audioManager = (AudioManager) EqualizerActivity.this.getSystemService(Context.AUDIO_SERVICE);
		int maxStream = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int curStream = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (maxStream > 0) {
			volumePercent = curStream * 100 / maxStream;
		}
	}

	/**
	 * Shows one of the five explanation pages; any other index is ignored.
	 */
	private void showPage(int currentPage) {
		switch (currentPage) {
		case 0:
			showPage0();
			break;

		case 1:
			showPage1();
			break;

		case 2:
			showPage2();
			break;

		case 3:
			showPage3();
			break;

		case 4:
			showPage4();
			break;
		}
	}

	/**
	 * Pulses the view by chaining two 600 ms fades, each starting the other when it ends; the loop
	 * runs until the view's animation is cleared or a later call replaces the listeners.
	 */
	private void animateArrow(final View view) {
		blinkOut.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.startAnimation(blinkIn);
			}
		});

		blinkIn.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.startAnimation(blinkOut);
			}
		});

		view.startAnimation(blinkOut);
	}

	/**
	 * Creates a fresh Equalizer on the session of a MediaPlayer that is released right away, then
	 * rebuilds presets and restores the persisted state from AppUtils. It also sets the frequency
	 * labels and the EqualizerView range. It must run after saveEqText and equalizerView are bound
	 * and after customPresets is loaded, since it reads all three.
	 */
	private void loadPresets() {
		if (equalizer != null) {
			equalizer.release();
			equalizer = null;
		}
		MediaPlayer mediaPlayer = new MediaPlayer();
		equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
		mediaPlayer.release();
		// Both bounds are used to map between slider progress and band level, and between stored
		// offsets and levels.
		minLevel = equalizer.getBandLevelRange()[0];
		maxLevel = equalizer.getBandLevelRange()[1];
		presets.clear();
		EqualizerInfo equalizerInfo = new EqualizerInfo();
		equalizerInfo.setmPreset(-1);
		equalizerInfo.setmPresetName(getString(R.string.custom));
		presets.add(equalizerInfo);
		// The loop index is the device preset number, so a listed id stays a valid argument to
		// usePreset.
		for (int i = 0; i < equalizer.getNumberOfPresets(); i++) {
			addPresetFromName(i, equalizer.getPresetName((short) i));
		}
		if (customPresets != null && customPresets.size() > 0) {
			for (int i = 0; i < customPresets.size(); i++) {
				presets.add(customPresets.get(i));
			}
		}

		equalizerInfo = EqualizerInfo.getEqualizerInfo(AppUtils.getEqualizerInfo(EqualizerActivity.this));
		if (equalizerInfo != null) {
			DebugLog.debug("EqDebug", "mPreset = " + equalizerInfo.getmPreset());
			// Saved ids 0 to 99 select a device preset, and any failure there is ignored; -1 and
			// ids of 100 and up replay the saved band offsets.
			if (equalizerInfo.getmPreset() >= 0 && equalizerInfo.getmPreset() < 100) {
				try {
					equalizer.usePreset((short) equalizerInfo.getmPreset());
				} catch (Exception e) {
				}
			} else {
				Map<Integer, Integer> bands = equalizerInfo.getmBands();
				if (bands != null && bands.size() > 0) {
					for (int m : bands.keySet()) {
						equalizer.setBandLevel((short) m, (short) (bands.get(m) + minLevel));
					}
				}
			}
		}

		// With nothing persisted, the device's own current preset becomes the selection.
		if (equalizerInfo != null) {
			currentPreset = equalizerInfo.getmPreset();
		} else {
			currentPreset = equalizer.getCurrentPreset();
		}

		if (currentPreset == -1 || currentPreset >= 100) {
			if (saveEqText != null && saveEqText.getVisibility() != View.VISIBLE) {
				saveEqText.setVisibility(View.VISIBLE);
			}
			if (eqFaq != null && eqFaq.getVisibility() != View.INVISIBLE) {
				eqFaq.setVisibility(View.INVISIBLE);
			}
			if (currentPreset == -1) {
				saveEqText.setText(getResources().getString(R.string.save));
			} else {
				saveEqText.setText(getResources().getString(R.string.delete));
			}
		} else {
			if (saveEqText != null && saveEqText.getVisibility() != View.INVISIBLE) {
				saveEqText.setVisibility(View.INVISIBLE);
			}
			if (eqFaq != null && eqFaq.getVisibility() != View.VISIBLE) {
				eqFaq.setVisibility(View.VISIBLE);
			}
		}

		for (short j = 0; j < 5; j++) {
			if (j < equalizer.getNumberOfBands()) {
				// getCenterFreq returns milliHertz, so dividing by 1000 gives Hz.
				int freq = equalizer.getCenterFreq(j) / 1000;
				bandFreqs[j] = freq;
			}
		}

		for (int i = 0; i < 5; i++) {
			TextView hz = (TextView) findViewById(HZ_IDS[i]);
			bandHzTexts[i] = hz;
			if (bandFreqs.length > i) {
				// Values above 1000 Hz are shown in kHz with a decimal, so 3600 becomes 3.6kHz;
				// 1000 itself stays 1000Hz, and unused bands show 0Hz.
				if (bandFreqs[i] > 1000) {
					hz.setText(bandFreqs[i] / 1000 + "kHz");
				} else {
					hz.setText((int) bandFreqs[i] + "Hz");
				}

			}
		}

		// The curve view's vertical range comes from integer resources, and its horizontal
		// positions from bandFreqs.
		equalizerView.setRange(getResources().getInteger(R.integer.dirac_equalizer_rank_min), getResources().getInteger(R.integer.dirac_equalizer_rank_max), bandFreqs);
	}

	/**
	 * Queues persist (2) and scroll (1) at once and apply (3) after 200 ms; each new call within
	 * 200 ms pushes the apply back again.
	 */
	private void notifyEqChanged() {
		handler.removeMessages(2);
		handler.sendEmptyMessage(2);
		handler.removeMessages(1);
		handler.sendEmptyMessage(1);
		handler.removeMessages(3);
		handler.sendEmptyMessageDelayed(3, 200);
	}

	/**
	 * Gives the curve view one value per slider: progress + minLevel in millibels, cast to short
	 * and integer-divided by 150, so values step in whole units. Example: with minLevel -1500,
	 * progress 3000 gives 10 and progress 1400 gives -100/150 = 0. All five sliders are read,
	 * including any the device lacks.
	 */
	private void saveBandLevels() {
		if (bandSliders != null) {
			float[] progress = new float[bandSliders.length];
			for (short i = 0; i < bandSliders.length; i++) {
				progress[i] = (short) (bandSliders[i].getProgress() + minLevel) / 150;
			}
			equalizerView.setBands(progress);
		}
	}

	/**
	 * Rebuilds the strip with Custom first, then each presets entry whose id is 0 or more, in list
	 * order, and then schedules a scroll to the selection.
	 */
	private void rebuildPresetList() {
		presetContainer.removeAllViews();
		addPresetView(-1);
		for (int i = 0; i < presets.size(); i++) {
			if (presets.get(i).getmPreset() >= 0) {
				addPresetView(presets.get(i).getmPreset());
			}
		}
		handler.removeMessages(1);
		handler.sendEmptyMessage(1);
	}

	/**
	 * Hides the equalizer page behind the explanation overlay and slides the image container in
	 * before page 0 is drawn. It also stores false through saveIsEqFaq; onCreate opens the overlay
	 * on its own only while isEqFaq returns true.
	 */
	private void showLoudnessExplain() {
		AppUtils.saveIsEqFaq(EqualizerActivity.this, false);
		pageIndex = 0;
		if (explainLayout != null && explainLayout.getVisibility() != View.VISIBLE) {
			explainLayout.setVisibility(View.VISIBLE);
		}
		if (eqPageLayout != null && eqPageLayout.getVisibility() != View.INVISIBLE) {
			eqPageLayout.setVisibility(View.INVISIBLE);
		}
		if (explainText != null && explainText.getVisibility() != View.INVISIBLE) {
			explainText.clearAnimation();
			explainText.setVisibility(View.INVISIBLE);
		}

		slideOut.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Cleared so that the shared animation carries no callback once page 0 has
				// started.
				slideOut.setAnimationListener(null);
				showPage0();
			}
		});
		imgContainer.startAnimation(slideOut);
	}

	/**
	 * Resets page visuals before a page is drawn. curveOptimize and curve1 stay visible while
	 * pageIndex is still 4, so going from page 4 to page 3 lets showPage3 brighten them from their
	 * dim state instead of redrawing them.
	 */
	private void hideAllPageElements() {
		if (arrowLeft != null && arrowLeft.getVisibility() != View.INVISIBLE) {
			arrowLeft.clearAnimation();
			arrowLeft.setVisibility(View.INVISIBLE);
		}
		if (arrowRight != null && arrowRight.getVisibility() != View.INVISIBLE) {
			arrowRight.clearAnimation();
			arrowRight.setVisibility(View.INVISIBLE);
		}
		if (curveOptimize != null && curveOptimize.getVisibility() != View.GONE && pageIndex != 4) {
			curveOptimize.clearAnimation();
			curveOptimize.setVisibility(View.GONE);
		}
		if (curve1 != null && curve1.getVisibility() != View.GONE && pageIndex != 4) {
			curve1.clearAnimation();
			curve1.setVisibility(View.GONE);
		}
		if (curve234 != null && curve234.getVisibility() != View.GONE) {
			curve234.setVisibility(View.GONE);
		}
		if (lineBegin != null && lineBegin.getVisibility() != View.GONE) {
			lineBegin.setVisibility(View.GONE);
		}
		if (lineLast != null && lineLast.getVisibility() != View.GONE) {
			lineLast.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns to the equalizer page. pageIndex is reset to 0 before hideAllPageElements, so the
	 * page 4 exception there cannot keep the two curves on screen.
	 */
	private void closeLoudnessExplain() {
		if (eqPageLayout != null && eqPageLayout.getVisibility() != View.VISIBLE) {
			eqPageLayout.setVisibility(View.VISIBLE);
		}
		if (explainLayout != null && explainLayout.getVisibility() != View.INVISIBLE) {
			explainLayout.setVisibility(View.INVISIBLE);
		}
		if (explainText != null && explainText.getVisibility() != View.INVISIBLE) {
			explainText.clearAnimation();
			explainText.setVisibility(View.INVISIBLE);
		}

		if (pageNum != null && pageNum.getVisibility() != View.INVISIBLE) {
			pageNum.clearAnimation();
			pageNum.setVisibility(View.INVISIBLE);
		}
		pageIndex = 0;
		hideAllPageElements();
	}

	/**
	 * Page 0 has no left arrow and plays the first line's drawing. Coming back from page 1, it
	 * cross-fades the number; on first open, it sets the number image and fades it in.
	 */
	private void showPage0() {
		hideAllPageElements();

		if (arrowLeft != null && arrowLeft.getVisibility() != View.INVISIBLE) {
			arrowLeft.clearAnimation();
			arrowLeft.setVisibility(View.INVISIBLE);
		}
		if (arrowRight != null && arrowRight.getVisibility() != View.VISIBLE) {
			arrowRight.setVisibility(View.VISIBLE);
		}
		animateArrow(arrowLayout);

		if (pageNum != null && pageNum.getVisibility() != View.VISIBLE) {
			pageNum.setVisibility(View.VISIBLE);
		}
		if (pageIndex == 1) {
			animateDirection(getResources().getDrawable(R.drawable.smart_eq_direction_number1));
		} else {
			pageNum.setImageDrawable(getResources().getDrawable(R.drawable.smart_eq_direction_number1));
			pageNum.startAnimation(fadeIn);
		}
		if (explainText != null && explainText.getVisibility() != View.VISIBLE) {
			explainText.setVisibility(View.VISIBLE);
		}

		explainText.setText(getResources().getString(R.string.loudness_compensation_explain_text1));
		explainText.startAnimation(explainAnim);
		pageIndex = 0;
		showPageDots(paginationContainer, pageIndex, 5);

		if (lineBegin != null && lineBegin.getVisibility() != View.VISIBLE) {
			lineBegin.setVisibility(View.VISIBLE);
			lineBegin.startAnimation();
		}
	}

	private void showPage1() {
		hideAllPageElements();
		if (arrowLeft != null && arrowLeft.getVisibility() != View.VISIBLE) {
			arrowLeft.setVisibility(View.VISIBLE);
		}
		if (arrowRight != null && arrowRight.getVisibility() != View.VISIBLE) {
			arrowRight.setVisibility(View.VISIBLE);
		}
		animateArrow(arrowLayout);

		if (pageNum != null && pageNum.getVisibility() != View.VISIBLE) {
			pageNum.setVisibility(View.VISIBLE);
		}

		animateDirection(getResources().getDrawable(R.drawable.smart_eq_direction_number2));
		// This runs only when returning from page 2: curve1 comes back without replaying its
		// drawing. On other paths it has been hidden, so the check further down replays the
		// drawing.
		if (curve1 != null && curve1.getVisibility() != View.VISIBLE && pageIndex == 2) {
			curve1.setVisibility(View.VISIBLE);
		}

		if (explainText != null && explainText.getVisibility() != View.VISIBLE) {
			explainText.setVisibility(View.VISIBLE);
		}

		explainText.setText(getResources().getString(R.string.loudness_compensation_explain_text2));
		explainText.startAnimation(explainAnim);
		pageIndex = 1;
		showPageDots(paginationContainer, pageIndex, 5);

		if (curve1 != null && curve1.getVisibility() != View.VISIBLE) {
			curve1.setVisibility(View.VISIBLE);
			curve1.startAnimation();
		}
	}

	/**
	 * Page 2 shows curve1 without animation while curve234 plays its drawing.
	 */
	private void showPage2() {
		hideAllPageElements();
		if (arrowLeft != null && arrowLeft.getVisibility() != View.VISIBLE) {
			arrowLeft.setVisibility(View.VISIBLE);
		}
		if (arrowRight != null && arrowRight.getVisibility() != View.VISIBLE) {
			arrowRight.setVisibility(View.VISIBLE);
		}
		animateArrow(arrowLayout);

		if (pageNum != null && pageNum.getVisibility() != View.VISIBLE) {
			pageNum.setVisibility(View.VISIBLE);
		}
		animateDirection(getResources().getDrawable(R.drawable.smart_eq_direction_number3));

		if (explainText != null && explainText.getVisibility() != View.VISIBLE) {
			explainText.setVisibility(View.VISIBLE);
		}

		explainText.setText(getResources().getString(R.string.loudness_compensation_explain_text3));
		explainText.startAnimation(explainAnim);
		pageIndex = 2;
		showPageDots(paginationContainer, pageIndex, 5);

		if (curve1 != null && curve1.getVisibility() != View.VISIBLE) {
			curve1.setVisibility(View.VISIBLE);
		}

		if (curve234 != null && curve234.getVisibility() != View.VISIBLE) {
			curve234.setVisibility(View.VISIBLE);
			curve234.startAnimation();
		}
	}

	private void showPage3() {
		hideAllPageElements();

		if (arrowLeft != null && arrowLeft.getVisibility() != View.VISIBLE) {
			arrowLeft.setVisibility(View.VISIBLE);
		}
		if (arrowRight != null && arrowRight.getVisibility() != View.VISIBLE) {
			arrowRight.setVisibility(View.VISIBLE);
		}
		animateArrow(arrowLayout);

		if (pageNum != null && pageNum.getVisibility() != View.VISIBLE) {
			pageNum.setVisibility(View.VISIBLE);
		}
		animateDirection(getResources().getDrawable(R.drawable.smart_eq_direction_number4));

		if (explainText != null && explainText.getVisibility() != View.VISIBLE) {
			explainText.setVisibility(View.VISIBLE);
		}

		explainText.setText(getResources().getString(R.string.loudness_compensation_explain_text4));
		explainText.startAnimation(explainAnim);
		pageIndex = 3;
		showPageDots(paginationContainer, pageIndex, 5);

		// From page 4, both curves are still visible at 0.3 alpha and fade back to full. From page
		// 2 they were hidden, so curve1 reappears still and curveOptimize plays its drawing.
		if (curve1 != null && curve1.getVisibility() != View.VISIBLE) {
			curve1.setVisibility(View.VISIBLE);
		} else {
			curve1.startAnimation(fadeFromDim);
		}

		if (curveOptimize != null && curveOptimize.getVisibility() != View.VISIBLE) {
			curveOptimize.setVisibility(View.VISIBLE);
			curveOptimize.startAnimation();
		} else {
			curveOptimize.startAnimation(fadeFromDim);
		}
	}

	/**
	 * Coming from page 3, both curves were hidden; they reappear and fade to 0.3 alpha, which
	 * fillAfter holds, while the last line plays its drawing.
	 */
	private void showPage4() {
		hideAllPageElements();
		if (arrowLeft != null && arrowLeft.getVisibility() != View.VISIBLE) {
			arrowLeft.setVisibility(View.VISIBLE);
		}
		animateArrow(arrowLayout);

		if (arrowRight != null && arrowRight.getVisibility() != View.INVISIBLE) {
			arrowRight.clearAnimation();
			arrowRight.setVisibility(View.INVISIBLE);
		}

		if (pageNum != null && pageNum.getVisibility() != View.VISIBLE) {
			pageNum.setVisibility(View.VISIBLE);
		}
		animateDirection(getResources().getDrawable(R.drawable.smart_eq_direction_number5));

		if (explainText != null && explainText.getVisibility() != View.VISIBLE) {
			explainText.setVisibility(View.VISIBLE);
		}

		explainText.setText(getResources().getString(R.string.loudness_compensation_explain_text5));
		explainText.startAnimation(explainAnim);
		pageIndex = 4;
		showPageDots(paginationContainer, pageIndex, 5);

		if (curve1 != null && curve1.getVisibility() != View.VISIBLE) {
			curve1.setVisibility(View.VISIBLE);
			curve1.startAnimation(fadeToDim);
		}

		if (curveOptimize != null && curveOptimize.getVisibility() != View.VISIBLE) {
			curveOptimize.setVisibility(View.VISIBLE);
			curveOptimize.startAnimation(fadeToDim);
		}

		if (lineLast != null && lineLast.getVisibility() != View.VISIBLE) {
			lineLast.setVisibility(View.VISIBLE);
			lineLast.startAnimation();
		}
	}

	/**
	 * Each arrow steps pageIndex by one within 0 to 4; taps past either end do nothing.
	 */
	private void setupArrowListeners() {
		OnClickListener arrowListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				int targetIndex = pageIndex;
				switch (v.getId()) {
				case R.id.arrow_left:
					targetIndex--;
					if (targetIndex >= 0) {
						showPage(targetIndex);
					}
					break;
				case R.id.arrow_right:
					targetIndex++;
					if (targetIndex < 5) {
						showPage(targetIndex);
					}
					break;
				}
			}
		};
		arrowLeft.setOnClickListener(arrowListener);
		arrowRight.setOnClickListener(arrowListener);
	}

	/**
	 * Reads scale from the Message preferences file (default 1) and multiplies the 100 px
	 * threshold, so 1.5 gives 150. The overlay's size and screen position are captured here, so
	 * this must run after layout; onWindowFocusChanged calls it on every focus gain.
	 */
	private void setupTouchSwipe() {
		swipeThreshold = 100;
		scale = getSharedPreferences("Message", Context.MODE_PRIVATE).getFloat("scale", 1.0f);
		swipeThreshold = (int) (swipeThreshold * scale);

		final int width = explainLayout.getWidth();
		final int height = explainLayout.getHeight();
		int[] outLocation = new int[2];
		explainLayout.getLocationOnScreen(outLocation);
		final int left = outLocation[0];
		final int top = outLocation[1];
		explainLayout.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchDownX = (int) event.getX();
					touchDownY = (int) event.getY();
					// Returning false on down for touches outside the captured bounds on screen, or
					// while the size is still 0, means no up event follows for this gesture.
					if (event.getRawX() < left || (event.getRawX() > left + width) || event.getRawY() < top || event.getRawY() > (top + height) || width == 0 || height == 0) {
						return false;
					}
					break;

				// A rightward move past the threshold goes back a page and a leftward one goes
				// forward; shorter moves change nothing, and only x travel counts.
				case MotionEvent.ACTION_UP:
					v.performClick();
					int targetIndex = pageIndex;
					if (event.getX() > touchDownX && Math.abs(event.getX() - touchDownX) > swipeThreshold) {
						targetIndex--;
						if (targetIndex >= 0) {
							showPage(targetIndex);
						}
					} else if (event.getX() < touchDownX && Math.abs(event.getX() - touchDownX) > swipeThreshold) {
						targetIndex++;
						if (targetIndex < 5) {
							showPage(targetIndex);
						}
					}

				}
				// Returning true for an in-bounds down event keeps the rest of the gesture coming
				// to this listener.
				return true;
			}
		});
	}

	/**
	 * Back closes the explanation overlay first, and leaves the activity only when the overlay is
	 * hidden.
	 */
	@Override
	public void onBackPressed() {
		if (explainLayout != null && explainLayout.getVisibility() == View.VISIBLE) {
			closeLoudnessExplain();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Binds views, builds the shared animations, loads saved custom presets and the loudness flag,
	 * and wires the listeners. It then runs loadPresets, refreshBands(false) and rebuildPresetList
	 * in that order, so the equalizer exists before the sliders and the strip read it. Passing
	 * false means nothing is persisted or applied at startup.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.equalizer_main);
		eqFaq = findViewById(R.id.eq_faq);

		arrowLeft = (ImageView) findViewById(R.id.arrow_left);
		arrowRight = (ImageView) findViewById(R.id.arrow_right);
		eqPageLayout = findViewById(R.id.eq_page_layout);
		arrowLayout = findViewById(R.id.arrow_layout);
		saveEqText = (TextView) findViewById(R.id.save_eq);

		// slideIn and slideOut both move from one own width to the left into place; slideOut keeps
		// its end state.
		slideIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		slideIn.setDuration(1500);

		slideOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		slideOut.setDuration(1000);
		slideOut.setFillAfter(true);

		fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setDuration(1500);

		fadeToDim = new AlphaAnimation(1.0f, 0.3f);
		fadeToDim.setDuration(1500);
		fadeToDim.setFillAfter(true);

		fadeFromDim = new AlphaAnimation(0.3f, 1.0f);
		fadeFromDim.setDuration(1500);
		fadeFromDim.setFillAfter(true);

		fadeOutFast = new AlphaAnimation(1.0f, 0.0f);
		fadeOutFast.setDuration(300);
		fadeOutFast.setFillAfter(true);

		fadeInFast = new AlphaAnimation(0.0f, 1.0f);
		fadeInFast.setDuration(500);
		fadeInFast.setFillAfter(true);

		blinkOut = new AlphaAnimation(1.0f, 0.0f);
		blinkOut.setDuration(600);
		blinkOut.setFillAfter(true);

		blinkIn = new AlphaAnimation(0.0f, 1.0f);
		blinkIn.setDuration(600);
		blinkIn.setFillAfter(true);

		// Fades and slides the explanation text together over 1.5 s; the false argument lets each
		// child keep its own interpolator.
		explainAnim = new AnimationSet(false);
		explainAnim.addAnimation(fadeIn);
		explainAnim.setFillAfter(true);
		explainAnim.addAnimation(slideIn);

		// Read before loadPresets, which appends these entries to presets.
		customPresets = AppUtils.getEqualizerInfos(EqualizerActivity.this);
		initViews();
		// Volume is read before the first refreshBands, so the sliders start in the right
		// compensation tier.
		readVolume();
		loudnessOn = AppUtils.isLoudnessCompensation(EqualizerActivity.this);
		loudnessBtn = (CheckSwitchButton) findViewById(R.id.loudness_compensation_btn);
		loudnessBtn.setChecked(loudnessOn);
		bottomContainer = ((HorizontalScrollView) findViewById(R.id.bottom_container));
		presetContainer = ((LinearLayout) findViewById(R.id.preset_container));
		equalizerView = ((EqualizerView) findViewById(R.id.surface));
		for (int i = 0; i < 5; i++) {
			VerticalSeekBar bar = ((VerticalSeekBar) findViewById(PROGRESS_IDS[i]));
			bandSliders[i] = bar;
			bar.setTag(i);
		}
		findViewById(R.id.back_btn).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		loudnessBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The new flag is stored, and message 4 then moves the sliders with or without
				// compensation after 100 ms and applies the result.
				loudnessOn = isChecked;
				AppUtils.isLoudnessCompensation(EqualizerActivity.this);
				AppUtils.saveLoudnessCompensation(EqualizerActivity.this, loudnessOn);
				handler.removeMessages(4);
				handler.sendEmptyMessageDelayed(4, 100);
			}
		});
		// Opens the explanation overlay through message 5.
		eqFaq.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.removeMessages(5);
				handler.sendEmptyMessage(5);
			}
		});
		exitView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeLoudnessExplain();
			}
		});
		saveEqText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DebugLog.debug("EqDebug", "SaveEq mCurrentPreset = " + currentPreset);
				// In the unsaved custom state the button saves: a name dialog turns the current
				// levels into a new custom preset.
				if (currentPreset == -1) {
					final EqualizerDialog dialog = new EqualizerDialog(EqualizerActivity.this, R.style.dialog);
					dialog.setPrompt(getResources().getString(R.string.input_name));
					dialog.setPresets(presets);
					dialog.setOnConfirmListener(new EqualizerDialog.OnConfirmListener() {
						@Override
						public void onConfirm(String editText) {
							// first free custom preset id starting at 100
							int savePreset = 100;
							boolean exist;
							if (presets != null && presets.size() > 0) {
								// Ids 100 to 200 are scanned: with 100 and 101 taken, the new id
								// is 102, and if all are taken it remains 100.
								for (int i = 0; i <= 100; i++) {
									exist = false;
									for (int j = 0; j < presets.size(); j++) {
										if (presets.get(j).getmPreset() == i + 100) {
											exist = true;
											break;
										}
									}
									if (!exist) {
										savePreset = i + 100;
										break;
									}
								}
							}
							DebugLog.debug("EqDebug", "onEditConfirm savePreset = " + savePreset);
							// The new preset is stored through AppUtils, added to customPresets
							// and saved as the current state. loadPresets then recreates the
							// equalizer and re-reads that state, after which the sliders, the
							// strip and the curve are redrawn.
							AppUtils.addEqualizerPreset(EqualizerActivity.this, "" + savePreset);
							String mJsonString = AppUtils.buildEqualizerJson(savePreset, editText, equalizer);
							DebugLog.debug("EqDebug", "onEditConfirm mJsonString = " + mJsonString);
							EqualizerInfo info = EqualizerInfo.getEqualizerInfo(mJsonString);
							AppUtils.addEqualizerList(EqualizerActivity.this, mJsonString);
							customPresets.add(info);
							AppUtils.saveEqualizerInfo(EqualizerActivity.this, info.getEqualizerJsonString());
							loadPresets();
							refreshBands(true);
							rebuildPresetList();
							saveBandLevels();
						}
					});
					dialog.show();
				}

				else if (currentPreset >= 100) {
					// For a saved custom preset the button deletes it after the user confirms.
					DebugLog.debug("EqDebug", "onEditConfirm mCurrentPreset = " + currentPreset);
					String mPresetName = "";
					for (int i = 0; i < customPresets.size(); i++) {
						if (currentPreset == customPresets.get(i).getmPreset()) {
							mPresetName = customPresets.get(i).getmPresetName();
							break;
						}
					}

					final ConfirmDialog2 confirmDialog = new ConfirmDialog2(EqualizerActivity.this, R.style.dialog);
					confirmDialog.setContent(String.format(getResources().getString(R.string.sure_to_delete_custom_eq), mPresetName), getResources().getString(R.string.confirm), getResources().getString(R.string.cancel));
					confirmDialog.setButtonListeners(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Removes the matching preset from storage and from both lists, then
							// falls back to device preset 0.
							for (int i = 0; i < customPresets.size(); i++) {
								if (currentPreset == customPresets.get(i).getmPreset()) {
									AppUtils.removeEqualizer(EqualizerActivity.this, customPresets.get(i).getEqualizerJsonString());
									AppUtils.removeEqualizerPreset(EqualizerActivity.this, "" + customPresets.get(i).getmPreset());
									for (int j = 0; j < presets.size(); j++) {
										if (presets.get(j).getmPreset() == customPresets.get(i).getmPreset()) {
											presets.remove(j);
										}
									}
									customPresets.remove(i);
									break;
								}
							}
							if (equalizer != null) {
								equalizer.usePreset((short) 0);
							}
							currentPreset = 0;
							refreshBands(true);
							rebuildPresetList();
							if (currentPreset == -1 || currentPreset >= 100) {
								if (saveEqText != null && saveEqText.getVisibility() != View.VISIBLE) {
									saveEqText.setVisibility(View.VISIBLE);
								}
								if (eqFaq != null && eqFaq.getVisibility() != View.INVISIBLE) {
									eqFaq.setVisibility(View.INVISIBLE);
								}
								if (currentPreset == -1) {
									saveEqText.setText(getResources().getString(R.string.save));
								} else {
									saveEqText.setText(getResources().getString(R.string.delete));
								}
							} else {
								if (saveEqText != null && saveEqText.getVisibility() != View.INVISIBLE) {
									saveEqText.setVisibility(View.INVISIBLE);
								}
								if (eqFaq != null && eqFaq.getVisibility() != View.VISIBLE) {
									eqFaq.setVisibility(View.VISIBLE);
								}
							}
							confirmDialog.dismiss();
						}
					}, null);
					confirmDialog.show();
				}
			}
		});
		// This order matters: sliders and strip items need the equalizer, the level range and the
		// preset list that loadPresets builds.
		loadPresets();
		refreshBands(false);
		rebuildPresetList();

		// Opens the explanation 500 ms after creation while isEqFaq returns true.
		if (AppUtils.isEqFaq(EqualizerActivity.this)) {
			handler.removeMessages(5);
			handler.sendEmptyMessageDelayed(5, 500);
		}
		setupArrowListeners();
	}

	/**
	 * Pending messages are removed first, so no delayed message reaches the equalizer after it is
	 * released.
	 */
	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
		if (equalizer != null) {
			equalizer.release();
		}
		equalizer = null;
		slideIn = null;
		slideOut = null;
		fadeIn = null;
		fadeToDim = null;
		fadeFromDim = null;
		fadeOutFast = null;
		fadeInFast = null;
		blinkOut = null;
		blinkIn = null;
		explainAnim = null;
	}

	/**
	 * Volume up schedules a refresh only from 40 percent or below, and volume down only from 15
	 * percent or above. Message 4 runs 100 ms later, after super.onKeyDown has handled the key,
	 * and rereads the volume then.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (volumePercent <= 40) {
				handler.removeMessages(4);
				handler.sendEmptyMessageDelayed(4, 100);
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (volumePercent >= 15) {
				handler.removeMessages(4);
				handler.sendEmptyMessageDelayed(4, 100);
			}
			break;
		default:
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Pending persist and apply messages are dropped, and the state is persisted directly here, so
	 * it is written even if the handler runs no more.
	 */
	@Override
	protected void onStop() {
		handler.removeMessages(3);
		handler.removeMessages(2);
		AppUtils.saveEqualizerInfo(EqualizerActivity.this, AppUtils.buildEqualizerJson(currentPreset, "", equalizer));
		super.onStop();
	}

	/**
	 * Pads the strip on each side by half the screen width that one item leaves free, so scrolling
	 * to index × item width centres any item. Example: a 1080 px screen with 360 px items gives
	 * 360 px on each side. The swipe listener is rebuilt on every focus gain.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			if (presetContainer != null && presetContainer.getChildCount() > 0 && presetContainer.getChildAt(0).getWidth() > 0) {
				int width = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
				int itemWidth = presetContainer.getChildAt(0).getWidth();
				int padding = (width - itemWidth) / 2;
				presetContainer.setPadding(padding, 0, padding, 0);
				handler.removeMessages(1);
				handler.sendEmptyMessageDelayed(1, 50);
			}
			setupTouchSwipe();
		}
	}
}
