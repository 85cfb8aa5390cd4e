/*
 * Builds command APDUs for several memory card families and sends them to a reader over either a
 * HID link or a UART-style link, then hands back the reply. The per-card builders turn a zone or
 * command id, a start address and a length into a byte array. Their layout depends on device_model
 * and, for writes, on g_CardType. Verify_Space_Read_AT88SC102 checks the arguments for AT88SC102
 * zones whose reads have a fixed size. Raw_transmitApdu is the one path to the reader: it may
 * append a check byte, cuts the command into framed slices, sends each through sendData and waits
 * on the writable event group, then waits on the readable group and copies the shared receive
 * buffer out. All fields are shared configuration, so they must be set before any transmit.
 */
package com.ixreno.pos.sdk.blereader;

import com.ixreno.pos.sdk.utils.PosUtils;

/**
 * Holds the link configuration, the card type and two event groups that pace sending and receiving
 * against the reader.
 */
public class BLEReader {
    /**
     * Raw_transmitApdu clears this group before the first slice goes out, then waits on it for bit
     * 1 before it reads the receive buffer.
     */
    private Event eventgroup_readable; // for recv
    /**
     * Cleared before every slice is sent; Raw_transmitApdu then waits up to 100 ms for bit 1
     * before it moves on to the next slice.
     */
    private Event eventgroup_writable; // for send

    /**
     * Read only by makeCAPDU_MC_Write when device_model is 3: value 4 selects INS D0, values 1 to
     * 3 and 5 to 7 select D6, and any other value makes the builder return null.
     */
    private int g_CardType;
    /**
     * Size of one HID slice including its 3-byte header; Raw_transmitApdu rejects 3 or less with
     * -322 because no data byte would fit.
     */
    private int g_usbPacketSize; // for hid
    /**
     * Written only after protocol_mode passes validation, and read back in the "unsupported
     * protocol mode" log messages.
     */
    private int g_protocol_mode; // recorded by Raw_transmitApdu()

    /**
     * Value 3 switches the builders to short APDUs with a one-byte length and, on UART with
     * protocol modes 2 and 3, changes how the XOR check byte is finished.
     */
    private int device_model;

    /**
     * Also controls check bytes: XOR or LRC bytes are appended to the command only when this is
     * not 1.
     */
    private int g_reader_comm_mode; // 1:hid  other:uart

    /**
     * When true, a reply timeout in Raw_transmitApdu calls reConnect before -40 is returned.
     */
    private boolean config_auto_connect;
    /**
     * Pause before every HID slice after the first; 0 or less disables it, and it never applies on
     * UART.
     */
    private int config_Hid_send_interval_ms;

    // sends CApdu in slices (20 bytes over uart, g_usbPacketSize over hid),
    // then waits for the response and copies it into RApdu
    private synchronized int Raw_transmitApdu(byte[] CApdu, byte[] RApdu, int timeout_ms, int protocol_mode, byte nad, int resv_LRC) {
        if (CApdu == null) {
            LOG.e("BLEReader", "Raw_transmitApdu(): null");
            return -1;
        }
        if (protocol_mode != 1 && protocol_mode != 2 &&
                protocol_mode != 3 &&
                protocol_mode != 5) {
            LOG.e("BLEReader", "Raw_transmitApdu(): invalid protocol_mode=" + protocol_mode);
            return -1;
        }

        g_protocol_mode = protocol_mode;

        LOG.i("BLEReader", "Raw_transmitApdu(): to=" + timeout_ms + "\n   T--> " + PosUtils.bcdToString(CApdu));

        // TApdu is the caller's array unless a check byte is appended below, in which case it is a
        // new copy; the in-place XOR edit further down only ever runs on such a copy.
        byte[] TApdu = CApdu;

        if (g_reader_comm_mode != 1) { // uart
            // resv_LRC 1 appends one byte from ByteUtil.doXOR over CApdu, so a 5-byte command
            // becomes 6 bytes.
            if (resv_LRC == 1) {
                TApdu = new byte[CApdu.length + 1];
                System.arraycopy(CApdu, 0, TApdu, 0, CApdu.length);
                TApdu[CApdu.length] = ByteUtil.doXOR(CApdu);
            }
            else {
                // resv_LRC 2 appends two bytes: ByteUtil.doLRC over CApdu starting at index 1 for
                // length-1 bytes, then 0xFF. A 5-byte command becomes 7 bytes; any other resv_LRC
                // value appends nothing.
                if (resv_LRC == 2) {
                    TApdu = new byte[CApdu.length + 2];
                    System.arraycopy(CApdu, 0, TApdu, 0, CApdu.length);
                    TApdu[CApdu.length] = ByteUtil.doLRC(CApdu, 1, CApdu.length - 1);
                    TApdu[CApdu.length + 1] = (byte) 0xFF;
                }
            }
        }

        int[] return_event = new int[1];

        // Both the receive buffer and the readable events are reset before anything is sent, so a
        // leftover reply from an earlier command cannot satisfy the wait at the end.
        UartRecvBuffer_Reset();
        eventgroup_readable.Clear_Events();

        // in wireless_mode, prepare 1st trunck(20bytes)
        byte[] atomPacket;
        // One array is reused for every slice, and only its first write_len bytes are passed to
        // sendData, so stale bytes beyond that point do no harm.
        if (g_reader_comm_mode != 1) {
            atomPacket = new byte[20];
        }
        else {
            // in wired_mode, prepare 1st trunck(g_usbPacketSize)
            if (g_usbPacketSize<=3) {
                LOG.e("BLEReader", "  invalid usb packet size=" + g_usbPacketSize);
                return -322;
            }
            atomPacket = new byte[g_usbPacketSize];
        }

        // totalprocessed counts the TApdu bytes already copied into slices; idxTrunk counts slices
        // and supplies the 4-bit sequence number in HID headers.
        int totalprocessed=0, idxTrunk=0;
        while (totalprocessed < TApdu.length) {
            int hdr_len = 0;

            // On UART only the first slice carries a header; on HID, protocol modes 2 and 3 put a
            // 3-byte header on every slice, and mode 5 never writes one.
            if (totalprocessed == 0) {
                if (protocol_mode == 5) {
                    // no header for protocol_mode 5
                }
                else if (protocol_mode == 1) {

                    // Protocol mode 1 exists only on UART. There the first slice opens with a
                    // two-byte total length, leaving 18 data bytes, so a 45-byte TApdu goes out as
                    // slices of 2+18, 20 and 7 bytes.
                    if (g_reader_comm_mode == 1) {
                        LOG.e("BLEReader", "  unsupported protocol mode=" + g_protocol_mode);
                        return -323;
                    }

                    // 使用20字节发送时, 注意加上[apduLen_HI][apduLen_LO]
                    ByteUtil.makeShort(TApdu.length, atomPacket, 0, atomPacket.length);
                    hdr_len = 2;
                }
                else if (protocol_mode == 2 || protocol_mode == 3) {

                    // Protocol modes 2 and 3 over UART put nad in byte 0 and the length in bytes 1
                    // and 2, leaving 17 data bytes in the first slice; a 25-byte TApdu goes out as
                    // 3+17 and then 8 bytes.
                    if (g_reader_comm_mode != 1) {
                        // comm_mode==uart smart card style
                        if (device_model == 3) {
                            // With device_model 3 and resv_LRC 1, the length field leaves out the
                            // appended XOR byte, so a 5-byte CApdu is announced as 5 while 6 bytes
                            // follow. The three header bytes are then XORed into that trailing
                            // byte so that the check also covers nad and the length, which means
                            // the header must be written before that step.
                            atomPacket[0] = nad; // nad should be given by upper user

                            if (resv_LRC == 1) { // xor
                                ByteUtil.makeShort(TApdu.length - 1, atomPacket, 1, atomPacket.length);

                                // update the last byte of TApdu[]
                                TApdu[TApdu.length - 1] ^= atomPacket[0]; // nad
                                TApdu[TApdu.length - 1] ^= atomPacket[1]; // len_H
                                TApdu[TApdu.length - 1] ^= atomPacket[2]; // len_L
                            }
                            else { // lrc or none
                                // With LRC or no check byte, the length counts every byte of
                                // TApdu, including both LRC trailer bytes.
                                ByteUtil.makeShort(TApdu.length, atomPacket, 1, atomPacket.length);
                            }
                        }
                        else {
                            // Other device models always announce the full TApdu length, whatever
                            // resv_LRC is.
                            atomPacket[0] = nad; // nad should be given by upper user
                            ByteUtil.makeShort(TApdu.length, atomPacket, 1, atomPacket.length);
                        }
                    }
                    else {
                        // comm_mode==usb USB style
                        atomPacket[0] = nad; // nad should be given by upper user

                        // HID framing: byte 1 has bit 5 set when more data remains beyond this
                        // slice and holds the slice index in its low 4 bits, and byte 2 is this
                        // slice's data length. With g_usbPacketSize 64 and a 100-byte TApdu, the
                        // first header is nad,0x20,61 and the second is nad,0x01,39.
                        byte atomPacket_nad_ial;

                        int tmp_write_len;
                        if (TApdu.length - totalprocessed <= g_usbPacketSize - 3) {
                            tmp_write_len = TApdu.length - totalprocessed;
                            atomPacket_nad_ial = (byte) ((0<<5) + (byte) (idxTrunk & 0x0F));
                        }
                        else {
                            tmp_write_len = g_usbPacketSize - 3;
                            atomPacket_nad_ial = (byte) ((1<<5) + (byte) (idxTrunk & 0x0F));
                        }

                        atomPacket[1] = atomPacket_nad_ial;
                        atomPacket[2] = (byte) tmp_write_len;
                    }
                    hdr_len = 3;
                }
            }
            else {
                // Later HID slices in modes 2 and 3 repeat the same header with the next index,
                // which wraps back to 0 after 15 because only 4 bits are kept. Later UART slices
                // keep hdr_len 0 and carry up to 20 data bytes.
                if (g_reader_comm_mode == 1 && protocol_mode != 5) {
                    if (protocol_mode == 1) {
                        LOG.e("BLEReader", "  unsupported protocol mode=" + g_protocol_mode);
                        return -323;
                    }
                    else if (protocol_mode == 2 || protocol_mode == 3) {
                        atomPacket[0] = nad; // nad should be given by upper user

                        byte atomPacket_nad_ial;

                        int tmp_write_len;
                        if (TApdu.length - totalprocessed <= g_usbPacketSize - 3) {
                            tmp_write_len = TApdu.length - totalprocessed;
                            atomPacket_nad_ial = (byte) ((0 << 5) + (byte) (idxTrunk & 0x0F));
                        }
                        else {
                            tmp_write_len = g_usbPacketSize - 3;
                            atomPacket_nad_ial = (byte) ((1 << 5) + (byte) (idxTrunk & 0x0F));
                        }

                        atomPacket[1] = atomPacket_nad_ial;
                        atomPacket[2] = (byte) tmp_write_len;
                        hdr_len = 3;
                    }
                }
            }

            int tmp_write_len;

            // don't include header byte ([len])
            // copy from:  TApdu[totalprocessed] to atomPacket[hdr_len]
            if (g_reader_comm_mode != 1) { // uart
                if (TApdu.length - totalprocessed <= (20 - hdr_len)) {
                    tmp_write_len = TApdu.length - totalprocessed;
                }
                else {
                    tmp_write_len = 20 - hdr_len;
                }
            }
            else {
                if (TApdu.length - totalprocessed <= g_usbPacketSize - 3) {
                    tmp_write_len = TApdu.length - totalprocessed;
                }
                else {
                    tmp_write_len = g_usbPacketSize - 3;
                }
            }
            System.arraycopy(TApdu, totalprocessed, atomPacket, hdr_len, tmp_write_len);
            totalprocessed += tmp_write_len;

            int write_len = hdr_len + tmp_write_len;
            LOG.d("BLEReader", "      slice #" + idxTrunk + ":  L(" + write_len + ")");

            idxTrunk++;

            // HID上，分包发送时，要隔一小段时间
            if (idxTrunk>1) {
                // The pause happens before every HID slice except the first, because idxTrunk has
                // already been incremented; an interrupted sleep is logged and the send goes
                // ahead.
                if (config_Hid_send_interval_ms>0) {
                    if (g_reader_comm_mode == 1) {
                        LOG.d("BLEReader", "sleep a while for next hid sendding, ms=" + config_Hid_send_interval_ms);
                        try {
                            Thread.sleep(config_Hid_send_interval_ms);
                        }
                        catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }
            }

            // Cleared just before sendData, so a bit left over from the previous slice cannot
            // satisfy the wait that follows.
            eventgroup_writable.Clear_Events();

            // send atomPacket, for UART, max=20, for HID, max=g_usbPacketSize
            int ret = this.sendData(atomPacket, write_len); // for BLE and HID
            if (ret != 0) {
                LOG.e("BLEReader", "   Raw_transmitApdu() failed, ret=" + ret);
                return ret;
            }

            // wait writable event
            int timeout_for_write_ms = 100;

            // Each slice gets a fixed 100 ms for its write event; timeout_ms only limits the wait
            // for the reply.
            ret = eventgroup_writable.Retrieve_Events(-1, return_event, timeout_for_write_ms);
            if (ret != 0) {
                LOG.e("BLEReader", "   Raw_transmitApdu() write timeout, ret=-43");
                return -43;
            }

            if ((return_event[0] & 1) != 1) {
                LOG.e("BLEReader", "   Raw_transmitApdu() recv unknown event, return_event=" + return_event[0]);
                return -44;
            }
        }

        // wait readable event
        LOG.d("BLEReader", "      wait readable");

        // The reply wait starts only after the last slice's write event has arrived, and it is
        // limited by timeout_ms.
        int ret = eventgroup_readable.Retrieve_Events(-1, return_event, timeout_ms);
        if (ret != 0) {
            LOG.e("BLEReader", "   Raw_transmitApdu() recv timeout, ret=-40");

            // 出现接收错误，表明连接出现问题，重新进入连接、探测模式
            if (config_auto_connect) {
                LOG.d("BLEReader", "   will reConnect");
                reConnect();
            }
            return -40;
        }

        if ((return_event[0] & 1) != 1) {
            LOG.e("BLEReader", "   Raw_transmitApdu() recv unknown event, return_event=" + return_event[0]);
            return -41;
        }

        // readable后去取数据送回给上层
        if (RApdu == null) {
            // Without an RApdu the reply is still awaited but left in the receive buffer, and 0 is
            // returned.
            return 0;
        }

        int rapdu_len = 0;
        // Both check modes drop the last received byte from the count that is copied out, so 10
        // readable bytes give rapdu_len 9; with no check mode, everything readable is copied.
        if (resv_LRC == 1) {
            // xor
            int to_read = UartRecvBuffer_getReadableLen();
            int recv_len = to_read;

            rapdu_len = recv_len - 1;
        }
        else {
            if (resv_LRC == 2) {
                // lrc
                int to_read = UartRecvBuffer_getReadableLen();
                int recv_len = to_read;

                rapdu_len = recv_len - 1;
            }
            else {
                // none: just read all
                rapdu_len = UartRecvBuffer_getReadableLen();
            }
        }

        // RApdu is filled only when it can hold the whole reply; otherwise nothing is copied and
        // the first rapdu_len buffered bytes are logged.
        if (rapdu_len > RApdu.length) {
            LOG.e("BLEReader", "   Raw_transmitApdu() recv buffer too small, buffer_len=" + RApdu.length + ", expect " + rapdu_len);
            LOG.e("BLEReader", "   UartRecvBuffer=" + PosUtils.bcdToString(UartRecvBuffer_getBuffer(), 0, rapdu_len));
            return -42;
        }

        System.arraycopy(UartRecvBuffer_getBuffer(), 0, RApdu, 0, rapdu_len);

        LOG.i("BLEReader", "   C<-- " + PosUtils.bcdToString(RApdu, 0, rapdu_len));

        return rapdu_len;
    }

    // cmd__MC_read
    private byte[] makeCAPDU_MC_Read(boolean bNeedEncryptIfforHID_UART, int starAddr, int ReadLen) {
        byte[] CApdu = null;

        try {
            if (device_model == 3) {
                if (ReadLen > 256) {
                    return null;
                }

                CApdu = new byte[5];

                CApdu[0] = 0x00;
                CApdu[1] = (byte) 0xB0;
                ByteUtil.makeShort(starAddr, CApdu, 2, CApdu.length);
                if (ReadLen == 256) {
                    CApdu[4] = (byte) 0x00;
                }
                else {
                    CApdu[4] = (byte) ReadLen;
                }
                return CApdu;
            }

            // Other models use a 6-byte form with a two-byte address and a two-byte length, and
            // INS B3 in place of B0 when the encrypt flag is set.
            CApdu = new byte[6];

            CApdu[0] = 0x00; // CLA

            if (bNeedEncryptIfforHID_UART) {
                CApdu[1] = (byte) 0xB3; // INS:   B0/B3
            }
            else {
                CApdu[1] = (byte)  0xB0; // INS:   B0/B3
            }

            ByteUtil.makeShort(starAddr, CApdu, 2, CApdu.length);

            ByteUtil.makeShort(ReadLen, CApdu, 4, CApdu.length);
        }
        catch (Exception e) {
            e.printStackTrace();
            CApdu = null;
        }

        return CApdu;
    }

    /**
     * Builds an AT88SC102 read where zone_ID picks a fixed command. Only zones 1, 4, 5 and 7 use
     * starAddr and ReadLen, and each is cut to one byte, so ReadLen 300 becomes 44. The other
     * zones ignore both arguments, which is why Verify_Space_Read_AT88SC102 is what checks a
     * caller's address and length for them. Zone ids outside 0 to 11 give null.
     */
    private byte[] makeCAPDU_MC_Read_AT88SC102(int zone_ID, int starAddr, int ReadLen) {
        byte[] CApdu = null;

        try {
            switch (zone_ID)
            {
                // 00B) ZONE=0 FZ
                case 0:
                    // - 固定读2bytes
                    CApdu = new byte[5]; // must be 5bytes
                    CApdu[0] = 0x00; // CLA
                    CApdu[1] = (byte) 0xB0; // INS
                    CApdu[2] = 0x00;
                    CApdu[3] = 0x00;
                    CApdu[4] = (byte) 0x02;
                    break;

                // 01) ZONE=1 PD
                case 1:
                    // no limit on cardtype
                    CApdu = new byte[6];
                    CApdu[0] = 0x00;
                    CApdu[1] = (byte) 0xB0;
                    CApdu[2] = 0x00;
                    CApdu[3] = 0x02;
                    CApdu[4] = (byte) starAddr;
                    CApdu[5] = (byte) ReadLen;
                    break;

                // 02) ZONE=2 SC
                case 2:
                    // 固定读2bytes
                    CApdu = new byte[5]; // must be 5bytes
                    CApdu[0] = 0x00; // CLA
                    CApdu[1] = (byte) 0xB0; // INS
                    CApdu[2] = 0x00;
                    CApdu[3] = 0x00;
                    CApdu[4] = (byte) 0x03;
                    break;

                // 03) ZONE=3 SCAC
                case 3:
                    // no limit on cardtype
                    CApdu = new byte[5]; // must be 5bytes
                    CApdu[0] = 0x00; // CLA
                    CApdu[1] = (byte) 0xB0; // INS
                    CApdu[2] = 0x00;
                    CApdu[3] = 0x00;
                    CApdu[4] = (byte) 0x04;
                    break;

                // 06) ZONE=4 UM
                case 4:
                    // no limit on cardtype
                    CApdu = new byte[6];
                    CApdu[0] = 0x00;
                    CApdu[1] = (byte) 0xB0;
                    CApdu[2] = 0x00;
                    CApdu[3] = 0x0E;
                    CApdu[4] = (byte) starAddr;
                    CApdu[5] = (byte) ReadLen;
                    break;

                // 04) ZONE=5 AZ1
                case 5:
                    // no limit on cardtype
                    CApdu = new byte[5];
                    CApdu[0] = 0x00;
                    CApdu[1] = (byte) 0xB0;
                    CApdu[2] = 0x01;
                    CApdu[3] = (byte) starAddr;
                    CApdu[4] = (byte) ReadLen;
                    break;

                // 07) ZONE=6 EZ1
                case 6:
                    // 固定读6bytes
                    CApdu = new byte[4];
                    CApdu[0] = 0x00;
                    CApdu[1] = (byte) 0xB0;
                    CApdu[2] = 0x03;
                    CApdu[3] = 0x01;
                    break;

                // 05) ZONE=7 AZ2
                case 7:
                    // no limit on cardtype
                    CApdu = new byte[5];
                    CApdu[0] = 0x00;
                    CApdu[1] = (byte) 0xB0;
                    CApdu[2] = 0x02;
                    CApdu[3] = (byte) starAddr;
                    CApdu[4] = (byte) ReadLen;
                    break;

                // 08) ZONE=8 EZ2
                case 8:
                    // 固定读4bytes
                    CApdu = new byte[4];
                    CApdu[0] = 0x00;
                    CApdu[1] = (byte) 0xB0;
                    CApdu[2] = 0x03;
                    CApdu[3] = 0x02;
                    break;

                // 09) ZONE=9 EC
                case 9:
                    // 固定读16bytes
                    CApdu = new byte[3];
                    CApdu[0] = 0x00;
                    CApdu[1] = (byte) 0xB0;
                    CApdu[2] = 0x04;
                    break;

                // 10) ZONE=10 MTZ
                case 10:
                    // 固定读2bytes
                    CApdu = new byte[3];
                    CApdu[0] = 0x00;
                    CApdu[1] = (byte) 0xB0;
                    CApdu[2] = 0x05;
                    break;

                // 11) ZONE=11 FUSE
                case 11:
                    // 固定读2bytes
                    CApdu = new byte[6];
                    CApdu[0] = 0x00;
                    CApdu[1] = (byte) 0xB0;
                    CApdu[2] = 0x00;
                    CApdu[3] = 0x06;
                    CApdu[4] = 0x10;
                    CApdu[5] = 0x02;
                    break;
                default:
                    return null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            CApdu = null;
        }

        return CApdu;
    }

    /**
     * Builds an SLE4442 read. cmdID 1 reads from address 0 with ReadLen cut to one byte and
     * ignores starAddr; cmdID 2 always asks for 4 bytes with P1 set to 1; any other id gives null.
     */
    private byte[] makeCAPDU_MC_Read_SLE4442(int cmdID, int starAddr, int ReadLen) {
        byte[] CApdu = null;

        try {
            switch (cmdID) {
                case 1:
                    CApdu = new byte[5];
                    CApdu[0] = (byte) 0x80; // CLA
                    CApdu[1] = (byte) 0xB0; // INS
                    CApdu[2] = 0x00; // P1
                    CApdu[3] = 0x00; // P2
                    CApdu[4] = (byte) ReadLen;
                    break;

                case 2:
                    CApdu = new byte[5];
                    CApdu[0] = (byte) 0x00; // CLA
                    CApdu[1] = (byte) 0xB0; // INS
                    CApdu[2] = (byte) 0x01; // P1
                    CApdu[3] = 0x00; // P2
                    CApdu[4] = (byte) 0x04; // Le must be 4
                    break;

                default:
                    return null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            CApdu = null;
        }

        return CApdu;
    }

    /**
     * Builds an AT88SC1608 read. Zones 0 to 7 put the zone in P1 and the low byte of starAddr in
     * P2. For device_model 3 they use a one-byte Le, where 256 becomes 0x00 and anything larger
     * gives null; other models use a two-byte length. Zone 10 always reads 1 byte at address 0x80,
     * and zone 9 or any unlisted zone gives null.
     */
    private byte[] makeCAPDU_MC_Read_AT88SC1608(int zone, int starAddr, int ReadLen) {
        byte[] CApdu = null;

        try {
            switch (zone)
            {
                // zone=0~7
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    if (device_model == 3) {
                        if (ReadLen > 256) {
                            return null;
                        }

                        // no encrypt/decrpypt
                        CApdu = new byte[5];
                    }
                    else {
                        CApdu = new byte[6];
                    }

                    CApdu[0] = 0x0; // CLA
                    CApdu[1] = (byte) 0xB0; // INS: B0(读数据)

                    // The nested checks copy zone into P1 unchanged; for 0 to 7 the result equals
                    // (byte) zone.
                    if (zone == 0) {
                        CApdu[2] = 0x00;
                    }
                    else {
                        if (zone == 1) {
                            CApdu[2] = 0x01;
                        }
                        else {
                            if (zone == 2) {
                                CApdu[2] = 0x02;
                            }
                            else {
                                    if (zone == 3) {
                                        CApdu[2] = 0x03;
                                    }
                                    else {
                                        if (zone == 4) {
                                            CApdu[2] = 0x04;
                                        }
                                        else {
                                            if (zone == 5) {
                                                CApdu[2] = 0x05;
                                            }
                                            else {
                                                if (zone == 6) {
                                                    CApdu[2] = 0x06;
                                                }
                                                else {
                                                    if (zone == 7) {
                                                        CApdu[2] = 0x07;
                                                    }
                                                }
                                            }
                                        }
                                    }
                            }
                        }
                    }

                    CApdu[3] = (byte) starAddr;

                    if (device_model == 3) {
                        if (ReadLen == 256) {
                            CApdu[4] = (byte) 0x0;
                        }
                        else {
                            CApdu[4] = (byte) ReadLen;
                        }
                    }
                    else {
                        ByteUtil.makeShort(ReadLen, CApdu, 4, CApdu.length);
                    }
                    break;

                // zone=8
                case 8:
                    // no encrypt/decrpypt
                    if (device_model == 3) {
                        CApdu = new byte[5];
                    }
                    else {
                        CApdu = new byte[6];
                    }

                    // Zone 8 uses CLA 0x80 with P1 0. For device_model 3, ReadLen is a plain byte
                    // cast here without the 256 check, so 256 also ends up as 0x00.
                    CApdu[0] = (byte) 0x80; // CLA
                    CApdu[1] = (byte) 0xB0; // INS
                    CApdu[2] = 0x00; // P1
                    CApdu[3] = (byte) starAddr;

                    if (device_model == 3) {
                        CApdu[4] = (byte) ReadLen;
                    }
                    else {
                        ByteUtil.makeShort(ReadLen, CApdu, 4, CApdu.length);
                    }
                    break;

                // no encrypt/decrpypt
                // ZONE=A, ADDRESS=0x80(fixed)
                case 10:
                    CApdu = new byte[6];
                    CApdu[0] = (byte) 0x80;
                    CApdu[1] = (byte) 0xB0;
                    CApdu[2] = (byte) 0x00;
                    CApdu[3] = (byte) 0x80;

                    // LEN={0x1}
                    ByteUtil.makeShort(1, CApdu, 4, CApdu.length);
                    break;

                default:
                    return null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            CApdu = null;
        }


        return CApdu;
    }

    /**
     * When device_model is 3, WriteLen must be below 256. The APDU is WriteLen+5 bytes with a
     * one-byte Lc and an INS chosen by g_CardType, and bNeedEncryptIfforHID_UART is ignored; 4
     * data bytes give a 9-byte APDU. Any exception, such as a data_start or WriteLen that overruns
     * WriteData in arraycopy, is caught and turned into null.
     */
    private byte[] makeCAPDU_MC_Write(
            boolean bNeedEncryptIfforHID_UART,
            int starAddr,
            byte [] WriteData, int data_start, int WriteLen) {
        byte[] CApdu = null;

        try {
            if (device_model == 3) {
                if (WriteLen >= 256) {
                    LOG.e("BLEReader", "makeCAPDU_MC_Write, invalid write_len=" + WriteLen);
                    return null;
                }

                // no encrypt/decrpypt
                CApdu = new byte[WriteLen + 5];
                CApdu[0] = 0x00; // CLA
                switch (g_CardType) {
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                    case 6:
                    case 7:
                        CApdu[1] = (byte) 0xD6;
                        break;

                    case 4:
                        CApdu[1] = (byte) 0xD0;
                        break;

                    default:
                        LOG.e("BLEReader", "makeCAPDU_MC_Write, unknown cardtype=" + g_CardType);
                        return null;
                }

                ByteUtil.makeShort(starAddr, CApdu, 2, CApdu.length);
                CApdu[4] = (byte) WriteLen;
                System.arraycopy(WriteData, data_start, CApdu, 5, WriteLen);
                return CApdu;
            }

            // Other models build WriteLen+6 bytes with a two-byte address and a two-byte length,
            // and INS D3 in place of D6 when the encrypt flag is set.
            CApdu = new byte[WriteLen + 6];

            CApdu[0] = 0x00; // CLA

            if (bNeedEncryptIfforHID_UART) {
                CApdu[1] = (byte) 0xD3; // INS:   D6/D3
            }
            else {
                CApdu[1] = (byte) 0xD6; // INS:   D6/D3
            }

            ByteUtil.makeShort(starAddr, CApdu, 2, CApdu.length);
            ByteUtil.makeShort(WriteLen, CApdu, 4, CApdu.length);
            System.arraycopy(WriteData, data_start, CApdu, 6, WriteLen);
        }
        catch (Exception e) {
            e.printStackTrace();
            CApdu = null;
        }

        return CApdu;
    }

    /**
     * Builds an AT88SC102 write. Only zones 1, 4, 5, 7 and 10 produce a command; zones 0, 2, 3, 6,
     * 9 and 11 leave CApdu null, and ids outside 0 to 11 return null. Zones 1 and 4 fix P1 at 0
     * and use P2 0x02 or 0x0E, then append the address and length as single bytes. Zones 5 and 7
     * put the area in P1 and the address in P2.
     */
    private byte[] makeCAPDU_MC_Write_AT88SC102(
            int zone_ID,
            int starAddr,
            byte [] WriteData, int data_start, int WriteLen) {
        byte[] CApdu = null;
        try {
            switch (zone_ID) {
                // ZONE=0 FZ, not writable here
                case 0:
                    break;

                // 01B) ZONE=1 PD
                case 1:
                    CApdu = new byte[WriteLen+6];
                    CApdu[0] = 0x0;
                    CApdu[1] = (byte) 0xD0;
                    CApdu[2] = 0x00;
                    CApdu[3] = 0x02;
                    CApdu[4] = (byte) starAddr;
                    CApdu[5] = (byte) WriteLen;
                    System.arraycopy(WriteData, data_start, CApdu, 6, WriteLen);
                    break;

                // ZONE=2 SC, not writable here
                case 2:
                    break;

                // ZONE=3 SCAC, not writable here
                case 3:
                    break;

                // 06B) ZONE=4 UM
                case 4:
                    CApdu = new byte[WriteLen+6];
                    CApdu[0] = 0x0;
                    CApdu[1] = (byte) 0xD0;
                    CApdu[2] = 0x00;
                    CApdu[3] = 0x0E ;
                    CApdu[4] = (byte) starAddr;
                    CApdu[5] = (byte) WriteLen;
                    System.arraycopy(WriteData, data_start, CApdu, 6, WriteLen);
                    break;

                // 04B) ZONE=5 AZ1
                case 5:
                    // no encrypt/decrpypt
                    CApdu = new byte[WriteLen+5];
                    CApdu[0] = 0x0;
                    CApdu[1] = (byte) 0xD0;
                    CApdu[2] = 0x01;
                    CApdu[3] = (byte) starAddr;
                    CApdu[4] = (byte) WriteLen;
                    System.arraycopy(WriteData, data_start, CApdu, 5, WriteLen);
                    break;

                // ZONE=6 EZ1, not writable here
                case 6:
                    break;

                // 05B) ZONE=7 AZ2
                case 7:
                    // no encrypt/decrpypt
                    CApdu = new byte[WriteLen+5];
                    CApdu[0] = 0x0;
                    CApdu[1] = (byte) 0xD0;
                    CApdu[2] = 0x02;
                    CApdu[3] = (byte) starAddr;
                    CApdu[4] = (byte) WriteLen;
                    System.arraycopy(WriteData, data_start, CApdu, 5, WriteLen);
                    break;

                // ZONE=9 EC, not writable here
                case 9:
                    break;

                // ZONE=10 MTZ, writes the first 2 bytes of WriteData
                case 10:
                    // starAddr, data_start and WriteLen are not used; WriteData needs at least 2
                    // bytes, or the index error is caught and null is returned.
                    CApdu = new byte[5];
                    CApdu[0] = 0x00; // CLA
                    CApdu[1] = (byte) 0xD0; // INS
                    CApdu[2] = 0x03; // P1
                    CApdu[3] = WriteData[0];
                    CApdu[4] = WriteData[1];
                    break;

                // ZONE=11 FUSE, not writable here
                case 11:
                    break;

                default:
                    return null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            CApdu = null;
        }
        return CApdu;
    }

    /**
     * Unlike the other builders there is no try/catch here, so a negative WriteLen or a data_start
     * that overruns WriteData throws to the caller. cmdID 1 puts the low byte of starAddr in P2
     * and uses CLA 0x80. cmdID 2 exists only for device_model 3, so other models get null, as does
     * any unknown id.
     */
    private byte[] makeCAPDU_MC_Write_SLE4442(
            int cmdID,
            int starAddr,
            byte [] WriteData, int data_start, int WriteLen) {
        byte[] CApdu = null;
        switch (cmdID) {
            case 1:
                CApdu = new byte[WriteLen+5];
                CApdu[0] = (byte) 0x80; // CLA
                CApdu[1] = (byte) 0xD6; // INS-write
                CApdu[2] = 0x00; // P1
                CApdu[3] = (byte) starAddr;
                CApdu[4] = (byte) WriteLen; // Lc is written len
                System.arraycopy(WriteData, data_start, CApdu, 5, WriteLen);
                break;

            case 2:
                if (device_model == 3) {
                    CApdu = new byte[WriteLen+5];

                    CApdu[0] = (byte) 0x00; // CLA
                    CApdu[1] = (byte) 0xD6; // INS-write
                    CApdu[2] = 0x01; // P1
                    CApdu[3] = (byte) 0x00; // P2
                    CApdu[4] = (byte) WriteLen; // Lc is written len
                    System.arraycopy(WriteData, data_start, CApdu, 5, WriteLen);
                }
                break;
        }

        return CApdu;
    }

    /**
     * Builds an AT88SC1608 write. Zones 0 to 7 follow the read layout with INS D0: device_model 3
     * gets a one-byte Lc and rejects WriteLen of 256 or more, and other models get a two-byte
     * length. Zones 8 and 10 always use the 6-byte header with CLA 0x80, whatever device_model is.
     */
    private byte[] makeCAPDU_MC_Write_AT88SC1608(
            int zone_ID,
            int starAddr,
            byte [] WriteData, int data_start, int WriteLen) {
        byte[] CApdu = null;
        try {
            switch (zone_ID) {
                // zone=0~7
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    if (device_model == 3) {
                        if (WriteLen >= 256) {
                            return null;
                        }

                        // no encrypt/decrpypt
                        CApdu = new byte[WriteLen + 5]; // no encrypt/decrpypt
                    }
                    else {
                        CApdu = new byte[WriteLen + 6]; // no encrypt/decrpypt
                    }

                    CApdu[0] = 0x0; // CLA
                    CApdu[1] = (byte) 0xD0; // INS-write

                    // As in the read builder, this just copies zone_ID into P1 for zones 0 to 7.
                    if (zone_ID == 0) {
                        CApdu[2] = 0x00;
                    }
                    else {
                        if (zone_ID == 1) {
                            CApdu[2] = 0x01;
                        }
                        else {
                            if (zone_ID == 2) {
                                CApdu[2] = 0x02;
                            }
                            else {
                                if (zone_ID == 3) {
                                    CApdu[2] = 0x03;
                                }
                                else {
                                    if (zone_ID == 4) {
                                        CApdu[2] = 0x04;
                                    }
                                    else {
                                        if (zone_ID == 5) {
                                            CApdu[2] = 0x05;
                                        }
                                        else {
                                            if (zone_ID == 6) {
                                                CApdu[2] = 0x06;
                                            }
                                            else {
                                                if (zone_ID == 7) {
                                                    CApdu[2] = 0x07;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    CApdu[3] = (byte) starAddr;

                    if (device_model == 3) {
                        CApdu[4] = (byte) WriteLen; // Lc is written len
                        System.arraycopy(WriteData, data_start, CApdu, 5, WriteLen);
                    }
                    else {
                        ByteUtil.makeShort(WriteLen, CApdu, 4, CApdu.length);
                        System.arraycopy(WriteData, data_start, CApdu, 6, WriteLen);
                    }
                    break;

                // zone=8
                case 8:
                    // no encrypt/decrpypt
                    CApdu = new byte[WriteLen+6];
                    CApdu[0] = (byte) 0x80; // CLA
                    CApdu[1] = (byte) 0xD0; // INS-write
                    CApdu[2] = 0x00;
                    CApdu[3] = (byte) starAddr;
                    ByteUtil.makeShort(WriteLen, CApdu, 4, CApdu.length);
                    System.arraycopy(WriteData, data_start, CApdu, 6, WriteLen);
                    break;

                // ZONE=A, ADDRESS=0x80(fixed)
                case 10:
                    // no encrypt/decrpypt
                    CApdu = new byte[WriteLen+6];
                    // Zone 10 fixes the address at 0x80 and the length field at 1, then copies
                    // WriteLen bytes from WriteData after the header.
                    CApdu[0] = (byte) 0x80;
                    CApdu[1] = (byte) 0xD0;
                    CApdu[2] = (byte) 0x00;
                    CApdu[3] = (byte) 0x80;
                    // LEN={0x1},
                    ByteUtil.makeShort(0x01, CApdu, 4, CApdu.length);
                    System.arraycopy(WriteData, data_start, CApdu, 6, WriteLen);
                    break;

                default:
                    return null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            CApdu = null;
        }
        return CApdu;
    }

    /**
     * Returns true with no further checks for zones 1, 4, 5 and 7. The fixed-size zones need
     * starAddr 0 and an exact ReadLen: 2 for zones 0, 2, 3, 10 and 11, 6 for zone 6, 4 for zone 8
     * and 16 for zone 9. Zone 6 with ReadLen 4 logs an error and returns false. Every case
     * returns, so no case falls through to the next.
     */
    private boolean Verify_Space_Read_AT88SC102(int zone_ID, int starAddr, int ReadLen) {
        switch (zone_ID)
        {
            // 00B) ZONE=0 FZ
            case 0:
                // 固定读2bytes
                if (starAddr!=0 || ReadLen!=2) {
                    LOG.e("BLEReader", "   err:for FZ, must be (start_address=0 and readlen=2)");
                    return false;
                }
                else {
                    return true;
                }
            // 01) ZONE=1 PD
            case 1:
                // no limit on cardtype
                return true;
            // 02) ZONE=2 SC
            case 2:
                // 固定2bytes
                if (starAddr!=0 || ReadLen!=2) {
                    LOG.e("BLEReader", "   err:for SC, must be (start_address=0 and readlen=2)");
                    return false;
                }
                else {
                    return true;
                }

            // 03) ZONE=3 SCAC
            case 3:
                // 固定read 2bytes
                if (starAddr!=0 || ReadLen!=2) {
                    LOG.e("BLEReader", "   err:for SCAC, must be (start_address=0 and readlen=2)");
                    return false;
                }
                else {
                    return true;
                }
            // 06) ZONE=4 UM
            case 4:
                // no limit on cardtype
                return true;
            // 04) ZONE=5 AZ1
            case 5:
                // no limit on cardtype
                return true;
            // 07) ZONE=6 EZ1
            case 6:
                // 固定read 6bytes
                if (starAddr!=0 || ReadLen!=6) {
                    LOG.e("BLEReader", "   err:for EZ1, must be (start_address=0 and readlen=6)");
                    return false;
                }
                else {
                    return true;
                }
            // 05) ZONE=7 AZ2
            case 7:
                // no limit on cardtype
                return true;
            // 08) ZONE=8 EZ2
            case 8:
                // 固定read 4bytes
                if (starAddr!=0 || ReadLen!=4) {
                    LOG.e("BLEReader", "   err:for EZ2, must be (start_address=0 and readlen=4)");
                    return false;
                }
                else {
                    return true;
                }
            // 09) ZONE=9 EC
            case 9:
                // 固定read 16bytes
                if (starAddr!=0 || ReadLen!=16) {
                    LOG.e("BLEReader", "   err:for EC, must be (start_address=0 and readlen=16)");
                    return false;
                }
                else {
                    return true;
                }
            // 10) ZONE=A MTZ
            case 10:
                // 固定read 2bytes
                if (starAddr!=0 || ReadLen!=2) {
                    LOG.e("BLEReader", "   err:for MTZ, must be (start_address=0 and readlen=2)");
                    return false;
                }
                else {
                    return true;
                }
            // 11) ZONE=B FUSE
            case 11:
                // 固定read 2bytes
                if (starAddr!=0 || ReadLen!=2) {
                    LOG.e("BLEReader", "   err:for FUSE, must be (start_address=0 and readlen=2)");
                    return false;
                }
                else {
                    return true;
                }
        }

        // Reached only for a zone_ID outside 0 to 11, since every listed case returns.
        LOG.e("BLEReader", "   err:invalid zone");
        return false;
    }

}
