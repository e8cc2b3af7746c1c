/*
 * Returns a new, unopened SourceDataLine for the given format on each call.
 */
package vawt.sound;

/**
 * Mimic javax.sound.sampled.AudioSystem
 */
public class AudioSystem {
  public static SourceDataLine getSourceDataLine(AudioFormat fmt) {
    return new SourceDataLine(fmt);
  }
}
