/*
 * Keeps a state file in several rotating copies, so a write cut short (a crash, a full disk) never
 * loses the state: each save goes to the copy after the last one written, and only then is the
 * index file at the given path updated to name it. The copies sit beside it as <path>.0 to
 * <path>.<n-1>. Each copy holds the data length and a CRC32 of the data ahead of the data, so a
 * damaged copy fails to read. Recovery reads the index (or, when the index itself is damaged,
 * takes the newest copy on disk) and then walks back from the newest copy with getPreviousState.
 */
package oracle.upgrade.autoupgrade.utils.collector.state;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.CRC32;

public final class KaiserWriter {

    private final String path;
    private final int totalFiles;
    /** Index of the newest copy; -1 while none was written. */
    private int lastWrite;
    /** The copies, opened on their first write and kept open until closeFiles. */
    private final RandomAccessFile[] files;

    private KaiserWriter(String path, int totalFiles, int lastWrite) {
        this.path = path;
        this.totalFiles = totalFiles;
        this.lastWrite = lastWrite;
        this.files = new RandomAccessFile[totalFiles];
    }

    /**
     * A writer that keeps totalFiles copies. It goes on after the newest copy of an earlier run
     * whose index is readable; without one, copies left over from earlier runs are deleted so they
     * can never be taken for this run's state.
     */
    public static KaiserWriter newInstance(String path, int totalFiles) {
        int last = -1;
        try {
            int[] index = readIndex(path);
            if (index[0] == totalFiles) {
                last = index[1];
            }
        } catch (IOException e) {
            last = -1;
        }
        if (last < 0) {
            for (int i = 0; i < totalFiles; i++) {
                new File(copyName(path, i)).delete();
            }
        }
        return new KaiserWriter(path, totalFiles, last);
    }

    /**
     * A reader of the copies at path. When the index cannot be read, the copies present are
     * counted and the newest one by modification time is taken as the last write.
     *
     * @throws IOException when neither the index nor any copy is found
     */
    public static KaiserWriter newRecoveryInstance(String path) throws IOException {
        try {
            int[] index = readIndex(path);
            return new KaiserWriter(path, index[0], index[1]);
        } catch (IOException e) {
            int total = 0;
            int newest = -1;
            long newestTime = Long.MIN_VALUE;
            File copy;
            while ((copy = new File(copyName(path, total))).isFile()) {
                if (copy.lastModified() >= newestTime) {
                    newestTime = copy.lastModified();
                    newest = total;
                }
                total++;
            }
            if (newest < 0) {
                throw new IOException("No readable state index or copy at " + path, e);
            }
            return new KaiserWriter(path, total, newest);
        }
    }

    private static String copyName(String path, int index) {
        return path + "." + index;
    }

    /**
     * @return {total files, last write}; the index file holds them as text, "4 2"
     */
    private static int[] readIndex(String path) throws IOException {
        String[] parts = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.US_ASCII).trim().split(" ");
        try {
            int total = Integer.parseInt(parts[0]);
            int last = Integer.parseInt(parts[1]);
            if (parts.length != 2 || total < 1 || last < 0 || last >= total) {
                throw new IOException("Damaged state index " + path);
            }
            return new int[] {total, last};
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            throw new IOException("Damaged state index " + path, e);
        }
    }

    /**
     * Writes data to the next copy, forces it to disk and then names it in the index, which is
     * replaced in one move.
     */
    public synchronized void saveData(byte[] data) throws IOException {
        final int next = (lastWrite + 1) % totalFiles;
        if (files[next] == null) {
            files[next] = new RandomAccessFile(copyName(path, next), "rw");
        }
        final RandomAccessFile file = files[next];
        final CRC32 crc = new CRC32();
        crc.update(data);
        file.setLength(0);
        file.seek(0);
        file.writeInt(data.length);
        file.writeLong(crc.getValue());
        file.write(data);
        file.getFD().sync();

        final Path index = Paths.get(path);
        final Path tmp = Paths.get(path + ".tmp");
        Files.write(tmp, (totalFiles + " " + next).getBytes(StandardCharsets.US_ASCII));
        try {
            Files.move(tmp, index, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            Files.move(tmp, index, StandardCopyOption.REPLACE_EXISTING);
        }
        lastWrite = next;
    }

    /**
     * @return the data of one copy
     * @throws IOException when the copy is missing, cut short or damaged
     */
    public byte[] readData(int index) throws IOException {
        final byte[] raw = Files.readAllBytes(Paths.get(copyName(path, index)));
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw))) {
            final int length = in.readInt();
            final long sum = in.readLong();
            if (length < 0 || length != raw.length - 12) {
                throw new IOException("State copy " + copyName(path, index) + " is cut short");
            }
            final byte[] data = new byte[length];
            in.readFully(data);
            final CRC32 crc = new CRC32();
            crc.update(data);
            if (crc.getValue() != sum) {
                throw new IOException("State copy " + copyName(path, index) + " is damaged");
            }
            return data;
        }
    }

    /**
     * @return the index of the newest copy, -1 when none was written
     */
    public int getLastWrite() {
        return lastWrite;
    }

    public int totalFiles() {
        return totalFiles;
    }

    /**
     * @return the copy written before the given one: with 4 copies, 3 before 0
     */
    public int getPreviousState(int index) {
        return (index - 1 + totalFiles) % totalFiles;
    }

    /**
     * Closes the copies; a later save opens them again.
     */
    public synchronized void closeFiles() {
        for (int i = 0; i < files.length; i++) {
            if (files[i] != null) {
                try {
                    files[i].close();
                } catch (IOException e) {
                    // nothing left to do with a copy that fails to close
                }
                files[i] = null;
            }
        }
    }
}
