/*
 * Robolectric tests that drive MainActivity through its buttons, radios, slider and menu, then
 * check the toasts, dialogs and started intents and the PCM sent to playback. setUp resets the
 * static mode, flags and shiftFactor, which outlive each activity, and registers a listener that
 * keeps the last bytes written to any AudioTrack in played. recordSine feeds a synthetic sine
 * through ShadowAudioRecord so that the real recording thread captures it. The mode tests then
 * measure the processed output by its length and by frequency, a zero-crossing pitch estimate.
 */
package voice.sim.tpain.sing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RatingBar;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static final int RATE = 44100;

	MainActivity activity;
	/**
	 * Holds the last PCM bytes written to an AudioTrack, or null if nothing has played since it
	 * was cleared.
	 */
	byte[] played;

	@Before
	public void setUp() {
		// Building a new activity does not reset static fields, so each test starts here from mode
		// 1 with factor 1 and with no recording or playback.
		MainActivity.hasRec = false;
		MainActivity.hasPlay = false;
		MainActivity.currentMode = 1;
		AudioProcessor.shiftFactor = 1f;
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played = data);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	// Clicks the first view that shows the text, as a person would, and waits for the threads it starts.
	void press(String text) throws InterruptedException {
		// Takes a snapshot of the live threads, so that any thread the click starts can be found
		// and joined below, each for up to 10 seconds.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		ArrayList<View> found = new ArrayList<View>();
		// Matching is a case-insensitive substring test, so when several labels contain the text,
		// the layout order decides which is clicked; if none matches, get(0) throws.
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread)) {
				thread.join(10000);
			}
		}
		// After the joined threads end, this runs the work posted to the main thread, such as
		// toasts and progress updates.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void pickMode(int radioId) {
		activity.findViewById(radioId).performClick();
	}

	AlertDialog latestDialog() {
		// A dialog may be shown through posted work, so the looper runs before the latest one is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static short[] samples(byte[] data) {
		short[] out = new short[data.length / 2];
		ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out);
		return out;
	}

	static double frequency(short[] s) {
		int crossings = 0;
		for (int i = 1; i < s.length; i++) {
			// Counts rises from negative to non-negative, one per cycle: a 440 Hz tone over 22050
			// samples has about 219, which gives about 438 Hz.
			if (s[i - 1] < 0 && s[i] >= 0) {
				crossings++;
			}
		}
		return crossings * (double) RATE / s.length;
	}

	// Records a 440 Hz sine of half a second through the Record button, as the mic would give it.
	short[] recordSine() throws Exception {
		final short[] sine = new short[RATE / 2];
		for (int i = 0; i < sine.length; i++) {
			sine[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / RATE));
		}
		final ByteBuffer clip = ByteBuffer.allocate(sine.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		clip.asShortBuffer().put(sine);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public synchronized int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
				int n = Math.min(size, clip.remaining());
				clip.get(audioData, offset, n);
				return n;
			}
		});
		MainActivity.btnStart.performClick();
		assertEquals(R.drawable.custom_stop, shadowOf(MainActivity.btnStart.getBackground()).getCreatedFromResId());
		assertEquals("Talk into phone now", ShadowToast.getTextOfLatestToast());
		// Waits until the recording thread has taken the whole clip, and only then does the second
		// click stop recording.
		while (clip.hasRemaining()) {
			Thread.sleep(5);
		}
		MainActivity.btnStart.performClick();
		assertEquals(R.drawable.custom_record, shadowOf(MainActivity.btnStart.getBackground()).getCreatedFromResId());
		return sine;
	}

	@Test
	public void launchShowsModeOneWithDisabledSliderAndMenu() {
		assertEquals("Change Speed, Keep Pitch", activity.txtMode.getText().toString());
		assertEquals(100, MainActivity.seekBar.getMax());
		assertEquals(50, MainActivity.seekBar.getProgress());
		assertFalse(MainActivity.seekBar.isEnabled());
		assertTrue(((RadioButton) activity.findViewById(R.id.radio_speed_dont_preserve)).isChecked());
		assertTrue(activity.getActionBar().isShowing());
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle());
		assertEquals("Share", menu.findItem(R.id.action_share).getTitle());
		assertEquals("Rate", menu.findItem(R.id.action_rate).getTitle());
	}

	@Test
	public void radiosSetModeAndSlider() {
		int[] radios = {R.id.radio_speed_dont_preserve, R.id.radio_speed_preserve, R.id.radio_pitch, R.id.radio_reverse};
		String[] texts = {"Change Speed, Keep Pitch", "Change Speed, Change Pitch", "Change Pitch, Keep Speed", "Reverse Audio"};
		for (int i = 0; i < 4; i++) {
			pickMode(radios[i]);
			assertEquals(texts[i], activity.txtMode.getText().toString());
			assertEquals(i + 1, MainActivity.currentMode);
			// The slider is enabled for the first three modes and disabled only for reverse.
			assertEquals(i != 3, MainActivity.seekBar.isEnabled());
		}
	}

	@Test
	public void sliderSetsFactorByMode() {
		pickMode(R.id.radio_speed_dont_preserve);
		MainActivity.seekBar.setProgress(0);
		// In mode 1 the factor falls linearly from 1.5 at 0 to 0.5 at 100, so progress 20 later
		// gives 1.3.
		assertEquals(1.5f, AudioProcessor.shiftFactor, 1e-4);
		MainActivity.seekBar.setProgress(100);
		assertEquals(0.5f, AudioProcessor.shiftFactor, 1e-4);

		pickMode(R.id.radio_pitch);
		MainActivity.seekBar.setProgress(0);
		// In mode 3 the mapping is not monotonic: 30 gives 0.79, which is above both 0.5 at 0 and
		// 0.59 at 90.
		assertEquals(0.5f, AudioProcessor.shiftFactor, 1e-4);
		MainActivity.seekBar.setProgress(30);
		assertEquals(0.79f, AudioProcessor.shiftFactor, 1e-4);
		MainActivity.seekBar.setProgress(90);
		assertEquals(0.59f, AudioProcessor.shiftFactor, 1e-4);
	}

	@Test
	public void mistakesAreRefused() throws Exception {
		// With hasRec and hasPlay false from setUp, each action only shows a toast, and nothing is
		// started or played.
		press("Play");
		assertEquals("You must record something", ShadowToast.getTextOfLatestToast());
		press("Replay");
		assertEquals("Edit a recording before listening", ShadowToast.getTextOfLatestToast());
		shadowOf(activity).clickMenuItem(R.id.action_share);
		assertEquals("Play the recording and modify it before sharing", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		assertEquals(null, played);
	}

	@Test
	public void playChangesTheRecordingByMode() throws Exception {
		short[] sine = recordSine();

		pickMode(R.id.radio_speed_dont_preserve);
		MainActivity.seekBar.setProgress(20);
		press("Play");
		short[] out = samples(played);
		// At factor 1.3 with pitch kept, 22050 samples shrink to about 16961 at 440 Hz. The 2%
		// length tolerance and 3% pitch tolerance absorb truncation and the crossing estimate.
		assertEquals(sine.length / 1.3, out.length, sine.length * 0.02);
		assertEquals(440, frequency(out), 440 * 0.03);
		assertEquals(100, activity.mProgress.getProgress());

		pickMode(R.id.radio_speed_preserve);
		MainActivity.seekBar.setProgress(80);
		press("Play");
		out = samples(played);
		// Progress 80 gives factor 0.7, so resampling yields 31500 samples at about 308 Hz.
		assertEquals(sine.length / 0.7, out.length, sine.length * 0.02);
		assertEquals(440 * 0.7, frequency(out), 440 * 0.7 * 0.03);

		pickMode(R.id.radio_pitch);
		MainActivity.seekBar.setProgress(30);
		press("Play");
		out = samples(played);
		// Progress 30 gives 0.79, so the length stays about 22050 while the pitch falls to about
		// 348 Hz.
		assertEquals(sine.length, out.length, sine.length * 0.02);
		assertEquals(440 * 0.79, frequency(out), 440 * 0.79 * 0.03);

		pickMode(R.id.radio_reverse);
		press("Play");
		out = samples(played);
		for (int i = 0; i < sine.length; i++) {
			// Reversal is lossless, so every sample must match exactly.
			assertEquals(sine[sine.length - 1 - i], out[i]);
		}
		// After playback the slider is enabled even in reverse mode, although picking that radio
		// disabled it.
		assertTrue(MainActivity.seekBar.isEnabled());
	}

	@Test
	public void replayAndShareTheLastPlayback() throws Exception {
		recordSine();
		pickMode(R.id.radio_speed_preserve);
		MainActivity.seekBar.setProgress(80);
		press("Play");
		byte[] output = played;
		// Cleared so that the next assertion proves Replay wrote the bytes again.
		played = null;

		press("Replay");
		// Replay plays the same bytes without processing them again.
		assertArrayEquals(output, played);
		assertTrue(MainActivity.seekBar.isEnabled());
		assertEquals(100, activity.mProgress.getProgress());

		shadowOf(activity).clickMenuItem(R.id.action_share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		assertEquals("message/rfc822", share.getType());
		assertEquals("Cool Recording", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Check out this cool recording"));
		ArrayList<Uri> stream = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		File wav = new File(stream.get(0).getPath());
		assertEquals("temp.wav", wav.getName());
		byte[] file = Files.readAllBytes(wav.toPath());
		// The offsets follow the 44-byte header that saveWav writes: RIFF at 0, WAVE at 8, the
		// rate at 24, the data tag at 36 and the data size at 40, then the PCM from 44.
		assertEquals("RIFFWAVEdata", new String(file, 0, 4) + new String(file, 8, 4) + new String(file, 36, 4));
		assertEquals(RATE, ByteBuffer.wrap(file, 24, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
		assertEquals(output.length, ByteBuffer.wrap(file, 40, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
		assertArrayEquals(output, Arrays.copyOfRange(file, 44, file.length));
	}

	@Test
	public void rateSendsHighRatingsToTheStore() {
		shadowOf(activity).clickMenuItem(R.id.action_rate);
		AlertDialog dialog = latestDialog();
		assertEquals("Rate App", shadowOf(dialog).getTitle());
		((RatingBar) dialog.findViewById(R.id.RatingBar01)).setRating(4);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A rating of 4 opens the store page.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=voice.sim.tpain.sing", intent.getDataString());

		shadowOf(activity).clickMenuItem(R.id.action_rate);
		dialog = latestDialog();
		((RatingBar) dialog.findViewById(R.id.RatingBar01)).setRating(2);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A rating of 2 only shows a thanks toast and starts nothing.
		assertEquals("Thanks!", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void optionsAndHelpDialogsOpen() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		AlertDialog dialog = latestDialog();
		assertEquals("Options / Settings", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());

		press("Help");
		assertEquals("How to use", shadowOf(latestDialog()).getTitle());
	}

	@Test
	public void backPressFinishes() {
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
