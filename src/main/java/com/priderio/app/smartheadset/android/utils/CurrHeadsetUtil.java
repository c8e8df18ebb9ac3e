/*
 * Holds the current headset record and its burn record, and keeps them in step with the database.
 * resetCurrHeadset clears the headset and looks it up or creates it by mcuid on a worker thread,
 * then installs it on the main thread. It then calls loadBurnInfo, which finds or creates the
 * matching burn record, installs it as burnInfo and broadcasts an update. resetGeneration ties
 * both stages to the newest reset, so late results are thrown away. The save methods write
 * whichever headset and burn records are current when their worker thread runs.
 */
package com.priderio.app.smartheadset.android.utils;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.entities.BurnInfo;
import com.priderio.app.smartheadset.android.entities.HeadsetInfo;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.database.BurnDao;
import com.priderio.app.smartheadset.android.database.HeadsetDao;

import java.util.List;
import java.util.concurrent.Executors;

public class CurrHeadsetUtil {
    private HeadsetInfo headsetInfo;
    private BurnInfo burnInfo;
    /**
     * Holds the last Bluetooth flag given to resetCurrHeadset. Both reset stages read this field
     * when they finish, not their own argument.
     */
    private boolean isBluetooth = false;
    private LocalBroadcastManager broadcastManager;
    private HeadsetDao headsetDao;
    private BurnDao burnDao;
    private int sessionType = 0;
    private int btVersion;

    /**
     * Copies of the newest resetCurrHeadset arguments, read by its onPostExecute and by
     * loadBurnInfo.
     */
    private String mcuId;
    private String headsetName;
    private boolean isReal;
    /**
     * Bumped by every resetCurrHeadset. Each task captures it and drops its result if the value
     * has changed by the time onPostExecute runs.
     */
    private int resetGeneration;

    public CurrHeadsetUtil() {
        broadcastManager = LocalBroadcastManager.getInstance(SmartHeadsetAppliaction.getInstance());
    }

    /**
     * Persists the current headset on a worker thread. getHeadsetInfo is read when the task runs,
     * not when this is called, so a reset in between saves the newer, possibly still empty,
     * headset. Each call creates its own cached thread pool, so separate saves have no fixed
     * order.
     */
    public void saveHeadsetInfo() {
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected void onPreExecute() {}

            @Override
            protected Object doInBackground(Object... params) {
                if (getHeadsetInfo() != null) {
                    DebugLog.debug("CurrHeadsetUtil", "mHeadsetInfo != null");
                    getHeadsetDao().saveHeadset(getHeadsetInfo());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {}
        }.executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * Replaces the current headset with a new empty HeadsetInfo. Until the reset's lookup
     * finishes, readers see no data from the previous headset.
     */
    private void clearHeadsetInfo() {
        headsetInfo = null;
        if (headsetInfo == null) {
            headsetInfo = new HeadsetInfo();
        }
    }

    /**
     * getBurnInfo creates the default burn record when none is set, so the type lands on that
     * record instead of being dropped.
     */
    public void setBurnType(int type) {
        if (getBurnInfo() != null) {
            getBurnInfo().setType(type);
        }
    }

    public void setBurnTime(long val) {
        if (getBurnInfo() != null) {
            getBurnInfo().setBurnTime(val);
        }
    }

    /**
     * Copies headset and burn time from info into the held burnInfo and into the headset's own
     * burn record. Each copy happens only when both names are non-null and equal. After
     * loadBurnInfo the two can be the same object, in which case the second copy repeats the
     * first.
     */
    public void updateBurnInfo(BurnInfo info) {
        if (info != null && burnInfo != null
                && info.getName() != null && burnInfo.getName() != null
                && info.getName().equals(burnInfo.getName())) {
            burnInfo.setHeadset(info.getHeadset());
            burnInfo.setBurnTime(info.getBurnTime());
        }
        if (info != null && getHeadsetInfo() != null && getHeadsetInfo().getmBurnInfo() != null
                && info.getName() != null && getHeadsetInfo().getmBurnInfo().getName() != null
                && info.getName().equals(getHeadsetInfo().getmBurnInfo().getName())) {
            getHeadsetInfo().getmBurnInfo().setHeadset(info.getHeadset());
            getHeadsetInfo().getmBurnInfo().setBurnTime(info.getBurnTime());
        }
    }

    public void setHeadsetInfo(HeadsetInfo headsetInfo) {
        this.headsetInfo = headsetInfo;
    }

    /**
     * Fields are set before the task starts, but the background code reads this call's own
     * arguments. A result is dropped if a newer call has started before it finishes.
     */
    public void resetCurrHeadset(String mcuid, String name, boolean isReal, boolean isBT) {
        this.mcuId = mcuid;
        this.headsetName = name;
        this.isReal = isReal;
        this.isBluetooth = isBT;
        // Pre-incremented so this reset's tasks hold the new number; any older reset still in
        // flight now fails its generation check.
        final int gen = ++resetGeneration;
        DebugLog.debug("CurrHeadsetUtil", "resetCurrHeadset-------------------------------");
        DebugLog.debug("CurrHeadsetUtil", "resetCurrHeadset mcuid = " + mcuid);
        DebugLog.debug("CurrHeadsetUtil", "resetCurrHeadset name = " + name);
        DebugLog.debug("CurrHeadsetUtil", "resetCurrHeadset isReal = " + isReal);
        clearHeadsetInfo();

        new AsyncTask() {
            @Override
            protected void onPreExecute() {}

            @Override
            protected Object doInBackground(Object[] params) {
                // This local variable shadows the field; nothing is installed until onPostExecute
                // runs on the main thread.
                HeadsetInfo headsetInfo = null;
                // A null or empty mcuid skips the lookup and creates a new record. When several
                // rows match the mcuid, the first is used.
                if (mcuid != null && !mcuid.isEmpty()) {
                    List<HeadsetInfo> mHeadsetList = getHeadsetDao().loadHeadsetsByMcuid(mcuid);
                    if (mHeadsetList.size() > 0) {
                        headsetInfo = mHeadsetList.get(0);
                        DebugLog.debug("CurrHeadsetUtil", "resetCurrHeadset headsetInfo = mHeadsetList.get(0)");
                    }
                }
                // The new record uses the mcuid as its burn name, which loadBurnInfo later
                // searches for. It is stored through addHeadsetIfAbsent.
                if (headsetInfo == null) {
                    DebugLog.debug("CurrHeadsetUtil", "resetCurrHeadset headsetInfo = new HeadsetInfo()");
                    headsetInfo = new HeadsetInfo();
                    headsetInfo.setBurnName(mcuid);
                    headsetInfo.setmMcuid(mcuid);
                    if (name != null && !name.isEmpty()) {
                        headsetInfo.setHeadsetName(name);
                    }
                    headsetInfo.setReal(isReal);
                    headsetInfo.setIsBlueToothHeadset(isBT);
                    getHeadsetDao().addHeadsetIfAbsent(headsetInfo);
                }
                return headsetInfo;
            }

            @Override
            protected void onPostExecute(Object o) {
                // Only the newest reset may install its result. Because this is the newest, the
                // fields read below still hold this call's arguments.
                if (gen != resetGeneration) {
                    return;
                }
                HeadsetInfo info = (HeadsetInfo) o;
                // With no record, the empty headset left by clearHeadsetInfo is filled in from the
                // fields instead.
                if (info == null) {
                    DebugLog.debug("CurrHeadsetUtil", "resetCurrHeadset headsetInfo == null");
                    getHeadsetInfo().setBurnName(mcuId);
                    getHeadsetInfo().setmMcuid(mcuId);
                    if (headsetName != null && !headsetName.isEmpty()) {
                        getHeadsetInfo().setHeadsetName(headsetName);
                    }
                    getHeadsetInfo().setReal(CurrHeadsetUtil.this.isReal);
                    getHeadsetInfo().setIsBlueToothHeadset(isBluetooth);
                } else {
                    // A stored record takes the current Bluetooth flag. For a real headset its
                    // burn name is set to the mcuid, so loadBurnInfo searches by the mcuid.
                    info.setIsBlueToothHeadset(isBluetooth);
                    setHeadsetInfo(info);
                    if (CurrHeadsetUtil.this.isReal) {
                        getHeadsetInfo().setBurnName(mcuId);
                    }
                }
                DebugLog.debug("CurrHeadsetUtil", "headsetName = " + getHeadsetInfo().getHeadsetName());
                DebugLog.debug("CurrHeadsetUtil", "burnName = " + getHeadsetInfo().getBurnName());
                DebugLog.debug("CurrHeadsetUtil", "mMcuid = " + getHeadsetInfo().getmMcuid());
                DebugLog.debug("CurrHeadsetUtil", "isReal = " + getHeadsetInfo().isReal());

                // Chains the burn lookup; passing true makes it broadcast when done.
                loadBurnInfo(true);
            }
        }.executeOnExecutor(Executors.newCachedThreadPool());
    }

    private void loadBurnInfo(final boolean isSend) {
        // Captured without incrementing, so the burn result belongs to the reset that started it
        // and is dropped if another reset begins.
        final int gen = resetGeneration;
        new AsyncTask() {
            @Override
            protected void onPreExecute() {}

            @Override
            protected Object doInBackground(Object[] params) {
                // Lookup order is: first the headset's burn name; then, only for a headset that is
                // neither real nor Bluetooth, the last saved burn name and then the record named
                // "default"; finally the headset's own burn record, inserted if absent.
                BurnInfo dbBurn = null;
                if (getHeadsetInfo() != null
                        && getHeadsetInfo().getBurnName() != null
                        && !getHeadsetInfo().getBurnName().isEmpty()) {
                    DebugLog.debug("CurrHeadsetUtil", "burnInfo getBurnName = " + getHeadsetInfo().getBurnName());
                    List<BurnInfo> mBurnInfoList = getBurnDao().loadBurnsByName(getHeadsetInfo().getBurnName());
                    if (mBurnInfoList.size() > 0) {
                        dbBurn = mBurnInfoList.get(0);
                    }
                }
                DebugLog.debug("CurrHeadsetUtil", "isReal = " + isReal);
                if (dbBurn == null && !isReal && !isBluetooth) {
                    DebugLog.debug("CurrHeadsetUtil", "burnInfo == default");
                    String lastBurnName = AppUtils.getLastBurnName(SmartHeadsetAppliaction.getInstance());
                    DebugLog.debug("CurrHeadsetUtil", "LastBurnName = " + lastBurnName);
                    List<BurnInfo> mBurnInfoList = getBurnDao().loadBurnsByName(lastBurnName);
                    if (mBurnInfoList != null && mBurnInfoList.size() > 0) {
                        dbBurn = mBurnInfoList.get(0);
                        DebugLog.debug("CurrHeadsetUtil", "headset0 = " + dbBurn.getHeadset());
                    } else {
                        List<BurnInfo> tmpList = getBurnDao().loadBurnsByName("default");
                        if (tmpList != null && tmpList.size() > 0) {
                            dbBurn = tmpList.get(0);
                            DebugLog.debug("CurrHeadsetUtil", "headset0 = " + dbBurn.getHeadset());
                        }
                    }
                }
                // Last fallback: the headset's own burn record is named after the headset, or
                // given the default name if the headset has none, then stored.
                if (dbBurn == null) {
                    DebugLog.debug("CurrHeadsetUtil", "burnInfo == null");
                    dbBurn = getHeadsetInfo().getmBurnInfo();
                    if (dbBurn.getHeadset() == null || dbBurn.getHeadset().isEmpty()) {
                        if (getHeadsetInfo().getHeadsetName() != null) {
                            dbBurn.setHeadset(getHeadsetInfo().getHeadsetName());
                        } else {
                            getHeadsetInfo().getmBurnInfo().useDefaultName();
                        }
                    }
                    // addBurnIfAbsent returns a long, which is narrowed to int for the id.
                    dbBurn.setId((int) getBurnDao().addBurnIfAbsent(dbBurn));
                }
                return dbBurn;
            }

            @Override
            protected void onPostExecute(Object o) {
                if (gen != resetGeneration) {
                    return;
                }
                BurnInfo dbBurn = (BurnInfo) o;
                if (dbBurn != null) {
                    DebugLog.debug("CurrHeadsetUtil", "headset1 = " + dbBurn.getHeadset());
                    getHeadsetInfo().setBurnName(dbBurn.getName());
                    getHeadsetInfo().setmBurnInfo(dbBurn);
                    // Bluetooth headsets always mark their burn as real; other headsets copy
                    // isReal from the newest reset.
                    if (getHeadsetInfo().isBlueToothHeadset()) {
                        getHeadsetInfo().getmBurnInfo().setReal(true);
                    } else {
                        getHeadsetInfo().getmBurnInfo().setReal(isReal);
                    }
                    // burnInfo is pointed at the record before saveBurnInfo runs, because
                    // saveBurnInfo writes whatever the field holds when its task runs.
                    if (getHeadsetInfo().getmBurnInfo().isHeadsetEmpty()) {
                        getHeadsetInfo().getmBurnInfo().useDefaultName();
                        burnInfo = getHeadsetInfo().getmBurnInfo();
                        saveBurnInfo();
                    } else {
                        burnInfo = getHeadsetInfo().getmBurnInfo();
                    }
                    // Only burns for headsets that are neither real nor Bluetooth are remembered.
                    // This is the same case in which loadBurnInfo falls back to the last burn
                    // name.
                    if (!isReal && !isBluetooth) {
                        AppUtils.saveLastBurnName(SmartHeadsetAppliaction.getInstance(), burnInfo.getName());
                    }
                }
                DebugLog.debug("CurrHeadsetUtil", "burnName = " + burnInfo.getName());
                DebugLog.debug("CurrHeadsetUtil", "headset = " + burnInfo.getHeadset());
                DebugLog.debug("CurrHeadsetUtil", "type = " + burnInfo.getType());
                DebugLog.debug("CurrHeadsetUtil", "burnTime = " + burnInfo.getBurnTime());
                // Tells local listeners that the burn record changed.
                if (isSend) {
                    broadcastManager.sendBroadcast(new Intent("com.priderio.app.smartheadset.android.update.burn.db"));
                }
            }
        }.executeOnExecutor(Executors.newCachedThreadPool());
    }

    public void saveBurnInfo() {
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected void onPreExecute() {}

            @Override
            protected Object doInBackground(Object... params) {
                if (burnInfo != null) {
                    getBurnDao().saveBurn(burnInfo);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {}
        }.executeOnExecutor(Executors.newCachedThreadPool());
    }

    public void setSessionType(int sessionType) {
        this.sessionType = sessionType;
    }

    /**
     * A burn not marked real is recorded as the last burn name, which loadBurnInfo uses as a
     * fallback.
     */
    public void setBurnInfo(BurnInfo burnInfo) {
        if (burnInfo != null
                && !burnInfo.isReal()) {
            AppUtils.saveLastBurnName(SmartHeadsetAppliaction.getInstance(), burnInfo.getName());
        }
        this.burnInfo = burnInfo;
    }

    /**
     * Saves both records. Each save gets its own pool, so the burn may be written before the
     * headset; resync does the same two saves.
     */
    public void refreshAll() {
        saveHeadsetInfo();
        saveBurnInfo();
    }

    public void setBtVersion(int btVersion) {
        DebugLog.debug("CurrHeadsetUtil", "BT version = " + btVersion);
        this.btVersion = btVersion;
    }

    public void resync() {
        saveHeadsetInfo();
        saveBurnInfo();
    }

    /**
     * Created on first use with the application instance. Worker threads in the tasks call it as
     * well.
     */
    public HeadsetDao getHeadsetDao() {
        if (headsetDao == null) {
            headsetDao = new HeadsetDao(SmartHeadsetAppliaction.getInstance());
        }
        return headsetDao;
    }

    public BurnDao getBurnDao() {
        if (burnDao == null) {
            burnDao = new BurnDao(SmartHeadsetAppliaction.getInstance());
        }
        return burnDao;
    }

    /**
     * Never returns null: an empty HeadsetInfo is created when none is held, so callers can chain
     * setters directly.
     */
    public HeadsetInfo getHeadsetInfo() {
        if (headsetInfo == null) {
            headsetInfo = new HeadsetInfo();
        }
        return headsetInfo;
    }

    /**
     * When none is held, creates a default burn named "default" with type -1 and burn time 432000.
     * The name matches the last-resort lookup in loadBurnInfo.
     */
    public BurnInfo getBurnInfo() {
        if (burnInfo == null) {
            burnInfo = new BurnInfo();
            burnInfo.setBurnTime(432000L);
            burnInfo.setType(-1);
            burnInfo.setName("default");
        }
        return burnInfo;
    }

    public int getSessionType() {
        return sessionType;
    }

    public int getBtVersion() {
        return btVersion;
    }

    /**
     * Reads btVersion as tens and units: 23 gives "V2.3", 105 gives "V10.5", and 9 or less gives
     * an empty string.
     */
    public String getVersionString() {
        return btVersion > 9 ? "V" + btVersion / 10 + "." + btVersion % 10 : "";
    }
}
