/*
 * Plays 16-bit PCM through an Android AudioTrack in streaming mode: open builds the track, write
 * feeds it, and start, stop, flush and close act on it only while it exists. Opened lines join a
 * shared list until they close, so setPaused can pause every track together and resume the started
 * ones; the shared flag also makes write wait and start only mark the line.
 */
package vawt.sound;

import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.ArrayList;

/** Wraps {@link AudioTrack}. */
public class SourceDataLine {
  /** Open lines; close removes its line. */
  final static ArrayList<SourceDataLine> all = new ArrayList<>();
  volatile static boolean paused;
  final AudioFormat fmt;
  AudioTrack track;
  /** Between start and stop; setPaused(false) resumes only these. */
  volatile boolean started;

  SourceDataLine(AudioFormat fmt) {
    this.fmt = fmt;
  }

  // The line's own format is used; the argument is ignored.
  public void open(AudioFormat fmt, int bufSzBytes) {
    int chConf = this.fmt.channels == 2 ? android.media.AudioFormat.CHANNEL_OUT_STEREO : android.media.AudioFormat.CHANNEL_OUT_MONO;
    int minBufSize = AudioTrack.getMinBufferSize((int)this.fmt.rate, chConf, android.media.AudioFormat.ENCODING_PCM_16BIT);
    // E.g. a minimum of 3528 and a request of 4096 gives max(7056, 4096) = 7056 bytes.
    minBufSize = Math.max(minBufSize *2, bufSzBytes);
    track = new AudioTrack(AudioManager.STREAM_MUSIC, (int)this.fmt.rate, chConf, android.media.AudioFormat.ENCODING_PCM_16BIT, minBufSize, AudioTrack.MODE_STREAM);
    synchronized (all) {
      all.add(this);
    }
  }
  public void start() {
    started = true;
    if (track != null && !paused)
      track.play();
  }
  /** If paused, blocks until unpaused. Returns the byte count written, or 0 if interrupted while paused. */
  public int write(byte[] buf, int start, int sz) {
    while (paused) {
      try {
        Thread.sleep(50);
      } catch (InterruptedException ex) {
       return 0; 
      }
    }
    // Local copy so a concurrent close cannot null the field between the check and the call.
    AudioTrack track = this.track;
    return track != null ? track.write(buf, start, sz) : sz;
  }
  public void stop() {
    started = false;
    AudioTrack track = this.track;
    if (track != null)
      track.pause();
  }
  public void close() {
    synchronized (all) { // setPaused never meets a released track
      AudioTrack track = this.track;
      if (track != null)
        track.release();
      this.track = null;
      all.remove(this);
    }
  }
  public void drain() {
    ; // Nothing to drain.
  }
  public void flush() {
    AudioTrack track = this.track;
    if (track != null)
      track.flush();
  }
  public static void setPaused(boolean b) {
    paused = b;
    synchronized (all) { // pause a group of lines together
      for (SourceDataLine l : all) {
        AudioTrack track = l.track;
        if (track != null) {
          if (paused)
            track.pause();
          else if (l.started)
            track.play();
        }
      }
    }
  }
}
