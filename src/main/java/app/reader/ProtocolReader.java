/*
 * Drives a card reader through a Transport. reset sends command 99; getProtocol sends command 98,
 * parses the answer into a grid of ParamCell entries, builds T0 or T1 settings and sends them with
 * command 97. transmit then sends a command in blocks with command 111 and collects a reply that
 * may come in several parts. getProtocol must succeed before transmit, because it creates the
 * MultiListener in response whose target transmit uses. Every frame is built by Transport.send in
 * its shared static buffer, so each frame must be written out before the next send overwrites it.
 */
package app.reader;

import app.dispatch2.MultiListener;
import app.serial.SerialConnection;
import app.tls.AbstractConverter;

import java.io.IOException;
import java.io.OutputStream;

public final class ProtocolReader {
    /**
     * Its connection must be a SerialConnection. Its payload must be a Transport whose connection
     * is a ParamCell[][] with at least four cells per row and whose payload is a byte array.
     */
    public Transport transport;
    /**
     * Set only by a successful getProtocol; transmit reads its target.
     */
    public MultiListener response;
    /**
     * Copy of the answer bytes from the last getProtocol that got a non-empty answer.
     */
    public byte[] data;
    public boolean ready;

    /**
     * The reply and its status are read into local arrays and then dropped.
     */
    public final void reset() {
        Transport transport = this.transport;
        byte[] reply = new byte[128];
        int[] replyLength = new int[1];
        transport.send((byte) 99, null, 0, 0, 0);
        transport.receive(reply, replyLength);
    }

    /**
     * On a reply status other than 0, or an empty answer, nothing is stored and response stays
     * unchanged.
     */
    public final void getProtocol() {
        Transport transport = this.transport;
        byte[] answer = new byte[128];
        int[] length = new int[1];
        byte[] received = new byte[128];
        // Walks the settings bytes when they are printed at the end.
        int index = 0;
        transport.send((byte) 98, null, 0, 0, 0);
        int retCode = transport.receive(received, length);
        if (retCode == 0) {
            int count = length[0];
            // A reply shorter than 8 bytes, or one with bit 0x40 set in byte 7, becomes status
            // 65281, and parsing does not happen.
            if (count < 8 || (received[7] & 0x40) != 0) {
                retCode = 65281;
            } else {
                // The answer starts after the 10-byte header; for example, a 25-byte reply gives
                // 15 answer bytes. Copying happens only when that count is positive.
                int answerLength = count - 10;
                length[0] = answerLength;
                if (answerLength > 0) {
                    System.arraycopy(received, 10, answer, 0, answerLength);
                }
                retCode = 0;
            }
        }
        if (retCode == 0) {
            int count = length[0];
            if (count != 0) {
                System.arraycopy(answer, 0, data = new byte[count], 0, count);
                int atrLength = length[0];
                Transport parameters = (Transport) transport.payload;
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < atrLength; i++) {
                    new String();
                    builder.append(String.format("", Byte.valueOf(answer[i])));
                }
                System.out.println("" + builder.toString());
                byte[] atr = new byte[atrLength];
                System.arraycopy(answer, 0, atr, 0, atrLength);
                byte[] atrCopy = new byte[atrLength];
                // The grid has one row per level, and each row holds four cells in the order of
                // indicator bits 1, 2, 4 and 8.
                ParamCell[][] cells = (ParamCell[][]) parameters.connection;
                System.arraycopy(answer, 0, atrCopy, 0, atrLength);
                // With fewer than two bytes, no settings are sent and response is not set.
                if (atrLength < 2) {
                    return;
                }
                byte initial = atr[0];
                byte format = atr[1];
                // The low nibble of the second byte gives how many trailing bytes are copied into
                // payload below.
                parameters.length = format & 0xf;
                // format is a signed byte, so a value of 0x80 or above shifts in ones; 0x15 gives
                // 0x01, but 0x95 gives 0xF9.
                byte indicator = (byte) (format >> 4);
                int level = 0;
                int position = 1;
                // Walks the interface bytes: each indicator nibble tells which of the four cells follow
                while (true) {
                    // When position reaches the end or level passes the last row, the loop falls
                    // through to the protocol and trailing-byte step.
                    if (position < atrLength && level < cells.length) {
                        // This break leaves the whole while loop, which skips the steps that set
                        // parameters.sequence and copy the trailing bytes.
                        if (BaudTable.nibbleBits[(indicator & 0xf0) >> 4] + position >= atrLength) {
                            break;
                        }
                        // Each set bit advances position and fills the matching cell; each clear
                        // bit disables it, so stale values from an earlier call stay but are
                        // marked absent.
                        if ((indicator & 1) != 0) {
                            position++;
                            ParamCell cell = cells[level][0];
                            cell.value = atr[position];
                            cell.enabled = true;
                        } else {
                            cells[level][0].enabled = false;
                        }
                        if ((indicator & 2) != 0) {
                            position++;
                            ParamCell cell = cells[level][1];
                            cell.value = atr[position];
                            cell.enabled = true;
                        } else {
                            cells[level][1].enabled = false;
                        }
                        if ((indicator & 4) != 0) {
                            position++;
                            ParamCell cell = cells[level][2];
                            cell.value = atr[position];
                            cell.enabled = true;
                        } else {
                            cells[level][2].enabled = false;
                        }
                        if ((indicator & 8) != 0) {
                            position++;
                            ParamCell cell = cells[level][3];
                            cell.value = atr[position];
                            // The fourth cell's high nibble becomes the next indicator, and
                            // level++ moves on to the next row; a value of 0x80 or above again
                            // sign-extends.
                            indicator = (byte) (cell.value >> 4);
                            cell.enabled = true;
                            level++;
                            continue;
                        }
                        cells[level][3].enabled = false;
                    }
                    // The low nibble of cells[0][3] selects the protocol, which is stored in
                    // parameters.sequence and later chooses T1 or T0; it is 0 when that cell is
                    // absent.
                    ParamCell protocolCell = cells[0][3];
                    if (protocolCell.enabled) {
                        parameters.sequence = protocolCell.value & 0xf;
                    } else {
                        parameters.sequence = 0;
                    }
                    for (int i = 1; i <= level && i < cells.length && !cells[i][0].enabled; i++) {}
                    // For example, with bytes 3B 15 96 plus five more (8 in all), the indicator is
                    // 0x01. position becomes 2, cells[0][0] takes 0x96, sequence becomes 0, and
                    // five bytes are copied starting at index 3.
                    int historyStart = position + 1;
                    // Clamped to the bytes that remain and never negative; a length of 5 with only
                    // 3 bytes left copies 3.
                    int historyLength = Math.max(0, Math.min(parameters.length, atrLength - historyStart));
                    // The payload array must hold up to 15 bytes, the largest value of the length
                    // nibble.
                    System.arraycopy(atr, historyStart, (byte[]) parameters.payload, 0, historyLength);
                    int end = historyStart + historyLength;
                    if (end < atrLength) {
                        int rest = atrLength - end;
                        System.arraycopy(atr, end, new byte[rest], 0, rest);
                    }
                    break;
                }
                byte[] reply = new byte[128];
                int[] replyLength = new int[1];
                // This is the same object as parameters above, so it sees the sequence and cells
                // just parsed.
                Transport current = (Transport) transport.payload;
                int protocol = current.sequence;
                ParamCell[][] currentCells = (ParamCell[][]) current.connection;
                byte[] settings;
                // T1 starts from defaults 0x11, 16, 0, 77, 0, 32 and 0, which the present cells
                // then override.
                if (protocol == 1) {
                    System.out.println("--------- getProtocol: T1 ");
                    settings = new byte[7];
                    settings[0] = 17;
                    settings[1] = 16;
                    settings[3] = 77;
                    settings[5] = 32;
                    // When the first cell of row 0 is present, its value is passed through
                    // BaudTable.mapBaudRate and replaces the default 0x11.
                    ParamCell rateCell = currentCells[0][0];
                    if (rateCell.enabled) {
                        String s = String.format("--------- baud_rate : 0x%02X",
                                Byte.valueOf(settings[0] = BaudTable.mapBaudRate(rateCell.value)));
                        System.out.println(s);
                    }
                    // settings[5] comes from the first cell of row 2 when that cell is present.
                    for (int i = 2; i < 7; i++) {
                        ParamCell cell = currentCells[2][0];
                        if (cell.enabled) {
                            settings[5] = cell.value;
                            break;
                        }
                    }
                    // settings[3] comes from the second cell of row 2 when that cell is present.
                    for (int i = 2; i < 7; i++) {
                        ParamCell cell = currentCells[2][1];
                        if (cell.enabled) {
                            settings[3] = cell.value;
                            break;
                        }
                    }
                    // settings[2] comes from the third cell of row 0.
                    ParamCell guardCell = currentCells[0][2];
                    if (guardCell.enabled) {
                        settings[2] = guardCell.value;
                    }
                    // Bytes are signed, so only 0x80 through 0x96 pass unchanged. For example, the
                    // default 0x11 (17) is greater than -106 and becomes 0x96.
                    if (settings[0] > -106) {
                        settings[0] = -106;
                        System.out.println("--------- beyond 0x96 speed rate");
                    }
                } else if (protocol == 0) {
                    System.out.println("--------- getProtocol: T0");
                    // T0 uses five bytes: 0x11 at index 0, 10 at index 3, and zeros elsewhere.
                    settings = new byte[5];
                    settings[0] = 17;
                    settings[3] = 10;
                    ParamCell rateCell = currentCells[0][0];
                    if (rateCell.enabled) {
                        String s = String.format("--------- baud_rate : 0x%02X",
                                Byte.valueOf(settings[0] = BaudTable.mapBaudRate(rateCell.value)));
                        System.out.println(s);
                    }
                } else {
                    settings = null;
                }
                for (; index < settings.length; index++) {
                    Object[] args = new Object[1];
                    args[0] = settings[index];
                    String s = String.format("", args);
                    System.out.println("".concat(s));
                }
                // Command 97 carries the settings as data, with the protocol number in header byte
                // 7.
                transport.send((byte) 97, settings, settings.length, 0, current.sequence);
                transport.receive(reply, replyLength);
                // transmit depends on this listener's target, so this must be assigned only after
                // the settings exchange.
                MultiListener listener = new MultiListener(17, false);
                listener.target = transport;
                this.response = listener;
                return;
            }
        }
    }

    /**
     * Copies the reply payload into reply and sets replyLength[0] only on success; the status is
     * not returned, and only status 61445 triggers a follow-up.
     */
    public final void transmit(int length, byte[] command, int[] replyLength, byte[] reply) {
        byte[] buffer = Transport.buffer;
        Transport target = (Transport) this.response.target;
        // At most 4096 bytes are counted as remaining.
        int remaining = 4096;
        byte[] block = new byte[4096];
        byte[] received = new byte[4096];
        int[] receivedLength = new int[1];
        if (length <= 4096) {
            remaining = length;
        }
        int chain;
        int offset;
        // Commands longer than 261 bytes are sent in chained blocks
        if (length > 261) {
            // The chain value goes into header bytes 8 and 9: 0 for a single block, 1 for the
            // first, 3 for a middle block and 2 for the last.
            chain = 1;
            length = 261;
            offset = 0;
        } else {
            chain = 0;
            offset = 0;
        }
        int status;
        while (true) {
            // send copies from index 0 of its data, so each slice is first moved to the front of
            // block.
            System.arraycopy(command, offset, block, 0, length);
            target.send((byte) 111, block, length, chain, 0);
            // send only fills the buffer, so this method writes the frame to the stream itself.
            SerialConnection connection = (SerialConnection) target.connection;
            int sendLength = target.length;
            OutputStream stream = connection.stream;
            try {
                stream.write(buffer, 0, sendLength);
                stream.flush();
                Integer.toString(sendLength);
                AbstractConverter.logHexBytes(sendLength, buffer);
                status = 0;
            } catch (IOException e) {
                connection.connected = false;
                // A write failure marks the connection as disconnected and ends the exchange with
                // status 612.
                status = 612;
            }
            if (status != 0) {
                break;
            }
            offset += length;
            remaining -= length;
            // Reply collection happens only after a single or last block; earlier blocks get one
            // acknowledgement read below.
            if (2 == chain || chain == 0) {
                int replyOffset = 0;
                do {
                    status = connection.read(received, receivedLength);
                    if (status != 0) {
                        // A read error other than 612, with byte 8 equal to 254, becomes 61445,
                        // which leads to command 101 at the end.
                        if (status != 612 && (received[8] & 0xff) == 254) {
                            status = 61445;
                        }
                        break;
                    }
                    int count = receivedLength[0];
                    // A reply without the full 10-byte header gives status 61441.
                    if (count < 10) {
                        status = 61441;
                        break;
                    }
                    if (count > 10) {
                        count -= 10;
                        // A part that would overflow reply gives 61441; for example, offset 250
                        // with 20 payload bytes into a 256-byte reply.
                        if (count > reply.length - replyOffset) {
                            status = 61441;
                            break;
                        }
                        System.arraycopy(received, 10, reply, replyOffset, count);
                        replyOffset = replyOffset + receivedLength[0] - 10;
                    }
                    // A byte 9 of 1, 3 or 16 means more parts follow; any other value ends
                    // collection.
                    byte chainStatus = received[9];
                    if (chainStatus != 1 && chainStatus != 3 && chainStatus != 16) {
                        replyLength[0] = replyOffset;
                        status = 0;
                        break;
                    }
                    // Ask for the next part of a chained reply
                    target.send((byte) 111, null, 0, 16, 0);
                    int continueLength = target.length;
                    OutputStream continueStream = connection.stream;
                    try {
                        continueStream.write(buffer, 0, continueLength);
                        continueStream.flush();
                        Integer.toString(continueLength);
                        AbstractConverter.logHexBytes(continueLength, buffer);
                        status = 0;
                    } catch (IOException e) {
                        connection.connected = false;
                        status = 612;
                    }
                } while (status == 0);
                // After reply collection, the outer block loop ends.
                break;
            }
            // Acknowledges an intermediate block; only its status is checked.
            status = connection.read(received, receivedLength);
            if (status != 0) {
                break;
            }
            // For example, with 600 bytes: 261 go out with chain 1 (339 remain), then 261 with
            // chain 3 (78 remain), then 78 with chain 2.
            if (remaining > 261) {
                chain = 3;
                length = 261;
                continue;
            }
            length = remaining;
            chain = 2;
        }
        // Only status 61445 sends command 101 over this.transport; its reply is discarded.
        if (61445 != status) {
            return;
        }
        Transport transport = this.transport;
        byte[] answer = new byte[128];
        int[] answerLength = new int[1];
        transport.send((byte) 101, null, 0, 0, 0);
        transport.receive(answer, answerLength);
    }
}
