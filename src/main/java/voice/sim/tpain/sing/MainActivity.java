/*
 * Runs a voice-recording screen. The record button toggles capture through an AudioProcessor, and
 * the mode radio buttons and the seek bar set the static AudioProcessor.shiftFactor. The play and
 * replay buttons start playback, while a background thread fills a progress bar over the clip's
 * length. The static flags hasRec and hasPlay set the order of use: play needs a recording, and
 * replay and share need a successful play. Widgets and the context sit in static fields for static
 * helpers such as showToast, so onCreate must run first.
 */
package voice.sim.tpain.sing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends Activity {

	/**
	 * One processor per activity instance, used for recording, processing and playback alike.
	 */
	AudioProcessor audioFx = new AudioProcessor();

	TextView txtMode;

	/**
	 * hasRec is set when recording starts and is never cleared in this class, while hasPlay is set
	 * by a play and cleared again if processAndPlay throws.
	 */
	static boolean hasRec = false;
	static boolean hasPlay = false;

	/**
	 * Assigned in onCreate; showToast, the rate dialog and the progress threads reach the UI
	 * through it.
	 */
	static Context context;

	static Button btnStart;
	Handler handler;

	/**
	 * Written only by the seek bar listener in pitch mode: 1 for the lower half of the bar, 2 for
	 * the upper half.
	 */
	static int currentPitchRegion;

	static SeekBar seekBar;

	/**
	 * Progress bar position from 0 to 100, advanced on the progress thread and read on the UI
	 * thread through handler posts.
	 */
	static float progresser;

	static int modeBefore = 1;
	// 1 = speed (keep pitch), 2 = speed (change pitch), 3 = pitch, 4 = reverse
	static int currentMode = 1;

	/**
	 * Toggle state for the record button; play and replay also clear it because they stop
	 * recording first.
	 */
	boolean recordingNow = false;

	int holdPausePos = 0;

	ProgressBar mProgress;

	/**
	 * The single running progress updater, which is interrupted and replaced each time playback
	 * starts.
	 */
	Thread progressThread;

	private StartAppAd startAppAd = new StartAppAd(this);

	@Override
	public void onResume() {
		super.onResume();
		startAppAd.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		startAppAd.onPause();
	}

	@Override
	public void onBackPressed() {

		// The ad handler runs before super, because super finishes the activity.
		startAppAd.onBackPressed();
		super.onBackPressed();
	}

	public void showHowToDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle("How to use");

		LayoutInflater inflator = getLayoutInflater();
		final View v = inflator.inflate(R.layout.settings, null);

		builder.setView(v);

		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.cancel();
					}

				});

		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.cancel();					
					}

				});

		builder.show();

	}


	public void help(View view) {				
		showHowToDialog();
	}

	/**
	 * Sets the mode whether or not the view reports checked; only the label depends on that. The
	 * seek bar is enabled for modes 1 to 3 and disabled for reverse, which the slider listener
	 * never handles. Each branch shows an ad and then reloads one.
	 */
	public void onRadioButtonClicked(View view) {
		// Is the button now checked?
		boolean checked = ((RadioButton) view).isChecked();

		// Check which radio button was clicked
		switch(view.getId()) {

		case R.id.radio_pitch:		

			if (checked) {
				txtMode.setText("Change Pitch, Keep Speed");
			}

			currentMode = 3;

			seekBar.setEnabled(true);		

			
			startAppAd.showAd();
			startAppAd.loadAd();
			break;

		case R.id.radio_speed_dont_preserve:
			if (checked) {
				
				txtMode.setText("Change Speed, Keep Pitch");
			}

			currentMode = 1;	

			seekBar.setEnabled(true);	

			
			startAppAd.showAd();
			startAppAd.loadAd();
			break;
		
		case R.id.radio_speed_preserve:
			if (checked) {

				txtMode.setText("Change Speed, Change Pitch");
				
			}

			currentMode = 2;	

			seekBar.setEnabled(true);	
			
			
			startAppAd.showAd();
			startAppAd.loadAd();
			break;
			
		
		case R.id.radio_reverse:
			if (checked) {
			txtMode.setText("Reverse Audio");
			}
			
			currentMode = 4;
			
			seekBar.setEnabled(false);
			
			
			startAppAd.showAd();
			startAppAd.loadAd();
			break;

		default:
			break;

		}		

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler = new Handler();
		// The SDK is initialised before the splash is shown and before the content view is set.
		StartAppSDK.init(MainActivity.this, "YOUR_DEVELOPER_ID", "YOUR_APP_ID", true);
		StartAppAd.showSplash(this, savedInstanceState);
		context = MainActivity.this;
		setContentView(R.layout.activity_main);

		txtMode = findViewById(R.id.textViewMode2);

		seekBar = findViewById(R.id.seekBar1);

		mProgress = findViewById(R.id.progressBar1);		

		// Both bars run from 0 to 100, so the slider value acts as a percentage in the formulas
		// below and the progress bar takes 100 steps.
		seekBar.setMax(100);
		mProgress.setMax(100);


		// The bar is centred to 50 before the listener is attached, so this does not touch
		// shiftFactor.
		seekBar.setProgress(seekBar.getMax()/2);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar bar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {

			}

			@Override
			public void onProgressChanged(SeekBar bar, int input,
					boolean fromUser) {
				if(currentMode == 3) {

					// input/2 is integer division, so the factor climbs by 0.02 every two units.
					// Input 0 gives 0.49, which is clamped to 0.5, and input 50 gives 25/50 + 0.49
					// = 0.99.
					if(input <= (seekBar.getMax())/2) {
						currentPitchRegion = 1;
						AudioProcessor.shiftFactor = (float) (input/2)/50 + 0.5f- 0.01f;
						
						if(AudioProcessor.shiftFactor < 0.5f) {
							AudioProcessor.shiftFactor = 0.5f;
						}

					}

					if(input > seekBar.getMax()/2) {
						currentPitchRegion = 2;								
						// Input 51 gives 1.5 - 0.5 - 0.01 = 0.99, and input 100 gives 1.5 - 1 -
						// 0.01 = 0.49, with no clamp on this side.
						AudioProcessor.shiftFactor = 1.5f - ((float) (input/2)/50) - 0.01f ;
						
					}					
				}

				if(currentMode == 1) {
					// Modes 1 and 2 share this linear mapping: input 0 gives 1.5, 50 gives 1.0 and
					// 100 gives 0.5.
					AudioProcessor.shiftFactor = (1f - (float) input/100) + 0.5f;
					

				}			
				
				if(currentMode == 2) {
					AudioProcessor.shiftFactor = (1f - (float) input/100) + 0.5f;									

				}
				
				
				
			}

		});

		btnStart = findViewById(R.id.btnStart);	



		StartAppAd.showSlider(MainActivity.this);

		// The slider starts disabled; a radio button choice or the end of a playback enables it.
		seekBar.setEnabled(false);
		txtMode.setText("Change Speed, Keep Pitch");
	}

	public void showOptionsDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle("Options / Settings");

		LayoutInflater inflator = getLayoutInflater();
		final View v = inflator.inflate(R.layout.activity_options, null);

		builder.setView(v);

		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.cancel();
						
						startAppAd.showAd();
						startAppAd.loadAd();
					}

				});

		builder.show();

	}

	public void showRateDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle("Rate App");

		LayoutInflater inflator = getLayoutInflater();
		final View v = inflator.inflate(R.layout.addratings, null);

		builder.setView(v);

		builder.setPositiveButton("Rate",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {

						final RatingBar rb = new RatingBar(MainActivity.this);
						
						rb.setStepSize(0.5f);
						// The rating is read from the RatingBar in the inflated dialog layout.
						float numberOfStars = ((RatingBar)v.findViewById(R.id.RatingBar01)).getRating();
						
						// Three stars or more opens the store page for this package, while fewer
						// stars shows an ad and a thanks toast.
						if(numberOfStars >= 3) {
							MainActivity.showToast("Rate on play store");
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
							startActivity(intent);
						}
						else {
							
							startAppAd.showAd();
							startAppAd.loadAd();
							
							showToast("Thanks!");
						}

						dialog.cancel();
					}

				});

		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {

						// Cancel calls start2 on a new AdClient with the activity context, then
						// shows and reloads an ad.
						AdClient adClient = new AdClient();
						adClient.start2(context, "<<MEDIUM_MATURITY>>");

						
						startAppAd.showAd();
						startAppAd.loadAd();

						dialog.cancel();
					}

				});


		builder.show();
	}


	public void shareRecording() {
		String subject = "Cool Recording";
		String body = "Check out this cool recording I made with Voice Autotuner!";

		if(!hasPlay) {
			showToast("Play the recording and modify it before sharing");
		}
		else {						
			// The file attached is temp.wav in the public Downloads directory.
			final File sdcard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			File voiceFile = new File(sdcard,"temp.wav");
			String to="";

			sendShareIntent(MainActivity.this, to, "", subject, body, voiceFile); 
		}
	}

	public static void sendShareIntent(final Context context, String to, 
			String cc, String subject, String body, File uri) {

		// The file goes in as the single entry of the stream list. The rfc822 type points the
		// chooser at email apps, and to and cc are each wrapped in a one-element array.
		Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		shareIntent.setType("message/rfc822");

		shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
		shareIntent.putExtra(Intent.EXTRA_CC, new String[]{cc});
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		shareIntent.putExtra(Intent.EXTRA_TEXT,body);     
		ArrayList<Uri> list = new ArrayList<Uri>();
		list.add(Uri.fromFile(uri));


		shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);

		context.startActivity(Intent.createChooser(shareIntent, "Share Last Playback..."));

	}

	public void startRecordingButton(View view) {
		
		if(!recordingNow) {
			// hasRec is set as soon as recording starts, so play is allowed mid-recording;
			// playButton stops the recording itself.
			hasRec = true;
			audioFx.startRecording();
			recordingNow = true;		
			btnStart.setBackgroundResource(R.drawable.custom_stop);
			
			showToast("Talk into phone now");
			
		}
		
		else {
			audioFx.stopRecording();
			recordingNow = false;			
			btnStart.setBackgroundResource(R.drawable.custom_record);
			

			
			startAppAd.showAd();
			startAppAd.loadAd();
		}
		

	}

	public void playButton(View view) {		

		if(!hasRec) {
			showToast("You must record something");
		}
		else {
			hasPlay = true;
			audioFx.stopRecording(); //just in case record is still happening
			// Read after stopRecording so the pacing below matches the whole captured clip.
			final float durationMilis = audioFx.getRecordedDurationMs();
			
			recordingNow = false;			
			btnStart.setBackgroundResource(R.drawable.custom_record);
			

			
			try {
				audioFx.processAndPlay();
			} catch (Exception e) {			
				e.printStackTrace();
				// On failure hasPlay is cleared so replay and share stay blocked, and no progress
				// thread starts.
				hasPlay = false;
				showToast("Could not play the recording");
				return;
			}			
			// progresser is a static shared by every progress thread. Starting a new playback
			// stops the thread still running and resets it to 0.
			if(progressThread != null) {
				progressThread.interrupt();
			}
			progresser = 0;
			progressThread = new Thread(new Runnable() {
				public void run() {				

					// Makes 100 steps, each sleeping duration/100 ms, so the bar fills over about
					// the clip length: a 5000 ms clip gives 50 ms per step. The int cast
					// truncates, so clips under 100 ms sleep 0 ms.
					while (progresser < mProgress.getMax()) {						

						// Update the progress bar
						handler.post(new Runnable() {
							public void run() {
								mProgress.setProgress((int)progresser);
							}
						});

						try {
				
							Thread.sleep((int) (durationMilis/100f)/*milis*/);
						} catch (InterruptedException e) {
				
							e.printStackTrace();
							// An interrupted thread returns without re-enabling the seek bar; the
							// thread that replaces it does that when it completes.
							return;
						}					

						progresser++;
					}

					//release enabler
					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							seekBar.setEnabled(true);

							
							startAppAd.showAd();
							startAppAd.loadAd();
						}
					});
				}
			});
			progressThread.start();


		}		
	}


	public void replay(View view){


		if(!hasPlay) {
			showToast("Edit a recording before listening");
		}
		else {
			audioFx.stopRecording();
			recordingNow = false;
			btnStart.setBackgroundResource(R.drawable.custom_record);
			// Replay paces the bar by the processed output's duration, to match playOutput.
			final float durationMilis = audioFx.getOutputDurationMs();
			
			try {
				audioFx.playOutput();
			} catch (Exception e) {			
				e.printStackTrace();
				showToast("Could not play the recording");
				return;
			}

			// The slider is locked during replay and unlocked by the progress thread when the bar
			// is full.
			seekBar.setEnabled(false);

			if(progressThread != null) {
				progressThread.interrupt();
			}
			progresser = 0;
			progressThread = new Thread(new Runnable() {
				public void run() {				

					while (progresser < mProgress.getMax()) {						

						// Update the progress bar
						handler.post(new Runnable() {
							public void run() {
								mProgress.setProgress((int)progresser);
							}
						});

						try {
							Thread.sleep((int) (durationMilis/100f)/*milis*/);
						} catch (InterruptedException e) {
							e.printStackTrace();
							return;
						}					

						progresser++;
					}

					//release enabler
					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							seekBar.setEnabled(true);
						}
					});
				}
			});
			progressThread.start();			
			
			// Here the ad shows as soon as replay starts, unlike playButton, which waits for the
			// bar to fill.
			startAppAd.showAd();
			startAppAd.loadAd();
		}
	}

	public void rateApp() {
		showRateDialog();
	}

	static void showToast(String text) {				
		// Depends on the static context, so it can only be called after onCreate.
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.action_settings:
			showOptionsDialog();
			return true;
		case R.id.action_share:
			shareRecording();
			return true;
		case R.id.action_rate:
			rateApp();
			return true;
		}
		// Menu items not matched above fall through to the default handling.
		return super.onOptionsItemSelected(item);
	}

}
