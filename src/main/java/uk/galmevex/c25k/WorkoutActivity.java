/*
 * Runs one day of a walk/run training plan as a timed screen. Spoken cues from the app's assets
 * play at set seconds, and an optional bound music service is ducked or paused around them; when
 * the last stage ends, the screen swaps to a completion view with rating, sharing and save
 * actions. Control flows from onCreate through setScheduleData and initStage, which posts
 * START_INTRO on _mainTimer; startIntro plays the intro cue and posts END_INTRO, and endIntro
 * starts the once-a-second WORKOUT_TICK chain on _soundTimer that drives onWorkoutTick. The tick,
 * rewind and forward paths share _workoutTick, _workoutStage and _audioStage, and each calls
 * refreshWorkout to recompute labels and countdowns from them. Pausing removes pending messages
 * and keeps the unexpired main-timer delay so that resuming can post it again.
 */
package uk.galmevex.c25k;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Request.Callback;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.parse.ParseObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import uk.galmevex.c25k.MusicPlayerService.IMusicPlayerCallback;
import uk.galmevex.c25k.MusicPlayerService.MyBinder;
import uk.galmevex.c25k.MusicPlayerService.Song;
import uk.galmevex.c25k.models.MergedWorkout;
import uk.galmevex.c25k.models.Schedule;
import uk.galmevex.c25k.models.Workout;
import uk.galmevex.c25k.utils.SettingsUtils;
import uk.galmevex.c25k.utils.TwitterUtils;
import uk.galmevex.c25k.views.C25Button;

/**
 * Serves as the music service's callback, the click listener for every registered control, the cue
 * player's completion listener and its audio focus listener.
 */
public class WorkoutActivity extends Activity implements IMusicPlayerCallback, OnClickListener, OnCompletionListener,OnAudioFocusChangeListener
{

	/**
	 * Facebook session callback: once the session reports an opened state, it shows the post
	 * dialog in Facebook mode; other states are only logged.
	 */
	private class SessionStatusCallback implements Session.StatusCallback
	{

		@Override
		public void call(Session session, SessionState state, Exception exception)
		{
			Log.d(TAG, "FACEBOOK STATUS = " + state.isOpened());

			if (state.isOpened())
			{
				WorkoutActivity.this.showPostDialog(false);
			}

		}

	}

	/**
	 * Posts a tweet after checking, off the main thread, whether stored Twitter credentials exist.
	 * If they do, the send runs on a further plain thread, because onPostExecute is back on the
	 * main thread; if not, it opens the token request screen with the message and sets
	 * IS_TWITTER_FLOW so that onResume skips its pause handling on return.
	 */
	private class TwitterTask extends AsyncTask<Void, Void, Boolean>
	{
		private String message;

		private ProgressDialog dialog;

		private TwitterTask(String message)
		{
			super();
			this.message = message;
		}

		@Override
		protected void onPreExecute()
		{

			dialog = new ProgressDialog(WorkoutActivity.this);
			dialog.setMessage("Please wait...");
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			return TwitterUtils.isAuthenticated(prefsForTwitter);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{

			dialog.dismiss();
			if (result)
			{
				// Send failures are only printed; the user sees nothing.
				Thread thread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							TwitterUtils.sendTweet(prefsForTwitter, message);
						}
						catch (Exception e)
						{
							e.printStackTrace();

						}
					}
				});

				thread.start();
			}
			else
			{
				TwitterUtils.IS_TWITTER_FLOW = true;
				Intent i = new Intent(getApplicationContext(), PrepareRequestTokenActivity.class);
				i.putExtra("tweet_msg", message);
				i.putExtra("day", 25);
				WorkoutActivity.this.startActivity(i);
			}
		}
	}

	public static final String TAG = WorkoutActivity.class.getSimpleName();
	private TextView _sinceStartLbl;
	private TextView _remainingLbl;
	private TextView _nextTimeLbl;
	private TextView _nextInstructionLbl;
	private TextView _countDownLbl;
	private TextView _instructionLbl;
	private ProgressBar _progressView;
	private View _bigColourView;
	private List<Workout> currentWorkouts;
	private MergedWorkout mergedWorkout;
	private MediaPlayer mediaPlayer;
	private AudioManager audioManager;
	private int mediaPlayerPosition = -1;
	/**
	 * _mainTimer handles the one-shot intro and music-resume messages, while WORKOUT_TICK goes to
	 * _soundTimer, so clearing one handler does not stop the other. Both handlers are created with
	 * the activity on the main thread and run their messages there.
	 */
	private Handler _mainTimer = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case START_INTRO:

				startIntro();
				break;
			case END_INTRO:

				endIntro();
				break;
			case CONTINUE_MUSIC_PLAY:
				playMusicButton();
				break;
			}

			super.handleMessage(msg);
		}
	};
	/**
	 * Kind of message pending on _mainTimer, or -1 once it has fired. togglePause posts this value
	 * again on resume; a value matching no case, such as -1 or the initial 0, makes a message that
	 * does nothing.
	 */
	private int _currentMainTimerMsg = 0;
	/**
	 * These two record when the pending main-timer message was posted and its delay in ms, so a
	 * pause can keep the part not yet run. Example: posted at 50000 with 10000 and paused at
	 * 54000, it leaves 6000 to post again.
	 */
	private long _mainTimerStartTime = 0;
	private long _mainTimerDelayTime = 0;
	/**
	 * Ticks once per second. Each WORKOUT_TICK posts a copy of itself before the tick runs. A
	 * Message must not be re-sent after dispatch, hence copyFrom into a new one. The chain stops
	 * only when removeCallbacksAndMessages is called.
	 */
	private Handler _soundTimer = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case WORKOUT_TICK:
				Message newMsg = new Message();
				newMsg.copyFrom(msg);
				sendMessageDelayed(newMsg, 1000);
				onWorkoutTick();
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * _currentState is compared only with INTRO. endIntro sets it to WARM_UP, and from then on
	 * pausing and resuming also stop and restart the per-second tick.
	 */
	private static final int INTRO = 0;
	private static final int START_INTRO = 1;
	private static final int END_INTRO = 2;
	private static final int RUNNING = 3;
	private static final int COOL_DOWN = 4;
	private static final int PAUSED = 5;
	private static final int WARM_UP = 1;
	private static final int WALKING = 2;
	/**
	 * Index in currentWorkouts of the next cue to play. A cue fires when _workoutTick equals its
	 * getSeconds value, and then this index moves on by one.
	 */
	private int _audioStage = 0;
	private int _currentState = INTRO;
	/**
	 * Index into the merged stage list. It advances when _workoutTick reaches the current entry's
	 * getSeconds, so those values act as each stage's end second; stages holds the list size.
	 */
	private int _workoutStage = 0;
	private int stages = 0;
	/**
	 * Seconds since the intro ended. _countDownTick is the total still to go and
	 * _stageCountDownTick the seconds left in the current stage.
	 */
	private int _workoutTick = 0;
	private int _stageCountDownTick = 0;
	private int _countDownTick = 0;
	private static final int WORKOUT_TICK = 3;
	/**
	 * Whether music was playing when the latest cue began; a CONTINUE_MUSIC_PLAY is scheduled
	 * after a cue only when this is true.
	 */
	private boolean wasPlayingMusic = false;
	private boolean _paused = false;
	private static final int CONTINUE_MUSIC_PLAY = 4;

	private Schedule currentSchedule;
	private Dialog facebookDialog;
	private SharedPreferences prefsForTwitter;
	private ProgressDialog loadingDialog;
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	private View musicLayout;
	private MusicPlayerService service;
	/**
	 * Settings key prefix such as week2day1, built in submitCompletedToParse.
	 */
	private String rating_date;
	/**
	 * Keeps to one analytics record per activity instance, even if submitCompletedToParse runs
	 * more than once.
	 */
	private boolean savedInParse = false;
	private boolean needToPause = false;
	private PowerManager.WakeLock wl;
	/**
	 * Rating from 1 to 4 chosen in the rate dialog; 0 means none was picked.
	 */
	private int currentWorkoutRate = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.workout_activity_layout);

		initActionBar();
		initViews();

		prefsForTwitter = PreferenceManager.getDefaultSharedPreferences(this);

		// A first player exists before any cue, so stopSound and checkSoundPlaying see an idle
		// player rather than null; playSound replaces it.
		mediaPlayer = new MediaPlayer();
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// Schedule data is set once the task has finished. Click listeners and the intro timer are
		// only set up then, so controls do nothing until the data exists.
		new AsyncTask<Void, Void, Boolean>()
		{
			@Override
			protected void onPreExecute()
			{
				Log.e(TAG, "setScheduleData AsyncTask onPreExecute()");
			}

			@Override
			protected Boolean doInBackground(Void... params)
			{
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result)
			{
				Log.e(TAG, "setScheduleData AsyncTask onPostExecute()");
				// setScheduleData sets views, so it runs here on the main thread.
				setScheduleData();
				setupClickListeners();
				initStage();
			}
		}.execute();
		// Releases any lock this instance already holds before taking a new one, so that only one
		// is held.
		if (wl != null)
		{
			try
			{
				if (wl.isHeld())
				{
					wl.release();
				}
			}
			catch (Exception e)
			{

			}
		}
		// A partial wake lock keeps the CPU running with the screen off so ticks go on; it is
		// released when the day completes or the activity is destroyed. FLAG_KEEP_SCREEN_ON keeps
		// the display on while the window shows.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Couch 2 5K Stay Awake if workout started");
		wl.acquire();
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * super finishes the activity first; the cue is then stopped and both handlers emptied, so no
	 * tick or intro message runs once the screen is gone.
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		this.stopSound();
		_mainTimer.removeCallbacksAndMessages(null);
		_soundTimer.removeCallbacksAndMessages(null);
	}

	// Splits a schedule position into week index and day index (three days per week).
	private static int[] calcValues(int position)
	{
		// Example: position 7 gives week 2, day 1, both counted from zero. For -1, Java's division
		// gives 0 and -1, and the check below turns that into -1 and 2.
		int[] result = new int[2];
		result[0] = position / 3;
		result[1] = position % 3;

		if (result[1] == -1)
		{
			result[0]--;
			result[1] = 2;
		}

		return result;
	}

	private void setScheduleData()
	{
		Log.d(TAG, "setScheduleData()");

		try
		{
			// The schedule_id extra is one-based. With no extra it defaults to 2, so index 1 is
			// used; WorkoutDayNum maps the schedule to a one-based index in both day lists.
			int scheduleId = getIntent().getIntExtra("schedule_id", 2) - 1;
			currentSchedule = C25App.scheduleList.get(scheduleId);
			currentWorkouts = C25App.workoutDayList.get(C25App.WorkoutDayNum[scheduleId] - 1);
			mergedWorkout = C25App.mergedDayWorkouts.get(C25App.WorkoutDayNum[scheduleId] - 1);
			_workoutTick = 0;
			_workoutStage = 0;
			_audioStage = 0;
			// The last merged entry's seconds is the total length, which sets the progress bar
			// maximum and the remaining countdown; the first entry's seconds is the first stage's
			// length.
			stages = mergedWorkout.getTypeSeconds().size();
			_countDownTick = mergedWorkout.getTypeSeconds().get(stages - 1).getSeconds();
			_stageCountDownTick = mergedWorkout.getTypeSeconds().get(_workoutStage).getSeconds();
			Log.i("TAG", "1 _stageCountDownTick " + _stageCountDownTick);
			_progressView.setMax(_countDownTick);
			_progressView.setProgress(0);
			_instructionLbl.setText(currentWorkouts.get(0).getType().toUpperCase());
			_countDownLbl.setText("");
			_sinceStartLbl.setText("00:00");

			// With more than one stage, the next-time and next-instruction labels show stage 0's
			// own values; refreshWorkout replaces them with the following stage once the intro
			// ends.
			if (mergedWorkout.getTypeSeconds().size() > _workoutStage + 1)
			{
				setFormattedTime(_nextTimeLbl, mergedWorkout.getTypeSeconds().get(_workoutStage).getSeconds());
			}
			else
			{
				_nextTimeLbl.setText("");
			}

			if (mergedWorkout.getTypeSeconds().size() > _workoutStage + 1)
			{
				String title = mergedWorkout.getTypeSeconds().get(_workoutStage).getType();
				title = title.toUpperCase();
				_nextInstructionLbl.setText(title);
			}
			else
			{
				_nextInstructionLbl.setText("");
			}

			setFormattedTime(_remainingLbl, _countDownTick);
			// The title is split after its first five characters, the character at index 5 is
			// dropped, and the parts are joined as week - day. A title shorter than six characters
			// throws and, like any failure here, is swallowed, keeping whatever was set before it.
			String actionTitle = currentSchedule.getTitle();
			String week = actionTitle.substring(0, 5);
			String day = actionTitle.substring(6, actionTitle.length());
			actionTitle = week + " - " + day;
			TextView titleView = (TextView) this.getActionBar().getCustomView().findViewById(R.id.title);
			titleView.setText(actionTitle);

		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Example: 125 seconds gives 02:05. Minutes are not capped, so 3725 gives 62:05.
	 */
	private void setFormattedTime(TextView textView, long time)
	{
		int seconds = (int) time;
		int minutes = seconds / 60;
		seconds = seconds % 60;
		textView.setText(String.format("%02d:%02d", minutes, seconds));
	}

	private void onClickFacebook()
	{
		Session session = Session.getActiveSession();

		Session.OpenRequest request = new Session.OpenRequest(this).setPermissions(Arrays.asList("publish_actions"))
				.setCallback(statusCallback);
		// With no active session, a new one becomes active and is opened for publishing at once if
		// a cached token was loaded.
		if (session == null)
		{

			if (session == null)
			{
				session = new Session(this);
			}

			Session.setActiveSession(session);

			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED))
			{
				session.openForPublish(request);
			}
		}
		// A session that is neither open nor closed is opened for publishing with publish_actions;
		// otherwise the active session is reopened with login UI allowed. Either way
		// statusCallback shows the post dialog once the state is opened.
		if (!session.isOpened() && !session.isClosed())
		{
			session.openForPublish(request);
		}
		else
		{
			Session.openActiveSession(this, true, statusCallback);
		}
	}

	/**
	 * Runs when a cue file ends. The -1 position stops resumeSound from replaying a finished cue,
	 * focus is handed back, and ducked music returns to full volume.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		Log.d(TAG, "Audio File Playing complete.");
		mediaPlayerPosition = -1;
		audioManager.abandonAudioFocus(this);

		if (checkMusicPlaying())
		{
			service.getMusicPlayer().setVolume(1f, 1f);
		}
	}

	private void showPostDialog(final boolean isTwitter)
	{

		// Any dialog still showing is dismissed first, so only one post box is on screen; the
		// entered text goes to publishFacebook or publishTwitter by the flag.
		if (facebookDialog != null)
		{
			if (facebookDialog.isShowing())
			{
				facebookDialog.dismiss();
			}
		}
		final EditText editText = (EditText) getLayoutInflater().inflate(R.layout.post_view, null);
		facebookDialog = new AlertDialog.Builder(this).setView(editText).setTitle(isTwitter ? "Twitter" : "Facebook")
				.setNegativeButton("Cancel", null).setPositiveButton("Post", new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (!isTwitter)
						{
							WorkoutActivity.this.publishFacebook(editText.getText().toString());
						}
						else
						{
							WorkoutActivity.this.publishTwitter(editText.getText().toString());
						}

						dialog.dismiss();

					}
				}).create();
		facebookDialog.show();
	}

	/**
	 * Posts the text with the app name to the user's feed through the Graph API in the background.
	 * Nothing happens without an active session, and the callback only reads the id and logs JSON
	 * or request errors, so failures are not shown.
	 */
	private void publishFacebook(String post)
	{

		Session session = Session.getActiveSession();
		if (session != null)
		{
			Bundle postParams = new Bundle();
			postParams.putString("name", getString(R.string.couch_to_5k));
			postParams.putString("message", post);
			Callback callback = new Callback()
			{
				@Override
				public void onCompleted(Response response)
				{
					if (response != null)
					{
						if ((response.getGraphObject() != null) && (response.getGraphObject().getInnerJSONObject() != null))
						{
							JSONObject graphResponse = response.getGraphObject().getInnerJSONObject();
							try
							{
								graphResponse.getString("id");

							}
							catch (JSONException e)
							{
								Log.i(TAG, "JSON error " + e.getMessage());
							}
							FacebookRequestError error = response.getError();
							if (error != null)
							{
								Log.d(TAG, error.getErrorMessage());

							}
						}
					}
				}
			};

			Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, callback);

			RequestAsyncTask task = new RequestAsyncTask(request);
			task.execute();
		}
	}

	/**
	 * Hands login results to the active Facebook session so it can finish opening, which in turn
	 * reaches statusCallback.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		Log.d(TAG, "FACEBOOK STATUS 2 =" + Session.getActiveSession().getState().isOpened());
	}

	/**
	 * Stores the Facebook session in the bundle so it can be restored if the activity is
	 * recreated.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		Session session = Session.getActiveSession();
		Session.saveSession(session, outState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Flags 0 connect only to a service that is already running. service is set later in
		// serviceConnection, so the checks below use whatever reference is still held from an
		// earlier connection.
		bindService(new Intent(this, MusicPlayerService.class), serviceConnection, 0);

		// If a cue is sounding over playing music, the music is ducked again and the icon shows
		// pause.
		if (checkSoundPlaying() && checkMusicPlaying())
		{
			setMusicVolume();
			findViewById(R.id.play_pause).setBackgroundResource(R.drawable.btn_pause);

		}

		try
		{
			togglePlayPauseIcon();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Coming back from the Twitter token screen clears the flag and skips the needToPause
		// handling for this one resume.
		if (TwitterUtils.IS_TWITTER_FLOW)
		{
			TwitterUtils.IS_TWITTER_FLOW = false;
		}
		else
		{
			if (needToPause)
			{
				togglePause();
			}
			else
			{
				if (mediaPlayer != null)
				{
				}
			}
		}

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Unbinds each time the screen leaves. When needToPause is false, a playing cue's position
		// is kept in mediaPlayerPosition but the cue is not paused.
		unbindService(serviceConnection);
		if (needToPause)
		{
			togglePause();
		}
		else
		{

			if (mediaPlayer != null && mediaPlayer.isPlaying())
			{
				mediaPlayerPosition = mediaPlayer.getCurrentPosition();
			}

		}
	}

	private void initViews()
	{
		_sinceStartLbl = (TextView) findViewById(R.id.since_start_timer);
		_nextTimeLbl = (TextView) findViewById(R.id.next_timer);
		_nextInstructionLbl = (TextView) findViewById(R.id.next_timer_type);
		_remainingLbl = (TextView) findViewById(R.id.time_left_timer);
		_instructionLbl = (TextView) findViewById(R.id.workout_type);
		_countDownLbl = (TextView) findViewById(R.id.current_time_length);
		musicLayout = findViewById(R.id.music_layout);
		_bigColourView = findViewById(R.id.above_center);
		_progressView = (ProgressBar) findViewById(R.id.total_progress);
	}

	/**
	 * Registered only after schedule data has loaded; onClick dispatches each id.
	 */
	private void setupClickListeners()
	{
		findViewById(R.id.rewind).setOnClickListener(this);
		findViewById(R.id.forward).setOnClickListener(this);
		findViewById(R.id.play_pause).setOnClickListener(this);
		findViewById(R.id.music).setOnClickListener(this);
		findViewById(R.id.IbMusicPlayerClose).setOnClickListener(this);
		findViewById(R.id.button_start).setOnClickListener(this);
		findViewById(R.id.forward_workout).setOnClickListener(this);
		findViewById(R.id.rewind_workout).setOnClickListener(this);
		findViewById(R.id.button_end).setOnClickListener(this);
		findViewById(R.id.music_player).setOnClickListener(this);
	}

	/**
	 * Uses a custom action bar view whose title label setScheduleData later replaces.
	 */
	private void initActionBar()
	{
		this.getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		this.getActionBar().setCustomView(R.layout.actionbar_workout);
		this.getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_actionbar_red));
		this.getActionBar().setDisplayShowTitleEnabled(false);
		this.getActionBar().setDisplayShowCustomEnabled(true);
		TextView titleView = (TextView) this.getActionBar().getCustomView().findViewById(R.id.title);
		titleView.setText("week 1 - day 1");
	}

	/**
	 * Each choice stores a rating from 1 to 4 and sets the tapped view's background to the
	 * matching icon. The value is only written to settings and sent on in submitCompletedToParse.
	 */
	public void onClickRate(final View view)
	{
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.rate_dialog);

		dialog.findViewById(R.id.rate1).setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				currentWorkoutRate = 1;
				view.setBackgroundResource(R.drawable.ic_rate_1);
				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.rate2).setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				currentWorkoutRate = 2;
				view.setBackgroundResource(R.drawable.ic_rate_2);
				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.rate3).setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)

			{
				currentWorkoutRate = 3;
				view.setBackgroundResource(R.drawable.ic_rate_3);
				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.rate4).setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				currentWorkoutRate = 4;
				view.setBackgroundResource(R.drawable.ic_rate_4);
				dialog.dismiss();

			}
		});

		dialog.findViewById(R.id.close).setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	private void showDayCompleted()
	{
		Log.d(TAG, "showDayCompleted()");

		needToPause = false;
		// Replacing the content view takes the workout views off screen. The old label fields
		// still point at them, and later lookups such as the music controls now search the
		// completion layout.
		this.setContentView(R.layout.day_completed_layout);
		findViewById(R.id.facebook).setOnClickListener(this);
		findViewById(R.id.twitter).setOnClickListener(this);
		findViewById(R.id.mail).setOnClickListener(this);
		findViewById(R.id.completed).setOnClickListener(this);
		findViewById(R.id.music).setOnClickListener(this);
		// The wake lock is released because the timed part is over; the keep-screen-on flag stays
		// set.
		if (wl != null)
		{
			try
			{
				if (wl.isHeld())
				{
					wl.release();
				}
			}
			catch (Exception e)
			{

			}
		}
	}

	private void submitCompletedToParse()
	{
		// Example: schedule_id 8 gives position 7, week index 2 and day index 1, so keys such as
		// week2day1completed are written and the analytics record shows week 3, day 2.
		int[] data = calcValues(getIntent().getIntExtra("schedule_id", 2) - 1);
		SettingsUtils.getInstance().putValue("week" + data[0] + "day" + data[1] + "completed", true);
		SettingsUtils.getInstance().putValue(
				"week" + data[0] + "day" + data[1] + "date",
				new SimpleDateFormat("MM/dd/yy", Locale.UK).format(new Date()));
		SettingsUtils.getInstance().putValue("week" + data[0] + "unlocked", true);
		rating_date = "week" + data[0] + "day" + data[1];
		SettingsUtils.getInstance().putValue(rating_date + "rating", currentWorkoutRate);
		// Finishing day index 2, the third day, unlocks the following week once and passes the
		// week index to HomeActivity through weekCompletedResult.
		if ((data[1] == 2) && !SettingsUtils.getInstance().getValue("week" + (data[0] + 1) + "unlocked", false))
		{
			SettingsUtils.getInstance().putValue("week" + (data[0] + 1) + "unlocked", true);
			HomeActivity.weekCompletedResult = data[0];
		}

		// An analytics record is sent only with a network, a non-empty stored token and no record
		// sent yet; saveEventually queues it when it cannot be saved at once.
		if (C25App.getInstance().isNetworkConnected())
		{
			String userToken = SettingsUtils.getInstance().getValue("token", "");
			// The rating is read back from settings, so it is the value just written above.
			int rating = SettingsUtils.getInstance().getValue(rating_date + "rating", currentWorkoutRate);
			if (!userToken.equals("") && !savedInParse)
			{
				int week = data[0] + 1;
				int day = data[1] + 1;
				ParseObject analyticsObject = new ParseObject("analytics");
				analyticsObject.put("device", "Android");
				analyticsObject.put("day", day);
				analyticsObject.put("week", week);
				analyticsObject.put("rating", rating);
				analyticsObject.put("user_token", userToken);
				analyticsObject.saveEventually();
				savedInParse = true;
			}
		}
	}

	/**
	 * The music panel shows only while a bound service has a player; the current song's text and
	 * art are then filled in if a song index is set.
	 */
	private void showHideMusic()
	{
		Log.d(TAG, "showHideMusic()");

		if (service != null)
		{
			if (service.getMusicPlayer() != null)
			{
				musicLayout.setVisibility(View.VISIBLE);
				if (service.getCurrent() != -1)
				{
					Song currentSong = service.getSongsList().get(service.getCurrent());
					setCurrentSong(currentSong.artist, currentSong.title);
				}
			}
			else
			{
				musicLayout.setVisibility(View.GONE);
			}
		}
		else
		{
			musicLayout.setVisibility(View.GONE);
		}

	}

	/* -- On the music change event */

	private void setCurrentSong(String artist, String title)
	{
		// Album art is requested before the labels. If the author or song view is absent from the
		// present layout, setText throws, and that is caught and logged.
		getAlbumArt();
		Log.e("KFF", "album art called");

		try
		{
			((TextView) findViewById(R.id.author)).setText(artist);
			((TextView) findViewById(R.id.song)).setText(title);
		}
		catch (Exception e)
		{
			Log.e(TAG, "artist and title were attempted to change but R.id.author or R.id.song are not accessible");
			e.printStackTrace();
		}

	}

	/**
	 * Called by the music service when the track changes.
	 */
	@Override
	public void onSongChanged(Uri songPath, String artist, String title, int position)
	{
		setCurrentSong(artist, title);

	}

	@Override
	public void onStopPlaying()
	{

	}

	/**
	 * On connect the panel is refreshed before this activity registers for song changes; on
	 * disconnect the reference is dropped and the panel hidden.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			Log.d(TAG, "onServiceConnected()");

			service = ((MyBinder) binder).getService();
			showHideMusic();
			service.setCallback(WorkoutActivity.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			Log.d(TAG, "onServiceDisconnected()");

			service = null;
			showHideMusic();
		}
	};

	@Override
	public void onClick(View v)
	{
		// One MUSIC_PLAYER intent serves both music buttons; when no app handles it, startActivity
		// throws and a toast is shown instead.
		Intent musicPlayer = new Intent("android.intent.action.MUSIC_PLAYER");
		switch (v.getId())
		{
		case R.id.twitter:
			showPostDialog(true);
			break;
		case R.id.facebook:
			onClickFacebook();
			break;
		case R.id.mail:
			onClickTellFriend();
			break;
		// Saves progress, then leaves through onBackPressed, which also stops cues and timers.
		case R.id.completed:
			System.out.print("rate:" + currentWorkoutRate);
			submitCompletedToParse();
			onBackPressed();
			break;
		case R.id.music:
			try
			{
				startActivity(musicPlayer);
			}
			catch (Exception e)
			{
				Toast.makeText(this, "Please install a Music Player app in order to use this feature.", Toast.LENGTH_LONG)
						.show();
			}
			overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
            break;
		case R.id.button_start:
			this.togglePause();
			break;
		case R.id.button_end:
			onClickEnd();
			break;
		case R.id.music_player:
			try
			{
				startActivity(musicPlayer);
			}
			catch (Exception e)
			{
				Toast.makeText(this, "Please install a Music Player app in order to use this feature.", Toast.LENGTH_LONG)
						.show();
			}
			overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
			break;
		case R.id.rewind_workout:
			onClickRewind();
			break;
		case R.id.forward_workout:
			onClickForward();
			break;
		case R.id.IbMusicPlayerClose:
			onMusicClose();
			break;
		// Rewind acts only while music plays; if the service's rewind throws, the music is paused.
		case R.id.rewind:
			if (checkMusicPlaying())
			{
				try
				{
					service.playerRewind();
				}
				catch (Exception e)
				{
					this.pausePlayer();
				}
			}
			break;
		case R.id.play_pause:
			// Failures, such as a service without a player, are printed and leave the icon
			// unchanged.
			try
			{
				if (service != null)
				{
					if (service.getMusicPlayer().isPlaying())
					{
						findViewById(R.id.play_pause).setBackgroundResource(R.drawable.btn_play);
						service.getMusicPlayer().pause();
					}
					else
					{
						findViewById(R.id.play_pause).setBackgroundResource(R.drawable.btn_pause);
						service.getMusicPlayer().start();
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;
		case R.id.forward:
			if (service != null)
			{
				service.playerForward();
			}
			break;
		}
	}

	/**
	 * Only hides the panel; music keeps playing.
	 */
	private void onMusicClose()
	{

		musicLayout.setVisibility(View.GONE);
	}

	/**
	 * The cue is stopped and music paused only when music is playing; otherwise the activity just
	 * finishes and onDestroy stops the cue.
	 */
	private void onClickEnd()
	{
		if (checkMusicPlaying())
		{
			this.stopSound();
			this.pausePlayer();
		}
		finish();
	}

	private void getAlbumArt()
	{
		// albumId stays 0 when the service has no current song. service is read without a null
		// check, so callers need it bound.
		long albumId = 0;
		if (service.getCurrent() != -1)
		{
			Song currentSong = service.getSongsList().get(service.getCurrent());
			albumId = currentSong.albumid;
			Log.e("KFF-a", String.valueOf(currentSong.title));
		}
		LoadAlbumArt albumArt = new LoadAlbumArt(albumId, this)
		{
			@Override
			protected void onPostExecute(Bitmap result)
			{
				// The bitmap is set only if one came back and imageView1 exists in the present
				// layout.
				super.onPostExecute(result);
				ImageView albumArtView = (ImageView) findViewById(R.id.imageView1);
				if (result != null && albumArtView != null)
					albumArtView.setImageBitmap(result);
			}
		};

		albumArt.execute();

	}

	private void onClickRewind()
	{
		Log.e(TAG, "onClickRewind");
		reviewWorkout();
	}

	private void onClickForward()
	{
		Log.e(TAG, "onClickForward");
		forwardWorkout();
	}

	/**
	 * The credential check and the send both run through TwitterTask.
	 */
	private void publishTwitter(String text)
	{
		new TwitterTask(text).execute();
	}

	/**
	 * Opens a chooser for a plain-text send with the configured address and subject, and attaches
	 * a URI to the launcher icon under android_res.
	 */
	private void onClickTellFriend()
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.tell_friend_email) });
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.tell_friend_subject));
		Uri uri = Uri.parse("file:///android_res/drawable/ic_launcher.png");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		startActivity(Intent.createChooser(intent, "Send email..."));
	}

	/**
	 * True only with a bound service whose player exists and is playing; most music actions in
	 * this class use it as a guard.
	 */
	private boolean checkMusicPlaying()
	{
		return (service != null && service.getMusicPlayer() != null && service.getMusicPlayer().isPlaying());
	}

	/**
	 * Starts music only when it is paused, switching the icon first; start failures are printed.
	 * CONTINUE_MUSIC_PLAY reaches here through playMusicButton.
	 */
	private void playPlayer()
	{
		if (service != null && service.getMusicPlayer() != null && !service.getMusicPlayer().isPlaying())
		{
			findViewById(R.id.play_pause).setBackgroundResource(R.drawable.btn_pause);
			try
			{
				service.getMusicPlayer().start();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}
	}

	/**
	 * Ducks playing music to a tenth of full volume while a cue speaks.
	 */
	private void setMusicVolume()
	{
		if (service != null && service.getMusicPlayer() != null && service.getMusicPlayer().isPlaying())
		{
			service.getMusicPlayer().setVolume(0.1f, 0.1f);
		}
	}

	/**
	 * Sets the music volume from the cue player's state: ducked while a cue plays, full when it
	 * does not. A missing service throws, and that is ignored.
	 */
	private void toggleMusicVolume()
	{
		try
		{
			if (mediaPlayer != null && mediaPlayer.isPlaying())
			{
				service.getMusicPlayer().setVolume(0.1f, 0.1f);
			}
			else if (mediaPlayer != null && !mediaPlayer.isPlaying())
			{
				service.getMusicPlayer().setVolume(1f, 1f);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Pauses music only if it is playing and shows the play icon.
	 */
	private void pausePlayer()
	{

		if (service != null && service.getMusicPlayer() != null && service.getMusicPlayer().isPlaying())
		{
			findViewById(R.id.play_pause).setBackgroundResource(R.drawable.btn_play);
			service.getMusicPlayer().pause();
		}
	}

	/**
	 * Matches the icon to the music state; any failure falls back to the play icon.
	 */
	private void togglePlayPauseIcon()
	{
		try
		{
			if (service != null && service.getMusicPlayer() != null && service.getMusicPlayer().isPlaying())
			{
				findViewById(R.id.play_pause).setBackgroundResource(R.drawable.btn_pause);
			}
			else
			{
				findViewById(R.id.play_pause).setBackgroundResource(R.drawable.btn_play);
			}
		}
		catch (Exception e)
		{
			findViewById(R.id.play_pause).setBackgroundResource(R.drawable.btn_play);
		}

	}

	/**
	 * Like togglePlayPauseIcon, but reads the static service reference held by HomeActivity rather
	 * than the one bound here; startIntro calls it before the first cue.
	 */
	private void togglePlayPauseIconFirstRun()
	{
		try
		{
			try
			{
				if (HomeActivity.service != null && HomeActivity.service.getMusicPlayer() != null
						&& HomeActivity.service.getMusicPlayer().isPlaying())
				{
					findViewById(R.id.play_pause).setBackgroundResource(R.drawable.btn_pause);
				}
				else
				{
					findViewById(R.id.play_pause).setBackgroundResource(R.drawable.btn_play);
				}
			}
			catch (Exception e)
			{
				findViewById(R.id.play_pause).setBackgroundResource(R.drawable.btn_play);
			}

		}
		catch (Exception e)
		{
			Log.e("Play pause button", "Play pause button is null at this stage" + e.getMessage());
		}
	}

	/**
	 * Releases and nulls the cue player only if it is playing. A stopped player is kept, and the
	 * next playSound releases and replaces it.
	 */
	private void stopSound()
	{
		if (mediaPlayer != null && mediaPlayer.isPlaying())
		{
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}

		// Music returns to full volume whether or not a cue was stopped.
		if (this.checkMusicPlaying())
		{
			service.getMusicPlayer().setVolume(1f, 1f);
		}
	}

	/**
	 * True only while the cue player exists and is playing.
	 */
	private boolean checkSoundPlaying()
	{
		if (mediaPlayer != null && mediaPlayer.isPlaying())
		{
			return true;
		}
		return false;
	}

	/**
	 * Keeps the cue's position for resumeSound, then hands back focus and restores music volume as
	 * though the cue had ended.
	 */
	private void pauseSound()
	{
		if (mediaPlayer != null && mediaPlayer.isPlaying())
		{
			mediaPlayerPosition = mediaPlayer.getCurrentPosition();
			mediaPlayer.pause();
			audioManager.abandonAudioFocus(this);
			toggleMusicVolume();
		}
	}

	/**
	 * Continues a cue only if pauseSound or onPause saved a position; after a cue completes the
	 * position is -1 and nothing is replayed. Without focus the player is seeked but stays paused.
	 */
	private void resumeSound()
	{
		if (mediaPlayer != null && mediaPlayerPosition != -1)
		{
			mediaPlayer.seekTo(mediaPlayerPosition);

			int codeFocus = requestAudioFocus();
			if (codeFocus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
			{
				mediaPlayer.start();
			}
		}
	}

	private void playSound(String audioName)
	{
		Log.d(TAG, "playSound() - " + audioName);

		// An empty name plays nothing.
		if (!TextUtils.isEmpty(audioName))
		{
			try
			{
				// Music already playing is ducked and remembered in wasPlayingMusic.
				if (checkMusicPlaying())
				{
					wasPlayingMusic = true;
					setMusicVolume();
				}

				// If focus is refused, no cue plays and the old player is kept.
				final int codeFocus = requestAudioFocus();
				if (codeFocus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
				{
					// The previous player is released before a new one is loaded from
					// assets/audio, prepared synchronously and started once, with onCompletion set
					// to run at its end. Any failure, such as a missing asset, is printed and the
					// cue is skipped.
					if (mediaPlayer != null)
						mediaPlayer.release();
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setOnCompletionListener(this);
					AssetFileDescriptor afd = getAssets().openFd("audio/" + audioName);
					mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					afd.close();
					mediaPlayer.prepare();
					mediaPlayer.setVolume(1f, 1f);
					mediaPlayer.setLooping(false);
					mediaPlayer.start();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Finds the first cue whose type is hello; its seconds become the delay before START_INTRO and
	 * its index the intro cue. Without one, the delay is 0 and cue 0 is used. Failures, such as
	 * missing schedule data, are swallowed and no timer starts.
	 */
	private void initStage()
	{
		try
		{
			int time = 0;

			int count = currentWorkouts.size();
			for (int i = 0; i < count; i++)
			{
				if (currentWorkouts.get(i).getType().equals("hello"))
				{
					time = currentWorkouts.get(i).getSeconds();
					_audioStage = i;
					break;
				}

			}
			Message msg = new Message();
			msg.what = START_INTRO;
			_currentMainTimerMsg = START_INTRO;
			_mainTimerStartTime = SystemClock.elapsedRealtime();
			_mainTimerDelayTime = time * 1000;
			_mainTimer.sendMessageDelayed(msg, _mainTimerDelayTime);
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Removes any duplicate START_INTRO, pauses music, plays the intro cue and posts END_INTRO
	 * after that cue's getLength seconds; _audioStage still points at the intro cue until endIntro
	 * moves it on.
	 */
	private void startIntro()
	{

		_mainTimer.removeMessages(START_INTRO);
		_currentMainTimerMsg = -1;
		String audioTitle = currentWorkouts.get(_audioStage).getAudioFile();
		this.pausePlayer();
		togglePlayPauseIconFirstRun();
		playSound(audioTitle);
		int time = currentWorkouts.get(_audioStage).getLength();
		Message msg = new Message();
		msg.what = END_INTRO;
		_currentMainTimerMsg = END_INTRO;
		_mainTimerStartTime = SystemClock.elapsedRealtime();
		_mainTimerDelayTime = time * 1000;
		_mainTimer.sendMessageDelayed(msg, _mainTimerDelayTime);

	}

	/**
	 * Starts the per-second ticks, unless paused: then resuming starts them. It moves _audioStage
	 * past the intro cue so that the first tick matches the next cue.
	 */
	private void endIntro()
	{
		_currentState = WARM_UP;
		_mainTimer.removeMessages(END_INTRO);
		_currentMainTimerMsg = -1;
		// The intro cue is cut off, and refreshWorkout fills in stage 0 before ticking begins.
		stopSound();
		refreshWorkout();
		if (!_paused)
		{
			Message msg = new Message();
			msg.what = WORKOUT_TICK;
			_soundTimer.sendMessageDelayed(msg, 1000);
		}
		_audioStage++;
	}

	/**
	 * Pauses music, then swaps to the completion screen.
	 */
	private void endWorkout()
	{
		if (this.checkMusicPlaying())
		{
			pausePlayer();
		}
		showDayCompleted();
	}

	/**
	 * Rewinds to the start of the cue now in progress and replays it. All pending messages are
	 * dropped first, so any scheduled music resume is lost; ticking restarts further down.
	 */
	private void reviewWorkout()
	{

		if (currentWorkouts != null)
		{
			_mainTimer.removeCallbacksAndMessages(null);
			_soundTimer.removeCallbacksAndMessages(null);
			// Past the first cue, picks the last cue from index 1 on that began strictly before
			// now. Example: with cues at 0, 60 and 150 and the tick at 100 it picks index 1, so
			// the jump goes back to 60; with the tick at exactly 60 it picks index 0.
			if (_audioStage > 0)
			{
				_audioStage = 0;
				int count = currentWorkouts.size();
				for (int i = 1; i < count; i++)
				{
					if (_workoutTick > currentWorkouts.get(i).getSeconds())
					{
						_audioStage = i;
					}
				}
			}

			// When that cue began before the end of the previous stage, the stage index steps
			// back. Example: stage ends 60 and 150 with stage index 2, and a cue at 120 below 150
			// moves back to stage 1.
			boolean prevWorkout = false;
			if (_workoutStage > 0 && currentWorkouts.get(_audioStage).getSeconds() < mergedWorkout.getTypeSeconds().get(_workoutStage - 1).getSeconds())
			{
				prevWorkout = true;
			}

			// While stages remain, the tick moves to the chosen cue's start.
			if (_workoutStage < stages)
			{

				if (prevWorkout == true)
				{
					_workoutStage--;
				}

				_workoutTick = currentWorkouts.get(_audioStage).getSeconds();
			}

			// At a cue start other than 0, a named cue is replayed with music paused rather than
			// ducked, and a resume is scheduled after its length if music had been playing; the
			// name none, like an empty name, means no cue. At 0, a cue sounding over stopped music
			// is stopped and the music started.
			if (_workoutTick == currentWorkouts.get(_audioStage).getSeconds())
			{
				if (_workoutTick != 0)
				{
					String audioTitle = currentWorkouts.get(_audioStage).getAudioFile();
					int time = currentWorkouts.get(_audioStage).getLength();
					if (!TextUtils.isEmpty(audioTitle) && !audioTitle.equals("none"))
					{
						if (checkMusicPlaying())
						{
							wasPlayingMusic = true;
							this.pausePlayer();
						}
						else
						{
							if (checkSoundPlaying())
							{
								stopSound();
							}
							else
							{
								wasPlayingMusic = false;
							}
						}

						playSound(audioTitle);
						if (_workoutStage != stages && time > 0 && wasPlayingMusic)
						{
							_mainTimerDelayTime = time * 1000;
							_mainTimerStartTime = SystemClock.elapsedRealtime();
							Message msg = new Message();
							msg.what = CONTINUE_MUSIC_PLAY;
							_currentMainTimerMsg = CONTINUE_MUSIC_PLAY;
							_mainTimerStartTime = SystemClock.elapsedRealtime();
							_mainTimerDelayTime = time * 1000;
							_mainTimer.sendMessageDelayed(msg, _mainTimerDelayTime);
						}
					}
					else
					{
						if (checkSoundPlaying())
						{
							stopSound();
						}
					}

				}
				else
				{
					if (checkSoundPlaying() && !checkMusicPlaying())
					{
						stopSound();
						playPlayer();
					}
				}

				// Moves past the cue just handled, so the next tick looks for the following one.
				_audioStage++;
			}

			// Restarts ticking unless paused, because all handler messages were removed at the top.
			if (!_paused && !_soundTimer.hasMessages(WORKOUT_TICK))
			{
				Message msg = new Message();
				msg.what = WORKOUT_TICK;
				_soundTimer.sendMessageDelayed(msg, 1000);
			}
			refreshWorkout();

			setFormattedTime(_sinceStartLbl, _workoutTick);
			Log.i("TAG", "2 _stageCountDownTick " + _stageCountDownTick);
			setFormattedTime(_countDownLbl, _stageCountDownTick);
			setFormattedTime(_remainingLbl, _countDownTick);
			_progressView.setProgress(_workoutTick);
		}
	}

	/**
	 * Skips ahead to the next cue, or to the current stage's end when that is where the next cue
	 * starts. The cue is stopped, focus handed back and all pending messages dropped first.
	 */
	private void forwardWorkout()
	{

		if (currentWorkouts != null)
		{

			if (checkSoundPlaying())
			{
				stopSound();
			}
			audioManager.abandonAudioFocus(this);
			_mainTimer.removeCallbacksAndMessages(null);
			_soundTimer.removeCallbacksAndMessages(null);

			int count = currentWorkouts.size();
			if (_audioStage < count)
			{

				// Both handlers were just emptied, so this branch depends only on the tick being
				// 0; skipping then ends the intro at once.
				if (_workoutTick == 0 && !_soundTimer.hasMessages(WORKOUT_TICK))
				{
					endIntro();
				}
				else
				{
					// Counts cues that began strictly before now, which gives the index of the
					// next cue. Example: cues at 0, 60 and 150 with the tick at 100 give index 2,
					// the cue at 150.
					_audioStage = 0;
					for (int i = 0; i < count; i++)
					{
						if (_workoutTick > currentWorkouts.get(i).getSeconds())
						{
							_audioStage++;
						}

					}

					// If that cue starts exactly at the current stage's end, the stage index
					// advances as the tick jumps there; otherwise the tick jumps to the cue's
					// start within the same stage.
					boolean nextWorkout = false;
					if (currentWorkouts.get(_audioStage).getSeconds() == mergedWorkout.getTypeSeconds()
							.get(_workoutStage).getSeconds())
					{
						nextWorkout = true;
					}

					if (_workoutStage < stages)
					{
						if (nextWorkout == true)
						{
							_workoutTick = mergedWorkout.getTypeSeconds().get(_workoutStage).getSeconds();
							_workoutStage++;
						}
						else
						{
							_workoutTick = currentWorkouts.get(_audioStage).getSeconds();
						}

						if (_workoutTick == currentWorkouts.get(_audioStage).getSeconds())
						{
							// Clears the main timer unless a music resume is pending, in which
							// case everything stays queued.
							if (!_mainTimer.hasMessages(CONTINUE_MUSIC_PLAY))
							{
								_mainTimer.removeCallbacksAndMessages(null);
							}

							String audioTitle = currentWorkouts.get(_audioStage).getAudioFile();
							int time = currentWorkouts.get(_audioStage).getLength();

							// Unlike rewind, forward ducks playing music instead of pausing it.
							if (!TextUtils.isEmpty(audioTitle) && !audioTitle.equals("none"))
							{
								if (checkMusicPlaying())
								{
									wasPlayingMusic = true;
									setMusicVolume();
								}
								else
								{
									if (checkSoundPlaying())
									{
										stopSound();
									}
									else
									{
										wasPlayingMusic = false;
									}
								}

								playSound(audioTitle);

								// A music resume is scheduled after the cue's length only when
								// stages remain, the cue has a length and music was playing.
								if (_workoutStage != mergedWorkout.getTypeSeconds().size() && time > 0 && wasPlayingMusic)
								{

									_mainTimerDelayTime = time * 1000;
									_mainTimerStartTime = SystemClock.elapsedRealtime();
									Message msg = new Message();
									msg.what = CONTINUE_MUSIC_PLAY;
									_currentMainTimerMsg = CONTINUE_MUSIC_PLAY;
									_mainTimerStartTime = SystemClock.elapsedRealtime();
									_mainTimerDelayTime = time * 1000;
									_mainTimer.sendMessageDelayed(msg, _mainTimerDelayTime);

								}

							}
							else
							{
								if (checkSoundPlaying())
								{
									stopSound();
								}
							}
							_audioStage++;
						}
						refreshWorkout();

						// While cues remain, the labels follow the new tick and ticking restarts
						// unless paused; with none left the screen shows the full length and zero
						// times, then the completion view.
						if (_audioStage < count)
						{
							setFormattedTime(_sinceStartLbl, _workoutTick);
							Log.i("TAG", "3 _stageCountDownTick " + _stageCountDownTick);
							setFormattedTime(_countDownLbl, _stageCountDownTick);
							setFormattedTime(_remainingLbl, _countDownTick);
							_progressView.setProgress(_workoutTick);

							if (!_paused && !_soundTimer.hasMessages(WORKOUT_TICK))
							{
								Message msg = new Message();
								msg.what = WORKOUT_TICK;
								_soundTimer.sendMessageDelayed(msg, 1000);
							}
						}
						else
						{
							_soundTimer.removeCallbacksAndMessages(null);
							setFormattedTime(_sinceStartLbl,
									mergedWorkout.getTypeSeconds().get(stages - 1).getSeconds());
							_countDownLbl.setText("00:00");
							_remainingLbl.setText("00:00");
							_progressView.setProgress(mergedWorkout.getTypeSeconds().get(stages - 1).getSeconds());
							showDayCompleted();
						}

					}
				}
			}
		}
	}

	private void playMusicButton()
	{

		this.playPlayer();
	}

	private void pauseMusicButton()
	{

		this.pausePlayer();

	}

	/**
	 * Runs once per second from _soundTimer. Each tick moves the elapsed, total and stage counts
	 * by one, then checks for a stage end and then for a cue start.
	 */
	private void onWorkoutTick()
	{
		if (_workoutStage != stages)
		{
			_workoutTick++;
			_countDownTick = _countDownTick - 1;
			_stageCountDownTick = _stageCountDownTick - 1;
			setFormattedTime(_sinceStartLbl, _workoutTick);
			setFormattedTime(_countDownLbl, _stageCountDownTick);
			setFormattedTime(_remainingLbl, _countDownTick);

			_progressView.setProgress(_workoutTick);
			if (_workoutStage < stages)
			{

				// Example: with stage ends 300 and 360, the tick reaching 300 moves to stage 1 and
				// refreshWorkout sets a 60-second stage countdown; reaching the last end stops the
				// tick chain.
				if (_workoutTick == mergedWorkout.getTypeSeconds().get(_workoutStage).getSeconds())
				{
					_workoutStage++;
					if (_workoutStage == stages)
					{
						_soundTimer.removeCallbacksAndMessages(null);
					}
					refreshWorkout();
				}

				// The bounds check keeps ticks after the last cue from reading past the list.
				if (_audioStage < currentWorkouts.size() && _workoutTick == currentWorkouts.get(_audioStage).getSeconds())
				{
					String audioTitle = currentWorkouts.get(_audioStage).getAudioFile();
					int time = currentWorkouts.get(_audioStage).getLength();
					if (!TextUtils.isEmpty(audioTitle) && !audioTitle.equals("none"))
					{
						if (!_mainTimer.hasMessages(CONTINUE_MUSIC_PLAY))
						{
							// Keeps a queued music resume; otherwise every pending main-timer
							// message is dropped.
							_mainTimer.removeCallbacksAndMessages(null);
						}

						if (checkMusicPlaying())
						{
							wasPlayingMusic = true;
							setMusicVolume();
						}
						else
						{
							if (checkSoundPlaying())
							{
								stopSound();
							}
							else
							{
								wasPlayingMusic = false;
							}
						}
						playSound(audioTitle);

						// A cue that falls at the end of the final stage ends the workout right
						// after it starts playing.
						if (_workoutStage == mergedWorkout.getTypeSeconds().size())
						{
							endWorkout();
						}
						else
						{
							if (time > 0 && wasPlayingMusic)
							{
								_mainTimerDelayTime = time * 1000;
								_mainTimerStartTime = SystemClock.elapsedRealtime();
								Message msg = new Message();
								msg.what = CONTINUE_MUSIC_PLAY;
								_currentMainTimerMsg = CONTINUE_MUSIC_PLAY;
								_mainTimerStartTime = SystemClock.elapsedRealtime();
								_mainTimerDelayTime = time * 1000;
								_mainTimer.sendMessageDelayed(msg, _mainTimerDelayTime);
							}
						}
					}

					// The cue index advances for entries named none too, so they still count as
					// passed.
					_audioStage++;
				}

			}
		}
		else
		{
			// Reached when a tick arrives after all stages are done: ticking stops and the
			// completion view shows.
			_soundTimer.removeCallbacksAndMessages(null);
			setFormattedTime(_sinceStartLbl, mergedWorkout.getTypeSeconds().get(stages - 1).getSeconds());
			_countDownLbl.setText("00:00");
			_remainingLbl.setText("00:00");
			_progressView.setProgress(mergedWorkout.getTypeSeconds().get(stages - 1).getSeconds());
			showDayCompleted();
		}
	}

	/**
	 * Recomputes the instruction, colour, stage countdown, next-stage labels and total remaining
	 * from _workoutStage, _workoutTick and _audioStage. It runs after the intro, on each stage
	 * change, and on each skip and rewind.
	 */
	private void refreshWorkout()
	{
		if (mergedWorkout != null)
		{
			if (_workoutStage < mergedWorkout.getTypeSeconds().size())
			{
				String action = mergedWorkout.getTypeSeconds().get(_workoutStage).getType();
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				// Text size is set only for medium, high and extra-high densities; other densities
				// keep the layout's size.
				switch (metrics.densityDpi)
				{
				case DisplayMetrics.DENSITY_MEDIUM:
					_instructionLbl.setTextSize(30);
					break;
				case DisplayMetrics.DENSITY_HIGH:
					_instructionLbl.setTextSize(40);
					break;
				case DisplayMetrics.DENSITY_XHIGH:
					_instructionLbl.setTextSize(60);
					break;
				}

				_instructionLbl.setText(action.toUpperCase());
				// Types other than the ones listed keep the previous background colour.
				if (action.equals("warm up"))
					_bigColourView.setBackgroundResource(R.color.warm_up);
				else if (action.equals("walk"))
					_bigColourView.setBackgroundResource(R.color.walk);
				else if (action.equals("run"))
					_bigColourView.setBackgroundResource(R.color.run);
				else if (action.equals("well done") || action.equals("cool down") || action.equals("warm down"))
					_bigColourView.setBackgroundResource(R.color.warm_down);
				// On entering a stage, the countdown is the whole stage, the current end minus the
				// previous end. Example: ends 300 and 360 at tick 300 give 60.
				if (_workoutTick != 0)
				{
					boolean nextWorkout = false;
					if (_workoutStage > 0 && _workoutTick == mergedWorkout.getTypeSeconds().get(_workoutStage - 1).getSeconds())
					{
						nextWorkout = true;
					}

					if (nextWorkout == true)
					{
						if (_workoutStage < mergedWorkout.getTypeSeconds().size())
						{
							if (_workoutStage > 0)
							{
								_stageCountDownTick = mergedWorkout.getTypeSeconds().get(_workoutStage).getSeconds()
										- mergedWorkout.getTypeSeconds().get(_workoutStage - 1).getSeconds();
							}
							else
							{
								_stageCountDownTick = mergedWorkout.getTypeSeconds().get(_workoutStage).getSeconds();
							}
						}
					}
					else
					{
						// After a jump into the middle of a stage, the countdown runs from the
						// previous cue's start. Example: after a rewind to the cue at 60,
						// _audioStage points at the next cue; if that one starts at 150 and the
						// stage ends at 300, the countdown is 300 minus 60, or 240. This reads the
						// cue before _audioStage, so it relies on that index being at least 1.
						if (currentWorkouts.get(_audioStage).getSeconds() == mergedWorkout.getTypeSeconds()
								.get(_workoutStage).getSeconds())
						{
							_stageCountDownTick = currentWorkouts.get(_audioStage).getSeconds()
									- currentWorkouts.get(_audioStage - 1).getSeconds();
						}
						else
						{
							_stageCountDownTick = mergedWorkout.getTypeSeconds().get(_workoutStage).getSeconds()
									- currentWorkouts.get(_audioStage - 1).getSeconds();
						}
					}
				}
				else
				{
					// At tick 0 the countdown is just the stage length, taken from the stage ends.
					if (_workoutStage < mergedWorkout.getTypeSeconds().size())
					{
						if (_workoutStage > 0)
						{
							_stageCountDownTick = mergedWorkout.getTypeSeconds().get(_workoutStage).getSeconds()
									- mergedWorkout.getTypeSeconds().get(_workoutStage - 1).getSeconds();
						}
						else
						{
							_stageCountDownTick = mergedWorkout.getTypeSeconds().get(_workoutStage).getSeconds();
						}

					}
				}
			}
			else
			{

				// Past the final stage, ticking stops and the stage countdown is 0. If every cue
				// has been used, the last cue is checked again, so a cue at the very end pauses
				// music and ends the workout.
				_soundTimer.removeCallbacksAndMessages(null);
				_stageCountDownTick = 0;
				if (_audioStage == currentWorkouts.size())
				{
					if (_audioStage == currentWorkouts.size())
					{
						_audioStage--;
					}

					if (_workoutTick == currentWorkouts.get(_audioStage).getSeconds())
					{
						if (!_mainTimer.hasMessages(CONTINUE_MUSIC_PLAY))
						{
							_mainTimer.removeCallbacksAndMessages(null);
						}

						String audioTitle = currentWorkouts.get(_audioStage).getAudioFile();
						int time = currentWorkouts.get(_audioStage).getLength();
						if (!TextUtils.isEmpty(audioTitle) || !audioTitle.equals("none"))
						{

							pauseMusicButton();

							if (_workoutStage == mergedWorkout.getTypeSeconds().size())
							{
								endWorkout();
							}
							else
							{
								if (time > 0)
								{
									_mainTimerDelayTime = time * 1000;
									_mainTimerStartTime = SystemClock.elapsedRealtime();
									Message msg = new Message();
									msg.what = CONTINUE_MUSIC_PLAY;
									_currentMainTimerMsg = CONTINUE_MUSIC_PLAY;
									_mainTimerStartTime = SystemClock.elapsedRealtime();
									_mainTimerDelayTime = time * 1000;
									_mainTimer.sendMessageDelayed(msg, _mainTimerDelayTime);
								}
							}
						}

						_audioStage++;
					}
				}

			}

			// The next-stage labels show the following stage's length and type. The remaining
			// total is the progress maximum, which is the whole length, minus the tick; example: a
			// total of 1800 at tick 300 leaves 1500.
			if (_workoutStage < mergedWorkout.getTypeSeconds().size())
			{
				if (_workoutStage < mergedWorkout.getTypeSeconds().size() - 1)
				{
					setFormattedTime(
							_nextTimeLbl,
							mergedWorkout.getTypeSeconds().get(_workoutStage + 1).getSeconds()
									- mergedWorkout.getTypeSeconds().get(_workoutStage).getSeconds());
					String typeText = mergedWorkout.getTypeSeconds().get(_workoutStage + 1).getType();
					typeText = typeText.toUpperCase();
					_nextInstructionLbl.setText(typeText);
					_countDownTick = _progressView.getMax() - _workoutTick;
				}
				else
				{
					_countDownTick = _progressView.getMax() - _workoutTick;
				}
			}
			else
			{
				_nextTimeLbl.setText("0:00");
				_remainingLbl.setText("0:00");
				_countDownTick = _progressView.getMax() - _workoutTick;
			}
		}
	}

	public void togglePause()
	{
		// Flips the pause flag and swaps the button text and the end button's visibility.
		_paused = !_paused;
		if (!_paused)
		{
			((C25Button) findViewById(R.id.button_start)).setText("pause");
			findViewById(R.id.button_end).setVisibility(View.GONE);

			// Resuming in the intro posts only the pending intro message again, with the delay
			// left. After the intro it also restarts the tick one second later and posts the
			// pending main-timer message again; the paused cue continues in both cases.
			if (_currentState == INTRO)
			{
				resumeSound();
				Message msg = new Message();
				msg.what = _currentMainTimerMsg;

				_mainTimerStartTime = SystemClock.elapsedRealtime();
				_mainTimer.sendMessageDelayed(msg, _mainTimerDelayTime);
			}
			else
			{
				resumeSound();
				Message msg = new Message();
				msg.what = WORKOUT_TICK;
				_soundTimer.sendMessageDelayed(msg, 1000);

				Message msg1 = new Message();
				msg1.what = _currentMainTimerMsg;
				_mainTimerStartTime = SystemClock.elapsedRealtime();
				_mainTimer.sendMessageDelayed(msg1, _mainTimerDelayTime);
			}
		}
		else
		{
			((C25Button) findViewById(R.id.button_start)).setText("resume");
			findViewById(R.id.button_end).setVisibility(View.VISIBLE);

			// Pausing drops pending messages, keeps the unexpired main-timer delay (delay plus
			// post time minus now) and pauses the cue. Ticks are removed only after the intro,
			// since none run before it.
			if (_currentState == INTRO)
			{
				_mainTimer.removeCallbacksAndMessages(null);
				_mainTimerDelayTime = _mainTimerDelayTime + _mainTimerStartTime - SystemClock.elapsedRealtime();
				pauseSound();
			}
			else
			{
				_mainTimer.removeCallbacksAndMessages(null);
				_mainTimerDelayTime = _mainTimerDelayTime + _mainTimerStartTime - SystemClock.elapsedRealtime();
				_soundTimer.removeCallbacksAndMessages(null);
				pauseSound();
			}
		}
	}

	/**
	 * Empties both handlers first so that no message runs against a destroyed screen, then
	 * releases the cue player and the wake lock.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		_mainTimer.removeCallbacksAndMessages(null);
		_soundTimer.removeCallbacksAndMessages(null);
		stopSound();
		if (mediaPlayer != null)
			mediaPlayer.release();
		if (wl != null)
		{
			try
			{
				if (wl.isHeld())
				{
					wl.release();
				}
			}
			catch (Exception e)
			{

			}
		}
	}

	/**
	 * Focus-loss codes are negative. When focus is lost while a cue sounds, the cue keeps playing,
	 * focus is given up, and it is requested again half a second later.
	 */
	@Override
	public void onAudioFocusChange(int focusChange)
	{

		if (checkSoundPlaying())
		{
			if (focusChange < 0)
			{
				audioManager.abandonAudioFocus(this);
				Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{
					public void run()
					{
						requestAudioFocus();
					}
				}, 500);
			}
		}
	}

	/**
	 * Asks for short focus on the music stream and lets other apps lower their volume rather than
	 * stop.
	 */
	private int requestAudioFocus()
	{
		int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
		Log.i(TAG, "focus gained result :" + result);
		return result;
	}

}
