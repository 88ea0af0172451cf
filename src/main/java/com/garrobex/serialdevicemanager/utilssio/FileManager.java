/*
 * Static helpers for files and folders: deleting a path with an external rm command, copying a
 * file or a whole tree, creating folders, removing ".sql-journal" files from a folder, listing
 * ".sql" file names and checking whether a path exists. copyDirectoryOrFile walks a tree
 * recursively and hands each plain file to copyFile, which creates any missing parent folders.
 * Most helpers log through SdmHandler.gLogger or Android Log and do not rethrow; copyFile alone
 * throws to its caller.
 */
package com.garrobex.serialdevicemanager.utilssio;

import android.util.Log;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FileManager {
    /**
     * Deletes a file or a whole directory tree by running "rm -r" in a separate process and
     * blocking until that process ends. The success line is logged once the process ends, without
     * reading its exit status.
     */
    public static void DeleteFile(String fname) {
        File dbDir = new File(fname);
        SdmHandler.gLogger.putt("Try to delete file: %s\n", fname);
        if (dbDir.exists()) {
            // pass the path as a single argument so spaces in it are not split
            String[] cmd = {"rm", "-r", fname};
            Runtime run = Runtime.getRuntime();
            try {
                Process p = run.exec(cmd);
                try {
                    p.waitFor();
                    SdmHandler.gLogger.putt("File deleted successful: %s\n",fname);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag so the calling thread can still see that it was
                    // interrupted.
                    Thread.currentThread().interrupt();
                } finally {
                    p.destroy();
                }
            } catch (IOException e) {
                SdmHandler.gLogger.putt("Delete file error: %s\n", e.getMessage().toString());
            }
        } else SdmHandler.gLogger.putt("File not exists: %s\n",fname);
    }




    /**
     * With CopyRoot true the source itself is recreated under dest: source /a/db and dest /b give
     * /b/db, and a child x becomes /b/db/x, because each recursive call passes fdest with CopyRoot
     * true. With CopyRoot false the contents of /a/db land directly in /b. An empty directory
     * creates nothing at the destination. Exceptions are logged here and not passed on.
     */
    public static void copyDirectoryOrFile(final String source, final String dest, final boolean CopyRoot) {
        if (SdmHandler.gLogger != null) SdmHandler.gLogger.putt("copyDirectoryOrFile(CopyRoot=%B):\n%s\n->%s\n", CopyRoot, source, dest);
        try {
            File fsource;
            File fdest = new File(dest);
            if(CopyRoot) fdest = new File(dest, (fsource = new File(source)).getName());
            else fsource = new File(source);
            if (fsource.isDirectory()) {
                // list() returns null when the path cannot be read as a directory, and the null
                // check then skips the recursion.
                final String[] array = fsource.list();
                if (array != null) {
                    for (int i = 0; i < array.length; ++i) copyDirectoryOrFile(new File(fsource, array[i]).getPath(), fdest.getPath(), true);
                }
            } else copyFile(fsource, fdest);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("SerialDeviceManager",String.format("copyDirectoryOrFile exception:%s",e.getMessage()));
        }
    }

    /**
     * The parent folder and the file are created first. Copy errors are logged and, like a failure
     * while creating them, thrown to the caller.
     */
    public static void copyFile(final File source, final File dest) throws IOException {
        FileChannel srcChannel = null;
        FileChannel dstChannel = null;
        // requireNonNull throws when dest has no parent path, for example a bare relative file
        // name.
        if (!Objects.requireNonNull(dest.getParentFile()).exists()) dest.getParentFile().mkdirs();
        if (!dest.exists()) dest.createNewFile();
        try {
            srcChannel = new FileInputStream(source).getChannel();
            dstChannel = new FileOutputStream(dest).getChannel();
            // Copies srcChannel.size() bytes into the destination, starting at position 0.
            final long transferred = dstChannel.transferFrom(srcChannel, 0L, srcChannel.size());
            Log.d("SerialDeviceManager",String.format("Copied f %d bytes:\n%s\n->%s\n", transferred, source.getAbsolutePath(), dest.getAbsolutePath()));
        } catch (Exception e) {
            Log.d("SerialDeviceManager",String.format("copyF1 exception:%s",e.getMessage()));
            throw new IOException(e);
        } finally {
            // Both channels are closed in finally, so the streams are released on success and on
            // failure.
            if (srcChannel != null) srcChannel.close();
            if (dstChannel != null) dstChannel.close();
        }
    }

    /**
     * mkdirs also creates any missing parent folders. Its boolean result is ignored.
     */
    public static void createFolder(String folderName) {
        File folder = new File(folderName);
        if(!folder.exists()) folder.mkdirs();
    }

    public static void deleteOldJournalFiles(String nomeCartella)
    {
        // Accepts names that end in ".sql-journal", ignoring case.
        class OnlySQLJournalFilter implements FilenameFilter {
            public boolean accept(File dir, String name)
            {
                File f = new File(dir, name);
                if ((name.toLowerCase().endsWith(".sql-journal"))) return true;
                else return false;
            }
        }
        File dir = new File(nomeCartella);
        // listFiles returns null when the folder is missing or cannot be read, so nothing is
        // deleted in that case.
        File[] listaFile = dir.listFiles(new OnlySQLJournalFilter());
        if(listaFile!=null) {
            for (final File file : listaFile) {
                file.delete();
            }
        }
    }

    /**
     * Returns bare file names, not paths, of the plain files whose names end in ".sql", ignoring
     * case. Folders are skipped, and a missing folder gives an empty list.
     */
    public static final List<String> getFilesListForFolder(final String nomeCartella)
    {
        List<String> list = new ArrayList<String>();
        File dir = new File(nomeCartella);
        File[] files = dir.listFiles();
        if (files == null) return list;
        for(final File file : files) {
            if (!file.isDirectory()) {
                if((file.getName().toLowerCase().endsWith(".sql"))) list.add(file.getName());
            }
        }
        return list;
    }

    public static boolean isFilePresent(String filePath)
    {
        boolean isPresent = false;
        File file = new File(filePath);
        // exists() is also true for a directory, so this returns true for folders as well.
        if(file.exists()) isPresent = true;
        return isPresent;
    }
}
