/*
 * Builds OTA command frames, writes them to a characteristic through BluetoothLeClass, and reads
 * fields out of the device's replies. Multi-byte fields are little-endian in both directions.
 */
package com.clj.teaiyang.firmware;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * OTA 指令：9 字节的头（指令、长度、地址、数据长度），后面是数据；以及设备应答的解析
 */
public class NewWriterOperation {
    public static final int HEAD_LEN = 9;

    /**
     * 发送一条 OTA 指令
     *
     * @param type   指令
     * @param addr   地址
     * @param buffer 数据，可为 null
     * @param length 数据长度
     */
    public boolean send_data(int type, int addr, byte[] buffer, int length, BluetoothGattCharacteristic characteristic, BluetoothLeClass bleclass) {
        // Example: addr 0x12345 with 20 data bytes gives a 29-byte frame whose bytes 1 to 8 are
        // 29, 0, 0x45, 0x23, 0x01, 0, 20, 0. buffer must hold at least length bytes, or arraycopy
        // throws.
        byte[] cmd = new byte[HEAD_LEN + length];
        cmd[0] = (byte) type;
        cmd[1] = (byte) (cmd.length & 0xff);
        cmd[2] = (byte) ((cmd.length >> 8) & 0xff);
        cmd[3] = (byte) (addr & 0xff);
        cmd[4] = (byte) ((addr >> 8) & 0xff);
        cmd[5] = (byte) ((addr >> 16) & 0xff);
        cmd[6] = (byte) ((addr >> 24) & 0xff);
        cmd[7] = (byte) (length & 0xff);
        cmd[8] = (byte) ((length >> 8) & 0xff);
        if (buffer != null && length > 0) {
            System.arraycopy(buffer, 0, cmd, HEAD_LEN, length);
        }
        characteristic.setValue(cmd);
        return bleclass.writeCharacteristic(characteristic);
    }

    /**
     * 应答中的 NVDS 类型：应答为 状态、指令、2 字节长度，之后是数据
     */
    public int bytetochar(byte[] recv) {
        // Read as unsigned, so the result is 0 to 255; recv needs at least 5 bytes.
        return recv[4] & 0xff;
    }

    /**
     * 应答中的地址（4 字节，低位在前）
     */
    public int bytetoint(byte[] recv) {
        return (recv[4] & 0xff) | ((recv[5] & 0xff) << 8) | ((recv[6] & 0xff) << 16) | ((recv[7] & 0xff) << 24);
    }
}
