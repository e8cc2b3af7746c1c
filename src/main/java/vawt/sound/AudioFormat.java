/*
 * Holds a sample rate, bits per sample and channel count; the signedness and byte-order arguments
 * are accepted but not stored.
 */
package vawt.sound;

/**
 * Mimic javax.sound.sampled.AudioFormat. Immutable.
 */
public class AudioFormat {
  public final float rate;
  public final int bits;
  public final int channels;
  public AudioFormat(float rate, int bits, int channels, boolean isSigned, boolean bigEndian) {
    this.rate = rate;
    this.bits = bits;
    this.channels = channels;
  }
}
