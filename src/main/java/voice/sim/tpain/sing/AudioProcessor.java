/*
 * Captures 16-bit mono microphone audio at 44.1 kHz into memory on a background thread, then
 * transforms the take by MainActivity.currentMode and shiftFactor, saves it as a WAV file and
 * plays it. stopRecording joins the reader thread so that recorded is complete before
 * processAndPlay decodes it. processAndPlay re-encodes the result into output, which saveWav and
 * playOutput both read.
 */
package voice.sim.tpain.sing;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioProcessor {

	static final int SAMPLE_RATE = 44100;

	// Set by the slider in MainActivity: the speed or pitch factor of the current mode.
	static float shiftFactor = 1.0f;

	AudioRecord recorder;
	Thread recordThread;
	/**
	 * The UI thread writes this and the reader loop polls it; volatile makes clearing it visible,
	 * so the loop ends.
	 */
	volatile boolean recording = false;
	ByteArrayOutputStream recorded = new ByteArrayOutputStream();

	byte[] output = new byte[0];
	AudioTrack track;

	public void startRecording() {
		stopRecording();
		final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		recorded = new ByteArrayOutputStream();
		recording = true;
		recorder.startRecording();
		recordThread = new Thread(new Runnable() {
			public void run() {
				byte[] buffer = new byte[bufferSize];
				while (recording) {
					int read = recorder.read(buffer, 0, buffer.length);
					// read can return 0 or a negative error code, so only positive counts are
					// appended.
					if (read > 0) {
						recorded.write(buffer, 0, read);
					}
				}
			}
		});
		recordThread.start();
	}

	public void stopRecording() {
		if (recorder == null) {
			return;
		}
		recording = false;
		try {
			// Waits for the last read to finish, so recorded is complete and the recorder is not
			// released during a read.
			recordThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		recorder.stop();
		recorder.release();
		recorder = null;
	}

	public float getRecordedDurationMs() {
		// Divides by 2 to get samples first: 88200 bytes give 44100 samples, which is 1000 ms, and
		// an odd trailing byte is dropped.
		return recorded.size() / 2 * 1000f / SAMPLE_RATE;
	}

	public float getOutputDurationMs() {
		return output.length / 2 * 1000f / SAMPLE_RATE;
	}

	public void processAndPlay() throws IOException {
		short[] samples = new short[recorded.size() / 2];
		ByteBuffer.wrap(recorded.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);

		switch (MainActivity.currentMode) {
		case 1:
			samples = stretch(samples, shiftFactor);
			break;
		case 2:
			samples = resample(samples, shiftFactor);
			break;
		case 3:
			// With factor 0.79, 22050 samples become 27911 at 0.79 times the pitch, then
			// stretching at speed 1/0.79 brings the length back to about 22050, so only the pitch
			// changes. A mode outside 1 to 4 leaves the samples unchanged.
			samples = stretch(resample(samples, shiftFactor), 1f / shiftFactor);
			break;
		case 4:
			for (int i = 0, j = samples.length - 1; i < j; i++, j--) {
				short s = samples[i];
				samples[i] = samples[j];
				samples[j] = s;
			}
			break;
		}

		ByteBuffer pcm = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		pcm.asShortBuffer().put(samples);
		output = pcm.array();
		saveWav();
		playOutput();
	}

	public void playOutput() {
		if (track != null) {
			track.stop();
			track.release();
		}
		track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, output.length, AudioTrack.MODE_STATIC);
		track.write(output, 0, output.length);
		track.play();
	}

	// Writes the last output as Downloads/temp.wav, the file that Share attaches.
	void saveWav() throws IOException {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		dir.mkdirs();
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size counts the 36 header bytes after this field plus the data: 88200 data
		// bytes give 88236.
		header.put("RIFF".getBytes()).putInt(36 + output.length).put("WAVEfmt ".getBytes());
		header.putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2);
		header.putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(output.length);
		FileOutputStream out = new FileOutputStream(new File(dir, "temp.wav"));
		try {
			out.write(header.array());
			out.write(output);
		} finally {
			out.close();
		}
	}

	// Changes speed and pitch together by linear interpolation: about n / factor samples.
	static short[] resample(short[] in, float factor) {
		// The output length is in.length / factor: 22050 samples at 0.7 give 31500, which play
		// lower and slower.
		short[] out = new short[(int) (in.length / factor)];
		for (int i = 0; i < out.length; i++) {
			float pos = i * factor;
			int j = Math.min((int) pos, in.length - 1);
			// The clamps repeat the last sample at the tail instead of reading past the end. For i
			// = 3 at 0.7, pos is 2.1, which gives in[2] + 0.1 * (in[3] - in[2]).
			int next = Math.min(j + 1, in.length - 1);
			out[i] = (short) (in[j] + (pos - j) * (in[next] - in[j]));
		}
		return out;
	}

	// Changes speed and keeps pitch by overlap-add of windowed frames (WSOLA): each frame is
	// taken near its place in time where it best continues the frame before.
	static short[] stretch(short[] in, float speed) {
		int frame = 1024, hop = frame / 2, search = 256;
		int length = (int) (in.length / speed);
		// Holds one spare frame, because the last frame starting below length writes up to 1023
		// samples past it.
		float[] out = new float[length + frame];
		int previous = -1;
		for (int o = 0; o < length; o += hop) {
			int best = Math.min((int) (o * speed), in.length);
			// The first frame has no predecessor and stays at its nominal place; the bound keeps
			// in[previous + hop + k] inside the input.
			if (previous >= 0 && previous + 2 * hop <= in.length) {
				int target = best;
				double bestMatch = Double.NEGATIVE_INFINITY;
				for (int p = Math.max(0, target - search); p <= target + search && p + hop <= in.length; p++) {
					double match = 0;
					for (int k = 0; k < hop; k++) {
						// Correlates the half frame that follows the previous frame with the
						// candidate's start, and the largest dot product wins.
						match += in[previous + hop + k] * in[p + k];
					}
					if (match > bestMatch) {
						bestMatch = match;
						best = p;
					}
				}
			}
			for (int k = 0; k < frame && best + k < in.length; k++) {
				// Hann window: at half-frame overlap, neighbouring windows sum to 1, so steady
				// input keeps its level, while the first half frame fades in.
				out[o + k] += in[best + k] * 0.5f * (1 - (float) Math.cos(2 * Math.PI * k / frame));
			}
			previous = best;
		}
		short[] result = new short[length];
		for (int i = 0; i < length; i++) {
			result[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, out[i]));
		}
		return result;
	}
}
