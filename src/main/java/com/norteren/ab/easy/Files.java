/*
 * Exposes file-system, app-asset, content-URI, zip and Android storage and MIME operations as
 * methods that take paths as strings and return booleans, strings or JSON text. Many synchronous
 * methods catch failures, return false or null and keep the Throwable in lastError for
 * getLastError to render. createNewFile, createTempFile, read and readBase64 store it and then
 * rethrow it wrapped in Error. copyInBackground, unzip, unzipOne and zip each start a new thread
 * and return at once. copyInBackground reports progress through the bs* fields, which
 * getBackgroundStatus reads and cancelCopyInBackground stops through copyCancelled. File observers
 * live in a map keyed by callbackId, so startObserver and stopObserver work as a pair.
 */
package com.norteren.ab.easy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.norteren.ab.AssetAccess;
import com.norteren.ab.IOUtils;
import com.norteren.ab.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Files {
  /**
   * The context serves asset access, the content resolver, storage folders and the activity lookup
   * in share. The assets object does every asset listing and opening.
   */
  public Files(Context context, AssetAccess assets) {
    this.context = context;
    this.assets = assets;
  }

  private Context context;

  private final AssetAccess assets;

  /**
   * Returns bare entry names, not full paths. File.list gives null when the path is not a readable
   * directory, and then the result is "[]".
   */
  public String list(String path) {
    String[] list = new File(path).list();
    JSONArray result = new JSONArray();
    if (list != null) {
      for (int i = 0; i < list.length; i++) {
        try {
          result.put(i, list[i]);
        } catch (JSONException ex) {
        }
      }
    }
    return result.toString();
  }

  /**
   * A null listing, an empty listing and an IOException all give "[]", so callers cannot tell an
   * empty asset folder from a missing one or a failed listing.
   */
  public String listAssets(String path) {
    try {
      String[] list = assets.list(context, path);

      if (list == null || list.length == 0) {
        return "[]";
      }

      JSONArray result = new JSONArray();
      for (int i = 0; i < list.length; i++) {
        try {
          result.put(i, list[i]);
        } catch (JSONException ex) {
        }
      }
      return result.toString();
    } catch (IOException e) {
      Log.e("JSFiles", "listAssets", e);
    }
    return "[]";
  }

  public boolean exists(String path) {
    return new File(path).exists();
  }

  public String getName(String path) {
    return (new File(path)).getName();
  }

  /**
   * The dot must come after the last slash and must not be the string's first character. "a/b.txt"
   * gives "txt", "archive.tar.gz" gives "gz", ".bashrc" and "dir.d/file" give "", and "a/.hidden"
   * gives "hidden" because its dot is at index 2.
   */
  public String getExtension(String fileName) {
    String ext = "";
    int dot = fileName.lastIndexOf('.');
    int slash = fileName.lastIndexOf('/');
    if (dot > 0 && dot > slash) {
      ext = fileName.substring(dot + 1);
    }
    return ext;
  }

  public boolean isFile(String path) {
    return new File(path).isFile();
  }

  public boolean isDirectory(String path) {
    return new File(path).isDirectory();
  }

  public boolean canRead(String path) {
    return new File(path).canRead();
  }

  public boolean canWrite(String path) {
    return new File(path).canWrite();
  }

  /**
   * File.delete returns false for a non-empty directory as well as for a missing path.
   */
  public boolean delete(String path) {
    return new File(path).delete();
  }

  /**
   * For a missing path, File gives 0 here and in length below, the same as an empty file or time
   * zero.
   */
  public long lastModified(String path) {
    return new File(path).lastModified();
  }

  public long length(String path) {
    return new File(path).length();
  }

  /**
   * mkdir fails when the parent folder is missing, whereas mkdirs creates every missing ancestor.
   */
  public boolean mkdir(String path) {
    return new File(path).mkdir();
  }

  public boolean mkdirs(String path) {
    return new File(path).mkdirs();
  }

  public boolean rename(String path, String newPath) {
    return new File(path).renameTo(new File(newPath));
  }

  public boolean setLastModified(String path, long time) {
    return new File(path).setLastModified(time);
  }

  /**
   * Holds the most recent failure across all methods. Successful calls leave it unchanged, so
   * after a success it can still describe an older failure.
   */
  private Throwable lastError;

  /**
   * Gives null until some method has recorded a failure.
   */
  public String getLastError() {
    return lastError != null ? lastError.toString() : null;
  }

  /**
   * Returns false when the file already exists. An IOException is stored and rethrown as an
   * unchecked Error.
   */
  public boolean createNewFile(String path) {
    try {
      return new File(path).createNewFile();
    } catch (IOException e) {
      lastError = e;
      throw new Error(e);
    }
  }

  /**
   * A null folder lets File.createTempFile use the default temporary directory, and a null postfix
   * there becomes ".tmp". A prefix under three characters throws IllegalArgumentException, which
   * this catch does not handle and which leaves lastError unchanged.
   */
  public String createTempFile(String prefix, String postfix, String folder) {
    try {
      final File file = File.createTempFile(
              prefix, postfix,
              folder != null ? new File(folder) : null
      );
      return file.toString();
    } catch (IOException e) {
      lastError = e;
      throw new Error(e);
    }
  }

  /**
   * The destination's parent folders are created first, then a directory source goes to copyFolder
   * and anything else to copyFile. Any Throwable gives false, is logged and is stored.
   */
  public boolean copy(String srcFilePath, String dstFilePath) {
    try {
      File src = new File(srcFilePath);
      File dst = new File(dstFilePath);
      File parent = dst.getParentFile();
      if (parent != null && !parent.exists()) {
        parent.mkdirs();
      }
      if (src.isDirectory()) {
        IOUtils.copyFolder(src, dst);
      } else {
        IOUtils.copyFile(src, dst);
      }
      return true;
    } catch (Throwable ex) {
      lastError = ex;
      Log.e("JSFiles", "copy", ex);
    }
    return false;
  }

  /**
   * isAssetDir treats an empty asset folder as not a folder, so such a path goes to copyAssetFile.
   */
  public void copyAssets(String src, String dst) throws IOException {
    File dstFile = new File(dst);
    if (isAssetDir(src))
      copyAssetDir(src, dstFile);
    else copyAssetFile(src, dstFile);
  }

  /**
   * Asset listings do not mark folders, so a non-empty listing is the folder test. Any exception
   * counts as not a folder.
   */
  public boolean isAssetDir(String assetPath) {
    boolean isDir = false;
    try {
      String[] assetsInFolder = assets.list(context, assetPath);
      if (assetsInFolder == null) {
        Log.i("JSFiles", "assets.list returns null for " + assetPath);
        return false;
      }
      isDir = assetsInFolder.length != 0;
    } catch (Throwable ignore) {
    }
    return isDir;
  }

  /**
   * Success of open is the test, and the stream is closed straight away.
   */
  public boolean isAssetFile(String assetPath) {
    try {
      InputStream is = assets.open(context, assetPath);
      is.close();
      return true;
    } catch (Throwable ignore) {
    }
    return false;
  }

  /**
   * Asset paths are joined with "/" while walking down. Each child is listed again by isAssetDir
   * to pick between recursion and a file copy.
   */
  private void copyAssetDir(String assetSrcDir, File dst) throws IOException {
    dst.mkdirs();
    String[] assetList = assets.list(context, assetSrcDir);
    if (assetList != null)
      for (String asset : assetList) {
        String srcPath = assetSrcDir + "/" + asset;
        File dstFile = new File(dst, asset);

        if (isAssetDir(srcPath)) {
          copyAssetDir(assetSrcDir + "/" + asset, dstFile);
        } else
          copyAssetFile(srcPath, dstFile);
      }
  }

  private void copyAssetFile(String assetSrcPath, File dst) throws IOException {
    // FileOutputStream fails when the folder does not exist, so the parent folders are made before
    // the stream is opened.
    dst.getParentFile().mkdirs();

    InputStream src = assets.open(context, assetSrcPath);
    FileOutputStream dstStream = new FileOutputStream(dst);
    IOUtils.copyStream(src, dstStream);
  }

  /**
   * Unlike copy, a failure here is stored in lastError but not logged.
   */
  public boolean copyIntoFolder(String srcPath, String dstPath) {
    try {
      IOUtils.copyIntoFolder(new File(srcPath), new File(dstPath));
      return true;
    } catch (Throwable ex) {
      lastError = ex;
    }
    return false;
  }

  /**
   * Reading goes through the content resolver, so any URI scheme it can open works, for example a
   * content: URI from a picker.
   */
  public boolean copyUriToFile(String uriStr, String filePath) {
    try {
      Uri uri = Uri.parse(uriStr);
      InputStream src = context.getContentResolver().openInputStream(uri);
      FileOutputStream dst = new FileOutputStream(filePath);
      IOUtils.copyStream(src, dst);
      return true;
    } catch (Throwable ex) {
      lastError = ex;
    }
    return false;
  }

  /**
   * Read between files and between 16 KiB chunks by the copy thread. Setting it makes that thread
   * stop and delete its partial destination file.
   */
  private boolean copyCancelled = false;
  private int bsFilesTotal = 0;
  private int bsFilesCopied = 0;
  private String bsFileName = null;
  private long bsFileSize = 0;
  /**
   * Bytes copied of the file now in progress. It restarts at zero for each file.
   */
  private long bsFileBytesCopied = 0;
  /**
   * Only grows when a file completes, so it excludes bytes of the file now in progress and of a
   * cancelled file.
   */
  private long bsTotalBytesCopied = 0;

  /**
   * Set once the worker ends, whether it completed, failed or was cancelled.
   */
  private boolean bsFinished = false;

  /**
   * The first failure, which ends the whole batch.
   */
  private Throwable bsError = null;

  /**
   * org.json drops a key whose value is put as null, so "fileName" is missing until the first file
   * starts, and "error" appears only after a failure. A mid-run example is
   * {"finished":false,"filesTotal":3,"filesCopied":1,"fileName":"b.bin","fileSize":40000,"fileBytesCopied":16384,"totalBytesCopied":1200}.
   */
  public String getBackgroundStatus() {
    try {
      JSONObject resultObj = new JSONObject();
      resultObj.put("finished", bsFinished);
      if (bsError != null) resultObj.put("error", bsError.toString());
      resultObj.put("filesTotal", bsFilesTotal);
      resultObj.put("filesCopied", bsFilesCopied);
      resultObj.put("fileName", bsFileName);
      resultObj.put("fileSize", bsFileSize);
      resultObj.put("fileBytesCopied", bsFileBytesCopied);
      resultObj.put("totalBytesCopied", bsTotalBytesCopied);
      return resultObj.toString();
    } catch (JSONException e) {
    }
    return "{}";
  }

  /**
   * Expects a JSON array of objects with string keys "src" and "dst", such as
   * [{"src":"/a/x.bin","dst":"/b/x.bin"}]. State is reset on the calling thread before the worker
   * starts, so a poll right after this call sees a fresh status.
   */
  public void copyInBackground(final String json) {
    copyCancelled = false;
    bsFinished = false;
    bsFilesTotal = 0;
    bsFilesCopied = 0;
    bsFileName = null;
    bsFileSize = 0;
    bsFileBytesCopied = 0;
    bsTotalBytesCopied = 0;
    bsError = null;
    new Thread(new Runnable() {
      @Override
      public void run() {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        try {
          JSONArray list = new JSONArray(json);
          int n = list.length();
          bsFilesTotal = n;
          bsTotalBytesCopied = 0;
          // The batch ends at the first cancelled check, and files already completed stay in
          // place.
          for (int i = 0; i < n && !copyCancelled; i++) {
            JSONObject obj = list.getJSONObject(i);
            String srcPath = obj.getString("src");
            String dstPath = obj.getString("dst");
            File srcFile = new File(srcPath);
            File dstFile = new File(dstPath);
            File parent = dstFile.getParentFile();
            // A missing source or a directory source throws, which ends the batch and leaves
            // earlier copies in place.
            if (!srcFile.isFile()) {
              throw new FileNotFoundException("Not an existing file: " + srcFile.toString());
            }
            if (parent != null && !parent.exists()) {
              parent.mkdirs();
              // Owner-only read and write bits go on the immediate parent only, not on the
              // intermediate folders that mkdirs may have created.
              parent.setReadable(true, true);
              parent.setWritable(true, true);
            }
            bsFileName = srcFile.getName();
            bsFileSize = srcFile.length();
            bsFileBytesCopied = 0;
            byte[] buffer = new byte[16384];
            InputStream src = new FileInputStream(srcFile);
            OutputStream dst = new FileOutputStream(dstFile);
            while (!copyCancelled) {
              int len = src.read(buffer);
              // Read returns -1 at end of file, and the loop also stops on 0.
              if (len <= 0) break;
              dst.write(buffer, 0, len);
              bsFileBytesCopied += len;
            }
            src.close();
            dst.close();
            // With three files and a cancel during the second, the second destination is deleted,
            // filesCopied stays 1 and the third file is never opened.
            if (copyCancelled) {
              dstFile.delete();
            } else {
              bsTotalBytesCopied += bsFileBytesCopied;
              bsFilesCopied++;
            }
          }
        } catch (Throwable ex) {
          Log.e("JSFiles", "error", ex);
          bsError = ex;
        }
        bsFinished = true;

        try {
          JSONObject obj = new JSONObject();
          obj.put("count", bsFilesCopied);
          if (bsError != null) obj.put("error", bsError.toString());
        } catch (Throwable ex) {
          Log.e("JSFiles", "res error", ex);
        }
      }
    }).start();
  }

  /**
   * Only raises the flag. The worker stops at its next chunk or file boundary, and
   * getBackgroundStatus shows finished once it has.
   */
  public void cancelCopyInBackground() {
    copyCancelled = true;
  }

  /**
   * Files larger than Integer.MAX_VALUE bytes give null. The buffer is sized from File.length and
   * filled by one read call, and the bytes are decoded with the platform default charset. An empty
   * file reads 0 bytes and gives "". A missing file throws FileNotFoundException, which is stored
   * and rethrown as Error.
   */
  public String read(final String path) {
    InputStream is = null;
    try {
      long fileSize = new File(path).length();
      if (fileSize > Integer.MAX_VALUE) return null;
      is = new FileInputStream(path);
      byte[] buffer = new byte[(int) fileSize];
      int bytesRead = is.read(buffer);
      return new String(buffer, 0, bytesRead);
    } catch (Throwable e) {
      lastError = e;
      throw new Error(e);
    } finally {
      // A return in finally wins, so a failing close gives null and replaces both the text and any
      // Error being thrown.
      if (is != null) {
        try {
          is.close();
        } catch (Throwable e) {
          lastError = e;
          return null;
        }
      }
    }
  }

  /**
   * Same size limit and single read as read. Base64.DEFAULT breaks the output into lines of 76
   * characters.
   */
  public String readBase64(final String path) {
    InputStream is = null;
    try {
      long fileSize = new File(path).length();
      if (fileSize > Integer.MAX_VALUE) return null;
      is = new FileInputStream(path);
      byte[] buffer = new byte[(int) fileSize];
      is.read(buffer);
      return Base64.encodeToString(buffer, Base64.DEFAULT);
    } catch (Throwable e) {
      lastError = e;
      throw new Error(e);
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (Throwable e) {
          lastError = e;
          return null;
        }
      }
    }
  }

  /**
   * Truncates or creates the file, and encodes the text with the platform default charset. A
   * failing close returns false from finally even after a successful write.
   */
  public boolean write(String path, String data) {
    OutputStream os = null;
    try {
      os = new FileOutputStream(path);
      os.write(data.getBytes());
      return true;
    } catch (Throwable e) {
      lastError = e;
      return false;
    } finally {
      if (os != null) {
        try {
          os.close();
        } catch (Throwable e) {
          lastError = e;
          return false;
        }
      }
    }
  }

  /**
   * The stream is opened before decoding, so invalid Base64 leaves the target truncated to zero
   * bytes. The IllegalArgumentException from decode gives false.
   */
  public boolean writeBase64(String path, String data) {
    OutputStream os = null;
    try {
      os = new FileOutputStream(path);
      os.write(Base64.decode(data, Base64.DEFAULT));
      return true;
    } catch (Throwable e) {
      lastError = e;
      return false;
    } finally {
      if (os != null) {
        try {
          os.close();
        } catch (Throwable e) {
          lastError = e;
          return false;
        }
      }
    }
  }

  /**
   * FileWriter in append mode creates the file when it is missing and writes at the end otherwise.
   */
  public boolean append(String path, String data) {
    FileWriter os = null;
    try {
      os = new FileWriter(path, true);
      os.write(data);
      return true;
    } catch (Throwable e) {
      lastError = e;
      return false;
    } finally {
      if (os != null) {
        try {
          os.close();
        } catch (Throwable e) {
          lastError = e;
          return false;
        }
      }
    }
  }

  /**
   * Decodes the asset as UTF-8. A failure gives null and is stored in lastError.
   */
  public String readAsset(String path) {
    try {
      return IOUtils.readInputStreamToString(assets.open(context, path), "UTF-8");
    } catch (Throwable e) {
      lastError = e;
    }
    return null;
  }

  /**
   * MimeTypeMap returns null for extensions it does not know.
   */
  public String extensionToMimeType(String extension) {
    MimeTypeMap map = MimeTypeMap.getSingleton();
    return map.getMimeTypeFromExtension(extension);
  }

  /**
   * Only a path with no extension gets the octet-stream fallback. "notes" gives
   * "application/octet-stream", while an extension the map does not know gives null.
   */
  public String getFileMimeType(String path) {
    String ext = getExtension(path);
    if (ext.length() == 0) return "application/octet-stream";
    return extensionToMimeType(ext);
  }

  public String mimeTypeToExtension(String mimeType) {
    MimeTypeMap map = MimeTypeMap.getSingleton();
    return map.getExtensionFromMimeType(mimeType);
  }

  public String getExternalFilesDir() {
    return context.getExternalFilesDir(null).toString();
  }

  /**
   * The type is upper-cased and appended to "DIRECTORY_", so "pictures" reads
   * Environment.DIRECTORY_PICTURES. A null type or a field that does not exist gives null.
   */
  public String getPublicDir(String type) {
    if (type == null) return null;
    String dirType;
    try {
      // Looks up the Environment.DIRECTORY_* constant matching the given type
      Class environmentClass = Class.forName("android.os.Environment");
      dirType = (String) environmentClass.getDeclaredField("DIRECTORY_" + type.toUpperCase()).get(null);
    } catch (Throwable exception) {
      return null;
    }
    return Environment.getExternalStoragePublicDirectory(dirType).toString();
  }

  public String getExternalDir() {
    return Environment.getExternalStorageDirectory().toString();
  }

  public String getRootDir() {
    return Environment.getRootDirectory().toString();
  }

  public String getFilesDir() {
    return context.getFilesDir().toString();
  }

  /**
   * Uses the opposite convention to copy: null means success, and error text means failure.
   * lastError is not touched.
   */
  public String copyFolder(String src, String dst) {
    try {
      IOUtils.copyFolder(new File(src), new File(dst));
    } catch (Throwable e) {
      return e.toString();
    }
    return null;
  }

  /**
   * Returns two upper-case hex digits per byte read from the given offset, so fewer bytes come
   * back near the end of the file. A start at or past the end reads -1, so the loop is skipped and
   * the result is "". A negative length throws inside the try and gives null.
   */
  public String readHex(String path, int position, int length) {
    StringBuffer sb = new StringBuffer();
    String hex = "0123456789ABCDEF";
    RandomAccessFile f = null;
    try {
      f = new RandomAccessFile(path, "r");
      f.seek(position);
      byte bufferRead[] = new byte[length];
      int count = f.read(bufferRead);
      for (int i = 0; i < count; i++) {
        int bytevalue = bufferRead[i] & 0xFF;
        // For byte 0xA7 the value is 167, so 167 >> 4 = 10 gives 'A' and 167 & 0x0f = 7 gives '7'.
        sb.append(hex.charAt(bytevalue >> 4));
        sb.append(hex.charAt(bytevalue & 0x0f));
      }
      return sb.toString();
    } catch (Throwable e) {
      lastError = e;
      return null;
    } finally {
      if (f != null) {
        try {
          f.close();
        } catch (Throwable e) {
        }
      }
    }
  }

  /**
   * Needs an Activity from the context. FileProvider is reached by reflection, so without androidx
   * on the classpath the method just returns. The package name is passed as the provider
   * authority.
   */
  public void share(String fileName, String mimeType) {
    Activity activity = Utils.toActivity(context);
    if (activity == null) return;

    Class fileProviderClass;
    try {
      fileProviderClass = Class.forName("androidx.core.content.FileProvider");
    } catch (ClassNotFoundException notFound) {
      return;
    }
    Intent intent = new Intent(Intent.ACTION_SEND);
    Uri uri;
    try {
      Method getUriMethod = fileProviderClass.getMethod("getUriForFile", Context.class, String.class, File.class);
      uri = (Uri) getUriMethod.invoke(null, activity, activity.getPackageName(), new File(fileName));
    } catch (NoSuchMethodException e) {
      Log.e("JSFiles", "share", e);
      return;
    } catch (IllegalAccessException e) {
      Log.e("JSFiles", "share", e);
      return;
    } catch (InvocationTargetException e) {
      Log.e("JSFiles", "share", e);
      return;
    }
    intent.putExtra(Intent.EXTRA_STREAM, uri);
    // With no MIME type given, it comes from the text after the last dot: "report.pdf" looks up
    // "pdf". No usable extension or an unknown one falls back to octet-stream.
    if (null == mimeType) {
      int index = fileName.lastIndexOf('.');
      if (index > 0) {
        String extension = fileName.substring(index + 1);
        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
      }
    }
    intent.setType(mimeType == null ? "application/octet-stream" : mimeType);

    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    activity.startActivity(Intent.createChooser(intent, null));
  }

  /**
   * Maps each callbackId to its observer. Keeping the reference here also keeps the FileObserver
   * from being garbage-collected, which would stop its watching.
   */
  private final HashMap<String, android.os.FileObserver>
          observers = new HashMap<String, android.os.FileObserver>();

  /**
   * eventMask takes FileObserver bits such as CREATE | DELETE. A callbackId already in the map is
   * ignored, even when the path or mask differs.
   */
  public void startObserver(final String path, final int eventMask, final
  String callbackId) {
    FileObserver f = observers.get(callbackId);
    if (f != null) return;

    f = new FileObserver(path, eventMask) {
      @Override
      public void onEvent(int event, String fileName) {
        try {
          JSONObject obj = new JSONObject();
          obj.put("path", path);
          obj.put("eventCode", event);
          obj.put("eventPath", fileName);
          String str = obj.toString();
        } catch (Throwable e) {
          Log.e("JSFiles", "error", e);
        }
      }
    };
    observers.put(callbackId, f);
    f.startWatching();
    Log.i("JSFiles", "Starting observer for path=" + path + " and mask=" + eventMask);

  }

  /**
   * An unknown callbackId does nothing.
   */
  public void stopObserver(String callbackId) {
    FileObserver f = observers.get(callbackId);
    if (f != null) {
      f.stopWatching();
      observers.remove(callbackId);
    }
  }

  /**
   * Runs on its own thread and returns at once.
   */
  public void unzip(final String zipFileName, final String folderName) {
    new Thread(new Runnable() {
      public void run() {
        String error = null;
        int totalCount = 0;
        try {
          File folderDir = new File(folderName);
          folderDir.mkdirs();
          // The separator is appended so a sibling such as "/data/outside" cannot match the prefix
          // "/data/out/". For an entry "../evil" under "/data/out", the canonical path is
          // "/data/evil", so the entry is skipped.
          String canonicalPath = folderDir.getCanonicalPath() + File.separator;

          FileInputStream fis = new FileInputStream(zipFileName);
          ZipInputStream zipIs = new ZipInputStream(fis);
          try {
            ZipEntry zEntry;
            while ((zEntry = zipIs.getNextEntry()) != null) {
              String name = zEntry.getName();

              File f = new File(folderDir, name);
              // Skip entries that would end up outside the target folder
              if (!f.getCanonicalPath().startsWith(canonicalPath)) {
                continue;
              }

              if (zEntry.isDirectory()) {
                f.mkdirs();
                continue;
              }
              File parent = f.getParentFile();
              parent.mkdirs();
              OutputStream os = new FileOutputStream(f);
              IOUtils.copyStream(zipIs, os, false, true);
              // Counts files written. Directory entries and skipped entries are not counted.
              totalCount++;
            }
          } finally {
            zipIs.close();
          }
        } catch (Throwable ex) {
          error = ex.toString();
        }
        try {
          JSONObject obj = new JSONObject();
          if (error != null) obj.put("error", error);
          obj.put("count", totalCount);
          obj.put("folder", folderName);
          obj.put("zip", zipFileName);
        } catch (Throwable ex) {
        }
      }
    }).start();
  }

  /**
   * Runs on its own thread. ZipFile finds the entry by its exact name, such as "dir/a.txt", and a
   * missing entry sets notFound. The destination's parent folder is not created here.
   */
  public void unzipOne(final String zipFileName, final String fileNameInsideZip, final String destinationFileName, String callbackId) {
    new Thread(new Runnable() {
      public void run() {
        String error = null;
        boolean ok = false;
        boolean notFound = false;
        try {
          ZipFile zipFile = new ZipFile(new File(zipFileName));
          try {
            ZipEntry zipEntry = zipFile.getEntry(fileNameInsideZip);

            if (zipEntry != null) {
              InputStream zipIs = zipFile.getInputStream(zipEntry);

              File f = new File(destinationFileName);
              OutputStream os = new FileOutputStream(f);
              IOUtils.copyStream(zipIs, os, false, true);
              ok = true;
            } else {
              notFound = true;
            }
          } finally {
            zipFile.close();
          }
        } catch (Throwable ex) {
          error = ex.toString();
        }
        try {
          JSONObject obj = new JSONObject();
          if (ok) obj.put("ok", true);
          if (notFound) obj.put("notFound", true);
          if (error != null) obj.put("error", error);
          obj.put("what", fileNameInsideZip);
          obj.put("dest", destinationFileName);
          obj.put("zip", zipFileName);
        } catch (Throwable ex) {
        }
      }
    }).start();
  }

  /**
   * Recurses into subfolders and names each entry by removing the root prefix from the absolute
   * path. Empty folders add no entries. listFiles is null for an unreadable or non-directory path,
   * which adds nothing.
   */
  private void zipFolderContent(File dir, ZipOutputStream zos, int pathPrefixLen) throws IOException {

    File[] files = dir.listFiles();
    if (files == null) return;

    for (int i = 0; i < files.length; i++) {
      File f = files[i];
      if (f.isDirectory()) {
        zipFolderContent(f, zos, pathPrefixLen);
        continue;
      }
      String absolutePath = f.getAbsolutePath();
      // For root "/sdcard/data", the prefix length is 12 + 1 = 13, so "/sdcard/data/sub/a.txt"
      // becomes "sub/a.txt".
      String entryName = absolutePath.substring(pathPrefixLen);
      Log.i("JSFiles", "Zipping " + entryName);
      FileInputStream fi = new FileInputStream(f);
      try {
        zos.putNextEntry(new ZipEntry(entryName));
        IOUtils.copyStream(fi, zos, false, false);
        zos.closeEntry();
      } finally {
        fi.close();
      }
    }
  }

  /**
   * Runs on its own thread. If folderPath is not a directory, the archive is still written but
   * holds no entries.
   */
  public void zip(final String folderPath, final String zipPath) {
    new Thread(new Runnable() {
      public void run() {
        String error = null;
        try {

          File f = new File(folderPath);
          ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath));
          try {
            int pathPrefixLen = f.getAbsolutePath().length() + 1;

            zipFolderContent(f, zos, pathPrefixLen);

            zos.finish();
          } finally {
            zos.close();
          }
        } catch (Throwable ex) {
          error = ex.toString();
        }
        try {
          JSONObject obj = new JSONObject();
          if (error != null) obj.put("error", error);
          obj.put("folder", folderPath);
          obj.put("zip", zipPath);
        } catch (Throwable ex) {
        }
      }
    }).start();
  }

}
