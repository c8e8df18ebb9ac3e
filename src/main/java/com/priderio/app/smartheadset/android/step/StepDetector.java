/*
 * Counts steps from hardware step-sensor events delivered to sensorListener: only detector events
 * change the counts, and only while running is true, while step-counter events are only logged.
 * stepCount holds -1 until the first counted detector event after construction or reset, then
 * mirrors the running detector sum. StepTimer owns a StepHandler that raises hitCount once every
 * five messages with what 1, and both stop and reset go through StepTimer, which releases the
 * application's wake lock. stop only halts counting; reset also clears every counter.
 */
package com.priderio.app.smartheadset.android.step;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 计步检测类
 */
//******************************************************************************
public class StepDetector
{
    private final static String TAG = "StepDetector";
    private SensorEventListener sensorListener;

    /**
     * Grows only from API 19 when detectorEnabled is true.
     */
    private int stepTotal = 0; // step total
    private int stepOffset = 0;
    /**
     * -1 marks "no steps counted yet"; reset restores it.
     */
    private int stepCount = STEP_COUNT_NULL;
    private final static int STEP_COUNT_NULL = -1;

    private List<Integer> stepHistory;
    private StepTimer stepTimer;
    private int pendingSteps = 0;
    /**
     * Running sum of detector values while running is true.
     */
    private int detectorSteps = 0;
    int counter = 0;

    private Context context;
    private boolean running = false;
    protected LocalBroadcastManager broadcastManager;

    /**
     * Raised by StepHandler once per five tick messages; reset clears it.
     */
    private int hitCount = 0; 
    private boolean detectorEnabled = false;
    /**
     * Set true by reset.
     */
    private boolean stopped = true;

    private Handler handler;
    private StepCallbacks.StepCallback callback;

    // --------------------------------------------
    public StepDetector(Context context, Handler handler)
    {
        this.stepTimer = new StepTimer();
        this.stepHistory = new ArrayList<Integer>();

        // The interface declares no methods, so this instance carries no behaviour.
        this.callback = new StepCallbacks.StepCallback()  {
        };
        this.sensorListener = new SensorEventListener()
        {
            public void onAccuracyChanged(Sensor sensor, int accuracy)
            {
                {
                    DebugLog.debug(TAG, "onAccuracyChanged accuracy = " + accuracy);
                }
            } // end of onAccuracyChanged()

            public void onSensorChanged(SensorEvent event)
            {
                Sensor sensor = event.sensor;
                float[] values = event.values;

                // If the event carries no values, steps stays -1 and that is what gets added
                // below.
                int steps = -1;

                if (0 < values.length)
                {
                    // A step-detector event reports 1.0 per detected step, so three events add 3;
                    // a step counter reports the total since boot, which is only logged here.
                    steps = (int) values[0];
                }

                DebugLog.debug(TAG, "onSensorChanged event = " + event.toString());

                if (sensor.getType() == Sensor.TYPE_STEP_COUNTER)
                {
                    DebugLog.debug(TAG, "Sensor.TYPE_STEP_COUNTER Step Counter Detected : " + steps);
                    
                }
                else if (sensor.getType() == Sensor.TYPE_STEP_DETECTOR)
                { 
                    if (running)
                    {
                        // Step sensors exist from API 19, so stepTotal only moves there and only
                        // when detectorEnabled is set.
                        if ((Build.VERSION.SDK_INT >= 19) && detectorEnabled)
                        {
                            stepTotal = stepTotal + steps;
                        }

                        detectorSteps = detectorSteps + steps;
                        // getStepCount therefore returns the same running sum as detectorSteps
                        // once at least one event was counted.
                        stepCount = detectorSteps;
                    }

                    DebugLog.debug(TAG, "Sensor.TYPE_STEP_DETECTOR Step Detector Detected : " + detectorSteps);
                }
                
            } // end of onSensorChanged()
            
        }; // end of anonymous class of SensorEventListener

        this.context = context;
        broadcastManager = LocalBroadcastManager.getInstance(this.context);

        this.handler = handler;
        
    } // end of Constructor

    // --------------------------------------------
    /**
	 * @return  当前步数
	 */
    public int getStepCount()
    {
        return stepCount;
        
    } // end of getStepCount()

    // --------------------------------------------
    public void stop()
    {
        // Counts are kept; only reset clears them.
        stepTimer.markDirty();
        running = false;
        
    } // end of stop()

    // --------------------------------------------
    public void reset()
    {
        stopped = true;

        // Cancels any pending task and releases the wake lock before the counters are cleared.
        stepTimer.cancelTask();

        running = false;
        stepTotal = 0;
        stepOffset = 0;
        hitCount = 0;

        stepCount = STEP_COUNT_NULL;

        pendingSteps = 0;
        detectorSteps = 0;
        
    } // end of reset()

    // 定时消息处理，每收到5次消息计数一次
    // --------------------------------------------
    private static class StepHandler extends Handler
    {
        int ticks = 0;

        /**
         * Held weakly so queued messages do not keep the detector alive; messages arriving after
         * it is collected are ignored.
         */
        private WeakReference<StepDetector> detectorRef;

        // --------------------------------------------
        public StepHandler(StepDetector detector)
        {
            detectorRef = new WeakReference<StepDetector>(detector);

        } // end of Constructor

        // --------------------------------------------
        @Override
        public void handleMessage(Message msg)
        {
            StepDetector detector = detectorRef.get();
            if (detector != null)
            {

                switch (msg.what)
                {
                    case 1:
                        // ticks cycles through 0 to 4; the fifth message with what 1 resets it and
                        // adds one to hitCount.
                        ticks++;
                        if (ticks >= 5)
                        {
                            ticks = 0;
                            detector.hitCount++;
                        }
                        break;
                        
                    default:
                        break;
                }
            }

        } // end of handleMessage()

    } // end of inner class StepHandler

    // 内部类
    // --------------------------------------------
    private class StepTimer
    {
        private StepHandler handler;
        private final int intervalMs = 200; 

        private Timer timer;
        private boolean dirty = false;
        private TimerTask pendingTask;

        // --------------------------------------------
        public StepTimer()
        {
            // Built with no Looper argument, so the handler uses the Looper of the thread
            // constructing StepDetector.
            this.handler = new StepHandler(StepDetector.this);
            // A java.util.Timer starts its own background thread as soon as it is created.
            this.timer = new Timer();
            
        } // end of Constructor

        // --------------------------------------------
        public void markDirty()
        {
            // dirty is flagged only when a task is pending, but the wake lock is released either
            // way.
            if (this.pendingTask != null)
            {
                this.dirty = true;
            }

            SmartHeadsetAppliaction.getInstance().releaseWakeLock();
            
        } // end of markDirty()

        // --------------------------------------------
        public void cancelTask()
        {

            if (this.pendingTask != null)
            {
                this.pendingTask.cancel();
                // Clearing the reference makes a second cancel skip the task while still releasing
                // the wake lock.
                this.pendingTask = null;
            }
            
            SmartHeadsetAppliaction.getInstance().releaseWakeLock();
            
        } // end of cancelTask()

    } // end of inner class StepTimer

} // end of class StepDetector
