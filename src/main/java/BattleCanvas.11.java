import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class BattleCanvas extends BaseCanvas {
    public Stage stage;
    public short upperLimit;
    public short lowerLimit;
    public static final short[] fontIds = {3080, 3083, 3086, 3081, 3082, 3084, 3085, 3087, 3088, 3089};
    public static final short[] altItemIds = {3080, 3083, 3086, 3081, 3082, 3084, 3085, 3087, 3088, 3089};
    public static final short[] charIds = {2815, 2816, 2817, 2818, 2819, 2820, 2821, 2822, 2823, 2824, 2825, 2826};
    public static final short[] arrowImageIds = {1354, 1355, 1356, 1357};
    public static final short[] resourceIds;
    public Enumeration listIterator;
    public Enumeration itemIterator;
    public Enumeration unitIterator;
    public Enumeration heroIterator;
    public Hashtable heroes;
    public int heroCount;
    public Hero hero;
    public Sprite sprite;
    public Vector heroOrder = new Vector<>();
    public int tempValue;
    public int tempIndex;
    public int tempCount;
    public int score = 0;
    public String playerName = "null";
    public int scoreBonus = 0;
    public Vector pendingItems = new Vector<>();
    public Vector finishedItems = new Vector<>();
    public Sprite selectedSprite;
    public boolean active = true;
    public int frameCounter = 0;
    public boolean paused = false;
    public long startTime = 0L;
    public long lastTime;
    public boolean waiting = false;
    public boolean[] keyFlags = {false, false};
    public byte speed = 1;
    public Image bufferImage = null;
    public short selectedId;
    public Sprite[] sprites;
    public boolean[] spriteFlags;
    public int visibleRows = 20;
    public String[] highScoreNames = {"player", "player", "player", "player", "player", "player", "player", "player",
            "player", "player"};
    public int[] highScores = {90000, 80000, 70000, 60000, 50000, 40000, 30000, 20000, 15000, 10000};
    public byte[] highScoreFlags = {2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
    public static String recordStoreName;
    private RecordStore recordStore;
    public RecordStorage chargeStore = new RecordStorage();
    public String chargeStoreName = "goldChargeDL1.1";
    public static boolean hasFreeMessage;
    public static byte paidMessageCount;
    public static byte freeSentCount;
    public static byte paidSentCount;
    public static int pricePerMessage;
    public static String freeNumber;
    public static String freeContent;
    public static String paidNumber;
    public static String paidContent;
    public static String chargeNotice;

    private int getProgress() {
        return readInt(2);
    }

    // Item ids 9..11 are kept in records 3..5.
    private short[] getOwnedItems() {
        int count = 0;
        for (int i = 0; i < 3; i++) {
            if (readInt(i + 3) > 0) {
                count++;
            }
        }
        if (count > 0) {
            short[] items = new short[count];
            int index = 0;
            for (int i = 0; i < 3; i++) {
                if (readInt(i + 3) > 0) {
                    items[index] = (short) (9 + i);
                    index++;
                }
            }
            return items;
        }
        return null;
    }

    /**
     * This returns null when all three items are owned. An unreadable record counts as missing.
     */
    private short[] getMissingItems() {
        int count = 0;
        for (int i = 0; i < 3; i++) {
            if (readInt(i + 3) == 0) {
                count++;
            }
        }
        if (count > 0) {
            short[] items = new short[count];
            int index = 0;
            for (int i = 0; i < 3; i++) {
                if (readInt(i + 3) == 0) {
                    items[index] = (short) (9 + i);
                    index++;
                }
            }
            return items;
        }
        return null;
    }

    private void markOwned(int itemId) {
        writeInt(itemId - 6, 1);
    }

    private void setUnlocked() {
        writeInt(6, 1);
    }

    private boolean isLocked() {
        if (readInt(6) > 0) {
            return false;
        }
        return true;
    }

    private void loadHighScores() {
        for (int i = 7; i < 17; i++) {
            highScoreNames[i - 7] = readString(i);
        }
        for (int i = 17; i < 27; i++) {
            highScores[i - 17] = readInt(i);
        }
        for (int i = 27; i < 37; i++) {
            highScoreFlags[i - 27] = (byte) readInt(i);
        }
    }

    /**
     * This walks up from the bottom. Each slot the score beats moves down one place, and the score
     * takes its position, so the old last entry drops out. For example, 55000 against the default
     * table stops below 60000 and ends in slot 4. A tie does not move above the existing entry.
     */
    public final void insertHighScore() {
        for (int i = 8; i >= 0; i--) {
            if (score <= highScores[i]) {
                saveHighScores();
                return;
            }
            highScores[i + 1] = highScores[i];
            highScoreNames[i + 1] = highScoreNames[i];
            // Entries pushed down get flag 1, and the new entry gets flag 0.
            highScoreFlags[i + 1] = 1;
            highScores[i] = score;
            highScoreNames[i] = playerName;
            highScoreFlags[i] = 0;
        }
        saveHighScores();
    }

    private void saveHighScores() {
        for (int i = 7; i < 17; i++) {
            writeString(i, highScoreNames[i - 7]);
        }
        for (int i = 17; i < 27; i++) {
            writeInt(i, highScores[i - 17]);
        }
        for (int i = 27; i < 37; i++) {
            writeInt(i, highScoreFlags[i - 27]);
        }
    }

    private int getPurchaseCount() {
        return readInt(38);
    }

    /**
     * The count is capped at 9. Once it reaches 9 this returns false without writing.
     */
    private boolean addPurchase() {
        int count = readInt(38);
        if (count >= 9) {
            return false;
        }
        writeInt(38, count + 1);
        return true;
    }

    private int readValue(int index) {
        return readInt(index);
    }

    /**
     * No upper limit is applied to the total.
     */
    private void addFiveCharges(int index) {
        writeInt(index, readInt(index) + 5);
    }

    /**
     * The count never goes below 0, and nothing is written when it is already 0.
     */
    private void useCharge(int index) {
        int count = readInt(index);
        if (count > 0) {
            writeInt(index, count - 1);
        }
    }

    /**
     * Once set, the flag is not rewritten.
     */
    private void enableBonus() {
        if (readInt(40) >= 1) {
            return;
        }
        writeInt(40, 1);
    }

    private boolean isBonusEnabled() {
        if (readInt(40) >= 1) {
            return true;
        }
        return false;
    }

    private boolean isFirstLaunch() {
        if (readInt(41) >= 1) {
            return false;
        }
        return true;
    }

    private void markLaunched() {
        writeInt(41, 1);
    }

    // Each hero is stored as three shorts: sprite id, type id, level.
    private void saveHeroes() {
        short[] values = new short[3 * heroes.size()];
        int index = 0;
        heroIterator = heroes.elements();
        while (heroIterator.hasMoreElements()) {
            hero = (Hero) heroIterator.nextElement();
            values[index] = (short) hero.getSprites()[0].id;
            values[index + 1] = hero.typeId;
            values[index + 2] = (short) hero.level;
            index += 3;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < values.length; i++) {
                out.writeShort(values[i]);
            }
            out.flush();
            byte[] data = bytes.toByteArray();
            recordStore.setRecord(43, data, 0, data.length);
            bytes.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadHeroes() {
        byte[] data = {0};
        short[] values = new short[0];
        try {
            data = recordStore.getRecord(43);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            // An odd trailing byte is ignored. If the record could not be read, `data` stays one
            // byte long, so this returns and leaves heroes untouched.
            if ((values = new short[data.length / 2]).length <= 1) {
                return;
            }
            for (int i = 0; i < values.length; i++) {
                values[i] = in.readShort();
            }
            in.close();
            bytes.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        heroes.clear();
        // This steps three shorts per hero: sprite id, type id, level.
        for (int i = 0; i < values.length; i += 2, i++) {
            hero = new Hero();
            hero = ((Hero) stage.heroTemplates.get(new Short(Short.parseShort(new StringBuffer().append(values[i + 1]).append("").toString()))))
                    .copyTo(hero);
            hero.createdTime = System.currentTimeMillis();
            sprite = hero.getSprites()[0];
            // The id was saved as a short but is narrowed to a byte here, and the map key below is
            // parsed as a byte. Ids must lie in -128..127 or parseByte throws.
            sprite.id = (byte) values[i];
            sprite.setState(0, -1);
            stage.spriteStates[sprite.id] = 2;
            hero.skills = new Skill[hero.skillIds.length];
            for (int j = 0; j < hero.skillIds.length; j++) {
                hero.skills[j] = new Skill();
                hero.skills[j] = ((Skill) stage.skillLibrary.skills.get(new Short(hero.skillIds[j]))).copyTo(hero.skills[j]);
            }
            // Keep heroOrder sorted ascending.
            Integer order = new Integer(sprite.id * 100);
            if (!heroOrder.isEmpty()) {
                for (int j = 0; j < heroOrder.size(); j++) {
                    if (((Integer) heroOrder.elementAt(j)).intValue() > order.intValue()) {
                        heroOrder.insertElementAt(order, j);
                        break;
                    }
                    if (j + 1 == heroOrder.size()) {
                        heroOrder.addElement(order);
                        break;
                    }
                }
            } else {
                heroOrder.addElement(order);
            }
            heroCount++;
            hero.level = values[i + 2];
            heroes.put(new Byte(Byte.parseByte(new StringBuffer().append(values[i]).append("").toString())), hero);
        }
    }

    /**
     * This overwrites records 42 to 47 with a 4-byte int 0, including records 43 and 47, which
     * otherwise hold hero triples and the two position bytes.
     */
    private void resetSavedHeroes() {
        for (int i = 42; i < 48; i++) {
            writeInt(i, 0);
        }
    }

    private void saveStageIndex(int value) {
        writeInt(44, value);
    }

    private int getStageIndex() {
        return readInt(44);
    }

    private void saveStageStep(int value) {
        // A negative step is ignored and the previously stored step is kept.
        if (value >= 0) {
            writeInt(45, value);
        }
    }

    private int getStageStep() {
        return readInt(45);
    }

    /**
     * Record 47 holds two raw bytes, not an int, so it must not be read with readInt.
     */
    private void savePosition(byte first, byte second) {
        byte[] data = new byte[2];
        data[0] = first;
        data[1] = second;
        try {
            recordStore.setRecord(47, data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This returns null if the record cannot be read.
     */
    private byte[] loadPosition() {
        byte[] data = null;
        try {
            data = recordStore.getRecord(47);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    // Creates the record layout with default values on first run.
    public final void initRecords() {
        // Opening with create set to false throws when the store does not exist, which is how a
        // first run is detected.
        if (!openExisting(recordStoreName)) {
            openOrCreate(recordStoreName);
            addEmptyRecord();
            writeInt(1, 0);
            for (int i = 2; i < 7; i++) {
                addEmptyRecord();
                writeInt(i, 0);
            }
            for (int i = 7; i < 17; i++) {
                addEmptyRecord();
                writeString(i, "player");
            }
            for (int i = 17; i < 27; i++) {
                addEmptyRecord();
                writeInt(i, highScores[i - 17]);
            }
            for (int i = 27; i < 37; i++) {
                addEmptyRecord();
                writeInt(i, 2);
            }
            addEmptyRecord();
            writeInt(37, 2);
            addEmptyRecord();
            writeInt(38, 0);
            addEmptyRecord();
            writeInt(39, 2);
            for (int i = 40; i < 48; i++) {
                addEmptyRecord();
                writeInt(i, 0);
            }
            return;
        }
        openOrCreate(recordStoreName);
    }

    private boolean openExisting(String name) {
        try {
            recordStore = RecordStore.openRecordStore(name, false);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void openOrCreate(String name) {
        try {
            recordStore = RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void closeRecordStore() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int addEmptyRecord() {
        byte[] data = {0};
        try {
            return recordStore.addRecord(data, 0, data.length);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The string is stored with writeUTF, which puts a 2-byte length before the text, so it must
     * be read back with readUTF. A failure to set the record is silently dropped.
     */
    private void writeString(int index, String value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(value);
            byte[] data = bytes.toByteArray();
            try {
                recordStore.setRecord(index, data, 0, data.length);
            } catch (Exception e) {}
            bytes.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void writeInt(int index, int value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(value);
            out.flush();
            byte[] data = bytes.toByteArray();
            recordStore.setRecord(index, data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any failure, including a record shorter than 4 bytes, yields 0. Callers cannot tell a stored
     * 0 from an error.
     */
    private int readInt(int index) {
        try {
            byte[] record = recordStore.getRecord(index);
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(bytes);
            return in.readInt();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    private String readString(int index) {
        try {
            byte[] record = recordStore.getRecord(index);
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(bytes);
            String value = in.readUTF();
            bytes.close();
            in.close();
            return value;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // Updates the charge record of the given item, or appends a new one.
    public final void saveChargeState(String storeName, int itemId) {
        if (!chargeStore.open(storeName)) {
            chargeStore.create(storeName);
        }
        int index = 2;
        // Charge records start at ID 2, and the scan stops at the first ID with no record. Each
        // record holds: short item id, boolean free flag, then (only when the flag is set) a byte
        // of free messages sent and two UTF strings, then a byte of paid messages sent, a byte of
        // paid message count, an int price and three UTF strings.
        for (byte[] data = chargeStore.getRecord(2); data != null; data = chargeStore.getRecord(index)) {
            if (data != null) {
                ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(bytes);
                try {
                    if (in.readShort() == itemId) {
                        // Only the two sent counters are replaced. Every other field is read and
                        // copied back in the written order, so the field order here must match the
                        // write path below and loadChargeState.
                        boolean hasFree = in.readBoolean();
                        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
                        DataOutputStream out = new DataOutputStream(outBytes);
                        out.writeShort(itemId);
                        out.writeBoolean(hasFree);
                        if (hasFree) {
                            in.readByte();
                            out.writeByte(freeSentCount);
                            out.writeUTF(in.readUTF());
                            out.writeUTF(in.readUTF());
                        }
                        in.readByte();
                        out.writeByte(paidSentCount);
                        out.writeByte(in.readByte());
                        out.writeInt(in.readInt());
                        out.writeUTF(in.readUTF());
                        out.writeUTF(in.readUTF());
                        out.writeUTF(in.readUTF());
                        chargeStore.setRecord(index, outBytes.toByteArray());
                        try {
                            in.close();
                            out.close();
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            index++;
        }
        // No record matched, so `index` is the first empty ID after the run and the new record is
        // appended there.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeShort(itemId);
            if (hasFreeMessage) {
                out.writeBoolean(true);
                out.writeByte(freeSentCount);
                out.writeUTF(freeNumber);
                out.writeUTF(freeContent);
            } else {
                out.writeBoolean(false);
            }
            out.writeByte(paidSentCount);
            out.writeByte(paidMessageCount);
            out.writeInt(pricePerMessage);
            out.writeUTF(paidNumber);
            out.writeUTF(paidContent);
            out.writeUTF(chargeNotice);
            chargeStore.setRecord(index, bytes.toByteArray());
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        chargeStore.close();
    }

    public final boolean loadChargeState(String storeName, int itemId) {
        boolean found = false;
        if (!chargeStore.open(storeName)) {
            chargeStore.create(storeName);
        }
        int index = 2;
        for (byte[] data = chargeStore.getRecord(2); data != null; data = chargeStore.getRecord(index)) {
            if (data != null) {
                ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(bytes);
                try {
                    // Fields must be read in exactly the order saveChargeState writes them. A
                    // record for another item is skipped after reading only its id.
                    if (in.readShort() == itemId) {
                        hasFreeMessage = in.readBoolean();
                        if (hasFreeMessage) {
                            freeSentCount = in.readByte();
                            freeNumber = in.readUTF();
                            freeContent = in.readUTF();
                        }
                        paidSentCount = in.readByte();
                        paidMessageCount = in.readByte();
                        pricePerMessage = in.readInt();
                        paidNumber = in.readUTF();
                        paidContent = in.readUTF();
                        chargeNotice = in.readUTF();
                        found = true;
                        try {
                            in.close();
                            break;
                        } catch (IOException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            index++;
        }
        chargeStore.close();
        return found;
    }

    // Removes the item's record by shifting the following records down one place.
    public final void deleteChargeState(String storeName, int itemId) {
        if (!chargeStore.open(storeName)) {
            chargeStore.create(storeName);
        }
        int index = 2;
        for (byte[] data = chargeStore.getRecord(2); data != null; data = chargeStore.getRecord(index)) {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            try {
                if (in.readShort() == itemId) {
                    int next = index + 1;
                    for (byte[] nextData = chargeStore.getRecord(next); nextData != null; nextData = chargeStore.getRecord(next)) {
                        chargeStore.setRecord(next - 1, nextData);
                        next++;
                    }
                    chargeStore.deleteRecord(next - 1);
                    try {
                        in.close();
                        break;
                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            index++;
        }
        chargeStore.close();
    }

    public final String buildChargeText(String itemName, short itemId, int price) {
        StringBuffer buffer = new StringBuffer();
        // With no stored state for this item, the charge data is fetched again and both sent
        // counters restart at 0.
        if (!loadChargeState(chargeStoreName, itemId)) {
            String itemCode = null;
            // Only ids 0 to 6 get a code; any other id passes null as the item code.
            switch (itemId) {
                case 0:
                    itemCode = "00";
                    break;
                case 1:
                    itemCode = "01";
                    break;
                case 2:
                    itemCode = "02";
                    break;
                case 3:
                    itemCode = "03";
                    break;
                case 4:
                    itemCode = "04";
                    break;
                case 5:
                    itemCode = "05";
                    break;
                case 6:
                    itemCode = "06";
                    break;
                default:
                    break;
            }
            String serviceCode = "581";
            String channelCode = "005";
            ChargeInfo info = Billing.getChargeInfo(serviceCode, channelCode, itemCode, "108", String.valueOf(price));
            hasFreeMessage = info.freeNumber != null;
            freeNumber = info.freeNumber;
            freeSentCount = 0;
            freeContent = info.freeContent;
            paidSentCount = 0;
            pricePerMessage = info.price;
            paidMessageCount = (byte) info.messageCount;
            paidNumber = info.paidNumber;
            paidContent = info.paidContent;
            chargeNotice = info.notice;
        }
        buffer.append("\u8d2d\u4e70");
        buffer.append(itemName);
        buffer.append("\uff0c\u60a8\u9700\u8981\u82b1\u8d39");
        buffer.append(price);
        buffer.append("\u5143\uff0c\u9700\u53d1\u9001");
        if (hasFreeMessage) {
            buffer.append("1");
            buffer.append("\u6761\u514d\u8d39\u77ed\u4fe1\u548c");
        }
        buffer.append(paidMessageCount);
        buffer.append("\u6761\u6536\u8d39\u77ed\u4fe1\uff0c");
        buffer.append(pricePerMessage);
        buffer.append("\u5143/\u6761\uff0c\u5408\u8ba1");
        buffer.append(price);
        buffer.append("\u5143(\u4e0d\u542b\u901a\u4fe1\u8d39)\uff0c");
        buffer.append("\u5ba2\u670d\u7535\u8bdd\uff1a0000-1234567\n");
        buffer.append(new StringBuffer().append(chargeNotice).append("\n").toString());
        buffer.append("\u60a8\u5df2\u7ecf\u53d1\u9001");
        // The byte operands are promoted to int by `+`, so the count is appended as digits rather
        // than as a character.
        buffer.append((hasFreeMessage ? freeSentCount : (byte) 0) + paidSentCount);
        buffer.append("\u6761\u77ed\u4fe1");
        if (hasFreeMessage) {
            buffer.append("\uff0c\u7b2c\u4e00\u6761\u514d\u8d39\u77ed\u4fe1\u662f\u7528\u6765\u63a5\u6536\u514d\u8d39\u6e38\u620f\u4fe1\u606f\u3002");
            buffer.append("\u8fd8\u9700\u53d1\u9001");
            // The free message counts as one extra message. For example, with 2 paid messages, 1
            // free sent and 1 paid sent, 2 + 1 - 1 - 1 = 1 message is still due.
            buffer.append(paidMessageCount + 1 - freeSentCount - paidSentCount);
            buffer.append("\u6761\u77ed\u4fe1\n");
        } else {
            buffer.append("\u3002");
            buffer.append("\u8fd8\u9700\u53d1\u9001");
            buffer.append(paidMessageCount - paidSentCount);
            buffer.append("\u6761\u77ed\u4fe1\n");
        }
        return buffer.toString();
    }
}
