/*
 * Lists the stored burn entries, lets the user add one under a headset name, delete one with a
 * long press, or tap one to make it the current burn on the service. Database reads run in
 * AsyncTasks, and results are applied on the main thread. Work is routed through the activity's
 * handler by message code: 1 adds, 2 reloads, 3 starts a burn, 4 updates an entry. The burnInfos
 * list, the app state's current BurnInfo and the inherited mService are shared by the listeners,
 * the tasks and the handler.
 */
package com.priderio.app.smartheadset.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.adapters.BurnListAdapter;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.entities.BurnInfo;
import com.priderio.app.smartheadset.android.database.BurnDao;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.utils.AppUtils;
import com.priderio.app.smartheadset.android.view.AddBurnDialog;
import com.priderio.app.smartheadset.android.view.ConfirmDialog2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class AddBurnActivity extends PwmBaseActivity {

	private ListView burnListView;

	/**
	 * The same list object is passed to the adapter and the name dialog, and it is cleared and
	 * refilled in place rather than replaced.
	 */
	private List<BurnInfo> burnInfos = new ArrayList<BurnInfo>();

	private BurnListAdapter adapter;

	private BurnDao burnManager;

	private View addBurnView;

	private View backButton;
	private View alarmButton;
	private Toast toast;
	private AddBurnDialog nameDialog;

	/**
	 * Each call reads every row from the DAO on a background thread, then copies the rows into
	 * burnInfos in reverse order on the main thread and refreshes the adapter.
	 */
	private void loadBurnList() {
		AsyncTask<Object, Object, Object> loadBurnsTask = new AsyncTask<Object, Object, Object>() {

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Object doInBackground(Object... params) {
				return loadBurns(params);
			}

			@Override
			protected void onPostExecute(Object result) {
				showBurns((List<BurnInfo>) result);
			}

			protected List<BurnInfo> loadBurns(Object... params) {
				return getBurnManager().loadAllBurns();
			}

			protected void showBurns(List<BurnInfo> result) {

						// newest entries first
						if (null != result && result.size() > 0) {
							burnInfos.clear();
							for (int i = result.size() - 1; i >= 0; i--) {
								burnInfos.add(result.get(i));
							}
						}

						DebugLog.debug("AddBurn", "BurnList size= " + burnInfos.size());
						// onCreate already builds the adapter with this activity's handler, so the
						// else branch is the usual one; the first branch only applies if the
						// adapter is still null.
						if (null == adapter) {
							adapter = new BurnListAdapter(
									AddBurnActivity.this, new Handler());
							adapter.setBurnInfos(burnInfos);
							burnListView.setAdapter(adapter);
						} else {
							adapter.setBurnInfos(burnInfos);
							adapter.notifyDataSetChanged();
						}


			}

		};

		// Every reload creates a new cached thread pool to run the task.
		loadBurnsTask.executeOnExecutor(Executors.newCachedThreadPool());
	}

	/**
	 * Cancels any toast still showing, so repeated messages replace each other instead of
	 * queueing.
	 */
	private void showToast(Context context, String text, int duration) {
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(context, text, duration);
		toast.show();
	}

	private void setListeners() {
		addBurnView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (null == nameDialog) {
					nameDialog = new AddBurnDialog(AddBurnActivity.this,
							R.style.dialog);
				}
				// The dialog is reused between clicks, so its name is reset each time and it is
				// given the current list.
				nameDialog.setOriginalName("");
				nameDialog.setBurnInfos(burnInfos);
				nameDialog
						.setNameListener(new AddBurnDialog.OnNameConfirmListener() {

							@Override
							public void onNameConfirmed(String headsetName) {
								if (headsetName == null
										|| headsetName.isEmpty()) {
									showToast(
											AddBurnActivity.this,
											AddBurnActivity.this.getResources()
													.getString(
															R.string.headset_name_is_null),
											Toast.LENGTH_SHORT);
								} else {
									// The confirmed name is not stored here; message 1 makes the
									// handler build and insert the entry.
									Message message = new Message();
									message.what = 1;
									message.obj = headsetName;
									handler.sendMessage(message);
								}

							}
						});
				nameDialog.setTitleText(getResources().getString(
						R.string.enter_a_name_earphone));
				nameDialog.show();
			}
		});

		burnListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A tap switches burns only when both the app state's current burn and the tapped
				// entry are not real. In every other case the tap does nothing.
				if (null != SmartHeadsetAppliaction.getInstance().getAppState()
						&& null != SmartHeadsetAppliaction.getInstance().getAppState().getBurnInfo()
						&& !SmartHeadsetAppliaction.getInstance().getAppState().getBurnInfo().isReal()
						&& null != burnInfos
						&& burnInfos.size() > position
						&& !burnInfos.get(position).isReal()) {
					// The running burn is stopped before startBurn saves it and switches to the
					// tapped entry.
					if (null != mService) {
						mService.stopBurn();
					}
					if (null != burnInfos && burnInfos.size() > position) {
						startBurn(burnInfos.get(position));
					}
				}

			}
		});

		burnListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Long presses on a list of one entry or fewer, or on an out-of-range position,
				// are consumed without action, so the last remaining entry can never be deleted.
				if (null == burnInfos || (burnInfos.size() <= 1) || (null!=burnInfos&&burnInfos.size()<=position||position<0)) {
					return true;
				}
				// Returning false here leaves the long press unconsumed after the in-use toast.
				if (isHeadsetInUse(burnInfos.get(position))) {
					showToast(AddBurnActivity.this,
							AddBurnActivity.this.getResources().getString(
									R.string.this_headset_is_in_use),
							Toast.LENGTH_SHORT);
					return false;
				}
				final ConfirmDialog2 dialog = new ConfirmDialog2(
						AddBurnActivity.this, R.style.dialog);
				dialog.setContent(
						String.format(
								getResources().getString(
										R.string.sure_to_delete_burn),
								burnInfos.get(position).getHeadset()),
						getResources().getString(R.string.confirm),
						getResources().getString(R.string.cancel));
				dialog.setButtonListeners(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// deleteBurnInfo repeats the in-use check before it removes anything.
						deleteBurnInfo(burnInfos.get(position));
						dialog.dismiss();
					}
				}, null);
				dialog.show();

				return true;
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		alarmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddBurnActivity.this,
						AlarmSettingActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * An entry counts as in use when its name equals the name of the app state's current burn. Any
	 * null along that chain gives false.
	 */
	private boolean isHeadsetInUse(BurnInfo burnInfo) {
		if (null != burnInfo) {
			if (null != SmartHeadsetAppliaction.getInstance().getAppState()) {
				if (null != SmartHeadsetAppliaction.getInstance().getAppState().getBurnInfo()) {
					if (SmartHeadsetAppliaction.getInstance().getAppState().getBurnInfo().getName()
							.equals(burnInfo.getName())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private BurnDao getBurnManager() {
		if (null == burnManager) {
			burnManager = new BurnDao(SmartHeadsetAppliaction.getInstance());
		}
		return burnManager;
	}

	private void deleteBurnInfo(BurnInfo burnInfo) {
		if (isHeadsetInUse(burnInfo)) {
			showToast(AddBurnActivity.this,
					AddBurnActivity.this.getResources().getString(
							R.string.this_headset_is_in_use), Toast.LENGTH_SHORT);
			return;
		}
		// If the deleted entry is the one saved as the last burn, that saved name is cleared so it
		// does not point at a removed row.
		String currentHeadsetName = AppUtils.getLastBurnName(this);
		if (null != burnInfo.getName() && null != currentHeadsetName
				&& !currentHeadsetName.isEmpty()) {
			if (currentHeadsetName.equals(burnInfo.getName())) {
				AppUtils.saveLastBurnName(this, null);
			}
		}
		AppUtils.removeHeadsetDefaultName(this, burnInfo.getHeadset());
		// The DAO delete runs on the calling thread, and the reload that follows reads the table
		// again in the background.
		getBurnManager().deleteBurnByName(burnInfo.getName());

		loadBurnList();
	}

	private void updateBurnInfo(BurnInfo burnInfo) {
		DebugLog.debug("AddBurn", "updateBurnInfo id = " + burnInfo.getId());
		DebugLog.debug("AddBurn", "updateBurnInfo name = " + burnInfo.getName());
		DebugLog.debug("AddBurn", "updateBurnInfo Headset = " + burnInfo.getHeadset());

		// A non-negative id selects the row by id. Otherwise the entry's own name is used as the
		// key.
		if (burnInfo.getId() >= 0) {
			getBurnManager().updateBurnById(burnInfo);
		} else {
			getBurnManager().updateBurnByName(burnInfo, burnInfo.getName());
		}

	}

	/**
	 * The background step saves the current burn from app state before anything changes.
	 * Afterwards, message 3 switches to the new entry and message 2 reloads the list, each after
	 * 50 ms.
	 */
	public void startBurn(final BurnInfo burnInfo) {

		AsyncTask<Object, Object, Object> burnStartTask = new AsyncTask<Object, Object, Object>() {

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Object doInBackground(Object... params) {
				BurnInfo lastBurn = SmartHeadsetAppliaction.getInstance().getAppState().getBurnInfo();
				if (null != lastBurn) {
					getBurnManager().saveBurn(lastBurn);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {

				if (null != burnInfo) {
					// Removing any pending message 3 first means only the most recent pending
					// start is delivered.
					handler.removeMessages(3);
					Message msg = new Message();
					msg.what = 3;
					msg.obj = burnInfo;
					handler.sendMessageDelayed(msg, 50);
				}

				// A null burnInfo skips the switch but still triggers the reload.
				handler.removeMessages(2);
				handler.sendEmptyMessageDelayed( 2, 50);
			}
		};

		burnStartTask.execute(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_burn_layout);

		burnListView = (ListView) findViewById(R.id.burn_list);

		addBurnView = findViewById(R.id.add_burn_layout);
		backButton = findViewById(R.id.back_btn);
		alarmButton = findViewById(R.id.alarm_btn);
		// Because the adapter exists from here on, showBurns normally takes its update branch.
		adapter = new BurnListAdapter(AddBurnActivity.this, handler);
		burnListView.setAdapter(adapter);
		burnManager = new BurnDao(SmartHeadsetAppliaction.getInstance());

		setListeners();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After destroy, getBurnManager would build a new DAO if it were called again.
		burnInfos.clear();
		burnManager = null;
		nameDialog = null;
	}

	@Override
	protected void onResume() {
        // Pending reloads are dropped first, so a resume that comes close to other reload requests
        // produces a single load 50 ms later.
        handler.removeMessages(2);
		handler.sendEmptyMessageDelayed(2, 50);

		super.onResume();
	}

	// 1: add a burn entry, 2: reload the list, 3: start a burn, 4: update a burn entry
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Each case checks msg.obj for null before casting it to the type its sender attached:
			// a String for 1, a BurnInfo for 3 and 4.
			switch (msg.what) {
			case 1: {
				if (msg.obj != null) {
					String name = (String) msg.obj;
					if (name != null && !name.isEmpty()) {
						BurnInfo burnInfo = new BurnInfo();
						// The first entry ever added is named "default". Later names add a
						// numeric suffix starting at the current list size, raised until unused.
						if (getBurnManager().hasBurnByName("default")) {
							// Worked example: with 3 entries listed, the suffix 3 is tried first,
							// then 4, 5 and so on, until hasBurnByName returns false for the name
							// plus that suffix.
							int suffix = burnInfos.size();
							while (getBurnManager().hasBurnByName(AppUtils.toBurnName(name) + suffix)) {
								suffix++;
							}
							burnInfo.setName(AppUtils.toBurnName(name)
									+ suffix);
						} else {
							burnInfo.setName("default");
						}
						burnInfo.setHeadset(name);
						burnInfo.setBurnTime(432000);
						// A type of -1 is later mapped to type 0 when case 3 configures the
						// service.
						burnInfo.setType(-1);
						getBurnManager().addBurnIfAbsent(burnInfo);
						// The reload is delayed 150 ms after the insert. Any earlier pending
						// reload is removed so only one runs.
						handler.removeMessages(2);
						handler.sendEmptyMessageDelayed( 2, 150);

					}
				}
			}
				break;
			case 2: {
				loadBurnList();
			}
				break;
			case 3: {
				if (msg.obj != null) {
					BurnInfo burnInfo = (BurnInfo) msg.obj;
					if (null != burnInfo) {
						// The app state is updated even when mService is null, so the in-use
						// checks see the new entry at once.
						SmartHeadsetAppliaction.getInstance().getAppState()
								.setBurnInfo(burnInfo);
						if (null != mService) {
							mService.setBurnTime(burnInfo.getBurnTime());
							// Negative types are sent to the service as 0. Other types are sent
							// unchanged.
							if (burnInfo.getType() >= 0) {
								mService.setBurnType(burnInfo.getType());
							} else {
								mService.setBurnType(0);
							}
							mService.startBurn(false);
						}
					}
				}
			}
				break;
			case 4: {
				if (msg.obj != null) {
					BurnInfo burnInfo = (BurnInfo) msg.obj;
					if (null != burnInfo) {
						updateBurnInfo(burnInfo);
					}
				}
			}
				break;
			default:
				break;
			}

			// super.handleMessage runs after every message, including unknown codes.
			super.handleMessage(msg);
		}
	};
}
