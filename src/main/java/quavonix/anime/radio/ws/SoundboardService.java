/*
 * AudioService for the soundboard: it gives the soundboard action strings, service kind 1 and mode
 * 2. onStartCommand routes each action to a base playback operation. A PLAY for a sound that is
 * already playing first seeks back to zero. Audio focus uses a cached transient-may-duck request,
 * and focusState records the result of each request and release. A receiver registered in onCreate
 * and removed in onDestroy turns headphone unplugging into a pause.
 */
package quavonix.anime.radio.ws;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	/**
	 * Built lazily and cached, so requesting and releasing focus on Android O and later pass the
	 * same instance.
	 */
	protected android.media.AudioFocusRequest focusRequest = null;

	@Override
	final int getServiceKind() {
		return 1;
	}

	@Override
	final int getServiceMode() {
		return 2;
	}

	@Override
	public final String getPlayAction() { return "quavonix.anime.radio.ws.soundboard.action.PLAY"; }

	@Override
	public final String getPauseAction() {
		return "quavonix.anime.radio.ws.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "quavonix.anime.radio.ws.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "quavonix.anime.radio.ws.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "quavonix.anime.radio.ws.soundboard.action.REWIND";
	}

	@Override
	final android.media.AudioFocusRequest getFocusRequest() {
		if (focusRequest == null) {
			// Asks for short-lived focus that lets other audio duck, accepts focus granted later,
			// and leaves ducking to the listener instead of lowering volume automatically.
			focusRequest = new android.media.AudioFocusRequest.Builder(android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(focusChangeListener)
					.build();
		}
		return focusRequest;
	}

	@Override
	final void requestFocus() {
		boolean result;

		// AudioFocusRequest exists only from API 26; older releases request focus by stream type.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// already have focus
			if (focusState == FocusState.FOCUSED || focusChangeListener == null) return;

			result = focusChangeListener.requestFocus(getFocusRequest());
		}
		else {
			// already have focus
			if (focusState == FocusState.FOCUSED || focusChangeListener == null) return;

			result = focusChangeListener.requestFocus(android.media.AudioManager.STREAM_MUSIC);
		}

		// focusState changes only when the request succeeds, so a refused request can be tried
		// again on the next call.
		if (result) {
			focusState = FocusState.FOCUSED;
		}
	}

	@Override
	final void resumeOnFocus() {
		boolean result;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// focus is not held
			if (focusState != FocusState.FOCUSED || focusChangeListener == null) return;

			result = focusChangeListener.abandonFocus(getFocusRequest());
		}
		else {
			// focus is not held
			if (focusState != FocusState.FOCUSED || focusChangeListener == null) return;

			result = focusChangeListener.abandonFocus();
		}

		if (result) {
			focusState = FocusState.NO_FOCUS;
		}
	}

	private BroadcastReceiver noisyReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context ctx, Intent intent)
		{
			// Fires when audio output is about to switch to the speaker, for example when
			// headphones are unplugged.
			if (intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				Intent pauseIntent = new Intent("quavonix.anime.radio.ws.soundboard.action.PAUSE", null, ctx, AudioService.class);

				pauseIntent.putExtra("quavonix.anime.radio.ws.extra.IGNORE_PAUSE_IF_STOPPED", true);

				// Calls onStartCommand directly, so the pause runs at once on this service.
				onStartCommand(pauseIntent, 0, 0);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder wrapping this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Marks the sound as playing, then shows the title with a playing label in the
		// notification.
		setPlaybackState(PlaybackState.Playing);

		setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		updateNotification();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// Any failure to register is swallowed, so creation still succeeds.
			getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		} catch (Exception ignored) {}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Unregistering a receiver that was never registered throws, and that is swallowed
			// here.
			getApplicationContext().unregisterReceiver(noisyReceiver);
		} catch (Exception ignored) {}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action does nothing.
		if (intent != null) {
			final String action = intent.getAction();

			if ("quavonix.anime.radio.ws.soundboard.action.PLAY".equals(action)) {
				startPlayback(intent);
			} else if ("quavonix.anime.radio.ws.soundboard.action.PAUSE".equals(action)) {
				pause(true);
			} else if ("quavonix.anime.radio.ws.soundboard.action.SKIP".equals(action)) {
				skip();
			} else if ("quavonix.anime.radio.ws.soundboard.action.STOP".equals(action)) {
				stop();
			} else if ("quavonix.anime.radio.ws.soundboard.action.REWIND".equals(action)) {
				rewind();
			} else if ("quavonix.anime.radio.ws.soundboard.action.URL".equals(action)) {
				startUrlPlayback(intent);
			} else if ("quavonix.anime.radio.ws.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("quavonix.anime.radio.ws.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}

		// START_NOT_STICKY keeps the system from recreating the service after it is killed.
		return START_NOT_STICKY;
	}

	@Override
	final void startPlayback(Intent intent) {
		// restart the sound from the beginning if it is already playing
		if (playbackState == PlaybackState.Playing && player != null) {
			// The rewind happens only when the player supports seeking; either way the base
			// startPlayback runs next.
			if (player.isFeatureEnabled(AudioPlayer.PlayerFeature.SEEK_TO)) {
				player.seekTo(0);
			}
		}
		super.startPlayback(intent);
	}

	/**
	 * The playback lifecycle hooks are left empty for the soundboard.
	 */
	@Override
	protected final void onPlaybackStarted() {
	}

	@Override
	protected final void onPlaybackPaused() {
	}

	@Override
	protected final void onPlaybackStopped() {
	}

	@Override
	protected final void onPlaybackCompleted() {
	}

	@Override
	protected final void onSourceChanged(String source) {
	}

	@Override
	protected final void onTrackProgress(String source, long progress) {
	}
}
