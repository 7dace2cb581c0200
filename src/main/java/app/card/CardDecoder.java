/*
 * Parses a card's answer bytes held in the session buffer and configures the channel from them. It
 * checks the lead byte, inverting every byte in place when that byte is 0x03, then walks up to
 * four chained groups of interface bytes. It verifies the XOR check byte and the historical-byte
 * count, and copies the historical bytes into the session. It then picks clock and baud indices
 * from the two lookup tables and lowers them until the computed rate fits state.speed. Finally it
 * sets bitTime and state.mode and fills block settings into the summary. Results are int statuses
 * that checkStatus turns into exceptions; checksum separately computes or verifies a CRC-16 or XOR
 * trailer.
 */
package app.card;

import java.util.Arrays;

import app.barcode.BarcodeEncoder;
import html.parser.CharacterReader;
import app.sync.SyncSummary;

public final class CardDecoder {
    public CharacterReader status;
    public Tuner parser;
    public ReaderDevice reader;
    public ChannelState state;
    public Session session;
    public BarcodeEncoder flags;
    public OutputBuffer output;
    public byte[] data;
    public int dataLength;
    public int frameLength;
    public byte[] header;
    public int headerLength;
    public boolean hasChecksum;

    /**
     * Indexed by a 4-bit nibble, so it has 16 entries; a zero entry marks an index that
     * parseHeader rejects.
     */
    public static final int[] sizeTable = {
            372, 372, 558, 744, 1116, 1488, 1860, 0, 0, 512, 768, 1024,
            1536, 2048, 0, 0
    };
    /**
     * Indexed by a 4-bit nibble; index 0 and indices 10 to 15 hold zero and are rejected.
     */
    public static final int[] divisorTable = {
            0, 1, 2, 4, 8, 16, 32, 64, 12, 20, 0, 0, 0, 0, 0, 0
    };

    /**
     * Seven codes raise DecodeException and -1073741811 raises IllegalArgumentException; any other
     * value passes silently, including 0, which parseHeader returns on success.
     */
    public static void checkStatus(int status) throws DecodeException {
        switch (status) {
            case -2147483643:
                throw new DecodeException();
            case -1073741804:
                throw new DecodeException();
            case -1073741789:
                throw new DecodeException();
            case -1073741666:
                throw new DecodeException();
            case -1073741595:
                throw new DecodeException();
            case -1073741436:
                throw new DecodeException();
            case -1073741434:
                throw new DecodeException();
            case -1073741811:
                throw new IllegalArgumentException();
            default:
                break;
        }
    }

    // Reverses the bit order of each byte and complements it.
    public static void invertBytes(int offset, int length, byte[] data) {
        // Works in place on data[offset, offset+length). Applying it twice restores the bytes,
        // which lets parseHeader undo an inversion. For example, 0x03 reverses to 0xC0 and
        // complements to 0x3F.
        for (int i = 0; i < length; i++) {
            byte original = data[offset + i];
            byte inverted = 0x00;
            for (int bit = 0; bit < 8; bit++) {
                if ((original & (1 << bit)) != 0) {
                    inverted |= 1 << (7 - bit);
                }
            }
            data[offset + i] = (byte) (inverted ^ 0xFF);
        }
    }

    // Mode bit 0 selects a CRC-16, otherwise an XOR check byte is used.
    // With update set the stored value is compared, else it is written after the block.
    public static boolean checksum(byte[] data, int offset, int mode, boolean update) {
        // The block is its three leading bytes plus the count in the third byte, and the trailer
        // starts right after it; for example, a third byte of 4 checks 7 bytes and puts the
        // trailer at offset+7.
        int payloadLength = (data[offset + 2] & 0xFF) + 3;

        // XORing one entry from this table and one from crcTableHigh, chosen by the two nibbles of
        // (crc ^ byte), stands in for a 256-entry table.
        final int[] crcTableLow = {
                0x0, 0xC0C1, 0xC181, 0x140,
                0xC301, 0x3C0, 0x280, 0xC241,
                0xC601, 0x6C0, 0x780, 0xC741,
                0x500, 0xC5C1, 0xC481, 0x440
        };

        final int[] crcTableHigh = {
                0x0, 0xCC01, 0xD801, 0x1400,
                0xF001, 0x3C00, 0x2800, 0xE401,
                0xA001, 0x6C00, 0x7800, 0xB401,
                0x5000, 0x9C01, 0x8801, 0x4400
        };

        int result;

        if ((mode & 1) != 0) {
            result = 0;
            int index = offset;
            int remaining = payloadLength;
            while (remaining > 0) {
                int value = (result ^ (data[index] & 0xFF)) & 0xFF;
                result = (crcTableHigh[value >> 4] ^ crcTableLow[value & 0x0F]) ^ (result >> 8);
                index++;
                remaining--;
            }
            index = offset + payloadLength;
            if (update) {
                // The stored CRC is read high byte first, the same order the write below uses.
                int expected = (data[index] & 0xFF) << 8 | (data[index + 1] & 0xFF);
                return result == expected;
            }
            // The caller must leave two bytes after the block for the trailer.
            data[index] = (byte) (result >> 8);
            data[index + 1] = (byte) result;
            return true;
        } else {
            // XOR mode uses a single trailer byte at offset+payloadLength.
            result = data[offset] & 0xFF;
            for (int i = 1; i < payloadLength; i++) {
                result ^= data[offset + i] & 0xFF;
            }
            if (update) {
                return result == (data[offset + payloadLength] & 0xFF);
            }
            data[offset + payloadLength] = (byte) result;
            return true;
        }
    }

    /**
     * Returns 0 on success or a negative status. Failures found while reading the interface bytes
     * undo the inversion before they return.
     */
    public final int parseHeader() {
        ChannelState state = this.state;
        Session session = this.session;
        byte[] data = session.buffer;
        Params params = session.params;
        SyncSummary summary = session.summary;
        ChannelState channel = session.channel;
        int length = session.length;
        byte[] sizes = new byte[4];
        byte[] divisors = new byte[4];
        byte[] levels = new byte[4];
        byte[] modes = new byte[4];

        // The lead byte and the format byte must both be present.
        if (length < 2) {
            return -1073741804;
        }
        int usableChannels = 0;
        byte header = data[0];
        if (header != 0x3B && header != 0x3F && header != 0x03) {
            Integer.toHexString(header & 0xFF);
            return -1073741804;
        }
        // session.inverted records the in-place conversion so that the failure path below can
        // revert it.
        if (header == 0x03) {
            session.inverted = true;
            invertBytes(0, length, data);
        } else {
            session.inverted = false;
        }
        int payloadLength = length - 1;
        byte checksum = 0;
        // XOR of bytes 1 to length-1; a correct trailing check byte makes this zero.
        for (int i = 1; i <= payloadLength; i++) {
            checksum ^= data[i];
        }
        session.flags = 0;
        Arrays.fill(sizes, (byte) 0);
        Arrays.fill(divisors, (byte) 0);
        Arrays.fill(levels, (byte) 0);
        Arrays.fill(modes, (byte) 0);
        // These are the defaults when a group is absent: 0x11 gives size index 1 and divisor index
        // 1, and levels[1] becomes params.mode when modes[0] is 0.
        sizes[0] = 0x11;
        divisors[0] = 0x25;
        levels[1] = 0x0A;
        // The low nibble counts historical bytes; the high nibble's bits say which bytes the first
        // round reads.
        byte flags = data[1];
        session.historicalLength = flags & 0x0F;
        byte headerFlags = (byte) (flags & 0xF0);
        int remaining = length - 2;
        int protocolMask = 0;
        int channelMask = 0;
        int offset = 2;
        int status = 0;
        // In each round, bit 0x10 reads sizes[i], 0x20 reads divisors[i] and 0x40 reads levels[i].
        // Bit 0x80 reads one more flag byte: its high nibble drives the next round and its low
        // nibble becomes modes[i]. Running out of bytes sets the failure status.
        for (int i = 0; i < 4; i++) {
            if ((headerFlags & 0x10) != 0) {
                // A size byte in round 1 later forces state.mode 6 and supplies the protocol bit.
                if (i == 1) {
                    channelMask = 1;
                }
                if (offset >= length) {
                    status = -1073741804;
                    break;
                }
                sizes[i] = data[offset];
                offset++;
                remaining--;
            }
            if ((headerFlags & 0x20) != 0) {
                if (offset >= length) {
                    status = -1073741804;
                    break;
                }
                divisors[i] = data[offset];
                offset++;
                remaining--;
            }
            if ((headerFlags & 0x40) != 0) {
                if (offset >= length) {
                    status = -1073741804;
                    break;
                }
                levels[i] = data[offset];
                offset++;
                remaining--;
            }
            if ((headerFlags & 0x80) == 0) {
                break;
            }
            if (offset >= length) {
                status = -1073741804;
                break;
            }
            byte next = data[offset];
            headerFlags = (byte) (next & 0xF0);
            byte type = modes[i] = (byte) (next & 0x0F);
            offset++;
            remaining--;
            // Each distinct mode nibble sets one bit, and usableChannels counts the distinct ones.
            int bit = 1 << type;
            if ((bit & protocolMask) == 0) {
                usableChannels++;
            }
            protocolMask |= bit;
        }
        // Any mode other than 0 means a check byte trails the data; it is taken out of remaining,
        // and the XOR above must be zero.
        if (status == 0 && (protocolMask & ~1) != 0) {
            // a check byte follows
            remaining--;
            if (checksum != 0) {
                status = -1073741804;
            }
        }
        // The bytes left must equal the historical count exactly. For example, 3B 13 xx plus three
        // more bytes leaves 6-2-1=3, which matches 3.
        if (status == 0 && (remaining < 0 || remaining != session.historicalLength)) {
            status = -1073741804;
        }
        if (status != 0) {
            if (session.inverted) {
                invertBytes(0, length, data);
                session.inverted = false;
            }
            return status;
        }
        // session.historicalBytes must hold up to 15 bytes.
        System.arraycopy(data, offset, session.historicalBytes, 0, session.historicalLength);
        byte firstSize = sizes[0];
        // With the default 0x11, both indices are 1, which selects 372 and 1.
        int sizeIndex = (firstSize & 0xF0) >> 4;
        session.sizeIndex = sizeIndex;
        int divisorIndex = session.divisorIndex = firstSize & 0x0F;
        byte firstDivisor = divisors[0];
        session.programmingCurrent = (firstDivisor & 0xC0) >> 6;
        int extra = divisors[1] & 0xFF;
        // A nonzero divisors[1] overrides; otherwise the low 5 bits are multiplied by 10, so the
        // default 0x25 gives 50 with current 0.
        session.programmingVoltage = extra == 0 ? (firstDivisor & 0x1F) * 10 : extra;
        session.guardTime = levels[0] & 0xFF;
        // For example, size index 7 or divisor index 0 hits a zero entry and fails.
        if (sizeTable[sizeIndex] == 0 || divisorTable[divisorIndex] == 0) {
            Integer.toHexString(sizeIndex);
            Integer.toHexString(session.divisorIndex);
            return -1073741804;
        }
        Integer.toHexString(sizeIndex);
        Integer.toHexString(session.divisorIndex);
        Integer.toHexString(session.programmingCurrent);
        Integer.toHexString(session.programmingVoltage);
        Integer.toHexString(session.guardTime);
        channel.speed = state.clock;
        int mode = channel.mode;
        // Mode 0 uses fixed indices and state.baud. Mode 1 adopts the card's indices, and other
        // modes keep the preset indices once they are validated.
        if (mode != 0) {
            if (mode == 1) {
                channel.clock = session.sizeIndex;
            }
            int clock = channel.clock;
            if (clock < 0 || clock > 15 || sizeTable[clock] == 0) {
                return -1073741811;
            }
            int dataRate;
            do {
                if (channel.mode == 1) {
                    channel.baud = session.divisorIndex;
                }
                int baud = channel.baud;
                if (baud < 0 || baud > 15 || divisorTable[baud] == 0) {
                    return -1073741811;
                }
                channel.dataRate = 0;
                // lower the divisor until the resulting rate fits the limit
                int current;
                // Steps the baud index down until a candidate fits state.speed; index 1 is never
                // tried. With speed 4000, size 372, index 3 (divisor 4) gives 16000000/372=43010,
                // and index 2 gives 21505. Against a limit of 20000 neither fits, so the loop
                // stops at 1 with no rate.
                while (true) {
                    current = channel.baud;
                    if (current <= 1) {
                        break;
                    }
                    int size = sizeTable[channel.clock];
                    if (size != 0) {
                        int divisor = divisorTable[current];
                        if (divisor != 0) {
                            int candidate = channel.speed * 1000 * divisor / size;
                            if (candidate <= state.speed) {
                                channel.dataRate = candidate;
                                break;
                            }
                        }
                    }
                    current--;
                    channel.baud = current;
                }
                int currentClock = channel.clock;
                // A clock index of 1 with a baud index of 1 falls back to state.baud. Otherwise, a
                // rate of zero lowers the clock index and retries.
                if (currentClock == 1 && current == 1) {
                    channel.dataRate = state.baud;
                    break;
                }
                dataRate = channel.dataRate;
                if (dataRate != 0) {
                    break;
                }
                currentClock--;
                channel.clock = currentClock;
            } while (dataRate == 0);
        } else {
            channel.clock = 1;
            channel.baud = 1;
            channel.dataRate = state.baud;
        }
        int clock = channel.clock;
        // Integer division plus 1; for example, 372*1000000/(1*4000*1000)=93, so bitTime is 94.
        session.bitTime = sizeTable[clock] * 1000000 / (divisorTable[channel.baud] * channel.speed * 1000) + 1;
        Integer.toHexString(clock);
        Integer.toHexString(channel.baud);
        int bitTime = session.bitTime;
        // Mode 5 applies when round 1 had no size byte and there is more than one distinct
        // protocol or a non-default index; otherwise mode 6 applies.
        if (channelMask == 0 && (usableChannels > 1 || session.sizeIndex != 1 || session.divisorIndex != 1)) {
            state.mode = 5;
        } else {
            state.mode = 6;
        }
        // Flag bit 0 records that the first-round mode nibble is 0; params.mode receives
        // levels[1], 0x0A by default.
        if (modes[0] == 0) {
            session.flags |= 1;
            byte waitIndex = (byte) (params.mode = levels[1]);
            int baud = channel.baud;
            if (baud > 0 && baud < 6) {
                baud--;
                for (; baud > 0; baud--) {
                }
            } else {
                int waitTime = waitIndex * 960 * bitTime;
                baud--;
                int factor = 1;
                for (; baud > 0; baud--) {
                    factor <<= 1;
                }
                int scaled = waitTime / factor;
            }
        }
        // Finds the round after the last mode-1 flag byte of the first run of them; that round's
        // bytes hold the block settings. It fails if no such round exists.
        if ((protocolMask & 2) != 0) {
            int index;
            for (index = 0; index < 4 && modes[index] != 1; index++) {
            }
            for (; index < 4 && modes[index] == 1; index++) {
            }
            if (index == 4) {
                return -1073741804;
            }
            session.flags |= 2;
            int size = sizes[index] & 0xFF;
            // Zero values fall back to 32, 13 and 4. Bit 0 of the level byte matches the mode bit
            // that checksum reads.
            summary.blockSize = size == 0 ? 32 : size;
            byte waitByte = divisors[index];
            int charWait = waitByte & 0x0F;
            if (charWait == 0) {
                charWait = 13;
            }
            summary.charWaitIndex = charWait;
            int blockWait = (waitByte & 0xF0) >> 4;
            summary.blockWaitIndex = blockWait != 0 ? blockWait : 4;
            summary.checksumMode = levels[index] & 1;
            for (; charWait > 0; charWait--) {
            }
            for (int remainingWait = summary.blockWaitIndex; remainingWait > 0; remainingWait--) {
            }
        }
        // Mode 6 takes a single protocol bit from the low nibble of sizes[1], or else reuses the
        // flag bits.
        if (state.mode == 6) {
            if (channelMask != 0) {
                session.protocols = 1 << (sizes[1] & 0x0F);
            } else {
                session.protocols = session.flags;
            }
        }
        // Bit 0x10000 marks a completed parse; status is 0 here.
        session.flags |= 0x10000;
        return status;
    }
}
