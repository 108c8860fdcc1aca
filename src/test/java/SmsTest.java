import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * SMS purchases (stage 23) from the briefing, the shop and the summon grid: the SMS stand-in answers
 * unpaid unless a test puts a delivery in, and every gate stays shut until the charge completes.
 */
public class SmsTest
{
  /** Test delivery: lets limit messages through, then fails with refusal or an IOException. */
  static final class Delivery implements MessageConnection
  {
    int sent;
    int limit = 99;
    RuntimeException refusal;

    public Message newMessage(String type)
    {
      return null;
    }

    public void send(Message msg) throws IOException
    {
      if (refusal != null)
      {
        throw refusal;
      }
      if (sent == limit)
      {
        throw new IOException("refused");
      }
      sent++;
    }

    public void close()
    {
    }
  }

  @After
  public void tearDown()
  {
    org.microemu.cldc.sms.Connection.delivery = null;
  }

  private static Delivery paid()
  {
    Delivery d = new Delivery();
    org.microemu.cldc.sms.Connection.delivery = d;
    return d;
  }

  private static RecordStore store() throws Exception
  {
    return RecordStore.openRecordStore("twelveGirlsDL1.1", false);
  }

  private static void put(int record, int value) throws Exception
  {
    put(record, new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
  }

  private static void put(int record, byte[] data) throws Exception
  {
    store().setRecord(record, data, 0, data.length);
  }

  private static int get(int record) throws Exception
  {
    byte[] d = store().getRecord(record);
    return (d[0] << 24) | ((d[1] & 255) << 16) | ((d[2] & 255) << 8) | (d[3] & 255);
  }

  /** Runs frames until the stage is reached; keys, if any, are pressed before each frame. */
  private static void until(BattleCanvas c, int stage, int keys) throws Exception
  {
    for (int f = 0; f < 2000 && c.currentStage != stage; f++)
    {
      GameTestSupport.press(keys);
      c.update();
      GameTestSupport.render(c);
      Thread.sleep(1);
    }
    assertEquals(stage, c.currentStage);
  }

  /**
   * A new game session up to the briefing of chapter 1, level 1 or 2, through the main menu's
   * Continue. The records are those of a save there (first run and tutorial done, records 1, 44
   * and 47 the position, no saved units); fresh: nothing bought, stock as a new store has it.
   */
  private static BattleCanvas briefing(int level, boolean fresh) throws Exception
  {
    GameTestSupport.setUp();
    if (fresh)
    {
      GameTestSupport.clearRecords();
    }
    BattleCanvas c = GameTestSupport.newCanvas();
    if (fresh)
    {
      for (int r = 3; r <= 6; r++)
      {
        put(r, 0);
      }
      put(37, 2);
      put(38, 0);
      put(39, 2);
    }
    put(2, 1);
    put(41, 1);
    put(1, 13);
    put(44, 12 + level);
    put(43, new byte[] {0});
    put(47, new byte[] {1, (byte) level});
    until(c, 2, 0x10000);
    until(c, 1, 0x40000);
    until(c, 24, 0x10000);
    until(c, 5, 0x10000);
    until(c, 19, 0x40000);
    return c;
  }

  private static BattleCanvas battle() throws Exception
  {
    BattleCanvas c = briefing(1, true);
    until(c, 13, 0x10000);
    until(c, 10, 0x10000);
    // down from the starting cell, onto the first free row
    key(c, 2);
    assertEquals(0, c.getTerrain(c.boardCursor.cell));
    return c;
  }

  /** Presses keys for one frame. */
  private static void key(BattleCanvas c, int keys)
  {
    GameTestSupport.press(keys);
    c.update();
  }

  /** Confirms in step 0 and polls until the sender has answered; returns the step then. */
  private static int send(BattleCanvas c) throws Exception
  {
    assertEquals(0, c.frameCounter);
    key(c, 0x10000);
    assertEquals(1, c.frameCounter);
    // step 1 paints "sending"
    GameTestSupport.render(c);
    for (int i = 0; i < 400 && c.frameCounter == 1; i++)
    {
      Thread.sleep(5);
      c.update();
    }
    GameTestSupport.render(c);
    return c.frameCounter;
  }

  /** Sends n messages, each one going through, and confirms each "sent" screen. */
  private static void pay(BattleCanvas c, int n) throws Exception
  {
    for (int i = 0; i < n; i++)
    {
      assertEquals(2, send(c));
      key(c, 0x20000);
    }
  }

  @Test
  public void storyChargeUnpaidRetriesAndBackGoesToMenu() throws Exception
  {
    BattleCanvas c = briefing(2, true);
    key(c, 0x10000);
    assertEquals(23, c.currentStage);
    assertEquals(0, c.scrollX);
    assertTrue(c.messageText.startsWith("\u8d2d\u4e70\u5267\u60c5\u6536\u8d39\uff0c\u60a8\u9700\u8981\u82b1\u8d394\u5143"));
    GameTestSupport.render(c);
    // result 1 (unpaid), then result 2 (not permitted): both come back to step 0
    assertEquals(0, send(c));
    paid().refusal = new SecurityException();
    assertEquals(0, send(c));
    c.runScore = 500;
    key(c, 0x40000);
    assertEquals(1, c.currentStage);
    assertEquals(1, c.returnStage);
    assertEquals(0, get(6));
    // as every way back to the menu: menu music, the run's total dropped, the briefing's faces too
    assertEquals("menu", c.currentMusic);
    assertEquals(0, c.runScore);
    assertNull(c.creditUnit);
  }

  @Test
  public void storyChargePaidOpensTheGateForGood() throws Exception
  {
    Delivery d = paid();
    BattleCanvas c = briefing(2, true);
    key(c, 0x10000);
    // a free first message and two paid ones of 2 yuan
    pay(c, 3);
    assertEquals(3, d.sent);
    assertEquals(13, c.currentStage);
    assertEquals(1, get(6));
    c = briefing(2, false);
    key(c, 0x10000);
    assertEquals(13, c.currentStage);
  }

  @Test
  public void partialProgressIsKeptShownAndResumed() throws Exception
  {
    Delivery d = paid();
    d.limit = 2;
    BattleCanvas c = briefing(2, true);
    key(c, 0x10000);
    pay(c, 2);
    assertEquals(0, send(c));
    assertTrue(c.messageText.indexOf("\u60a8\u5df2\u7ecf\u53d1\u90012\u6761\u77ed\u4fe1") > 0);
    assertTrue(c.messageText.indexOf("\u8fd8\u9700\u53d1\u90011\u6761") > 0);
    key(c, 0x40000);
    assertEquals(1, c.currentStage);
    assertEquals(0, get(6));
    // a new session reads the progress back from "goldChargeDL1.1"
    d.limit = 99;
    c = briefing(2, false);
    key(c, 0x10000);
    assertEquals(23, c.currentStage);
    assertTrue(c.messageText.indexOf("\u60a8\u5df2\u7ecf\u53d1\u90012\u6761\u77ed\u4fe1") > 0);
    pay(c, 1);
    assertEquals(3, d.sent);
    assertEquals(1, get(6));
  }

  @Test
  public void shopChargesUnpaidLeaveEveryEntryShut() throws Exception
  {
    BattleCanvas c = battle();
    put(37, 0);
    put(39, 0);
    // Angel's Tears, double energy, Finger of Annihilation, heroine 9
    for (int i = 0; i < 4; i++)
    {
      key(c, 0x20000);
      assertEquals(12, c.currentStage);
      for (int j = 0; j < i; j++)
      {
        key(c, 8);
      }
      key(c, 0x10000);
      assertEquals(23, c.currentStage);
      assertEquals(i + 1, c.scrollX);
      assertEquals(0, send(c));
      key(c, 0x40000);
      assertEquals(10, c.currentStage);
    }
    assertEquals(0, get(37) + get(38) + get(39) + get(3));
  }

  @Test
  public void shopUsesStockAndStopsDoubleEnergyAtNine() throws Exception
  {
    BattleCanvas c = battle();
    put(38, 9);
    int effects = c.activeEffects.size();
    for (int i = 0; i < 3; i++)
    {
      key(c, 0x20000);
      for (int j = 0; j < i; j++)
      {
        key(c, 8);
      }
      key(c, 0x10000);
      assertEquals(10, c.currentStage);
      // Angel's Tears queues its timed effect
      assertEquals(effects + (i == 0 ? 1 : 0), c.activeEffects.size());
    }
    assertEquals(1, get(37));
    assertEquals(9, get(38));
    assertEquals(1, get(39));
  }

  @Test
  public void shopPaidChargesGrantStockEnergyAndHeroine() throws Exception
  {
    Delivery d = paid();
    BattleCanvas c = battle();
    put(37, 0);
    put(39, 0);
    int energy = c.energy;
    for (int i = 0; i < 4; i++)
    {
      key(c, 0x20000);
      for (int j = 0; j < i; j++)
      {
        key(c, 8);
      }
      key(c, 0x10000);
      pay(c, 2);
      assertEquals(10, c.currentStage);
    }
    assertEquals(8, d.sent);
    assertEquals(5, get(37));
    assertEquals(1, get(38));
    assertEquals(energy + Scene.coinValue, c.energy);
    assertEquals(5, get(39));
    assertEquals(1, get(3));
    key(c, 0x20000);
    assertEquals(5, c.allItemIds.length);
    assertEquals(10, c.allItemIds[3]);
  }

  @Test
  public void summonGridLockedHeroineUnpaidStaysLocked() throws Exception
  {
    BattleCanvas c = battle();
    key(c, 0x10000);
    assertEquals(11, c.currentStage);
    // left from the first cell wraps to the fourth: heroine 9
    key(c, 4);
    key(c, 0x10000);
    assertEquals(23, c.currentStage);
    assertEquals(4, c.scrollX);
    assertEquals(0, send(c));
    key(c, 0x40000);
    assertEquals(10, c.currentStage);
    assertEquals(0, get(3));
  }

  @Test
  public void summonGridPaidHeroineUnlocksAndCanBeSummoned() throws Exception
  {
    paid();
    BattleCanvas c = battle();
    key(c, 0x10000);
    // fourth cell of the second row: heroine 10
    key(c, 4);
    key(c, 2);
    key(c, 0x10000);
    assertEquals(5, c.scrollX);
    pay(c, 2);
    assertEquals(10, c.currentStage);
    assertEquals(1, get(4));
    int units = c.placedHeroes.size();
    c.energy = 9999;
    key(c, 0x10000);
    key(c, 4);
    key(c, 2);
    key(c, 0x10000);
    assertEquals(10, c.currentStage);
    assertEquals(units + 1, c.placedHeroes.size());
  }
}
