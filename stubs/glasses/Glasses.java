/*
 * Stand-in for the teaiyang glasses, a Bluetooth LE peripheral that cannot be had here. It lives in
 * Robolectric's Bluetooth shadows: it shows in the phone's LE scan, accepts each connectGatt as a
 * GATT client of its own (its own copy of the services, its own subscriptions), records what the
 * clients write, answers each command written to 6e400002 with a status notification on 6e400003
 * (after the write call has returned, on the main looper) and can drop the link.
 * Status frame: 0xEE, the command's opcode byte, 12 (bytes that follow), distance (2 bytes),
 * head temperature (float bits, 4 bytes), illuminance (float bits, 4 bytes), battery mV (2 bytes).
 * OTA service (a 128-bit UUID ending fe00): a command written to ..ff01 (opcode, packet length, address, data
 * length, data; little-endian) is answered on ..ff02 (subscribed through its configuration descriptor) with status
 * (0 ok), opcode, payload length and the payload: the NVDS type (1 byte) or an address (4 bytes). Its flash
 * keeps the image: page erase sets 4 KiB to 0xFF, a write ANDs its data in as flash does; reboot (no answer)
 * makes the bank first erased since the last reboot the one in use and drops the link.
 */
package glasses;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Glasses {
    public static final UUID UART = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID UART_WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID UART_NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID UPDATE = UUID.fromString("8EC90003-F315-4F60-9FB8-938830DAEA50");
    public static final UUID OTA = UUID.fromString("7a1f0000-3c5d-4e6b-9f80-2b4c6d8efe00");
    public static final UUID OTA_WRITE = UUID.fromString("7a1f0000-3c5d-4e6b-9f80-2b4c6d8eff01");
    public static final UUID OTA_NOTIFY = UUID.fromString("7a1f0000-3c5d-4e6b-9f80-2b4c6d8eff02");
    public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    /** Each command written to 6e400002, as upper-case hex. */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    /** What the sensors read; the status notifications carry them. */
    public volatile int distance = 30;
    public volatile float temperature = 36.5f;
    public volatile float illuminance = 300f;
    public volatile int battery = 3650;
    /** OTA: NVDS type (bit 0x10 set: 8010H), base address answered (8010: the bank in use), the flash. */
    public volatile int nvdsType = 0;
    public volatile int bank = 0;
    public final byte[] flash = new byte[256 * 1024];
    private int erased = -1;

    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Glasses that advertise as name with address mac; the phone's Bluetooth is switched on. */
    public Glasses(String name, String mac) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0L));
    }

    /** The link drops: each connected client is told it is disconnected. */
    public void drop() {
        for (Client client : clients) {
            shadowOf(client.gatt).notifyDisconnection(device.getAddress());
        }
    }

    /** Sends value on the characteristic uuid to each connected client that subscribed to it. */
    public void notifyClients(UUID uuid, byte[] value) {
        for (Client client : clients) {
            BluetoothGattCharacteristic ch = client.find(uuid);
            if (client.subscribed.contains(uuid) && shadowOf(client.gatt).isConnected() && ch != null) {
                ch.setValue(value);
                client.app.onCharacteristicChanged(client.gatt, ch, value.clone());
            }
        }
    }

    /** Each value a client writes arrives here, with its characteristic and the client. */
    protected void received(Client client, UUID characteristic, byte[] value) {
        if (UART_WRITE.equals(characteristic)) {
            StringBuilder hex = new StringBuilder();
            for (byte b : value) {
                hex.append(String.format("%02X", b));
            }
            commands.add(hex.toString());
            ByteBuffer status = ByteBuffer.allocate(15).put((byte) 0xEE).put(value.length > 1 ? value[1] : 0).put((byte) 12)
                    .putShort((short) distance).putFloat(temperature).putFloat(illuminance).putShort((short) battery);
            main.post(() -> notifyClients(UART_NOTIFY, status.array()));
        } else if (OTA_WRITE.equals(characteristic)) {
            ByteBuffer cmd = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
            int op = cmd.get(0), addr = cmd.getInt(3), len = cmd.getShort(7) & 0xffff;
            boolean ok = (cmd.getShort(1) & 0xffff) == value.length && 9 + len == value.length;
            ByteBuffer payload = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
            if (!ok) {
                Log.w("Glasses", "malformed OTA packet");
            } else if (op == 0) {
                payload.put((byte) nvdsType);
            } else if (op == 1) {
                payload.putInt(bank);
            } else if (op == 3) {
                Arrays.fill(flash, addr, addr + 4096, (byte) 0xFF);
                erased = erased < 0 ? addr : erased;
                payload.putInt(addr);
            } else if (op == 5) {
                for (int i = 0; i < len; i++) {
                    flash[addr + i] &= value[9 + i];
                }
                payload.putInt(addr);
            } else if (op == 9) {
                bank = erased < 0 ? bank : erased;
                erased = -1;
                main.post(this::drop);
                return;
            } else {
                ok = false;
            }
            payload.flip();
            byte[] frame = ByteBuffer.allocate(4 + payload.remaining()).order(ByteOrder.LITTLE_ENDIAN)
                    .put((byte) (ok ? 0 : 1)).put((byte) op).putShort((short) payload.remaining()).put(payload).array();
            main.post(() -> notifyClients(OTA_NOTIFY, frame));
        }
    }

    /** A new GATT client: it gets its own services; the connection is accepted after connectGatt returns. */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        Client client = new Client(gatt, shadow.getGattCallback());
        shadow.setGattCallback(client);
        BluetoothGattService uart = new BluetoothGattService(UART, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        uart.addCharacteristic(new BluetoothGattCharacteristic(UART_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        uart.addCharacteristic(subscribable(UART_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        uart.addCharacteristic(subscribable(UPDATE, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_INDICATE));
        client.services.add(uart);
        BluetoothGattService ota = new BluetoothGattService(OTA, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        ota.addCharacteristic(new BluetoothGattCharacteristic(OTA_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic otaNotify = subscribable(OTA_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        ota.addCharacteristic(otaNotify);
        client.services.add(ota);
        for (BluetoothGattService service : client.services) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                shadow.allowCharacteristicNotification(ch);
            }
        }
        clients.add(client);
        main.post(() -> {
            if (!shadow.isClosed()) {
                shadow.notifyConnection(device.getAddress());
            }
        });
    }

    private static BluetoothGattCharacteristic subscribable(UUID uuid, int properties) {
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        ch.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        return ch;
    }

    /** One GATT client: the app's callback, wrapped so that writes and subscriptions reach the glasses. */
    protected class Client extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final List<BluetoothGattService> services = new CopyOnWriteArrayList<>();
        /** Characteristics whose configuration descriptor this client wrote with notify or indicate on. */
        final Set<UUID> subscribed = ConcurrentHashMap.newKeySet();

        Client(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        BluetoothGattCharacteristic find(UUID uuid) {
            for (BluetoothGattService service : services) {
                if (service.getCharacteristic(uuid) != null) {
                    return service.getCharacteristic(uuid);
                }
            }
            return null;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                clients.remove(this);
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            received(this, ch.getUuid(), ch.getValue().clone());
            app.onCharacteristicWrite(g, ch, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            UUID ch = descriptor.getCharacteristic().getUuid();
            byte[] value = descriptor.getValue();
            if (Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    || Arrays.equals(value, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                subscribed.add(ch);
            } else if (Arrays.equals(value, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                subscribed.remove(ch);
            }
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }
    }
}
