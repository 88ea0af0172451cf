package com.garrobex.loggerlib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * A text log file. Records are written only while the file is open; every record is also handed to
 * the iLogger, if one is set. The file keeps to its length limit (in kilobytes): once it grows past
 * the limit, its older half is dropped.
 */
public class Logger {
    private static final long DEFAULT_LIMIT_KB = 4096;

    private String filename;
    private FileOutputStream out;
    private long limitBytes = DEFAULT_LIMIT_KB * 1024;
    private iLogger ilogger;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS ", Locale.US);

    public synchronized boolean open(String path, boolean append) {
        close();
        if (path == null) {
            return false;
        }
        try {
            File file = new File(path);
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            out = new FileOutputStream(file, append);
            filename = path;
            return true;
        } catch (IOException e) {
            out = null;
            return false;
        }
    }

    public synchronized boolean isOpened() {
        return out != null;
    }

    public synchronized void close() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
            out = null;
        }
    }

    /** Empties the log file; it stays open if it was. */
    public synchronized void clear() {
        if (filename == null) {
            return;
        }
        boolean wasOpen = isOpened();
        close();
        new File(filename).delete();
        if (wasOpen) {
            open(filename, true);
        }
    }

    public synchronized String getFilename() {
        return filename;
    }

    public synchronized void setFileLengthLimit(long limitKb) {
        limitBytes = (limitKb > 0 ? limitKb : DEFAULT_LIMIT_KB) * 1024;
    }

    public synchronized void setiLogger(iLogger logger) {
        ilogger = logger;
    }

    /** Writes a time-stamped record made from a format and its arguments. */
    public void putt(String format, Object... args) {
        String text;
        try {
            text = (args == null || args.length == 0) ? format : String.format(Locale.US, format, args);
        } catch (IllegalFormatException e) {
            text = format;
        }
        String stamp;
        synchronized (this) {
            stamp = timeFormat.format(new Date());
        }
        write(stamp + text);
    }

    /** Writes the text as it is. */
    public void put(String text) {
        write(text);
    }

    public void putHex(byte[] data) {
        putHex(data, -1);
    }

    /** Writes the first len bytes (all of them when len is negative) as hex, 16 a line. */
    public void putHex(byte[] data, int len) {
        if (data == null) {
            return;
        }
        int n = (len < 0 || len > data.length) ? data.length : len;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(String.format("%02X", data[i] & 0xFF)).append((i % 16 == 15 || i == n - 1) ? '\n' : ' ');
        }
        write(sb.toString());
    }

    private synchronized void write(String text) {
        if (text == null) {
            return;
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (ilogger != null) {
            ilogger.write_log(bytes);
        }
        if (out == null) {
            return;
        }
        try {
            out.write(bytes);
            out.flush();
            if (new File(filename).length() > limitBytes) {
                trim();
            }
        } catch (IOException e) {
            close();
        }
    }

    /** Keeps the newest half of the limit, starting at a line boundary. */
    private void trim() throws IOException {
        File file = new File(filename);
        long keep = limitBytes / 2;
        byte[] tail;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long start = Math.max(0, raf.length() - keep);
            tail = new byte[(int) (raf.length() - start)];
            raf.seek(start);
            raf.readFully(tail);
        }
        int from = 0;
        while (from < tail.length && tail[from] != '\n') {
            from++;
        }
        from = from < tail.length ? from + 1 : 0;
        out.close();
        try (FileOutputStream rewrite = new FileOutputStream(file, false)) {
            rewrite.write(tail, from, tail.length - from);
        }
        out = new FileOutputStream(file, true);
    }
}
