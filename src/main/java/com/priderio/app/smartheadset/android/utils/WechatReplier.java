package com.priderio.app.smartheadset.android.utils;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SynthesizerListener;
import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.entities.GetSendMsgTokenRsp;
import com.priderio.app.smartheadset.android.entities.GetTokenRsp;
import com.priderio.app.smartheadset.android.entities.UploadMediaRsp;
import com.priderio.app.smartheadset.android.entities.WXBaseResp;
import com.priderio.app.smartheadset.android.entities.WechatContact;
import com.priderio.app.smartheadset.android.voice.SpeechManager;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.wxapi.WechatApiClient;
import com.tencent.mm.sdk.ext.MMOpenApiCaller;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

/**
 * Reads queued WeChat messages aloud one contact at a time and uploads recorded voice replies.
 * Send retries go through message 18 on its own handler. Playback steps are posted to the service
 * handler as 13, 25 and 26.
 */
public class WechatReplier {
	
	private boolean mIsVoiceMsg;
	private String mReplierUserId;
	private boolean mPlayEnabled = true;
	private String[] mMsgIds;
	private String mMsgContent;
	private String mMsgPrefix;
	private boolean mPlaybackDone;
	private List<WechatContact> mContacts;
	private SmartHeadsetAppliaction mApplication;
	private IWXAPI mWXApi;
	private boolean mIsSending = false;
	private ReplyHandler mHandler = new ReplyHandler(this);
	private AudioTrack mAudioTrack;
	private String mAccessToken;
	private String mRecordingFileName;
	private boolean mResendEnabled;
	private LocalBroadcastManager mBroadcastManager;
	private SoundEffectPlayer mAudioPlayer;
	private Context mContext;
	private Handler mHandlerOfService;
	private AsyncTask<String, String, String> mDecodeVoice2PcmFileTask;
	private String mNeedToReSendVoiceFileMediaId;
	private int mSendFailedAlreadyRetry = 0;
	private String mTtsText;
	private int mCurrentContactIndex = 0;
	private boolean mSessionActive;
	private boolean mIsFirstMessageOfContact = true;

	public WechatReplier(Context c, Handler handler) {
		mHandlerOfService = handler;
		mContext = c;
		mAudioPlayer = new SoundEffectPlayer(c, handler);
		mWXApi = WXAPIFactory.createWXAPI(c, "YOUR_WECHAT_APP_ID", true);
		DebugLog.debug("robin", "service resgistered=" + mWXApi.registerApp("YOUR_WECHAT_APP_ID"));
		// A cached media token is reused. Without one, a token is fetched but no send is started.
		mAccessToken = AppUtils.getMediaAccessToken(c);
		if (mAccessToken == null) {
			retrieveAccessToken(false);
		}
		mApplication = SmartHeadsetAppliaction.getInstance();
		mBroadcastManager = LocalBroadcastManager.getInstance(c);
	}
	
	private void sendRequest(RequestCallback callback){
		if (AppUtils.fileExists(mRecordingFileName)) {
			if (mAccessToken != null && !mAccessToken.isEmpty()) {
				WechatApiClient.getInstance().uploadVoiceFile(mAccessToken, mRecordingFileName, mResendEnabled, callback);
			} else {
				// A successful or failed fetch posts 18 with no media id, which retries the whole
				// upload.
				retrieveAccessToken(true);
			}
		} else {
			// A value of 6 is past the retry limit of 5, so the posted 18 goes straight to the
			// give-up branch. That branch broadcasts the failure and resets the counter.
			mSendFailedAlreadyRetry = 6; // Give up retrying
			mHandler.removeMessages(18);
			mHandler.sendEmptyMessage(18);
		}
	}

	private void sendVoiceFile(final String mediaId) {
		// Cleared first, so a resend is scheduled only when a failure path below stores the id
		// again.
		mNeedToReSendVoiceFileMediaId = "";
		DebugLog.debug("robin_service", "mReplierUserId = " + mReplierUserId);
		String accessToken = AppUtils.getMessageAccessToken(mContext);
		WechatApiClient.getInstance().sendVoiceMessage(accessToken, mReplierUserId, mediaId, new RequestCallback(){

			@Override
			public void onFailure() {
				mNeedToReSendVoiceFileMediaId = mediaId;
				resendVoiceFileDelayed(1000L);
			}

			@Override
			public void onSuccess(String response) {
				WXBaseResp rsp = JSON.parseObject(response, WXBaseResp.class);
				DebugLog.debug("robin_service", String.valueOf(rsp));
				// An unparseable response becomes -1 and takes the generic resend path.
				long errorCode = rsp != null ? rsp.getErrcode() : -1L;
				if (rsp == null || errorCode != 0) {
					if (errorCode == 42001L || errorCode == 40001L) {
						mNeedToReSendVoiceFileMediaId = mediaId;
						// Resending waits for the new send token. refreshSendToken calls
						// resendVoiceFileDelayed, which reads the id stored above.
						refreshSendToken();
						return;
					} else if (errorCode == 42002) {
						mNeedToReSendVoiceFileMediaId = mediaId;
						// No resend is scheduled here. The id stays stored until a later send
						// clears it.
						notifyCertificationNeeded();
					} else {
						mNeedToReSendVoiceFileMediaId = mediaId;
						resendVoiceFileDelayed(1000L);
					}
					return;
				}
				DebugLog.debug("robin_service", "Voice sent!");
				deleteRecordingFile();
				incrementReplyCount();
				broadcastSendResult();
				// Resets the retry budget so the next reply gets all 5 attempts.
				mSendFailedAlreadyRetry = 0;			
			}
		});
	}

	private void nextContact() {
		mHandlerOfService.removeMessages(26);
		// The index may be raised to mContacts.size(). processNextMessage treats that as the end
		// of the list and resets it to 0.
		if (mCurrentContactIndex < mContacts.size()) {
			mCurrentContactIndex++;
			mIsFirstMessageOfContact = true;
			boolean hasUnReadMsgs = false;
			// Every contact is scanned, not just those after the index. If any unread message
			// remains, the user is prompted instead of ending with 26.
			for (int j = 0; j < mContacts.size(); j++) {
				if (mContacts.get(j).getMsgs() != null && mContacts.get(j).getMsgs().size() > 0) {
					hasUnReadMsgs = true;
				}
			}
			if (hasUnReadMsgs) {
				SpeechManager.getInstance(mContext).speak(mContext.getString(R.string.click_to_continu), null);
			} else {
				mHandlerOfService.sendEmptyMessage(26);
			}
		} else {
			mCurrentContactIndex = 0;
			mIsFirstMessageOfContact = true;
			mHandlerOfService.sendEmptyMessage(26);
		}
	}

	private void incrementReplyCount() {
		// Only the first contact with a matching open id is counted.
		for (WechatContact contact : mContacts) {
			if (contact.getOpenId().equals(mReplierUserId)) {
				contact.setReply_counts(contact.getReply_counts() + 1);
				return;
			}
		}
	}

	private void refreshSendToken() {
		String openId = AppUtils.getOpenId(mContext);
		// Without an open id no send token can be fetched, so authorization is requested instead.
		if (openId == null || openId.isEmpty()){
			notifyCertificationNeeded();
			return;
		}
		WechatApiClient.getInstance().fetchSendToken(openId, new RequestCallback(){

			@Override
			public void onFailure() {
				// Retries with the existing send token. Each retry counts toward the limit of 5 in
				// ReplyHandler.
				resendVoiceFileDelayed(1000L);
			}

			@Override
			public void onSuccess(String response) {
				GetSendMsgTokenRsp rsp = JSON.parseObject(response, GetSendMsgTokenRsp.class);
				if (rsp == null || rsp.getCode() != 0) {
					notifyCertificationNeeded();
					return;
				}
				DebugLog.debug("robin_service", "Save accessToken");
				AppUtils.saveMessageAccessToken(mContext, rsp.getToken());
				resendVoiceFileDelayed(1000L);
			}
			
		});
	}

	private void notifyCertificationNeeded() {
		SpeechManager.getInstance(mContext).speak(mContext.getString(R.string.wechat_need_to_be_certified), null);
		requestWechatAuth();
	}

	private void pausePlayback() {
		if (mAudioTrack != null) {
			mAudioTrack.pause();
			mAudioTrack.flush();
			// Marks playback done so a decode task that finishes later does not schedule the next
			// reply.
			mPlaybackDone = true;
		}
	}

	private void broadcastSendResult() {
		Intent intentBroadCast = new Intent("com.priderio.app.smartheadset.android.wx.send.message");
		intentBroadCast.putExtra("is_success", true);
		mBroadcastManager.sendBroadcast(intentBroadCast);
		mAudioPlayer.reset();
		// The next message (13) is queued only while the session still has messages to read.
		if (mIsSending) {
			mHandlerOfService.removeMessages(13);
			mHandlerOfService.sendEmptyMessageDelayed(13, 2000L);
		}
	}

	public void resetContactIndex() {
		if (mContacts == null || mContacts.size() <= 0) {
			return;
		}
		// Falls back to the last contact when none has unread messages.
		mCurrentContactIndex = mContacts.size() - 1;
		for (int i = 0; i < mContacts.size(); i++) {
			if (mContacts.get(i).getMsgs() != null && mContacts.get(i).getMsgs().size() > 0) {
				mCurrentContactIndex = i;
				return;
			}
		}
	}

	public void resendVoiceFileDelayed(long delay) {
		DebugLog.debug("robin_service", "needToReSendVoiceFile mNeedToReSendVoiceFileMediaId = " + mNeedToReSendVoiceFileMediaId);
		if (mNeedToReSendVoiceFileMediaId != null && !mNeedToReSendVoiceFileMediaId.isEmpty()) {
			// Only one resend is ever queued. Carrying the media id in obj resends the uploaded
			// file instead of uploading again.
			mHandler.removeMessages(18);
			Message message = new Message();
			message.what = 18;
			message.obj = mNeedToReSendVoiceFileMediaId;
			mHandler.sendMessageDelayed(message, delay);
		}
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener completionListener) {
		mAudioPlayer.setOnCompletionListener(completionListener);
	}

	public void decodeAndPlayVoice(final String filePath) {
		mDecodeVoice2PcmFileTask = new AsyncTask<String, String, String>() {

			@Override
			protected String doInBackground(String... params) {
				return decodeVoiceFiles(params);
			}

			@Override
			protected void onPostExecute(String result) {
				onDecodeComplete(result);
			}

			@Override
			protected void onPreExecute() {
				// onDecodeComplete schedules the next reply only if no periodic notification or
				// pausePlayback has set this first.
				mPlaybackDone = false;
				super.onPreExecute();
			}

			protected void onDecodeComplete(String result) {
				if (!mPlaybackDone) {
					scheduleNextReply(2000);
				}
			}

			protected String decodeVoiceFiles(final String... params) {
				DebugLog.debug("robin_service", "voice path = " + params[0]);
				MMOpenApiCaller.MMResult ret = MMOpenApiCaller.decodeVoice(mContext, "YOUR_WECHAT_APP_ID", new String[] { params[0] });
				DebugLog.debug("robin_service", "ret.retCode=" + ret.retCode);
				// Only retCode 1 is treated as success. Any other code plays nothing, and the 2 s
				// fallback in onDecodeComplete still moves on.
				if (ret.retCode == 1) {
					LinkedList<MMOpenApiCaller.VoiceData> voiceDatas = (LinkedList<MMOpenApiCaller.VoiceData>) ret.data;
					if (voiceDatas != null && voiceDatas.size() > 0) {
						for (MMOpenApiCaller.VoiceData item : voiceDatas) {
							// stopReplying cancels the task, so no later item starts playing.
							if (isCancelled()) {
								break;
							}
							DebugLog.debug("robin_service", "voic pcm path=" + item.filePath);
							int fileLength = AppUtils.getFileSize(item.filePath);
							// An empty or unreadable PCM file stops the loop, so later items are
							// not played.
							if (fileLength <= 0) {
								DebugLog.error("robin_service", "sven fileLength " + fileLength);
								break;
							}

							int audioOutputBufferLength = AudioTrack.getMinBufferSize(item.sampleRateInHz,
									item.channelConfig, item.audioFormat);
							try {
								// Each item gets its own track; the previous one is released first.
								if (mAudioTrack != null) {
									mAudioTrack.release();
								}
								mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, item.sampleRateInHz,
										item.channelConfig, item.audioFormat, audioOutputBufferLength,
										AudioTrack.MODE_STREAM);
								DebugLog.debug("robin_service", "fileLength = " + fileLength);
								mAudioTrack
										.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {

											@Override
											public void onPeriodicNotification(AudioTrack track) {
												DebugLog.debug("robin_service", "onPeriodicNotification  getPlaybackHeadPosition = " + mAudioTrack.getPlaybackHeadPosition());
												mPlaybackDone = true;
												// scheduleNextReply replaces any pending 13. The
												// reply therefore fires 1 s after the last
												// notification. At 8000 Hz, a period of 800 frames
												// gives one notification every 0.1 s.
												scheduleNextReply(1000);			
											}

											@Override
											public void onMarkerReached(AudioTrack track) {
											}
										});
								mAudioTrack.setPositionNotificationPeriod(800);
								mAudioTrack.play();
								byte[] tempData = AppUtils.readFileBytes(item.filePath, 0, fileLength);
								DebugLog.debug("robin_service", "tempData = " + tempData.length);
								mAudioTrack.write(tempData, 0, fileLength);
							} catch (Exception e) {
								e.printStackTrace();
								// An AudioTrack or read failure also skips the remaining items.
								break;
							}
						}
					} else {
						DebugLog.debug("robin_service", "no voice files");
					}
				}
				DebugLog.debug("robin_service", "return");
				return null;
			}
		};
		mDecodeVoice2PcmFileTask.execute(filePath);
	}

	public void setContacts(List<WechatContact> contacts) {
		mContacts = contacts;
	}

	public void retrieveAccessToken(final boolean shouldSendMessage) {
		DebugLog.debug("robin_service", "retrieveMediaAccessToken");
		WechatApiClient.getInstance().fetchMediaAccessToken(new RequestCallback() {

			@Override
			public void onSuccess(String response) {
				if (response != null) {
					GetTokenRsp rsp = JSON.parseObject(response, GetTokenRsp.class);
					if (rsp != null && rsp.getCode() == 0) {
						DebugLog.debug("robin_service", rsp.toString());
						// The token is kept only when code is 0. A failed fetch still retries the
						// send, which counts toward the retry limit.
						mAccessToken = rsp.getAccess_token();
						AppUtils.saveMediaAccessToken(mContext, mAccessToken);
					}
				}
				if (shouldSendMessage) {
					mHandler.removeMessages(18);
					mHandler.sendEmptyMessageDelayed(18, 1000L);					
				}
			}

			@Override
			public void onFailure() {
				if (shouldSendMessage) {
					mHandler.removeMessages(18);
					mHandler.sendEmptyMessageDelayed(18, 1000L);					
				}
			}
			
		});
	}

	public void processNextMessage() {
		if (mSessionActive) {
			stopReplying();
		}
		mHandlerOfService.removeMessages(26);
		mContacts = mApplication.getWechatContacts();
		// An index past the end resets to the first contact. 26 is posted only when no contact has
		// unread messages left.
		if (mContacts == null || mContacts.size() == 0 || mCurrentContactIndex >= mContacts.size()) {
			DebugLog.debug("robin_service", "No msg available");
			boolean hasUnReadMsgs = false;
			if (mContacts != null && mContacts.size() > 0) {
				for (int i = 0; i < mContacts.size(); i++) {
					if (mContacts.get(i).getMsgs() != null && mContacts.get(i).getMsgs().size() > 0) {
						hasUnReadMsgs = true;
						break;
					}
				}
				if (!hasUnReadMsgs) {
					mHandlerOfService.sendEmptyMessage(26);
				}	
			} else {
				mHandlerOfService.sendEmptyMessage(26);
			}
			mCurrentContactIndex = 0;
			mIsFirstMessageOfContact = true;
			setSending(false);
			return;
		}
		WechatContact contact = mContacts.get(mCurrentContactIndex);
		if (contact == null || contact.getMsgs() == null || contact.getMsgs().size() <= 0) {
			nextContact();
			return;
		}
		setSending(true);
		List<MMOpenApiCaller.MsgItem> unreadMsgs = contact.getMsgs();
		mSessionActive = true;
		setPlayEnabled(true);
		final MMOpenApiCaller.MsgItem msgItem = unreadMsgs.get(0);
		String from = msgItem.fromUserNickName;
		mMsgContent = msgItem.content;
		if (mIsFirstMessageOfContact) {
			// The sender's name is spoken only before that contact's first message.
			mMsgPrefix = "," + from + "," + mContext.getString(R.string.say) + ",";
			mIsFirstMessageOfContact = false;
		} else {
			mMsgPrefix = "";
		}
		String msg = mMsgPrefix + mMsgContent;
		DebugLog.debug("robin_service", "fromUserId=" + msgItem.fromUserId);
		if (msgItem.fromUserId != null) {
			mReplierUserId = msgItem.fromUserId;
			setReplierUserId(mReplierUserId);
		}
		DebugLog.debug("robin_service", "msg=" + msg);
		int msgType = msgItem.contentType;
		mMsgIds = new String[] { msgItem.msgId };
		mTtsText = null;
		// Type 1 is spoken whole. Type 2 speaks only the prefix and then plays the voice. Type 3
		// also opens the chat screen. Any other type leaves mTtsText null and is skipped after 500
		// ms.
		switch (msgType) {
		case 1:
			mTtsText = msg;
			mIsVoiceMsg = false;
			break;
		case 2:
			// The prefix can be "", which is still non-null, so 25 is posted and the voice plays
			// after the empty speech.
			mTtsText = mMsgPrefix;
			mIsVoiceMsg = true;
			break;
		case 3:
			mTtsText = from + "," + msgItem.content;
			mIsVoiceMsg = false;
			MMOpenApiCaller.jumpToChattingUI(mContext, "YOUR_WECHAT_APP_ID", msgItem.fromUserId);
			break;
		}
		DebugLog.debug("robin_service", "set Readed = " + MMOpenApiCaller
				.msgSetReaded(mContext, "YOUR_WECHAT_APP_ID", mMsgIds));
		// Marked read and removed before speaking, so a message is never read twice.
		unreadMsgs.remove(msgItem);
		DebugLog.debug("robin_service", "unreadMsgs.size() = " + unreadMsgs.size());
		if (unreadMsgs.size() <= 0) {
			mHandlerOfService.removeMessages(13);
			setSending(false);
		}
		if (mTtsText != null) {
			mHandlerOfService.removeMessages(25);
			mHandlerOfService.sendEmptyMessage(25);
		} else {
			DebugLog.debug("robin_service", "Other msg type");
			scheduleNextReply(500L);
		}
	}

	public void scheduleNextReply(long delay) {
		// Does nothing after stopReplying, so late completion callbacks cannot restart reading.
		if (mPlayEnabled) {
			mHandlerOfService.removeMessages(13);
			if (delay > 0) {
				mHandlerOfService.sendEmptyMessageDelayed(13, delay);
			} else {
				mHandlerOfService.sendEmptyMessage(13);
			}
		}
	}

	public void setReplierUserId(String userId) {
		this.mReplierUserId = userId;
	}

	public void setResendEnabled(boolean mResendEnabled) {
		this.mResendEnabled = mResendEnabled;
	}

	public void sendVoice() {
		DebugLog.debug("robin_service", "sendVoice");
		sendRequest(new RequestCallback(){

			@Override
			public void onSuccess(String response) {
				UploadMediaRsp rsp = JSON.parseObject(response, UploadMediaRsp.class);
				if (rsp != null) {
					DebugLog.debug("robin_service", "HttpResponseHandler " + rsp.toString());
					String mediaId = rsp.getMedia_id();
					if (mediaId != null) {// Send mediaId!
						mSendFailedAlreadyRetry = 0;
						sendVoiceFile(mediaId);
					} else if (rsp.getErrcode() == 42001L) {// Token expired
						// mediaId is null here, so the retry after the token fetch re-uploads the
						// recording.
						mNeedToReSendVoiceFileMediaId = mediaId;
						retrieveAccessToken(true);
					} else {
						mSendFailedAlreadyRetry = 6; // Give up retrying
						mHandler.removeMessages(18);
						mHandler.sendEmptyMessage(18);
						notifyCertificationNeeded();
					}
				} else {
					mHandler.removeMessages(18);
					mHandler.sendEmptyMessageDelayed(18, 1000L);
				}				
			}

			@Override
			public void onFailure() {
				mHandler.removeMessages(18);
				mHandler.sendEmptyMessageDelayed(18, 1000L);				
			}
		});
	}

	public void setRecordingFileName(String recordingFileName) {
		this.mRecordingFileName = recordingFileName;
	}

	public void setPlayEnabled(boolean playEnabled) {
		this.mPlayEnabled = playEnabled;
	}

	private static class ReplyHandler extends Handler {
		/**
		 * A weak reference, so queued retries do not keep the replier alive.
		 */
		private WeakReference<WechatReplier> mWeakReferenceContext;
		
		public ReplyHandler(WechatReplier rd) {
			mWeakReferenceContext = new WeakReference<WechatReplier>(rd);
		}

		@Override
		public void handleMessage(Message msg) {
			WechatReplier replier = mWeakReferenceContext.get();
			if (replier == null) {
				return;
			}
			switch (msg.what) {
			case 18:
				DebugLog.debug("robin_service", "MSG_WHAT_SEND_VOICE_FAILED mSendFailedAlreadyRetry = " + replier.mSendFailedAlreadyRetry);
				// Allows 5 retries after the first attempt. Then the failure is broadcast, an
				// error tone plays and the counter resets.
				if (replier.mSendFailedAlreadyRetry < 5) {
					replier.mSendFailedAlreadyRetry++;
					if (msg.obj != null) {// msg.obj is the mediaId
						DebugLog.debug("robin_service", "MSG_WHAT_SEND_VOICE_FAILED sendVoiceFile Retry");
						replier.sendVoiceFile((String) msg.obj);
					} else {
						DebugLog.debug("robin_service", "MSG_WHAT_SEND_VOICE_FAILED sendVoice Retry");
						replier.sendVoice();
					}
				} else {
					if (replier.mIsSending) {
						replier.mHandlerOfService.removeMessages(13);
						replier.mHandlerOfService.sendEmptyMessageDelayed(13, 2000L);
					}
					replier.mSendFailedAlreadyRetry = 0;
					Intent intentBroadCast = new Intent("com.priderio.app.smartheadset.android.wx.send.message");
					intentBroadCast.putExtra("is_success", false);
					replier.mBroadcastManager.sendBroadcast(intentBroadCast);
					replier.mAudioPlayer.playSendFailed();
				}
				break;
			}
		}
	}

	public void deleteRecordingFile() {
		try {
			DebugLog.debug("robin_service", "deleteRecordingFile mRecordingFileName = " + mRecordingFileName);
			File recodingFile = new File(mRecordingFileName);
			if (recodingFile.exists()) {
				recodingFile.delete();
			}
			// Also removes the sibling .amr file, e.g. "a.pcm" becomes "a.amr". Failures are
			// ignored.
			File amrfile = new File(mRecordingFileName.replace(".pcm", ".amr"));
			if (amrfile.exists()) {
				amrfile.delete();
			}
		} catch (Exception e) {

		}

	}

	public void setSending(boolean isSending) {
		this.mIsSending = isSending;
	}

	public void stopReplying() {
		SpeechManager.getInstance(mContext).stopSpeaking();
		mAudioPlayer.stop();
		if (mDecodeVoice2PcmFileTask != null) {
			mDecodeVoice2PcmFileTask.cancel(false);
		}
		pausePlayback();
		mSessionActive = false;
		setPlayEnabled(false);
	}

	public void requestWechatAuth() {
		// No request is sent unless DeviceConstants.sessionIndex is 1.
		if (DeviceConstants.sessionIndex != 1) {
			return;
		}
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo,snsapi_friend,snsapi_message";
		req.state = "none";
		mWXApi.sendReq(req);
	}

	public void speakMessage() {
		SpeechManager.getInstance(mContext).speak(mTtsText, new SynthesizerListener(){

			@Override
			public void onBufferProgress(int progress, int beginPos, int endPos,
					String info) {
				
			}

			@Override
			public void onCompleted(SpeechError error) {
				// The speech error is not checked, so playback or the next reply follows either
				// way.
				if (mIsVoiceMsg) {
					// AMR content is played directly. Other content is decoded to PCM and
					// streamed.
					if (MMOpenApiCaller.isAmr(mMsgContent)) {
						DebugLog.debug("robin_service", "is AMR");
						mAudioPlayer.playFile(mMsgContent, new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer arg0) {
								scheduleNextReply(0);
							}
						});
					} else {
						DebugLog.debug("robin_service", "is NOT AMR");
						decodeAndPlayVoice(mMsgContent);
					}
				} else {
					DebugLog.debug("robin_service", "not mIsVoiceMsg");
					scheduleNextReply(0);
				}
			}

			@Override
			public void onEvent(int arg0, int arg1, int arg2, Bundle arg3) {
				
			}

			@Override
			public void onSpeakBegin() {
				
			}

			@Override
			public void onSpeakPaused() {
				
			}

			@Override
			public void onSpeakProgress(int percent, int beginPos, int endPos) {
				
			}

			@Override
			public void onSpeakResumed() {
				
			}
			
		});
	}

	public void speakReplyHint() {
		String hint = mContext.getResources().getString(R.string.you_also_say_10seconds);
		String replyTimeStr = "10";
		hint = String.format(hint, replyTimeStr);
		SpeechManager.getInstance(mContext).speak(hint, null);
	}

	public void pauseAudio() {
		mAudioPlayer.pause();
	}

	public void resumeAudio() {
		mAudioPlayer.resume();
	}

	public void stopAudio() {
		mAudioPlayer.stop();	
	}

	public String getReplierUserId() {
		return mReplierUserId;
	}

	public boolean isPlayEnabled() {
		return mPlayEnabled;
	}

	public WechatContact findCurrentContact() {
		// Returns null when there are no contacts, no current replier, or no matching open id.
		if (mContacts == null || mContacts.size() <= 0 || mReplierUserId == null) {
			return null;
		}
		for (WechatContact contact : mContacts) {
			if (contact.getOpenId().equals(mReplierUserId)) {
				return contact;
			}
		}
		return null;
	}	
}
