import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music through MMAPI. A track is the resource /{name}.wav ("menu", "game", "carton"); while the
 * music is missing every track is a tenth of a second of generated silence. Without an audio
 * device every call still returns quietly, and nothing plays.
 */
public final class AudioPlayer
{
  private static final int SILENT_SAMPLES = 800;
  private Player player;
  /** Set once the player has started; MicroEmulator's players always report state 0. */
  private boolean playing;

  /**
   * kind is always 0 (sampled audio); loops -1 repeats for ever.
   */
  public final void load(int kind, String name, int loops)
  {
    try
    {
      InputStream in = getClass().getResourceAsStream("/" + name + ".wav");
      player = Manager.createPlayer(in != null ? in : new ByteArrayInputStream(silence()), "audio/x-wav");
      player.setLoopCount(loops);
    }
    catch (Exception e)
    {
      player = null;
    }
  }

  public final void play()
  {
    if (player != null)
    {
      try
      {
        player.start();
        playing = true;
      }
      catch (Exception e)
      {
      }
    }
  }

  public final void stop()
  {
    if (player != null)
    {
      try
      {
        player.close();
      }
      catch (Exception e)
      {
      }
      player = null;
    }
    playing = false;
  }

  public final boolean isPlaying()
  {
    return player != null && playing;
  }

  /**
   * A WAV file of SILENT_SAMPLES 8-bit mono samples at 8000 Hz, all at the middle value 0x80.
   */
  private static byte[] silence()
  {
    byte[] wav = new byte[44 + SILENT_SAMPLES];
    System.arraycopy("RIFF    WAVEfmt ".getBytes(), 0, wav, 0, 16);
    System.arraycopy("data".getBytes(), 0, wav, 36, 4);
    putInt(wav, 4, 36 + SILENT_SAMPLES);
    // fmt chunk: 16 bytes, PCM, mono, 8000 samples and bytes a second, 1 byte a sample of 8 bits
    putInt(wav, 16, 16);
    putInt(wav, 20, 1 | 1 << 16);
    putInt(wav, 24, 8000);
    putInt(wav, 28, 8000);
    putInt(wav, 32, 1 | 8 << 16);
    putInt(wav, 40, SILENT_SAMPLES);
    for (int i = 44; i < wav.length; i++)
    {
      wav[i] = (byte) 0x80;
    }
    return wav;
  }

  private static void putInt(byte[] b, int offset, int value)
  {
    for (int i = 0; i < 4; i++)
    {
      b[offset + i] = (byte) (value >> 8 * i);
    }
  }
}
