/*
 * Gives scripts handle-based file access confined to a per-user local files folder or a shared
 * common folder, both created on demand under APPDATA or, when that variable is absent, under the
 * user's home .config directory. fileOpen resolves a name, opens a UTF-8 writer and/or reader, and
 * registers them under a new integer handle. The read, write and query methods look that handle up
 * in the shared map, and fileClose or shutdown flushes, closes and removes it. Failures come back
 * as return values such as -1, 0, "" or false rather than as exceptions. Name-based utilities
 * (delete, exists, copy, move) resolve paths the same way without using handles.
 */
package com.zalronix.bsl.runtime;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * BSLFileManager — MQL5-style file I/O system
 * 
 * Implements:
 *   FileOpen, FileClose, FileRead..., FileWrite..., FileDelete, etc.
 *   Common folder (shared): %APPDATA%/BSTrader/Common/Files/
 *   Local folder: %APPDATA%/BSTrader/Trading/Files/
 * 
 * Flags (MQL5 style):
 *   FILE_READ       = 1
 *   FILE_WRITE      = 2
 *   FILE_BIN        = 4
 *   FILE_CSV        = 8
 *   FILE_TXT        = 16
 *   FILE_ANSI       = 32
 *   FILE_COMMON     = 4096 (use common folder)
 */
public class BSLFileManager {
    
    /**
     * Created eagerly, so the constructor, and with it the creation of the local folder, runs when
     * the class is first loaded.
     */
    private static final BSLFileManager INSTANCE = new BSLFileManager();
    public static BSLFileManager getInstance() { return INSTANCE; }
    
    // ═══ Flag Constants (MQL5 compatible) ═══
    public static final int FILE_READ   = 1;
    /**
     * Flags are bits combined with OR; for example FILE_READ | FILE_WRITE is 3, and adding
     * FILE_COMMON gives 4099.
     */
    public static final int FILE_WRITE  = 2;
    public static final int FILE_BIN    = 4;
    public static final int FILE_CSV    = 8;
    public static final int FILE_TXT    = 16;
    public static final int FILE_ANSI   = 32;
    public static final int FILE_COMMON = 4096;
    
    // ═══ Handle system ═══
    private final AtomicInteger handleCounter = new AtomicInteger(1);
    /**
     * Maps each live handle to its state and is concurrent so files can be opened and closed from
     * several threads. Handles come from the counter above, which starts at 1 and counts up.
     */
    private final ConcurrentHashMap<Integer, FileHandle> openFiles = new ConcurrentHashMap<>();
    private final File filesDir;
    
    /**
     * The base folder is chosen once here. A failed mkdirs is not reported, and fileOpen later
     * creates missing parent folders itself.
     */
    private BSLFileManager() {
        String appData = System.getenv("APPDATA");
        if (appData != null) {
            filesDir = new File(appData + File.separator + "BSTrader" + File.separator + "Trading" + File.separator + "Files");
        } else {
            filesDir = new File(System.getProperty("user.home") + File.separator + ".config" + 
                                File.separator + "BSTrader" + File.separator + "Trading" + File.separator + "Files");
        }
        if (!filesDir.exists()) filesDir.mkdirs();
    }
    
    /** Resolve file path: common folder or local */
    private File resolveFile(String fileName, int flags) {
        // With FILE_COMMON the shared folder is worked out on every call. It is
        // APPDATA/…/Common/Files when the variable exists, otherwise Common/Files inside the local
        // folder's parent directory.
        if ((flags & FILE_COMMON) != 0) {
            String appData = System.getenv("APPDATA");
            File commonDir;
            if (appData != null) {
                commonDir = new File(appData + File.separator + "BSTrader" + File.separator + "Common" + File.separator + "Files");
            } else {
                commonDir = new File(filesDir.getParentFile(), "Common" + File.separator + "Files");
            }
            if (!commonDir.exists()) commonDir.mkdirs();
            return resolveInside(commonDir, fileName);
        }
        return resolveInside(filesDir, fileName);
    }
    
    /** Resolve a file name against a base folder, keeping the result inside that folder */
    private static File resolveInside(File baseDir, String fileName) {
        // Both paths are made absolute and normalized so ".." segments collapse before the check.
        // For example "sub/a.csv" stays inside, while "../x.txt" or an absolute path elsewhere
        // ends outside and throws. Path.startsWith compares whole name elements, so a sibling such
        // as "Files2" does not count as inside "Files". A name the platform cannot parse throws
        // InvalidPathException, which is also an IllegalArgumentException.
        Path basePath = baseDir.toPath().toAbsolutePath().normalize();
        Path target = basePath.resolve(fileName).normalize();
        if (!target.startsWith(basePath)) {
            throw new IllegalArgumentException("File name outside files folder: " + fileName);
        }
        return target.toFile();
    }
    
    // ═══════════════════════════════════════════
    // INNER CLASS: File Handle
    // ═══════════════════════════════════════════
    
    private static class FileHandle {
        /**
         * Per-handle state. reader is non-null only when the file was opened with FILE_READ,
         * writer only with FILE_WRITE, and separator is read only by fileWrite.
         */
        int handle;
        File file;
        int flags;
        BufferedReader reader;
        BufferedWriter writer;
        char separator = ',';
    }
    
    // ═══════════════════════════════════════════
    // FileOpen — Open/Create file
    // ═══════════════════════════════════════════
    
    public int fileOpen(String fileName, int flags, char separator) {
        // Every failure, including a name outside the folder, a missing file for reading, or an
        // I/O error, is caught below and becomes -1 with a message on standard error.
        try {
            File file = resolveFile(fileName, flags);
            
            // Create parent dirs if needed
            if (file.getParentFile() != null && !file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            
            FileHandle fh = new FileHandle();
            // The number is taken before any stream opens, so numbers consumed by failed opens are
            // skipped and never handed out again.
            fh.handle = handleCounter.getAndIncrement();
            fh.file = file;
            fh.flags = flags;
            fh.separator = separator;
            
            // Open for writing
            if ((flags & FILE_WRITE) != 0) {
                // The writer is opened before the read check. With READ|WRITE, this keeps the
                // existing content and appends, or creates the file first, so the existence check
                // passes.
                fh.writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(file, (flags & FILE_READ) != 0), StandardCharsets.UTF_8));
            }
            
            // Open for reading
            if ((flags & FILE_READ) != 0) {
                // Reached only with FILE_READ. With FILE_WRITE alone, the output stream above was
                // opened without append, so an existing file is emptied. A read-only open of a
                // missing file returns -1 before any stream exists.
                if (!file.exists()) return -1;
                try {
                    fh.reader = new BufferedReader(new InputStreamReader(
                        new FileInputStream(file), StandardCharsets.UTF_8));
                } catch (Exception e) {
                    // Closes the writer already opened above so a failed reader does not leave it
                    // open. Rethrowing sends control to the outer catch, which returns -1.
                    if (fh.writer != null) fh.writer.close();
                    throw e;
                }
            }
            
            // Only fully opened handles are registered, so a failed open leaves nothing in the
            // map.
            openFiles.put(fh.handle, fh);
            return fh.handle;
        } catch (Exception e) {
            System.err.println("❌ FileOpen failed: " + fileName + " - " + e.getMessage());
            return -1;
        }
    }
    
    /** Overload with default CSV separator */
    public int fileOpen(String fileName, int flags) {
        return fileOpen(fileName, flags, ',');
    }
    
    // ═══════════════════════════════════════════
    // FileClose — Close file
    // ═══════════════════════════════════════════
    
    public void fileClose(int handle) {
        // Removing first makes the handle invalid even if closing throws, and an unknown or
        // already closed handle is ignored. The writer is flushed so buffered text reaches the
        // file. If closing the reader throws, the writer is not closed.
        FileHandle fh = openFiles.remove(handle);
        if (fh != null) {
            try {
                if (fh.reader != null) fh.reader.close();
                if (fh.writer != null) { fh.writer.flush(); fh.writer.close(); }
            } catch (Exception e) {
                System.err.println("⚠️ FileClose error: " + e.getMessage());
            }
        }
    }
    
    // ═══════════════════════════════════════════
    // FileRead functions
    // ═══════════════════════════════════════════
    
    /** Read the next line as string */
    public String fileReadString(int handle) {
        // Returns one line without its terminator. A missing handle, a write-only handle, end of
        // file and a read error all yield "", the same as an empty line.
        FileHandle fh = openFiles.get(handle);
        if (fh == null || fh.reader == null) return "";
        try {
            String line = fh.reader.readLine();
            return line != null ? line : "";
        } catch (Exception e) { return ""; }
    }
    
    /** Read number (double) */
    public double fileReadNumber(int handle) {
        // Consumes a whole line per call: " 3.5 " gives 3.5, while "", "abc" or a line holding
        // several values gives 0.0.
        String s = fileReadString(handle);
        try { return Double.parseDouble(s.trim()); }
        catch (Exception e) { return 0.0; }
    }
    
    /** Read double */
    public double fileReadDouble(int handle) {
        // Identical to fileReadNumber, one line per call.
        return fileReadNumber(handle);
    }
    
    /** Read integer */
    public int fileReadInteger(int handle) {
        // Parsed after trimming: "42" gives 42, but "4.2", "" or a value beyond int range gives 0.
        String s = fileReadString(handle);
        try { return Integer.parseInt(s.trim()); }
        catch (Exception e) { return 0; }
    }
    
    // ═══════════════════════════════════════════
    // FileWrite functions
    // ═══════════════════════════════════════════
    
    /** Write string (no newline) */
    public int fileWriteString(int handle, String data) {
        // Text stays in the buffer until fileFlush or fileClose. The result counts chars, not
        // UTF-8 bytes. Null data throws inside the try and gives 0, as does a handle without a
        // writer.
        FileHandle fh = openFiles.get(handle);
        if (fh == null || fh.writer == null) return 0;
        try {
            fh.writer.write(data);
            return data.length();
        } catch (Exception e) { return 0; }
    }
    
    /** Write string with separator (for CSV) */
    public int fileWrite(int handle, String... values) {
        // Joins the values with the handle's separator and ends the record with "\n". For example
        // "a","b" with ',' becomes "a,b\n" and returns 4, and no values writes just "\n" and
        // returns 1. Values are not quoted, so one containing the separator reads back as extra
        // columns, and a null element is written as "null".
        FileHandle fh = openFiles.get(handle);
        if (fh == null || fh.writer == null) return 0;
        try {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < values.length; i++) {
                if (i > 0) sb.append(fh.separator);
                sb.append(values[i]);
            }
            sb.append("\n");
            fh.writer.write(sb.toString());
            return sb.length();
        } catch (Exception e) { return 0; }
    }
    
    /** Write double with precision */
    public int fileWriteDouble(int handle, double value, int precision) {
        // String.format uses Locale.ROOT, so the decimal mark is always a point. For example,
        // precision 2 turns 3.14159 into "3.14". A negative precision throws out of this method.
        String s = String.format(Locale.ROOT, "%." + precision + "f", value);
        return fileWriteString(handle, s);
    }
    
    /** Write integer */
    public int fileWriteInteger(int handle, int value) {
        // Like fileWriteDouble, this adds no separator or newline; for example -7 writes "-7" and
        // returns 2.
        return fileWriteString(handle, String.valueOf(value));
    }
    
    // ═══════════════════════════════════════════
    // File utilities
    // ═══════════════════════════════════════════
    
    /** Delete a file */
    public boolean fileDelete(String fileName, int flags) {
        // Flags only select the folder here, and 0 means the local folder. A name outside the
        // folder, a missing file or a failed delete all return false.
        try {
            File file = resolveFile(fileName, flags);
            return file.exists() && file.delete();
        } catch (IllegalArgumentException e) { return false; }
    }
    
    public boolean fileDelete(String fileName) {
        // Flags 0 selects the local folder.
        return fileDelete(fileName, 0);
    }
    
    /** Check if file exists */
    public boolean fileIsExist(String fileName, int flags) {
        // A name that resolves outside the folder reports false rather than throwing. With
        // FILE_COMMON, resolveFile creates the common folder even for this query.
        try {
            return resolveFile(fileName, flags).exists();
        } catch (IllegalArgumentException e) { return false; }
    }
    
    public boolean fileIsExist(String fileName) {
        return fileIsExist(fileName, 0);
    }
    
    /** File position (not tracked, always 0) */
    public long fileTell(int handle) {
        return 0;
    }
    
    /** File seek (not supported) */
    public boolean fileSeek(int handle, long offset, int origin) {
        return false;
    }
    
    /** Get file size */
    public long fileSize(int handle) {
        // Reads the length on disk, so text still held in the writer's buffer is not counted until
        // fileFlush or fileClose.
        FileHandle fh = openFiles.get(handle);
        if (fh == null || fh.file == null) return 0;
        return fh.file.length();
    }
    
    /** Flush writer */
    public void fileFlush(int handle) {
        FileHandle fh = openFiles.get(handle);
        if (fh != null && fh.writer != null) {
            // A flush error is swallowed, so the caller gets no sign that it failed.
            try { fh.writer.flush(); } catch (Exception ignored) {}
        }
    }
    
    /** Copy file */
    public boolean fileCopy(String src, int flagsSrc, String dst, int flagsDst) {
        // Each side resolves with its own flags, so a file can be copied between the local and
        // common folders. An existing destination is overwritten. Destination parent folders are
        // not created, so a missing subfolder in dst makes Files.copy throw, and any such error
        // gives false.
        try {
            File source = resolveFile(src, flagsSrc);
            File dest = resolveFile(dst, flagsDst);
            if (!source.exists()) return false;
            Files.copy(source.toPath(), dest.toPath(), 
                StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) { return false; }
    }
    
    /** Move file */
    public boolean fileMove(String src, int flagsSrc, String dst, int flagsDst) {
        // Follows the same resolution, overwrite and error rules as fileCopy. A handle still open
        // on the source keeps its File pointing at the old path.
        try {
            File source = resolveFile(src, flagsSrc);
            File dest = resolveFile(dst, flagsDst);
            if (!source.exists()) return false;
            Files.move(source.toPath(), dest.toPath(), 
                StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) { return false; }
    }
    
    /** Check if at end of file */
    public boolean fileIsEnding(int handle) {
        // ready() is true while buffered input remains or the stream can supply more without
        // blocking, and this reports the end when it returns false. A missing or write-only handle
        // counts as ending.
        FileHandle fh = openFiles.get(handle);
        if (fh == null || fh.reader == null) return true;
        try { return !fh.reader.ready(); }
        catch (Exception e) { return true; }
    }
    
    /** Clean up all open files */
    public void shutdown() {
        // Iterates over a copied key list because fileClose removes entries from the map.
        for (Integer handle : new ArrayList<>(openFiles.keySet())) {
            fileClose(handle);
        }
    }
}
