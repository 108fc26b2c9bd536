// Stand-in for the phone's Nokia UI API: the speaker is a device, so this keeps only whether a
// tune is playing, and sounds nothing.
package com.nokia.mid.sound;

public class Sound
{
  public static final int FORMAT_TONE = 1;
  public static final int SOUND_PLAYING = 0;
  private static final int SOUND_STOPPED = 1;

  private int state = SOUND_STOPPED;

  public Sound(byte[] data, int type)
  {
  }

  public void init(byte[] data, int type)
  {
  }

  public void play(int loop)
  {
    // Unlike Nokia's Sound, this stays playing until stop.
    state = SOUND_PLAYING;
  }

  public void stop()
  {
    state = SOUND_STOPPED;
  }

  public int getState()
  {
    return state;
  }

  public void setSoundListener(SoundListener listener)
  {
  }
}
