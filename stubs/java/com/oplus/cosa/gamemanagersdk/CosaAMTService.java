package com.oplus.cosa.gamemanagersdk;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * Stand-in for the device's OPPO COSA game service (a system service of that ROM, not this app's),
 * bound as com.oplus.cosa/com.oplus.cosa.gamemanagersdk.CosaAMTService. Its binder answers the
 * transact codes 101-114 under the interface token ICosaAMTService: it keeps the game config, the
 * critical threads, the running scenes and periods it is sent, and shares a memory file of
 * indices (layout in getAshmemDescription, each a 4-byte little-endian int) into which the
 * device writes its measurements (writeIndex) and the number of critical threads (10604).
 */
public class CosaAMTService extends Service {
    private static final int[] INDICES = {10001, 10002, 10003, 10201, 10202, 10203, 10411, 10604};
    private static final int THREAD_COUNT = 10604;

    public final Map<Integer, Integer> gameConfig = new HashMap<>();
    public final TreeSet<Integer> criticalThreads = new TreeSet<>();
    public final TreeSet<Integer> runningScenes = new TreeSet<>();
    public final Map<Integer, Integer> periods = new HashMap<>();
    public boolean initialized;

    protected String descriptor() {
        return "com.oplus.cosa.gamemanagersdk.ICosaAMTService";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface(descriptor());
                reply.writeNoException();
                try {
                    answer(code, data, reply);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                return true;
            }
        };
    }

    private void answer(int code, Parcel data, Parcel reply) throws IOException {
        int result = 0;
        switch (code) {
            case 102:
                reply.writeInt(1);
                ParcelFileDescriptor.open(memory(), ParcelFileDescriptor.MODE_READ_WRITE)
                        .writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                return;
            case 112:
                StringBuilder json = new StringBuilder("{");
                for (int i = 0; i < INDICES.length; i++) {
                    json.append(i == 0 ? "" : ",").append('"').append(INDICES[i]).append("\":{\"name\":\"")
                            .append(INDICES[i]).append("\",\"start\":").append(4 * i)
                            .append(",\"length\":4,\"type\":\"int\"}");
                }
                reply.writeString(json.append('}').toString());
                return;
            case 103:
                initialized = true;
                break;
            case 104:
                initialized = false;
                break;
            case 105:
                runningScenes.add(data.readInt());
                break;
            case 106:
                runningScenes.remove(data.readInt());
                break;
            case 107:
                data.readInt();
                for (int tid : data.createIntArray()) {
                    criticalThreads.add(tid);
                }
                writeIndex(THREAD_COUNT, criticalThreads.size());
                break;
            case 108:
                for (int tid : data.createIntArray()) {
                    criticalThreads.remove(tid);
                }
                writeIndex(THREAD_COUNT, criticalThreads.size());
                break;
            case 109:
                gameConfig.put(data.readInt(), data.readInt());
                break;
            case 110:
                int[] keys = data.createIntArray();
                int[] values = data.createIntArray();
                for (int i = 0; i < keys.length; i++) {
                    gameConfig.put(keys[i], values[i]);
                }
                break;
            case 111:
                result = Math.max(data.readInt(), Math.max(data.readInt(), data.readInt()));
                break;
            case 114:
                periods.put(data.readInt(), data.readInt());
                break;
            default:
                break;
        }
        reply.writeInt(result);
    }

    /** The device's measurement of one index, written into the shared memory. */
    public void writeIndex(int id, int value) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(memory(), "rw")) {
            file.seek(4L * Arrays.binarySearch(INDICES, id));
            file.write(new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)});
        }
    }

    private File memory() throws IOException {
        File file = new File(getCacheDir(), descriptor() + ".ashmem");
        if (!file.exists()) {
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                raf.setLength(4L * INDICES.length);
            }
        }
        return file;
    }
}
