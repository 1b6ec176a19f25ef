/*
 * Stand-in for a Bluetooth smart lock, for tests only (it is not the device). It lives on
 * Robolectric's Bluetooth shadows: it advertises as "EL_<sn>" in the phone's LE scan results,
 * offers the GATT service 58AF3DCA-...-74662F043A39 (the phone writes 20-byte frames to RX ...3A3B
 * and gets notifications on TX ...3A3A once it has written the TX descriptor), and answers each
 * frame on its own thread, the way the app reads them:
 *
 * frame in:  [op][len << 4 | flag][time, 4 bytes BE][period, 4 bytes BE, user keys only][option]
 *            then the first 18 - len bytes of HMAC-SHA1(secret, the 2 + len bytes before them).
 *            flag 0: signed with the lock's 8-byte admin key; flag 1: signed with the secret of
 *            the user key the server hands out for that period (LockServer.grantKey).
 * answer:    [op][len << 4][lock time, 4 bytes BE][value], padded with the HMAC to 20 bytes.
 *            0xFF bad signature, 0xFE unknown command, 0x09 the lock has no time (it takes the next
 *            0x08 set-time frame), 0x0D the user key's period is over;
 *            0x01 unlock (option 0 auto, 1 unlock, 2 lock): 0x02, 0x03 (unlocked), and in auto mode
 *            the relock 0x04, 0x05 a moment later; lock: 0x04, 0x05;
 *            0x06 -> 0x07 battery, 0x0A -> 0x0B time, 0x0E (set) / 0x0F -> 0x10 auto-unlock level,
 *            0x11 -> 0x12 state (1 unlocked), 0x13 / 0x15 (set) -> 0x14 alarm (1 on).
 */
package com.velnotix.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class BleLock {
    private static final UUID SERVICE = UUID.fromString("58AF3DCA-6FC0-4FA3-9464-74662F043A39");
    private static final UUID TX = UUID.fromString("58AF3DCA-6FC0-4FA3-9464-74662F043A3A");
    private static final UUID RX = UUID.fromString("58AF3DCA-6FC0-4FA3-9464-74662F043A3B");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Pause between the start and the end of a bolt movement, and before an auto relock, in ms. */
    private static final int STEP = 50, RELOCK = 400;
    private static int nextAddress = 1;

    /** A frame the lock carried out: opcode, option (-1 without one), the user key's period (0: admin key). */
    public record Command(int op, int option, long period) {
    }

    private final byte[] key;
    /** Every well-signed frame the lock took (not sent back for the time), in order. */
    public final List<Command> commands = new CopyOnWriteArrayList<>();
    public volatile boolean unlocked, alarm;
    /** Raw battery value as the lock reports it (the app maps 60..100 to 0..100 % for B0 and B1 locks). */
    public volatile int battery = 96;
    public volatile int autoUnlockLevel;
    /** Lock time minus host time, in seconds; null once the lock has lost its time. */
    private volatile Long clock = 0L;
    private final ScheduledExecutorService thread;

    /** A lock with the admin key keyHex (16 hex digits), in range of the phone at signal rssi. */
    public BleLock(String sn, String keyHex, int rssi) {
        this.key = HexFormat.of().parseHex(keyHex);
        thread = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ble-lock-" + sn);
            t.setDaemon(true);
            return t;
        });
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(String.format("02:00:00:00:00:%02X", nextAddress++ & 0xFF));
        String name = "EL_" + sn;
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> new Link(gatt));
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        byte[] advertisement = ByteBuffer.allocate(2 + nameBytes.length)
                .put((byte) (1 + nameBytes.length)).put((byte) 0x09).put(nameBytes).array();
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device,
                ScanRecord.parseFromBytes(advertisement), rssi, SystemClock.elapsedRealtimeNanos()));
    }

    /** As after a battery change: the lock asks for the time (0x09) until it gets a set-time frame. */
    public BleLock loseTime() {
        clock = null;
        return this;
    }

    /** One GATT connection from the phone. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final ShadowBluetoothGatt shadow;
        private final BluetoothGattCallback phone;
        private final BluetoothGattCharacteristic rx, tx;
        private volatile boolean notifying;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            shadow = shadowOf(gatt);
            phone = shadow.getGattCallback();
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            rx = new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(rx);
            service.addCharacteristic(tx);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(tx);
            // The shadow calls back at once from inside each GATT call; a device answers later.
            shadow.setGattCallback(this);
            thread.execute(gatt::connect);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            thread.execute(() -> phone.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            thread.execute(() -> phone.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            notifying = descriptor.getUuid().equals(CCCD) && descriptor.getCharacteristic() == tx
                    && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            thread.execute(() -> phone.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] frame = characteristic.getValue().clone();
            thread.execute(() -> {
                phone.onCharacteristicWrite(gatt, characteristic, status);
                if (characteristic == rx) {
                    receive(this, frame);
                }
            });
        }

        void notify(int op, byte... value) {
            if (!notifying || shadow.isClosed()) {
                return;
            }
            byte[] head = ByteBuffer.allocate(6 + value.length).put((byte) op).put((byte) ((4 + value.length) << 4))
                    .putInt((int) now()).put(value).array();
            byte[] frame = Arrays.copyOf(head, 20);
            System.arraycopy(hmac(key, head), 0, frame, head.length, 20 - head.length);
            // The platform stores the value in the characteristic before the callback; Nordic's BleManager reads it there.
            tx.setValue(frame);
            phone.onCharacteristicChanged(gatt, tx, frame);
        }
    }

    private long now() {
        Long c = clock;
        return System.currentTimeMillis() / 1000 + (c == null ? 0 : c);
    }

    private void receive(Link link, byte[] f) {
        int op = f[0] & 0xFF, len = (f[1] & 0xFF) >> 4;
        boolean admin = (f[1] & 0x0F) == 0;
        if (f.length != 20 || len < (admin ? 4 : 8) || len > (admin ? 5 : 9)) {
            link.notify(0xFE);
            return;
        }
        ByteBuffer in = ByteBuffer.wrap(f);
        long time = in.getInt(2) & 0xFFFFFFFFL, period = admin ? 0 : in.getInt(6) & 0xFFFFFFFFL;
        byte[] secret = admin ? key : Arrays.copyOfRange(hmac(key, Arrays.copyOfRange(f, 6, 10)), 0, 8);
        if (!Arrays.equals(Arrays.copyOf(hmac(secret, Arrays.copyOf(f, 2 + len)), 18 - len), Arrays.copyOfRange(f, 2 + len, 20))) {
            link.notify(0xFF);
            return;
        }
        int option = len == (admin ? 5 : 9) ? f[1 + len] & 0xFF : -1;
        if (op != 0x08 && (clock == null || !admin && period < now())) {
            link.notify(clock == null ? 0x09 : 0x0D);
            return;
        }
        commands.add(new Command(op, option, period));
        switch (op) {
            case 0x08 -> clock = time - System.currentTimeMillis() / 1000;
            case 0x01 -> {
                if (option == 0 || option == 1) {
                    unlocked = true;
                    link.notify(0x02);
                    thread.schedule(() -> link.notify(0x03), STEP, TimeUnit.MILLISECONDS);
                }
                if (option == 0 || option == 2) {
                    int wait = option == 0 ? RELOCK : 0;
                    thread.schedule(() -> {
                        unlocked = false;
                        link.notify(0x04);
                    }, wait, TimeUnit.MILLISECONDS);
                    thread.schedule(() -> link.notify(0x05), wait + STEP, TimeUnit.MILLISECONDS);
                } else if (option != 1) {
                    link.notify(0xFE);
                }
            }
            case 0x06 -> link.notify(0x07, (byte) battery);
            case 0x0A -> link.notify(0x0B, ByteBuffer.allocate(4).putInt((int) now()).array());
            case 0x0E, 0x0F -> {
                if (op == 0x0E) {
                    autoUnlockLevel = Math.max(option, 0);
                }
                link.notify(0x10, (byte) autoUnlockLevel);
            }
            case 0x11 -> link.notify(0x12, (byte) (unlocked ? 1 : 0));
            case 0x13, 0x15 -> {
                if (op == 0x15) {
                    alarm = option > 0;
                }
                link.notify(0x14, (byte) (alarm ? 1 : 0));
            }
            default -> link.notify(0xFE);
        }
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            return mac.doFinal(data);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
