/*
 * Builds a ZIP archive on a file or on a given stream, adding entries from in-memory bytes, single
 * files, directory trees on disk and Android asset folders. Every source is read into a byte array
 * and written through addEntry, which gives each entry the same fixed timestamp. The recursive
 * folder methods carry a base path that is cut from each file path to form the entry name, plus an
 * optional prefix put in front of it. close must be called to finish the archive.
 */
package com.norteren.ab;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Zip implements AutoCloseable {

    public final File file;

    public final OutputStream os;

    public final ZipOutputStream zip;

    /**
     * The archive owns the FileOutputStream opened here, and close releases it.
     */
    public Zip(File file) throws IOException {
        this.file = file;
        os = new FileOutputStream(file);
        zip = new ZipOutputStream(os);
    }

    public Zip(OutputStream os) {
        this.file = null;
        this.os = os;
        zip = new ZipOutputStream(os);
    }

    @Override
    public void close() throws IOException {
        // The ZipOutputStream is closed first so that it writes the archive's central directory
        // before the underlying stream is closed.
        zip.close();
        os.close();
    }

    /**
     * A path counts as a directory only if AssetManager lists at least one child for it; null, an
     * empty list or any exception all give false.
     */
    private boolean isAssetDir(AssetManager assets, String path) {
        try {
            String[] list = assets.list(path);
            if (list != null) {
                return list.length > 0;
            } else {
                // Path is neither a directory nor a file, so return false
                return false;
            }
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * A folder keeps its relative layout with no prefix, while a single file is stored under its
     * last path element, so fonts/x.ttf becomes x.ttf.
     */
    public void addAsset(Context context, String name) throws IOException {
        AssetManager am = context.getAssets();
        if(isAssetDir(am, name)) {
            addAssetFolder(context, name, name, "");
        }
        else {
            addAssetFile(context, name);
        }
    }

    private String lastPathElement(String path) {
        int i = path.lastIndexOf('/');
        if(i < 0)
            return path;
        else
            return path.substring(i+1);
    }

    public void addAssetFile(Context context, String name) throws IOException {
        addAssetFile(context, name, lastPathElement(name));
    }

    public void addAssetFile(Context context, String source, String entryName) throws IOException {
        try (InputStream in = context.getAssets()
                .open(source)) {
            addEntry(IOUtils.readStream(in), entryName);
        }
    }

    public void addEntry(byte[] bytes, String entryName) throws IOException {
        ZipEntry zipEntry = new ZipEntry(entryName);
        // No entry carries a real modification time, so the archive's content does not depend on
        // when it was built.
        zipEntry.setTime(0); //Same fixed timestamp for every entry
        zip.putNextEntry(zipEntry);
        zip.write(bytes);
        zip.closeEntry();
    }

    public void addAssetFolder(Context context, String path) throws IOException {
        addAssetFolder(context, path, path, "");
    }

    /**
     * The third argument becomes the entry-name prefix, while the folder path itself is the base
     * that is stripped.
     */
    public void addAssetFolder(Context context, String path, String base) throws IOException {
        addAssetFolder(context, path, path, base);
    }

    //basePrefix is a prefix to prepend to relative path used as zip entry name
    public void addAssetFolder(Context context, String path, String base, String basePrefix) throws IOException {
        AssetManager am = context.getAssets();
        String[] list = am.list(path);
        if (list != null) {
            for (String file : list) {
                String name = path + "/" + file;
                 if (isAssetDir(am, name)) {
                    addAssetFolder(context, name, base, basePrefix); // It is a sub-directory
                }
                else {
                     // Subfolders recurse with the same base, so names stay relative to the top
                     // folder: with path www, the file www/css/a.css becomes css/a.css, or
                     // assets/css/a.css with prefix assets.
                     String
                             entryName = name.substring(base.length()+1);
                     if(basePrefix != null && basePrefix.length() != 0) {
                         entryName = basePrefix + "/" + entryName;
                     }
                    addAssetFile(context, name, entryName);  // It is a file
                }
            }
        }
    }

    /**
     * Entries are named relative to the folder itself, with no prefix.
     */
    public void addFolder(File folder) throws IOException {
        addFolder(folder, folder.toString(), "");
    }

    public void addFolder(File folder, String base, String basePrefix) throws IOException {
        // listFiles gives null when the folder is not a directory or cannot be read, and then
        // nothing is added.
        File[] files = folder.listFiles();
        if(files != null) {
            for (File f : files) {
                if(f.isDirectory()) {
                    addFolder(f, base, basePrefix);
                }
                else {
                    // Each child's path begins with the folder path as built by listFiles, so
                    // cutting the base plus one separator leaves the relative path; for folder
                    // /tmp/out, /tmp/out/res/a.xml becomes res/a.xml.
                    String
                            entryName = f.toString().substring(base.length()+1);
                    if(basePrefix != null && basePrefix.length() != 0) {
                        entryName = basePrefix + "/" + entryName;
                    }
                    addFile(f, entryName);
                }
            }
        }
    }

    /**
     * The whole file is read before its entry is written, and try-with-resources closes the input
     * even when reading or writing fails.
     */
    public void addFile(File f, String entryName) throws IOException {
        try (FileInputStream fis = new FileInputStream(f)) {
            byte[] bytes = IOUtils.readStream(fis);
            addEntry(bytes, entryName);
        }
    }
}
