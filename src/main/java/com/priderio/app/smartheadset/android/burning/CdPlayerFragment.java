/*
 * Shows a spinning CD player screen: the album cover and the disc rotate together, a laser arm
 * swings in or out, and the title, singer, favour and repeat icons follow the current track.
 * Callers use the public set* and schedule* methods, which post messages to MessageHandler. While
 * the fragment has no activity or no views, the handler posts the same request again 100–200 ms
 * later, so updates sent before onCreateView are delayed rather than lost. Rotation progress is
 * kept in coverPlayTime and cdPlayTime, so a stop followed by a start resumes from the angle where
 * a short decelerating coast after the stop ended.
 */
package com.priderio.app.smartheadset.android.burning;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.activities.PlayMusicActivity;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.entities.MusicInfo;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.utils.AudioArtworkLoader;
import com.priderio.app.smartheadset.android.view.StrokeTextView;
import com.ixderex.music.model.Music;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;

public class CdPlayerFragment extends android.support.v4.app.Fragment {

    /**
     * Holds the fragment only through a weak reference, so queued delayed messages do not keep a
     * destroyed fragment alive; once it has been collected, each incoming message is dropped.
     */
    private static class MessageHandler extends Handler {

        private WeakReference<CdPlayerFragment> fragmentRef;

        public MessageHandler(CdPlayerFragment fragment) {
            fragmentRef = new WeakReference<CdPlayerFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            CdPlayerFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            // Each case runs its action only when the fragment is attached and laserView is
            // non-null, which shows that initViews has run. Otherwise it posts the same request
            // again after a short delay, so requests made before the view exists take effect once
            // it does.
            switch (msg.what) {
                case MSG_DEPLOY_LASER:
                    // Both this request and its opposite are removed before posting again, so only
                    // this request stays pending; an opposite request sent later still replaces
                    // it.
                    if (fragment == null || fragment.getActivity() == null || fragment.laserView == null) {
                        removeMessages(MSG_DEPLOY_LASER);
                        removeMessages(MSG_UNDEPLOY_LASER);
                        sendEmptyMessageDelayed(MSG_DEPLOY_LASER, 200);
                    } else {
                        fragment.deployLaser();
                    }
                    break;
                case MSG_UNDEPLOY_LASER:
                    if (fragment == null || fragment.getActivity() == null || fragment.laserView == null) {
                        removeMessages(MSG_UNDEPLOY_LASER);
                        removeMessages(MSG_DEPLOY_LASER);
                        sendEmptyMessageDelayed(MSG_UNDEPLOY_LASER, 200);
                    } else {
                        fragment.unDeployLaser();
                    }
                    break;
                case MSG_START_ROTATE_CD:
                    if (fragment == null || fragment.getActivity() == null || fragment.laserView == null) {
                        removeMessages(MSG_START_ROTATE_CD);
                        removeMessages(MSG_STOP_ROTATE_CD);
                        sendEmptyMessageDelayed(MSG_START_ROTATE_CD, 200);
                    } else {
                        fragment.startRotateCover();
                    }
                    break;
                case MSG_STOP_ROTATE_CD:
                    if (fragment == null || fragment.getActivity() == null || fragment.laserView == null) {
                        removeMessages(MSG_STOP_ROTATE_CD);
                        removeMessages(MSG_START_ROTATE_CD);
                        sendEmptyMessageDelayed(MSG_STOP_ROTATE_CD, 200);
                    } else {
                        fragment.stopRotateCover();
                    }
                    break;
                case MSG_SET_SONG_COVER:
                    if (fragment == null || fragment.getActivity() == null || fragment.laserView == null) {
                        removeMessages(MSG_SET_SONG_COVER);
                        // A fresh Message carries obj forward because the Looper recycles the
                        // message being handled once handleMessage returns. The retry delay here
                        // is 100 ms, against 200 ms for the other cases.
                        Message message = new Message();
                        message.what = MSG_SET_SONG_COVER;
                        message.obj = msg.obj;
                        sendMessageDelayed(message, 100);
                    } else {
                        if (msg.obj != null) {
                            MusicInfo musicInfo = (MusicInfo) msg.obj;
                            fragment.loadSongCover(musicInfo);
                        } else {
                            fragment.loadSongCover(null);
                        }
                    }
                    break;
                case MSG_SET_FAVOR:
                    if (fragment == null || fragment.getActivity() == null || fragment.laserView == null) {
                        removeMessages(MSG_SET_FAVOR);
                        Message message = new Message();
                        message.what = MSG_SET_FAVOR;
                        message.obj = msg.obj;
                        sendMessageDelayed(message, 200);
                    } else {
                        // setFavor stored an autoboxed Boolean, which is unboxed here.
                        boolean favor = (boolean) msg.obj;
                        fragment.updateFavorIcon(favor);
                    }
                    break;
                case MSG_SET_REPEAT_MODE:
                    if (fragment == null || fragment.getActivity() == null || fragment.laserView == null) {
                        removeMessages(MSG_SET_REPEAT_MODE);
                        Message message = new Message();
                        message.what = MSG_SET_REPEAT_MODE;
                        message.obj = msg.obj;
                        sendMessageDelayed(message, 200);
                    } else {
                        // setRepeatMode stored an autoboxed Integer, which is unboxed here.
                        int mode = (int) msg.obj;
                        fragment.updateRepeatIcon(mode);
                    }
                    break;
                case MSG_SET_MUSIC_INFO:
                    if (fragment == null || fragment.getActivity() == null || fragment.laserView == null) {
                        removeMessages(MSG_SET_MUSIC_INFO);
                        Message message = new Message();
                        message.what = MSG_SET_MUSIC_INFO;
                        message.obj = msg.obj;
                        sendMessageDelayed(message, 200);
                    } else {
                        MusicInfo musicInfo = (MusicInfo) msg.obj;
                        fragment.updateMusicInfo(musicInfo);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Message codes that only need to be distinct within this handler.
     */
    private static final int MSG_DEPLOY_LASER = 2;
    private static final int MSG_UNDEPLOY_LASER = 1;
    private static final int MSG_START_ROTATE_CD = 3;
    private static final int MSG_STOP_ROTATE_CD = 4;
    private static final int MSG_SET_SONG_COVER = 5;
    private static final int MSG_SET_FAVOR = 6;
    private static final int MSG_SET_REPEAT_MODE = 7;
    private static final int MSG_SET_MUSIC_INFO = 8;

    private ImageView cdCoverView;
    private ImageButton favorButton;
    private ImageButton repeatButton;
    private StrokeTextView titleText;
    private TextView singerText;

    private ImageView cdView;
    private ImageView laserView;

    /**
     * Endless 16 s turns from 0 to 360 degrees, created on the first start and reused afterwards.
     */
    private ObjectAnimator coverRotateAnim;
    private ObjectAnimator cdRotateAnim;
    private Animation laserDeployAnim;
    private Animation laserUndeployAnim;

    /**
     * Short coasts played after each stop, so the spin winds down instead of halting.
     */
    private ObjectAnimator coverResumeAnim;
    private ObjectAnimator cdResumeAnim;

    private AnimationDrawable laserAnimation;

    /**
     * Latest cover request; background loads compare against it so that stale results are dropped.
     */
    private MusicInfo coverMusicInfo;

    /**
     * Angles last reported by the rotate animators, used as the start of the coast.
     */
    private float coverAngle;
    private float cdAngle;
    /**
     * Milliseconds into the 16 s loop to seek to on the next start; 16000 ms is 360 degrees, so
     * 4000 ms puts the cover at 90 degrees.
     */
    private long coverPlayTime;
    private long cdPlayTime;
    /**
     * Elapsed milliseconds of the current coast, half of which is added to the play time when the
     * coast ends or is cancelled.
     */
    private long coverResumeTime;
    private long cdResumeTime;

    private MessageHandler handler = new MessageHandler(this);

    /**
     * Starts true, so the first deploy request only starts the frame animation and does not play
     * the swing.
     */
    private boolean laserDeployed = true;
    /**
     * When true, finished coasts add nothing to the play time, so the next start uses the angle
     * saved at the stop.
     */
    private boolean suspended = false;

    public static CdPlayerFragment newInstance() {
        CdPlayerFragment fragment = new CdPlayerFragment();
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.circle_cd_player, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        favorButton = (ImageButton) view.findViewById(R.id.favor);
        repeatButton = (ImageButton) view.findViewById(R.id.repeat);

        titleText = (StrokeTextView) view.findViewById(R.id.music_title);
        singerText = (TextView) view.findViewById(R.id.music_singer);

        cdCoverView = (ImageView) view.findViewById(R.id.cd_cover);
        cdView = (ImageView) view.findViewById(R.id.cd);
        laserView = (ImageView) view.findViewById(R.id.laser);

        // The laser ImageView must carry an animation-list drawable, or this cast fails;
        // startLaserAnimation and stopLaserAnimation drive it.
        laserAnimation = (AnimationDrawable) laserView.getDrawable();

        favorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Assumes the host activity is a PlayMusicActivity.
                PlayMusicActivity activity = (PlayMusicActivity) getActivity();
                activity.onCoverCollectClick();
            }
        });
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    PlayMusicActivity activity = (PlayMusicActivity) getActivity();
                    activity.showRecordingDialog();
                }
            }
        });
    }

    // 0: list repeat, 1: shuffle, otherwise: single repeat
    private void updateRepeatIcon(int repeatMode) {
        // getResources needs an attached fragment, so a call while detached just returns.
        if (getActivity() == null) {
            return;
        }
        if (repeatMode == 0) {
            repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_around));
        } else if (repeatMode == 1) {
            repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_random));
        } else {
            repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_single));
        }
    }

    private void updateMusicInfo(MusicInfo musicInfo) {
        String title = "";
        String singer = "";
        // Fields of Music take precedence over the MusicInfo name and singer. A null info or null
        // fields leave empty strings, which clears the labels.
        if (musicInfo != null) {
            Music music = musicInfo.getMusic();
            if (music != null) {
                if (music.mArtist != null) {
                    singer = music.mArtist;
                }
                if (music.mTitle != null) {
                    title = music.mTitle;
                }
            } else {
                if (musicInfo.getMusicName() != null) {
                    title = musicInfo.getMusicName();
                }
                if (musicInfo.getMusicSinger() != null) {
                    singer = musicInfo.getMusicSinger();
                }
            }
        }
        if (titleText != null) {
            titleText.setText(title);
        }
        if (singerText != null) {
            singerText.setText(singer);
        }
    }

    private void updateFavorIcon(boolean isFavor) {
        if (getActivity() == null) {
            return;
        }
        if (isFavor) {
            favorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_favor_hover));
        } else {
            favorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_favor));
        }
    }

    private void loadSongCover(final MusicInfo musicInfo) {
        DebugLog.debug("cover","loadSongCover uri = " + (musicInfo != null ? musicInfo.getPicUrl() : null));
        // The default cover is shown at once, so the previous track's art is not left up while the
        // new one loads.
        cdCoverView.setImageDrawable(getResources().getDrawable(R.drawable.default_cover));
        // Recorded before the task starts, so the identity check in showCover can detect newer
        // requests.
        coverMusicInfo = musicInfo;
        if (musicInfo != null) {
            new AsyncTask() {
                protected Bitmap loadCover(Object... params) {
                    // Embedded artwork is read from the saved file on a background thread.
                    return AudioArtworkLoader.loadArtwork(musicInfo.getSavePath());
                }

                protected void showCover(Bitmap bm) {
                    // Reference comparison: if setSongCover has run again since, even with null,
                    // this result belongs to an older request and is discarded.
                    if (musicInfo != coverMusicInfo) {
                        return;
                    }
                    if (bm != null) {
                        cdCoverView.setImageBitmap(bm);
                    } else {
                        // Without embedded art, falls back to picUrl, then to the Music big
                        // picture; if neither gives a non-empty URL, the default cover stays.
                        String picUrl = "";
                        if (musicInfo.getPicUrl() != null) {
                            picUrl = musicInfo.getPicUrl();
                        } else if (musicInfo.getMusic() != null) {
                            picUrl = musicInfo.getMusic().mPicBig;
                        }

                        if(picUrl!=null&&!picUrl.isEmpty()){
                            SmartHeadsetAppliaction.getInstance().getImageLoader().displayImage(picUrl, cdCoverView);
                        }
                    }
                }

                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Object doInBackground(Object[] params) {
                    return loadCover(params);
                }

                @Override
                protected void onPostExecute(Object bm) {
                    showCover((Bitmap) bm);
                }
            }.executeOnExecutor(Executors.newCachedThreadPool());
        }
    }

    private void deployLaser() {
        DebugLog.debug("player", "CDPlayerFragment deployLaser  isDeployLaser = " + laserDeployed);
        if (getActivity() == null) {
            return;
        }
        // Loaded once and reused; the listener below is replaced on every call.
        if (laserDeployAnim == null) {
            laserDeployAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_laser_anti_clockwise);
        }
        laserDeployAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                startLaserAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        if (laserView != null) {
            // If already deployed, only the frame animation is restarted. Otherwise the flag is
            // set before the swing, so a repeated deploy during the swing does not replay it; the
            // frames start when the swing ends.
            if (laserDeployed) {
                startLaserAnimation();
            } else {
                laserDeployed = true;
                laserView.startAnimation(laserDeployAnim);
            }
        }
    }

    private void unDeployLaser() {
        DebugLog.debug("player", "CDPlayerFragment unDeployLaser isDeployLaser = " + laserDeployed);
        if (getActivity() == null) {
            return;
        }
        if (laserUndeployAnim == null) {
            laserUndeployAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_laser_clockwise);
        }
        laserUndeployAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                stopLaserAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        if (laserView != null) {
            // Mirrors deployLaser: if already undeployed, frames just stop; otherwise the swing
            // plays and the frames stop when it ends.
            if (!laserDeployed) {
                stopLaserAnimation();
            } else {
                laserDeployed = false;
                laserView.startAnimation(laserUndeployAnim);
            }
        }
    }

    private void startRotateCover() {
        DebugLog.debug("player", "CDPlayerFragment startRotateCover");
        // Any running coast is cancelled first. Its cancel listener adds half its elapsed time to
        // the play time, unless suspended, before that play time is used for the seek below.
        if (cdResumeAnim != null) {
            cdResumeAnim.cancel();
        }
        if (coverResumeAnim != null) {
            coverResumeAnim.cancel();
        }

        // Created only on the first call, so the listeners stay attached for the animator's
        // lifetime.
        if (coverRotateAnim == null) {
            coverRotateAnim = ObjectAnimator.ofFloat(cdCoverView, "rotation", 0f, 360f);
            coverRotateAnim.setDuration(16 * 1000);
            coverRotateAnim.setInterpolator(new LinearInterpolator());
            coverRotateAnim.setRepeatCount(ValueAnimator.INFINITE);
            coverRotateAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    coverAngle = (float) animation.getAnimatedValue();
                }
            });
            coverRotateAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // A stop cancels the loop, and this starts a coast of 1/32 turn (11.25
                    // degrees) from the last angle, over 1000 ms with deceleration.
                    float oldAngle = coverAngle;
                    float newAngle = coverAngle + 360 / 32f;
                    coverResumeAnim = ObjectAnimator.ofFloat(cdCoverView, "rotation", oldAngle, newAngle);
                    coverResumeAnim.setDuration(1000);
                    coverResumeAnim.setInterpolator(new DecelerateInterpolator());
                    coverResumeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            coverResumeTime = animation.getCurrentPlayTime();
                        }
                    });
                    coverResumeAnim.addListener(new Animator.AnimatorListener() {
                        private boolean cancelled;

                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if(!suspended && !cancelled){
                                // 11.25 degrees of the linear 16000 ms loop is 500 ms, so a full
                                // 1000 ms coast adds 1000 * 0.5 = 500 ms. For example, a stop at
                                // 4000 ms (90 degrees) coasts to 101.25 degrees, and the play time
                                // becomes 4500 ms, which is 101.25 degrees.
                                coverPlayTime += coverResumeTime * 0.5;
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            // Marks the coast as cancelled so that onAnimationEnd, which also
                            // fires after a cancel, does not add the time twice. A coast cut off
                            // at 400 ms adds 200 ms.
                            cancelled = true;
                            if(!suspended) {
                                coverPlayTime += coverResumeTime * 0.5;
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    coverResumeAnim.start();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }

        // The disc animator copies the cover animator's timing, so both turn in step.
        if (cdRotateAnim == null) {
            cdRotateAnim = ObjectAnimator.ofFloat(cdView, "rotation", 0f, 360f);
            cdRotateAnim.setDuration(16 * 1000);
            cdRotateAnim.setInterpolator(new LinearInterpolator());
            cdRotateAnim.setRepeatCount(ValueAnimator.INFINITE);
            cdRotateAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    cdAngle = (float) animation.getAnimatedValue();
                }
            });
            cdRotateAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    float oldAngle = cdAngle;
                    float newAngle = cdAngle + 360 / 32f;
                    cdResumeAnim = ObjectAnimator.ofFloat(cdView, "rotation", oldAngle, newAngle);
                    cdResumeAnim.setDuration(1000);
                    cdResumeAnim.setInterpolator(new DecelerateInterpolator());
                    cdResumeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            cdResumeTime = animation.getCurrentPlayTime();
                        }
                    });
                    cdResumeAnim.addListener(new Animator.AnimatorListener() {
                        private boolean cancelled;

                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if(!suspended && !cancelled) {
                                cdPlayTime += cdResumeTime * 0.5;
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            cancelled = true;
                            if(!suspended) {
                                cdPlayTime += cdResumeTime * 0.5;
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    cdResumeAnim.start();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }

        // Started first and then seeked to the saved play time, so the running loop picks up from
        // the stored progress.
        if (coverRotateAnim != null) {
            coverRotateAnim.start();
            coverRotateAnim.setCurrentPlayTime(coverPlayTime);
        }
        if (cdRotateAnim != null) {
            cdRotateAnim.start();
            cdRotateAnim.setCurrentPlayTime(cdPlayTime);
        }
    }

    private void stopRotateCover() {
        DebugLog.debug("player", "CDPlayerFragment stopRotateCover");
        if (coverRotateAnim != null) {
            // Progress is saved only while the loop runs, so a stop that arrives when already
            // stopped keeps the earlier value. The cancel then triggers the coast listener.
            if(coverRotateAnim.isRunning()){
                coverPlayTime = coverRotateAnim.getCurrentPlayTime();
            }
            coverRotateAnim.cancel();

            // cdRotateAnim is created in the same startRotateCover call as coverRotateAnim, so it
            // is non-null here.
            if(cdRotateAnim.isRunning()){
                cdPlayTime = cdRotateAnim.getCurrentPlayTime();
            }
            cdRotateAnim.cancel();
        }
    }

    public void setRepeatMode(int mode) {
        // Any pending message of the same kind is dropped before posting, so only the most recent
        // value is applied; this may be called before the view exists.
        handler.removeMessages(MSG_SET_REPEAT_MODE);
        Message message = new Message();
        message.what = MSG_SET_REPEAT_MODE;
        message.obj = mode;
        handler.sendMessage(message);
    }

    public void setMusicInfo(MusicInfo musicInfo) {
        handler.removeMessages(MSG_SET_MUSIC_INFO);
        Message message = new Message();
        message.what = MSG_SET_MUSIC_INFO;
        message.obj = musicInfo;
        handler.sendMessage(message);
    }

    public void setSongCover(MusicInfo music) {
        handler.removeMessages(MSG_SET_SONG_COVER);
        Message message = new Message();
        message.what = MSG_SET_SONG_COVER;
        message.obj = music;
        handler.sendMessage(message);
    }

    public void setFavor(boolean favor) {
        handler.removeMessages(MSG_SET_FAVOR);
        Message message = new Message();
        message.what = MSG_SET_FAVOR;
        message.obj = favor;
        handler.sendMessage(message);
    }

    /**
     * Checks isRunning, so a running frame animation is not restarted.
     */
    public void startLaserAnimation() {
        if (laserAnimation != null && !laserAnimation.isRunning()) {
            laserAnimation.start();
        }
    }

    public void stopLaserAnimation() {
        if (laserAnimation != null && laserAnimation.isRunning()) {
            laserAnimation.stop();
        }
    }

    public void scheduleUnDeployLaser() {
        // Both deploy and undeploy are removed, so within the 200 ms window only the last request
        // runs.
        handler.removeMessages(MSG_UNDEPLOY_LASER);
        handler.removeMessages(MSG_DEPLOY_LASER);
        handler.sendEmptyMessageDelayed(MSG_UNDEPLOY_LASER, 200);
    }

    public void scheduleDeployLaser() {
        handler.removeMessages(MSG_DEPLOY_LASER);
        handler.removeMessages(MSG_UNDEPLOY_LASER);
        handler.sendEmptyMessageDelayed(MSG_DEPLOY_LASER, 200);
    }


    public void scheduleStartRotate() {
        // Same collapsing as the laser requests: a start made within 200 ms of a stop request
        // replaces it.
        handler.removeMessages(MSG_START_ROTATE_CD);
        handler.removeMessages(MSG_STOP_ROTATE_CD);
        handler.sendEmptyMessageDelayed(MSG_START_ROTATE_CD, 200);
    }

    public void scheduleStopRotate() {
        // Stop uses a 100 ms delay, against 200 ms for start.
        handler.removeMessages(MSG_START_ROTATE_CD);
        handler.removeMessages(MSG_STOP_ROTATE_CD);
        handler.sendEmptyMessageDelayed(MSG_STOP_ROTATE_CD, 100);
    }

    /**
     * Read by the coast listeners when they decide whether to add coast time to the play time.
     */
    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records analytics page end under the class name, paired with the page start in onResume.
        MobclickAgent.onPageEnd(getClass().getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
    }
}
