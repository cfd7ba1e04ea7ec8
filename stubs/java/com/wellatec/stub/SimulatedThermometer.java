/*
 * Simulates the thermometer over Robolectric's Bluetooth shadows. The constructor hooks each new
 * gatt connection of its device; onNewGattConnection builds the services, fills the readable
 * values through refresh and puts an Observer in front of the library's callback. The Observer
 * forwards every callback, and after the library's onCharacteristicWrite it hands the written
 * value to onWrite. onWrite updates the public state, answers storage acknowledges with package
 * chunks and feeds the firmware info and packet handlers. Descriptor writes record subscriptions,
 * and send reaches only subscribed characteristics. corruptNextFrame, losePacket and flashFault
 * each act once, and the answer to an info frame comes from another thread after a short delay.
 */
package com.wellatec.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.wellatec.util.Crc;
import com.wellatec.uuid.BleUuids;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the BLE thermometer device, which these machines lack. It runs on Robolectric's
 * Bluetooth shadows and is written from what the library's handlers read and write: it
 * advertises in the V8 layout, offers the services with the characteristics the handlers look up,
 * answers reads from its own state and acts on what the phone writes. Everything the phone tells
 * it stays readable in its public fields.
 *
 * Robolectric's gatt answers a read with the characteristic's current value and a write with
 * success, at once; so the device keeps its readable values current and acts on a write after the
 * library's own onCharacteristicWrite has run. A refused connection is reported as status 133
 * with the connected state, the form the library's gatt callback takes as a failed connect.
 */
public class SimulatedThermometer {
    public static final int REFUSED_STATUS = 133;

    public final BluetoothDevice device;
    public final String mac;
    public final int deviceType;
    public final String serial;
    public volatile boolean refuseConnections;
    public volatile int battery = 88;
    /** Its clock, seconds; the phone sets it through the storage time characteristic. */
    public volatile int clock = 1000;
    public volatile byte[] userUuid = new byte[16];
    /** The unique id the phone last wrote; adverts carry its last four bytes. */
    public volatile byte[] uniqueId = new byte[16];
    /** Connection parameters in force: interval and timeout in the BLE units, latency. */
    public volatile int interval = 40, latency = 0, timeout = 500;
    /** The storage-in-connection command the phone sent, or null. */
    public volatile byte[] storageCommand;
    /** Characteristics whose notification or indication the phone has turned on. */
    public final Set<UUID> subscribed = ConcurrentHashMap.newKeySet();
    /** The next real-time value, stored-data chunk or firmware status frame it sends is damaged. */
    public volatile boolean corruptNextFrame;
    /** Its acknowledge characteristic also indicates; the library turns that on before reading it. */
    public volatile boolean acknowledgeIndicates;
    /** Stored-data packages of 512 bytes, and the absolute index of the first one. */
    public final List<byte[]> packages = new CopyOnWriteArrayList<>();
    public volatile int firstPackageIndex = 0;
    /** Firmware update: the image it has flashed (sized by the info frame), faults to simulate. */
    public volatile byte[] image;
    public volatile boolean flashFault;
    public volatile int losePacket = -1;
    private volatile int imageCrc, chunkCrc, wanted, packetMask, statusCode = 0xA1;
    private final byte[] chunk = new byte[512];
    public final String manufacturer = "Wellatec", hardware = "HW-2", software = "SW-3", model = "WT-1",
            firmware = "FW-1.0.4";

    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback library;
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();

    public SimulatedThermometer(String mac, int deviceType, String serial) {
        this.mac = mac;
        this.deviceType = deviceType;
        this.serial = serial;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /** Sends one advert to each scan callback registered on the adapter. */
    public void advertise(int rssi) {
        byte[] record = advert();
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(device, rssi, record);
        }
    }

    /** 62 bytes: flags, a 16-bit service UUID list, 22 bytes of service data, 29 of manufacturer data. */
    byte[] advert() {
        ByteBuffer b = ByteBuffer.allocate(62).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[] {2, 0x01, 0x06, 3, 0x03, 0x0A, 0x18});
        b.put((byte) 23).put((byte) 0x16).putInt(clock).put(new byte[18]);
        b.put((byte) 30).put((byte) 0xFF).put((byte) 8).put((byte) battery).putInt(clock);
        b.put(uniqueId, 12, 4).put((byte) deviceType);
        b.put(Arrays.copyOf(serial.getBytes(StandardCharsets.US_ASCII), 7)).put(new byte[3]).putShort((short) 0x0101);
        String[] address = mac.split(":");
        for (int i = 5; i >= 0; i--) {
            b.put((byte) Integer.parseInt(address[i], 16));
        }
        return b.array();
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        Handler main = new Handler(Looper.getMainLooper());
        BluetoothGattCallback callback = shadow.getGattCallback();
        if (refuseConnections) {
            main.post(() -> callback.onConnectionStateChange(newGatt, REFUSED_STATUS, BluetoothProfile.STATE_CONNECTED));
            return;
        }
        gatt = newGatt;
        library = callback;
        subscribed.clear();
        characteristics.clear();
        addService(shadow, BleUuids.USER_INFO_SERVICE_UUID, BleUuids.USER_UUID_CHARACTERISTIC, READ | WRITE);
        addService(shadow, BleUuids.CC_SERVICE_UUID, BleUuids.CONN_PARAM_UPDATE_UUID, NOTIFY,
                BleUuids.CONN_PARAM_WRITE_UUID, WRITE, BleUuids.CONN_PARAM_READ_UUID, READ);
        addService(shadow, BleUuids.DEBUG_SERVICE_UUID, BleUuids.UNIQUE_ID_WRITE_UUID, WRITE);
        addService(shadow, BleUuids.DEVICE_INFO_SERVICE_UUID, BleUuids.MANUFACTURER_NAME_UUID, READ,
                BleUuids.HARDWARE_REV_UUID, READ, BleUuids.SOFTWARE_REV_UUID, READ, BleUuids.MODEL_NUMBER_UUID, READ,
                BleUuids.SERIAL_NUMBER_UUID, READ, BleUuids.FIRMWARE_REV_UUID, READ);
        addService(shadow, BleUuids.STORAGE_DATA_SERVICE_UUID, BleUuids.STORAGE_TIME_UUID, READ | WRITE,
                BleUuids.STORAGE_ACK_UUID, READ | WRITE | (acknowledgeIndicates ? INDICATE : 0),
                BleUuids.STORAGE_DATA_UUID, NOTIFY);
        addService(shadow, BleUuids.FIRMWARE_SERVICE_UUID, BleUuids.OTA_BATTERY_VOLUME_UUID, READ,
                BleUuids.OTA_STATUS_UUID, READ | NOTIFY, BleUuids.OTA_FIRMWARE_INFO_UUID, WRITE,
                BleUuids.OTA_FIRMWARE_DATA_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        addService(shadow, BleUuids.THERMOMETER_SERVICE_UUID, BleUuids.REALTIME_TEMPERATURE_CHARACTERISTIC, INDICATE);
        addService(shadow, BleUuids.EXTRA_SERVICE_UUID, BleUuids.PASSIVE_FIRST_UUID, READ,
                BleUuids.PASSIVE_SECOND_UUID, READ, BleUuids.PASSIVE_THIRD_UUID, READ);
        refresh();
        shadow.setGattCallback(new Observer());
        // Reported once connectGatt has returned and the manager has registered the connection.
        main.post(() -> shadow.notifyConnection(mac));
    }

    /** The device goes out of range. */
    public void dropConnection() {
        shadowOf(gatt).notifyDisconnection(mac);
    }

    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    private static final int INDICATE = BluetoothGattCharacteristic.PROPERTY_INDICATE;

    /** Adds a service of (characteristic UUID, properties) pairs. */
    private void addService(ShadowBluetoothGatt shadow, UUID serviceUuid, Object... pairs) {
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < pairs.length; i += 2) {
            int properties = (Integer) pairs[i + 1];
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic((UUID) pairs[i], properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if ((properties & (NOTIFY | INDICATE)) != 0) {
                c.addDescriptor(new BluetoothGattDescriptor(BleUuids.CLIENT_CHARACTERISTIC_CONFIG,
                        BluetoothGattDescriptor.PERMISSION_WRITE));
                shadow.allowCharacteristicNotification(c);
            }
            service.addCharacteristic(c);
            characteristics.put(c.getUuid(), c);
        }
        shadow.addDiscoverableService(service);
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid) {
        return characteristics.get(uuid);
    }

    private static byte[] littleEndian(int capacity, int... shorts) {
        ByteBuffer b = ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN);
        b.position(capacity - 2 * shorts.length);
        for (int s : shorts) {
            b.putShort((short) s);
        }
        return b.array();
    }

    /** Sets what each readable characteristic answers from the device's state. */
    private void refresh() {
        characteristic(BleUuids.USER_UUID_CHARACTERISTIC).setValue(userUuid);
        characteristic(BleUuids.CONN_PARAM_READ_UUID).setValue(littleEndian(8, interval, latency, timeout));
        characteristic(BleUuids.MANUFACTURER_NAME_UUID).setValue(manufacturer);
        characteristic(BleUuids.HARDWARE_REV_UUID).setValue(hardware);
        characteristic(BleUuids.SOFTWARE_REV_UUID).setValue(software);
        characteristic(BleUuids.MODEL_NUMBER_UUID).setValue(model);
        characteristic(BleUuids.SERIAL_NUMBER_UUID).setValue(serial);
        characteristic(BleUuids.FIRMWARE_REV_UUID).setValue(firmware);
        characteristic(BleUuids.STORAGE_TIME_UUID).setValue(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(clock).array());
        characteristic(BleUuids.STORAGE_ACK_UUID).setValue(ByteBuffer.allocate(4).putShort((short) firstPackageIndex)
                .putShort((short) packages.size()).array());
        characteristic(BleUuids.OTA_BATTERY_VOLUME_UUID).setValue(new byte[] {(byte) battery});
        characteristic(BleUuids.OTA_STATUS_UUID).setValue(statusFrame(false));
    }

    /** Sends a value to the phone on a characteristic it has subscribed to. */
    void send(UUID uuid, byte[] value) {
        if (subscribed.contains(uuid)) {
            BluetoothGattCharacteristic c = characteristic(uuid);
            c.setValue(value);
            library.onCharacteristicChanged(gatt, c);
        }
    }

    /** Acts on a value the phone has written. */
    void onWrite(BluetoothGattCharacteristic c) {
        byte[] v = c.getValue();
        UUID uuid = c.getUuid();
        ByteBuffer le = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN);
        if (uuid.equals(BleUuids.USER_UUID_CHARACTERISTIC)) {
            userUuid = v.clone();
        } else if (uuid.equals(BleUuids.UNIQUE_ID_WRITE_UUID)) {
            uniqueId = v.clone();
        } else if (uuid.equals(BleUuids.STORAGE_TIME_UUID)) {
            clock = le.getInt(0);
        } else if (uuid.equals(BleUuids.CONN_PARAM_WRITE_UUID) && v[0] == 2) {
            // min and max interval, latency, timeout: the device takes the largest interval asked.
            interval = le.getShort(3);
            latency = le.getShort(5);
            timeout = le.getShort(7);
            send(BleUuids.CONN_PARAM_UPDATE_UUID, littleEndian(6, interval, latency, timeout));
        } else if (uuid.equals(BleUuids.CONN_PARAM_WRITE_UUID) && v[0] == 3) {
            storageCommand = v.clone();
        } else if (uuid.equals(BleUuids.STORAGE_ACK_UUID) && v[0] == (byte) 0xFF && v[1] == (byte) 0xFF) {
            firstPackageIndex += packages.size();
            packages.clear();
        } else if (uuid.equals(BleUuids.STORAGE_ACK_UUID)) {
            sendPackage((v[0] & 0xFF) | (v[1] & 0xFF) << 8, ByteBuffer.wrap(v, 3, 4).getInt());
        } else if (uuid.equals(BleUuids.OTA_FIRMWARE_INFO_UUID)) {
            receiveInfo(le);
        } else if (uuid.equals(BleUuids.OTA_FIRMWARE_DATA_UUID)) {
            receivePacket(v, le);
        }
        refresh();
    }

    /**
     * A real-time sample: a second passes on its clock, then it indicates time, battery,
     * temperature, echo and second echo (thousandths of a degree), and the CRC of bytes 0..10.
     */
    public void measure(int temperature, int echo, int echo2) {
        clock++;
        ByteBuffer b = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(clock).put((byte) battery).putShort((short) temperature).putShort((short) echo).putShort((short) echo2);
        b.putShort((short) (Crc.calculate(b.array(), 11) ^ (damage() ? 1 : 0)));
        send(BleUuids.REALTIME_TEMPERATURE_CHARACTERISTIC, b.array());
    }

    private boolean damage() {
        boolean damage = corruptNextFrame;
        corruptNextFrame = false;
        return damage;
    }

    /**
     * Stores records taken every interval seconds from baseTime, each a pair of temperatures, in
     * packages of at most 125: count, base time, interval, the pairs from byte 7, battery at 507,
     * CRC of bytes 0..509 at 510 (little-endian).
     */
    public void store(int baseTime, int interval, int... pairs) {
        for (int first = 0; first < pairs.length; first += 250) {
            int count = Math.min(250, pairs.length - first) / 2;
            ByteBuffer b = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
            b.putShort((short) count).putInt(baseTime + first / 2 * interval).put((byte) interval);
            for (int i = first; i < first + 2 * count; i++) {
                b.putShort((short) pairs[i]);
            }
            b.put(507, (byte) battery).putShort(510, (short) Crc.calculate(b.array(), 510));
            packages.add(b.array());
        }
        if (gatt != null) {
            refresh();
        }
    }

    /**
     * Notifies the chunks of a package that the phone lacks (a clear bit in mask): byte 0 is the
     * chunk index, with 0x80 on odd packages, then 19 bytes of the package (18 in the last one).
     */
    private void sendPackage(int index, int mask) {
        int position = index - firstPackageIndex;
        if (position < 0 || position >= packages.size()) {
            return;
        }
        byte[] pkg = packages.get(position);
        for (int k = 0; k < 27; k++) {
            if ((mask >> k & 1) == 0) {
                int length = k < 26 ? 19 : 18;
                byte[] chunk = new byte[length + 1];
                chunk[0] = (byte) (k | (index % 2 == 1 ? 0x80 : 0));
                System.arraycopy(pkg, k * 19, chunk, 1, length);
                if (k == 5 && damage()) {
                    chunk[1] ^= 0x55;
                }
                send(BleUuids.STORAGE_DATA_UUID, chunk);
            }
        }
    }

    /**
     * Status frame: status, the offset of the chunk it wants (the image length once done), the
     * mask of that chunk's packets it holds, and the CRC of the bytes before.
     */
    private byte[] statusFrame(boolean damaged) {
        ByteBuffer b = ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) statusCode).putInt(wanted).putInt(packetMask);
        return b.putShort((short) (Crc.calculate(b.array(), 9) ^ (damaged ? 1 : 0))).array();
    }

    private void answer(int code) {
        statusCode = code;
        send(BleUuids.OTA_STATUS_UUID, statusFrame(damage()));
        characteristic(BleUuids.OTA_STATUS_UUID).setValue(statusFrame(false));
    }

    /**
     * Info frame: image length, image CRC (both byte orders), 01 02, CRC of the bytes before. A
     * new image starts the download from offset 0; a repeated frame gets the current status. It
     * answers once it has erased its flash, a moment later.
     */
    private void receiveInfo(ByteBuffer info) {
        int length = info.getInt(0);
        int crc = info.getShort(4) & 0xFFFF;
        boolean valid = Crc.calculate(info.array(), 10) == (info.getShort(10) & 0xFFFF);
        if (valid && (image == null || image.length != length || imageCrc != crc || statusCode == 0)) {
            image = new byte[length];
            imageCrc = crc;
            wanted = 0;
            packetMask = 0;
            statusCode = 0xA2;
        }
        int code = valid ? statusCode : 0;
        new Thread(() -> {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            answer(code);
        }).start();
    }

    /**
     * A packet of the 512-byte chunk at the offset it wants: index in byte 0 (0x80 on odd chunks);
     * packet 0 has the CRC of offset and chunk, the offset and 13 bytes; 1 to 26 have 19, 27 has 5.
     * Packets of another chunk are ignored. A whole chunk with the right CRC is flashed and the next
     * one asked for; after the last packet of an incomplete chunk, it tells what it lacks.
     */
    private void receivePacket(byte[] p, ByteBuffer le) {
        int index = p[0] & 0x7F;
        if (image == null || wanted >= image.length || ((p[0] & 0x80) != 0) != (wanted / 512 % 2 == 1)
                || index == 0 && le.getInt(3) != wanted) {
            return;
        }
        if (index == losePacket) {
            losePacket = -1;
            return;
        }
        if (index == 0) {
            chunkCrc = le.getShort(1) & 0xFFFF;
            System.arraycopy(p, 7, chunk, 0, 13);
        } else {
            System.arraycopy(p, 1, chunk, 13 + (index - 1) * 19, index < 27 ? 19 : 5);
        }
        packetMask |= 1 << index;
        if (packetMask == 0x0FFFFFFF) {
            packetMask = 0;
            byte[] signed = ByteBuffer.allocate(516).order(ByteOrder.LITTLE_ENDIAN).putInt(wanted).put(chunk).array();
            if (Crc.calculate(signed, 516) == chunkCrc) {
                System.arraycopy(chunk, 0, image, wanted, Math.min(512, image.length - wanted));
                if (flashFault) {
                    image[wanted] ^= 1;
                    flashFault = false;
                }
                wanted = Math.min(wanted + 512, image.length);
            }
            answer(wanted < image.length ? 0xA2 : Crc.calculate(image, image.length) == imageCrc ? 0xA3 : 0xA4);
        } else if (index == 27) {
            answer(0xA2);
        }
    }

    /** Passes every callback to the library, and lets the device see the phone's requests. */
    private class Observer extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            library.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            library.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            library.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            library.onCharacteristicWrite(g, c, status);
            onWrite(c);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (!Arrays.equals(d.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                subscribed.add(d.getCharacteristic().getUuid());
            }
            library.onDescriptorWrite(g, d, status);
        }
    }
}
