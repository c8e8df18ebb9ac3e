/*
 * Shows one row per BurnInfo, with four progress bars and icons for the shujin, huoluo, xiwu and
 * dalei stages, a name, and the current stage's remaining time. Each bind checks whether the row's
 * name matches the BurnInfo held in the application state and colors the row to match. Progress
 * comes from getBurnTime against AppUtils.getBurnTotalTime on a 0..12000 scale that is split
 * across the four bars. Tapping the rename view opens AddBurnDialog. A confirmed non-empty name is
 * stored on the item, sent to the Handler as what 4, pushed into the app state, and the list is
 * redrawn.
 */
package com.priderio.app.smartheadset.android.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.entities.BurnInfo;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.utils.AppUtils;
import com.priderio.app.smartheadset.android.utils.BurningUtil;
import com.priderio.app.smartheadset.android.view.AddBurnDialog;

import java.util.ArrayList;
import java.util.List;

public class BurnListAdapter extends BaseAdapter {
	/**
	 * The adapter owns this list. setBurnInfos copies entries into it instead of keeping the
	 * caller's list.
	 */
	private List<BurnInfo> burnInfos = new ArrayList<BurnInfo>();
	private Context context;
	private LayoutInflater inflater;
	private Handler handler;
	/**
	 * Holds the last toast shown so the next one can cancel it first.
	 */
	private Toast toast;

	public BurnListAdapter(Context context, Handler handler) {
		super();
		this.context = context;
		this.handler = handler;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * A null argument keeps the current rows. Nothing is redrawn here, so the caller must call
	 * notifyDataSetChanged.
	 */
	public void setBurnInfos(List<BurnInfo> burnInfos) {
		if (burnInfos != null) {
			this.burnInfos.clear();
			this.burnInfos.addAll(burnInfos);
		}
	}

	/**
	 * BurningUtil.phaseRemainder is treated as seconds, split into hours, minutes and seconds.
	 * Seconds are shown only when the hours and minutes are both zero. The stage name is picked by
	 * BurningUtil.phaseForRemaining. A null context, or a stage index outside 0..3, returns an
	 * empty string.
	 */
	private String formatRemainingTime(long ms) {

		if (context != null) {
			long remaining_ = BurningUtil.phaseRemainder(ms);
			// For example, 3725 gives hour 1, minute 2 and second 5, so the text is "1h 2min".
			int hour = (int) (remaining_ / 3600);
			int minute = (int) ((remaining_ - hour * 3600) / 60);
			int second = (int) (remaining_ - hour * 3600 - minute * 60);

			String remainingTime = "";
			if (hour > 0) {
				if (minute > 0)
					remainingTime = hour + "h " + minute + "min";
				else
					remainingTime = hour + "h ";
			} else if (minute > 0) {
				remainingTime = minute + "Min";
			} else if (second > 0) {
				remainingTime = second + "s";
			} else {
				// A remainder that rounds to zero or below skips the stage lookup and reports
				// success.
				return context.getString(R.string.burn_success);
			}

			switch (BurningUtil.phaseForRemaining(ms)) {
			case 0:

				return String.format(
						context.getString(R.string.the_phase_remaining),
						context.getString(R.string.shujin), remainingTime);

			case 1:

				return String.format(
						context.getString(R.string.the_phase_remaining),
						context.getString(R.string.huoluo), remainingTime);
			case 2:
				return String.format(
						context.getString(R.string.the_phase_remaining),
						context.getString(R.string.xiwu), remainingTime);
			case 3:
				return String.format(
						context.getString(R.string.the_phase_remaining),
						context.getString(R.string.dalei), remainingTime);
			}
		}

		return "";
	}

	/**
	 * Cancelling the previous toast keeps repeated taps from queueing several messages.
	 */
	private void showToast(Context context, String text, int length) {
		if (toast != null) {
			toast.cancel();
		}

		toast = Toast.makeText(context, text, length);
		toast.show();
	}

	/**
	 * 设置进度
	 * 
	 * @param progressBar
	 * @param progress
	 * @param isPlaying
	 */
	private void setBurnProgress(ProgressBar progressBar, int progress,
			boolean isPlaying) {

		// Clamps into 0..max. Callers pass values offset by each bar's start, so a negative offset
		// shows an empty bar and an overflow shows a full one.
		if (progress < 0) {
			progress = 0;
		}

		if (progress > progressBar.getMax()) {
			progress = progressBar.getMax();
		}

		// The drawable is set on every call because recycled rows may have shown another state.
		if (isPlaying) {
			progressBar.setProgressDrawable(context.getResources().getDrawable(
					R.drawable.burn_progress_drawable_selected));
		} else {
			progressBar.setProgressDrawable(context.getResources().getDrawable(
					R.drawable.burn_progress_drawable));
		}

		progressBar.setProgress(progress);
	}

	@Override
	public int getCount() {
		return burnInfos.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions return null instead of throwing.
		if (burnInfos == null || burnInfos.size() <= position || position < 0) {
			return null;
		}
		return burnInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Views are inflated only for new rows. Recycled rows reuse the ViewHolder stored in the
		// tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_burn_list, parent,
					false);
			holder = new ViewHolder();
			holder.shujinProgress = (ProgressBar) convertView
					.findViewById(R.id.shujin_progress);
			holder.huoluoProgress = (ProgressBar) convertView
					.findViewById(R.id.huoluo_progress);
			holder.xiwuProgress = (ProgressBar) convertView
					.findViewById(R.id.xiwu_progress);
			holder.daleiProgress = (ProgressBar) convertView
					.findViewById(R.id.dalei_progress);

			holder.shujinImage = (ImageView) convertView
					.findViewById(R.id.shujin_img);
			holder.huoluoImage = (ImageView) convertView
					.findViewById(R.id.huoluo_img);
			holder.xiwuImage = (ImageView) convertView
					.findViewById(R.id.xiwu_img);
			holder.daleiImage = (ImageView) convertView
					.findViewById(R.id.dalei_img);

			holder.nameView = (TextView) convertView
					.findViewById(R.id.burn_name);
			holder.clickView = convertView
					.findViewById(R.id.reset_name);
			holder.infoView = (TextView) convertView
					.findViewById(R.id.burn_info);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final BurnInfo burnInfo = burnInfos.get(position);
		boolean isPlaying = false;

		// The row counts as playing only when the app state exists, holds a BurnInfo, and that
		// BurnInfo has the same name as this row.
		if (burnInfo != null && SmartHeadsetAppliaction.getInstance().getAppState() != null
				&& SmartHeadsetAppliaction.getInstance().getAppState()
						.getBurnInfo() != null
				&& SmartHeadsetAppliaction.getInstance().getAppState()
						.getBurnInfo().getName()
						.equals(burnInfo.getName())) {
			isPlaying = true;
		}

		if (isPlaying) {
			holder.nameView.setTextColor(context.getResources().getColor(
					R.color.play_music_info_textcolor));
			holder.infoView.setTextColor(context.getResources().getColor(
					R.color.play_music_info_textcolor));
		} else {
			holder.nameView.setTextColor(context.getResources().getColor(
					R.color.burn_list_title_textcolor));
			holder.infoView.setTextColor(context.getResources().getColor(
					R.color.burn_list_info_textcolor));
		}

		String remain = formatRemainingTime(burnInfo.getBurnTime());
		holder.infoView.setText(remain);
		holder.nameView.setText(burnInfo.getHeadset());
		// The maxima add up to 12000, so the bars cover consecutive ranges: shujin 0..1200, huoluo
		// 1200..2400, xiwu 2400..9600, dalei 9600..12000.
		holder.shujinProgress.setMax(1200);
		holder.huoluoProgress.setMax(1200);
		holder.xiwuProgress.setMax(7200);
		holder.daleiProgress.setMax(2400);

		// All icons are reset to their base look on every bind, and later stages are lit below
		// according to progress, because the row view may be recycled.
		if (isPlaying) {
			holder.shujinImage.setImageDrawable(context.getResources()
					.getDrawable(R.drawable.icon_shujin_red));
		} else {
			holder.shujinImage.setImageDrawable(context.getResources()
					.getDrawable(R.drawable.icon_shujin_grey));
		}

		holder.huoluoImage.setImageDrawable(context.getResources().getDrawable(
				R.drawable.icon_huoluo_dark));

		holder.xiwuImage.setImageDrawable(context.getResources().getDrawable(
				R.drawable.icon_xiwu_dark));

		holder.huoluoImage.setImageDrawable(context.getResources().getDrawable(
				R.drawable.icon_huoluo_dark));

		holder.daleiImage.setImageDrawable(context.getResources().getDrawable(
				R.drawable.icon_dalei_dark));

		DebugLog.debug("dbg",
				"---" + "mBurnInfo.getBurnTime() = "
						+ burnInfo.getBurnTime());
		// A negative burn time leaves all four bars empty and the later icons dark.
		if (burnInfo.getBurnTime() >= 0) {

			long totalTime = AppUtils
					.getBurnTotalTime(SmartHeadsetAppliaction.getInstance());

			// totalTime must be nonzero, or this long division throws. For example, total 4000 and
			// burn time 1000 give 3000 * 12000 / 4000 = 9000.
			int progressValue = (int) ((totalTime - burnInfo.getBurnTime())
					* 12000 / totalTime);

			if (progressValue > 12000) {
				progressValue = 12000;
			}

			if (progressValue < 0) {
				progressValue = 0;
			}

			// Icons light up cumulatively: from 1200 huoluo, from 2400 xiwu too, and from 9600
			// dalei too. They turn red when playing and grey otherwise. Below 1200 they stay dark.
			if (progressValue >= 9600) {

				if (isPlaying) {
					holder.huoluoImage.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.icon_huoluo_red));
					holder.xiwuImage.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.icon_xiwu_red));
					holder.daleiImage.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.icon_dalei_red));
				} else {
					holder.huoluoImage.setImageDrawable(context
							.getResources().getDrawable(
									R.drawable.icon_huoluo_grey));
					holder.xiwuImage.setImageDrawable(context
							.getResources().getDrawable(
									R.drawable.icon_xiwu_grey));

					holder.daleiImage.setImageDrawable(context
							.getResources().getDrawable(
									R.drawable.icon_dalei_grey));
				}
			} else if (progressValue >= 2400) {
				if (isPlaying) {
					holder.huoluoImage.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.icon_huoluo_red));
					holder.xiwuImage.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.icon_xiwu_red));
				} else {
					holder.huoluoImage.setImageDrawable(context
							.getResources().getDrawable(
									R.drawable.icon_huoluo_grey));
					holder.xiwuImage.setImageDrawable(context
							.getResources().getDrawable(
									R.drawable.icon_xiwu_grey));
				}
			} else if (progressValue >= 1200) {
				if (isPlaying) {
					holder.huoluoImage.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.icon_huoluo_red));
				} else {
					holder.huoluoImage.setImageDrawable(context
							.getResources().getDrawable(
									R.drawable.icon_huoluo_grey));
				}
			}

			// Each bar gets the overall value minus its start. With 9000, shujin and huoluo are
			// full, xiwu shows 6600 of 7200, and dalei is clamped to 0.
			setBurnProgress(holder.shujinProgress, progressValue, isPlaying);
			setBurnProgress(holder.huoluoProgress, progressValue - 1200,
					isPlaying);
			setBurnProgress(holder.xiwuProgress, progressValue - 2400, isPlaying);
			setBurnProgress(holder.daleiProgress, progressValue - 9600, isPlaying);

		} else {
			setBurnProgress(holder.shujinProgress, 0, isPlaying);
			setBurnProgress(holder.huoluoProgress, 0, isPlaying);
			setBurnProgress(holder.xiwuProgress, 0, isPlaying);
			setBurnProgress(holder.daleiProgress, 0, isPlaying);
		}

		// A final copy of the holder lets the listener read the name currently shown in this row.
		final ViewHolder clickHolder = holder;
		// The listener is replaced on each bind, so a recycled row acts on its current position
		// and item.
		holder.clickView
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AddBurnDialog dialog = new AddBurnDialog(
								context, R.style.dialog);
						dialog.setBurnInfos(burnInfos);
						dialog.setNameListener(new AddBurnDialog.OnNameConfirmListener() {

							@Override
							public void onNameConfirmed(String name) {
								// A null or empty name only shows a toast and leaves the item
								// unchanged.
								if (name == null || name.isEmpty()) {
									showToast(
											context,
											context.getResources()
													.getString(
															R.string.headset_name_is_null),
											Toast.LENGTH_SHORT);

									return;
								}

								burnInfo.setHeadset(name);

								burnInfos.get(position).setHeadset(name);

								// Message what 4 carries the renamed BurnInfo. Any pending what 4
								// messages are removed first, so only the latest rename is queued.
								Message m = new Message();
								m.what = 4;

								m.obj = burnInfo;

								handler.removeMessages(4);
								handler.sendMessage(m);

								// The app state is updated only when one exists. Either way, the
								// row is redrawn with the new name.
								if (SmartHeadsetAppliaction.getInstance().getAppState() != null) {
									SmartHeadsetAppliaction.getInstance().getAppState()
											.updateBurnInfo(burnInfo);
								}

								notifyDataSetChanged();
							}
						});

						dialog.setTitleText(context.getResources()
								.getString(R.string.enter_a_new_name_earphone));

						dialog.setOriginalName(clickHolder.nameView
								.getText().toString());
						dialog.show();
					}
				});

		return convertView;
	}

	/**
	 * Caches the row's child views so binding doesn't repeat findViewById lookups.
	 */
	class ViewHolder {
		ProgressBar shujinProgress;
		ProgressBar huoluoProgress;
		ProgressBar xiwuProgress;
		ProgressBar daleiProgress;
		ImageView shujinImage;
		ImageView huoluoImage;
		ImageView xiwuImage;
		ImageView daleiImage;
		TextView nameView;
		TextView infoView;
		View clickView;
	}
}
