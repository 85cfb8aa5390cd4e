package com.ixreno.pos.sdk.blereader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/*
 * Firmware over-the-air update flow (flash writes, sections, timers and progress reporting),
 * the HID connection routine and a helper that matches reader product and vendor IDs.
 */
public class BLEReader
{
    /*
     * For HID
     */
    private UsbDevice g_usbDevice = null;
    private int device_model;
    private int g_HID_READER_PREFIX_matching_index;
    private HidReader[] HID_READER_PREFIX;

    /*
     * For OTA
     */
    private AtomicInteger ota_established_seconds = new AtomicInteger(0);
    private Timer ota_handleTimer = null;
    private OTATimerTask ota_taskTimer = null;

    private int actionType;
    private int SendPacketID;                                                           //send how
    // many packets
    private int SendPacketAllNum;                                                       // total packets need to be sent
    private int SendSectionID;                                                           //total Send Section ID
    private int MAX_TRANS_SECTIONALL_SIZE;
    private int SECTION_CRC;
    private int g_OTA_Version = 1;                                            // OTA_VERSION_V2
    private long ota_start_time = 0;
    private byte[] all_flash_data;
    private final BroadcastReceiver mGattUpdateReceiver;

    private int g_OTA_Doing = 0;
    private int g_ChipModel = 0;

    private Context mContext;

    private Event eventgroup_hid_connect = new Event();
    private int _connectHID_status = -1;

    private class OTATimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            synchronized (this)
            {
                ota_established_seconds.incrementAndGet();
                LOG.d("", "OTA Timer Triggered, ota_established_seconds=" + ota_established_seconds.toString());
                if (ota_established_seconds.get() < OTA_ROUTINE_TIMEOUT_SECONDS)
                {
                }
                else
                {
                    LOG.e("", "OTA Routine timeout !!!");
                    callback_ota(13, "");
                }
            }
        }
    }

    private void Write24KFlash_Start()
    {
        LOG.i("", "24K_OTA_Write_Flash_Start");
        byte[] temp = new byte[15];
        actionType = 7;
        SendPacketAllNum = all_flash_data.length / 15;

        if ((all_flash_data.length % 15) != 0)
        {
            SendPacketAllNum++;
        }

        System.arraycopy(all_flash_data, 0, temp, 0, 15);
        OTA24K_Write_Flash(temp, SendPacketID);
        SendPacketID++;
        OTA_Update_ProcessingRate(SendPacketID, SendPacketAllNum);
    }

    private void Write24KFlash_All(int result)
    {
        int leftPacketSize = SendPacketID * 15;
        byte[] temp = new byte[15];

        if (result == 0)
        {
            if (SendPacketID - SendPacketAllNum == 0)
            {
                //finish
                actionType = 0;
            }
            else
            {
                // the last packet if packet length mod package is not zero
                if (SendPacketID - SendPacketAllNum == -1)
                {
                    System.arraycopy(all_flash_data, leftPacketSize, temp, 0, all_flash_data.length - leftPacketSize);
                    actionType = 8;
                }
                else
                {
                    System.arraycopy(all_flash_data, leftPacketSize, temp, 0, 15);
                }

                OTA24K_Write_Flash(temp, SendPacketID);
                SendPacketID++;
            }

            OTA_Update_ProcessingRate(SendPacketID, SendPacketAllNum);
        }
        else
        {
            callback_ota(11, "Write24KFlash_All");
        }
    }

    private int OTA24K_Erase_Flash()
    {
        LOG.d("", "OTA24K_Erase_Flash");
        byte[] cmd = new byte[0];
        actionType = 6;
        int ret = OTA_sendData(cmd);
        OTA_Doing_Read_Characteristic_After_Write();
        return ret;
    }

    private void OTA_Speed_BLE()
    {
        LOG.d("", "");
        byte[] cmd = new byte[0];
        OTA_sendUartData(cmd);
    }

    private void OTA24K_Write_Flash(byte[] data, int packetID)
    {
        byte[] packetData = new byte[20];
        int i;
        int startAddr;
        startAddr = packetID * 15;

        packetData[0] = 0x21;
        packetData[1] = 0x13;
        packetData[2] = (byte) (startAddr & 0xff);
        packetData[3] = (byte) ((startAddr & 0xff00) >> 8);
        packetData[4] = (byte) (data.length);

        for (i = 0; i < data.length; i++)
        {
            packetData[i + 5] = data[i];
        }

        OTA_sendData(packetData);

        OTA_Doing_Read_Characteristic_After_Write();
    }

    private void OTA24K_Upgrade_Flash(int image_size, int crc)
    {
        LOG.i("", "OTA24K_Upgrade_Flash CRC_24K:" + crc + "Size" + image_size);
        byte[] cmd = new byte[0];
        actionType = 10;
        OTA_sendData(cmd);
        OTA_Doing_Read_Characteristic_After_Write();
    }

    //////////////////////_OTA_V2_/////////////////////////////////////////////////////////////////////////////////////////////
    /**************************************************************************************/
    //Erase FLASH
    /**************************************************************************************/
    private int OTA_Erase_Flash()
    {
        LOG.i("", "OTA_Erase_Flash Start");
        byte[] cmd = new byte[0];
        actionType = 3;

        int ret = OTA_sendData(cmd);
        OTA_Doing_Read_Characteristic_After_Write();

        return ret;
    }

    /**************************************************************************************/
    //Write FLASH
    /**************************************************************************************/
    private void OTA_Write_Flash_Start()
    {
        LOG.i("", "OTA_Write_Flash_Start");
        ota_established_seconds.set(0);

        byte[] temp = new byte[15];
        actionType = 4;
        SendPacketAllNum = all_flash_data.length / 15;

        if ((all_flash_data.length % 15) != 0)
        {
            SendPacketAllNum++;
        }
        System.arraycopy(all_flash_data, 0, temp, 0, 15);

        LOG.i("", "SendPacketID:" + SendPacketID);
        LOG.i("", "SendPacketID:" + SendPacketAllNum);
        OTA_Write_Flash(temp, SendPacketID);
        SendPacketID++;
        OTA_Update_ProcessingRate(SendPacketID, SendPacketAllNum);
    }

    /**************************************************************************************/
    //Write FLASH  V3
    /**************************************************************************************/
    private void OTA_Write_Flash_Start_V30(byte[] data)
    {
        LOG.i("", "OTA_Write_Flash_Start_V30");
        ota_established_seconds.set(0);
        SendPacketAllNum = all_flash_data.length / 20;

        if ((all_flash_data.length % 20) != 0)
        {
            SendPacketAllNum++;
        }
        OTA_Write_Flash_Continue_V30(data);
        OTA_Update_ProcessingRate(SendPacketID, SendPacketAllNum);
    }

    private void OTA_Write_Flash_Continue_V30(byte[] data)
    {
        LOG.d("", "OTA_Write_Flash_Continue");
        int i;
        int dev_crc;
        int high;
        actionType = 1;


        if ((SendSectionID != 0) && (data != null))
        {
            high = ((data[7] & 0xff) << 8);
            dev_crc = ((data[6] & 0xff) | high) & 0xffff;

            // the device reports a different checksum for the last section: send it again
            if (dev_crc != (SECTION_CRC & 0xffff))
            {
                LOG.d("", "SECTION resend:" + SendSectionID + " check device:" + dev_crc + " check app:" + SECTION_CRC);
                SendSectionID--;
                SendPacketID = SendSectionID * 256;
            }
        }

        if (SendPacketAllNum - SendPacketID >= 256)
        {
            MAX_TRANS_SECTIONALL_SIZE = 5120;
        }
        else
        {
            MAX_TRANS_SECTIONALL_SIZE = all_flash_data.length % 5120;
        }

        SECTION_CRC = 0;

        for (i = 0; i < MAX_TRANS_SECTIONALL_SIZE; i++)

        {
            int value = (all_flash_data[SendSectionID * 5120 + i] & 0xff);
            SECTION_CRC += value;
        }

        LOG.i("", "SECTION_CRC ==>" + SECTION_CRC);
        OTA_Write_Flash_section_start(SECTION_CRC, MAX_TRANS_SECTIONALL_SIZE, SendSectionID);
        SendSectionID++;
        g_OTA_Doing = 0;
    }

    private void OTA_Write_All_Flash(int result)
    {
        int leftPacketSize = SendPacketID * 15;
        byte[] temp = new byte[15];

        if (result == 0)
        {
            if (SendPacketID - SendPacketAllNum == 0)
            {
                //finish
                actionType = 0;
            }
            else //continue
            {
                // the last packet if packet length mod package should never be 0
                if (SendPacketID - SendPacketAllNum == -1)
                {
                    System.arraycopy(all_flash_data, leftPacketSize, temp, 0, all_flash_data.length - leftPacketSize);
                    actionType = 5;
                }
                else
                {
                    System.arraycopy(all_flash_data, leftPacketSize, temp, 0, 15);
                }

                OTA_Write_Flash(temp, SendPacketID);
                SendPacketID++;
            }

            OTA_Update_ProcessingRate(SendPacketID, SendPacketAllNum);
        }
        else
        {
            callback_ota(10, "OTA_Write_All_Flash");
        }
    }

    private void OTA_Write_Section_All_Flash(int result)
    {
        int leftPacketSize = SendPacketID * 20;
        byte[] temp = new byte[20];

        if (result == 0)
        {
            if (SendPacketID - SendPacketAllNum == 0)
            {
                //finish
                actionType = 0;
            }
            else //continue
            {
                // the last packet if packet length mod package should never be 0
                if (SendPacketID - SendPacketAllNum == -1)
                {
                    System.arraycopy(all_flash_data, leftPacketSize, temp, 0, all_flash_data.length - leftPacketSize);
                    actionType = 5;
                }
                else
                {
                    System.arraycopy(all_flash_data, leftPacketSize, temp, 0, 20);
                }

                OTA_Write_Secton_Flash(temp, SendPacketID);
                SendPacketID++;
            }

            // a full section of 256 packets has been sent
            if (SendPacketID % 256 == 0)
            {
                actionType = 2;
                g_OTA_Doing = 1;
                LOG.i("", "Section:" + Integer.toString(SendPacketID / 256));
            }

            OTA_Update_ProcessingRate(SendPacketID, SendPacketAllNum);
        }
        else
        {
            callback_ota(10, "OTA_Write_Section_All_Flash");
        }
    }

    private void OTA_Write_Flash(byte[] data, int packetID)
    {
        LOG.d("", "OTA_Write_Flash");
        byte[] packetData = new byte[20];
        int i;
        int startAddr;
        startAddr = packetID * 15;

        packetData[0] = 0x17;
        packetData[1] = 0x13;
        packetData[2] = (byte) (startAddr & 0xff);
        packetData[3] = (byte) ((startAddr & 0xff00) >> 8);
        packetData[4] = (byte) (data.length);

        for (i = 0; i < data.length; i++)
        {
            packetData[i + 5] = data[i];
        }

        OTA_sendData(packetData);
        OTA_Doing_Read_Characteristic_After_Write();
    }

    private void OTA_Write_Secton_Flash(byte[] data, int packetID)
    {
        OTA_sendData(data, 1);
        OTA_Doing_Read_Characteristic_After_Write();

    }

    private void OTA_Write_Flash_section_start(int sectionCRC, int lenth, int packetID)
    {
        byte[] packetData = new byte[10];
        int startAddr;
        startAddr = packetID * 5120;
        packetData[0] = 20;
        packetData[1] = 19;
        packetData[2] = (byte) (startAddr & 0xff);
        packetData[3] = (byte) ((startAddr & 0xff00) >> 8);
        packetData[4] = (byte) ((startAddr & 0xff0000) >> 16);
        packetData[5] = (byte) ((startAddr & 0xff000000) >> 24);
        packetData[6] = (byte) (lenth & 0xff);
        packetData[7] = (byte) ((lenth & 0xff00) >> 8);
        packetData[8] = (byte) (sectionCRC & 0xff);
        packetData[9] = (byte) ((sectionCRC & 0xff00) >> 8);
        OTA_sendData(packetData);
        OTA_Doing_Read_Characteristic_After_Write();
    }

    /**************************************************************************************/
    //Upgrade FLASH
    /**************************************************************************************/
    private void OTA_Upgrade_Flash(int image_size, int crc)
    {
        LOG.i("", "OTA_Upgrade_Flash CRC:" + crc + "Size" + image_size);
        byte[] cmd = new byte[0];
        actionType = 9;
        OTA_sendData(cmd);
        g_OTA_Doing = 1;
        OTA_Doing_Read_Characteristic_After_Write();
    }

    /**************************************************************************************/
    //Upgrade FLASH BY USE CRC V20(SDK)
    /**************************************************************************************/
    private void OTA_Upgrade_Flash_V20(int image_size, int crc)
    {
        LOG.d("", "OTA_Upgrade_Flash CRC_V20:" + crc + "Size" + image_size);
        byte[] cmd = new byte[0];
        actionType = 9;
        OTA_sendData(cmd);
        g_OTA_Doing = 1;
        OTA_Doing_Read_Characteristic_After_Write();

    }

    /**************************************************************************************/
    //Upgrade FLASH BY USE CRC V30(APP)
    /**************************************************************************************/
    private void OTA_Upgrade_Flash_V30(int image_size, int crc)
    {
        LOG.i("", "OTA_Upgrade_Flash CRC_V30:" + crc + "Size" + image_size);
        byte[] cmd = new byte[0];
        actionType = 9;
        OTA_sendData(cmd);
        g_OTA_Doing = 1;
        OTA_Doing_Read_Characteristic_After_Write();

    }

    /**************************************************************************************/
    private void OTA_Update_EstablishedTime()
    {
        long current_time = System.currentTimeMillis();
        callback_ota(3, current_time - ota_start_time);
    }

    private void OTA_Update_ProcessingRate(int short1, int short2)
    {
        callback_ota(2, new int[]{short1, short2});
    }

    private int getFirmwareType(byte[] data)
    {
        LOG.d("BLEReader", "getFirmwareType()");
        // images of the new format start with the header bytes 58 53 4D,
        // followed by chip model, project and firmware version
        if (data[0] != 88 && data[1] != 83 && data[2] != 77)
        {
            LOG.i("BLEReader", "   firmware type: W1982L old chip (not start with 58534D)");
            return 1;
        }

        byte chip_model = data[3];
        byte project = data[4];
        byte firmware_version = data[5];
        LOG.i("BLEReader", "   chipmodel=" + (int) chip_model);
        LOG.i("BLEReader", "   project=" + (int) project);
        LOG.i("BLEReader", "   firmware_version=" + (int) firmware_version);

        if (chip_model == 1)
        {
            LOG.i("BLEReader", "   firmware type: W1982L old chip");
            return 1;
        }
        if (chip_model == 2)
        {
            LOG.i("BLEReader", "   firmware type: W1982L new chip");
            return 2;
        }
        LOG.w("BLEReader", "   firmware type: unknown");
        return -100;
    }

    public int OTA_Start(byte[] image)
    {
        LOG.d("", "OTA_Start()");
        int power_level = getBatteryLevel();
        if ((power_level >= 0) &&
                (power_level <= 100))
        {
        }
        else
        {
            LOG.e("", "err:invalid battery level, can't do OTA");
            return -110;
        }

        if (device_model == 2)
        {
            LOG.e("", "OTA unsupported");
            return -101;
        }
        else if (device_model == 3)
        {
            LOG.e("", "OTA unsupported, please use USB_HID to updating the firmware");
            return -101;
        }
        else if (device_model == 1 || device_model == 4)
        {
            if (g_ChipModel == 1)
            {
                g_OTA_Version = 1;
                LOG.d("", "   g_OTA_Version=OTA_VERSION_V2");
            }
            else if (g_ChipModel == 2)
            {
                g_OTA_Version = 2;
                LOG.d("", "   g_OTA_Version=OTA_VERSION_V3");
            }
            else
            {
                g_OTA_Version = 1;
                LOG.d("", "   g_OTA_Version=OTA_VERSION_V2 (by default)");
            }

            // check chip & firmware type to be matched
            int firmware_type = getFirmwareType(image);

            boolean is_firmware_right = (
                            (g_ChipModel == 1 && firmware_type == 1)
                    ||
                            (g_ChipModel == 2 && firmware_type == 2)
            );

            if ( !is_firmware_right )
            {
                LOG.e("", "   err: unmatch of chip model and firmware type");
                return -120;
            }
            else LOG.d("", "   match of chip model and firmware type");
        }
        else if (device_model == 5)
        {
            g_OTA_Version = 2;
            LOG.d("", "   g_OTA_Version=OTA_VERSION_V3");
        }
        else if (device_model == 6)
        {
            g_OTA_Version = 1;
            LOG.d("", "   g_OTA_Version=OTA_VERSION_V2");
        }

        this.all_flash_data = image;

        mContext.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        ota_start_time = System.currentTimeMillis();
        OTA_Process_init();
        ota_established_seconds.set(0);
        OTA_StartTimer();
        g_OTA_Doing = 0;

        int rc = OTA_Process_Start();

        if (rc != 0)
        {
            callback_ota(10, "OTA_Process_Start");
        }

        return rc;
    }

    private int OTA_StartTimer()
    {
        LOG.d("", "OTA_StartTimer()");
        if (ota_handleTimer != null)
        {
            LOG.w("", "timer has been scheduled already, won't start it again(1).");
            return -1;
        }

        try
        {
            ota_handleTimer = new Timer();
            ota_taskTimer = new OTATimerTask();
            ota_handleTimer.schedule(ota_taskTimer,
                    4000,
                    1000);
            return 0;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return -1;
    }

    private int OTA_RestartTimer()
    {
        LOG.d("", "OTA_RestartTimer()");

        if (ota_handleTimer != null)
        {
            OTA_StopTimer();
        }

        ota_established_seconds.set(0);
        return OTA_StartTimer();
    }

    private int OTA_StopTimer()
    {
        LOG.d("", "OTA_StopTimer()");

        if (ota_handleTimer != null)
        {
            ota_handleTimer.cancel();
            ota_handleTimer = null;
            ota_taskTimer = null;
        }

        return 0;
    }


    private Timer service_handleTimer = null;
    private ServiceTimerTask service_taskTimer = null;
    private AtomicInteger service_established_seconds = new AtomicInteger(0);

    private int Service_StartTimer()
    {
        LOG.d("BLEReader", "Service_StartTimer()");
        if (service_handleTimer != null)
        {
            LOG.w("BLEReader", "timer has been scheduled already, won't start it again(1).");
            return -1;
        }
        try
        {
            service_established_seconds.set(0);
            service_handleTimer = new Timer();
            service_taskTimer = new ServiceTimerTask();
            service_handleTimer.schedule(service_taskTimer, 1 * 1000, 1000);
            return 0;
        }
        catch (Exception e)
        {
            LOG.e("BLEReader", "   exception: Service_StartTimer()");
            e.printStackTrace();
        }
        return -1;
    }

    private int Service_RestartTimer()
    {
        LOG.d("BLEReader", "Service_RestartTimer()");
        if (service_handleTimer != null)
        {
            Service_StopTimer();
        }
        return Service_StartTimer();
    }

    private boolean Service_TimerRunning()
    {
        return (service_handleTimer != null);
    }

    private int Service_StopTimer()
    {
        try
        {
            LOG.d("BLEReader", "Service_StopTimer()");
            if (service_handleTimer != null)
            {
                LOG.d("BLEReader", "   service_handleTimer.cancel()");
                service_handleTimer.cancel();
                service_handleTimer = null;
                service_taskTimer = null;

                return 0;
            }
            else
            {
                LOG.w("BLEReader", "   Timer() has been stopped before");
                return -1;
            }
        }
        catch (Exception e)
        {
            LOG.e("BLEReader", "   exception: Service_StopTimer()");
            e.printStackTrace();
        }
        return -2;
    }

    /*
     * get HID device
     */
    public UsbDevice getHIDevice()
    {
        return this.g_usbDevice;
    }


    /*
     * Connect and get permisson for HID - the most heavy prerequisite for HID
     */
    public int connectHID( int timeout_time_limit )
    {
        int r;

        LOG.d("BLEReader", "connectHID()");
        LOG.d("BLEReader", "1. Find Device and get The Permisson");
        _connectHID_status = -1;
        LOG.d("BLEReader", "   clear event");
        eventgroup_hid_connect.Clear_Events();
        tryGetUsbPermission(new IUSBHelper_Callback()
        {
            @Override
            public void afterGetUsbPermission( int status, UsbDevice device)
            {
                _connectHID_status = status;
                g_usbDevice = device;
                eventgroup_hid_connect.Set_Events(1);

            }
        });
        LOG.d("BLEReader", "   wait get hid_permission result");

        {
            int[] event_group_dummy = new int[1];
            int status = eventgroup_hid_connect.Retrieve_Events(-1, event_group_dummy, timeout_time_limit);
            if (status != 0) {
                LOG.e("", "   wait hid_permission timeout, ret=-303");
                return -303;
            }
        }

        if (_connectHID_status == 0)
        {
            LOG.d("BLEReader", "get hid_permission OK");
        }
        else
        {
            LOG.e("BLEReader", "err: get hid_permission, status=" + _connectHID_status);
            return _connectHID_status;
        }

        LOG.d("BLEReader", "2. Connect Device");
        r = -310;

        int N = 4;

        for (int i = 0; i < N; i++)
        {
            LOG.d("BLEReader", "#" + i + ": enumerateDevice");
            r = enumerateDevice();

            if (r == 0)
            {
                LOG.d("BLEReader", "   enumerateDevice successful");
                ClearCacheValue();
                setDeviceModel(HID_READER_PREFIX[g_HID_READER_PREFIX_matching_index].model);
                break;
            }
            else
            {
                Thread dummy= Thread.currentThread();
                try {
                    dummy.sleep(200);
                }
                catch (Exception e)
                    {
                        e.printStackTrace();
                }
            }


        }

        if (r != 0)
        {
            LOG.e("BLEReader", "   err:enumerateDevice failed, ret=" + r);
        }

        return r;
    }

    private boolean matchingPidVid(int pid, int vid)
    {
        if ( HID_READER_PREFIX==null )
            return false;
        for ( int i=0;i<HID_READER_PREFIX.length;i++ )
        {
            if (HID_READER_PREFIX[i] == null)
                continue;
            if (HID_READER_PREFIX[i].product_id == pid && HID_READER_PREFIX[i].vendor_id == vid) {
                g_HID_READER_PREFIX_matching_index = i;
                return true;
            }
        }
        return false;
    }
}
