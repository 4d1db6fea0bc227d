/*
 * Exposes file system, app asset, zip and file-watching operations to JavaScript in a WebView
 * through methods that take paths as strings and return booleans, strings or JSON text.
 * Synchronous calls report failure either by returning false or null with the cause kept in
 * lastError, which getLastError reads, or by throwing an Error. Long jobs (background copy, zip,
 * unzip, unzipOne) run on new threads and report completion by firing a named event into the
 * WebView. Background copy also publishes progress in the bs fields, which getBackgroundStatus
 * polls and cancelCopyInBackground stops. Observers live in a map keyed by a caller-chosen id.
 */
package com.norteren.ab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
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

/**
 * Direct access to file system.
 */
public class JSFiles {
	/**
	 * The asset accessor is created by class name with its no-argument constructor and cast to
	 * AssetAccess; a missing class, a wrong type or a failing constructor is rethrown as Error, so
	 * the bridge cannot be built without it.
	 */
	public JSFiles(WebView webView) {
		this.webView = webView;
		// The WebView's context is kept for asset access and for the content resolver in
		// copyUriToFile.
		context = webView.getContext();
		final String assetsClassName = "com.norteren.ab.Assets";
		try {
			assets = (AssetAccess) Class.forName(assetsClassName).newInstance();
		} catch (Exception e) {
			throw new Error(e);
		}
	}
	private Context context;
	private final AssetAccess assets;
	private WebView webView;
	/**
	 * Holds the last failure recorded by any method; nothing resets it, so it may describe an
	 * earlier call rather than the latest one.
	 */
	private Throwable lastError;
	@JavascriptInterface
	public String list(String name) {
		// File.list returns null for a path that is not a readable directory, which yields "[]"
		// just like an empty directory.
		String[] filenames = new File(name).list();
		JSONArray array = new JSONArray();
		if (filenames!=null) for (int i=0;i<filenames.length; i++)
			try {
				// Putting at consecutive indexes from 0 appends in order; the JSONException is
				// ignored.
				array.put(i, filenames[i]);
			} catch (JSONException e) {}
		return array.toString();
	}

	@JavascriptInterface
	public String listAssets(String dir) {
		try {
			// A null or empty listing and an IOException all give "[]", so the caller cannot tell
			// a missing asset folder from an empty one.
			String[] fileNames = assets.list(context, dir);
			if (fileNames==null || fileNames.length==0) return "[]";
			JSONArray array = new JSONArray();
			for (int i=0;i<fileNames.length; i++)
				try {
					array.put(i, fileNames[i]);
				} catch (JSONException e) {}
			return array.toString();
		} catch (IOException e) {
			Log.e("JSFiles", "listAssets", e);
			return "[]";
		}
	}

	@JavascriptInterface
	public boolean exists(String name) {
		return new File(name).exists();
	}

	@JavascriptInterface
	public String getName(String name) {
		return new File(name).getName();
	}

	@JavascriptInterface
	public boolean isFile(String name) {
		return new File(name).isFile();
	}

	@JavascriptInterface
	public boolean isDirectory(String name) {
		return new File(name).isDirectory();
	}

	@JavascriptInterface
	public boolean canRead(String name) {
		return new File(name).canRead();
	}

	@JavascriptInterface
	public boolean canWrite(String name) {
		return new File(name).canWrite();
	}

	@JavascriptInterface
	public boolean delete(String name) {
		return new File(name).delete();
	}

	@JavascriptInterface
	public long lastModified(String name) {
		return new File(name).lastModified();
	}

	@JavascriptInterface
	public long length(String name) {
		return new File(name).length();
	}

	@JavascriptInterface
	public boolean mkdir(String name) {
		return new File(name).mkdir();
	}

	@JavascriptInterface
	public boolean mkdirs(String name) {
		return new File(name).mkdirs();
	}

	@JavascriptInterface
	public boolean rename(String src, String dst) {
		return new File(src).renameTo(new File(dst));
	}
	
	@JavascriptInterface
	public boolean setLastModified(String name, long time) {
		return new File(name).setLastModified(time);
	}
	
	@JavascriptInterface
	public String getLastError() {
		// Gives the Throwable's toString, the class name plus message, or null if nothing was
		// recorded.
		return lastError!=null? lastError.toString(): null;
	}

	@JavascriptInterface
	public boolean createNewFile(String path) {
		try {
			// Returns false when the file already exists; an IOException is stored and rethrown as
			// Error rather than returned as false.
			return new File(path).createNewFile();
		} catch (IOException e) {
			lastError = e;
			throw new Error(e);
		}
	}
	
	@JavascriptInterface
	public String createTempFile(String prefix, String suffix, String directory) {
		try {
			// A null directory lets File.createTempFile use the default temp folder; a prefix
			// shorter than three characters throws IllegalArgumentException, which this catch does
			// not handle.
			return File.createTempFile(prefix, suffix, directory==null? null: new File(directory)).toString();
		} catch (IOException e) {
			lastError = e;
			throw new Error(e);
		}
	}
	
	@JavascriptInterface
	public boolean copy(String src, String dst) {
		try {
			File sourceLocation = new File(src);
			File targetLocation = new File(dst);
			File targetDir = targetLocation.getParentFile();
			// The target's parent is created first so the copy can open its output; the mkdirs
			// result is ignored.
			if (targetDir!=null && !targetDir.exists()) targetDir.mkdirs();
			if (sourceLocation.isDirectory()) {
				IOUtils.copyFolder(sourceLocation, targetLocation);
			} else {
				IOUtils.copyFile(sourceLocation, targetLocation);
			}
			return true;
		} catch (Throwable e) {
			// Any failure, including runtime errors, gives false with the cause stored.
			lastError = e;
			Log.e("JSFiles", "copy", e);
			return false;
		}
	}

	@JavascriptInterface
	public boolean copyAssets(String assetsPath, String dst) {
		try {
			File target = new File(dst);
			// Classification relies on isAssetDir, so an empty asset folder or a missing path goes
			// to copyAssetFile, whose open fails and turns the call into false.
			if (isAssetDir(assetsPath)) {
				copyAssetDir(assetsPath, target);
			} else {
				copyAssetFile(assetsPath, target);
			}
			return true;
		} catch (Throwable e) {
			lastError = e;
			Log.e("JSFiles", "copyAssets", e);
			return false;
		}
	}
	
	@JavascriptInterface 
	public boolean isAssetDir(String name) {
		try {
			String[] files = assets.list(context, name);
			if (files==null) {
				Log.i("JSFiles", "assets.list returns null for "+name);
				return false;
			} else {
				Log.i("JSFiles", "assets.list returns array length="+files.length+" for name="+name);
				return files.length!=0;
			}
		} catch (Throwable e) {
			Log.e("JSFiles", "isAssetDir", e);
			return false;
		}
	}
	
	@JavascriptInterface 
	public boolean isAssetFile(String name) {
		try {
			// The stream is opened only to prove it can be, then closed at once; any failure means
			// not a file.
			assets.open(context, name).close();
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Mirrors the asset tree recursively, reclassifying each child. For example, "www" holding
	 * "img/a.png" creates target/img and copies the asset "www/img/a.png" into it.
	 */
	private void copyAssetDir(String assetsDir, File targetDir) throws IOException {
		targetDir.mkdirs();
		String[] files = assets.list(context, assetsDir);
		if (files!=null) {
			for (String name: files) {
				String subassets = assetsDir+"/"+name;
				File targetFile = new File(targetDir, name);
				if (isAssetDir(subassets)) {
					copyAssetDir(assetsDir+"/"+name, targetFile);
				} else {
					copyAssetFile(subassets, targetFile);
				}
			}
		}
	}

	private void copyAssetFile(String assetsFile, File targetFile) throws IOException {
		// Parents are created so the FileOutputStream can open a file in a new subfolder.
		targetFile.getParentFile().mkdirs();
		IOUtils.copyStream(
				assets.open(context, assetsFile), 
				new FileOutputStream(targetFile));
	}
	
    @JavascriptInterface
    public boolean copyIntoFolder(String src, String dstfolder) {
    	try {
			IOUtils.copyIntoFolder(new File(src), new File(dstfolder));
			return true;
		} catch (Throwable e) {
			lastError = e;
			return false;
		}
    }

    @JavascriptInterface
    public boolean copyUriToFile(String uriString, String destFile) {
    	try {
    		Uri uri = Uri.parse(uriString);
    		InputStream in = context.getContentResolver().openInputStream(uri);
			IOUtils.copyStream(in, new FileOutputStream(destFile));
			return true;
		} catch (Throwable e) {
			lastError = e;
			return false;
		}
    }

    /**
     * Copy state shared between the worker thread of copyInBackground and the JavaScript callers:
     * the worker writes the bs fields, getBackgroundStatus reads them, and cancelCopyInBackground
     * sets copyCancelled, which the worker checks between files and between buffer reads.
     */
    private boolean copyCancelled = false;
    private int bsFilesTotal = 0, bsFilesCopied = 0;
    private String bsFileName = null;
    private long bsFileSize=0, bsFileBytesCopied=0,bsTotalBytesCopied=0;
    private boolean bsFinished = false;
    private Throwable bsError = null;

    @JavascriptInterface
    public String getBackgroundStatus() {
    	try {
    		JSONObject res = new JSONObject();
    		res.put("finished", bsFinished);
    		if (bsError!=null) res.put("error", bsError.toString());
    		res.put("filesTotal", bsFilesTotal);
    		res.put("filesCopied", bsFilesCopied);
    		res.put("fileName", bsFileName);
    		res.put("fileSize", bsFileSize);
    		res.put("fileBytesCopied", bsFileBytesCopied);
    		res.put("totalBytesCopied", bsTotalBytesCopied);
    		return res.toString();
    	} catch (JSONException e) {
    		return "{}";
    	}
    }

	@JavascriptInterface
	public void copyInBackground(final String json) {
		// State is reset on the calling thread before the worker starts, so a poll right after
		// this call never sees the previous run's values.
		copyCancelled = false; 
    	bsFinished = false;
    	bsFilesTotal = 0; bsFilesCopied = 0;
    	bsFileName = null; 
    	bsFileSize=0; bsFileBytesCopied=0;bsTotalBytesCopied=0;
		bsError = null;
		new Thread(new Runnable() {

			@Override
			public void run() {
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				try {
					// Expects an array of objects such as [{"src":"/a/x.txt","dst":"/b/x.txt"}];
					// malformed JSON or a missing key ends the whole run with bsError set.
					JSONArray array = new JSONArray(json);
					int count = array.length();
					bsFilesTotal = count;
					bsTotalBytesCopied = 0;
					for (int i=0; i<count; i++ ) {
						if (copyCancelled) break;
						JSONObject obj = array.getJSONObject(i);
						String src = obj.getString("src");
						String dst = obj.getString("dst");
						File srcFile = new File(src);
						File dstFile = new File(dst);
						File dstFolder = dstFile.getParentFile();
						// A source that is a folder or does not exist aborts the batch through the
						// outer catch, so later entries are never copied.
						if (!srcFile.isFile())
							throw new FileNotFoundException("Not an existing file: "+srcFile.toString());
						if (dstFolder!=null && !dstFolder.exists()) {
							dstFolder.mkdirs();
							// The new destination folder is made readable and writable by the
							// owner only.
							dstFolder.setReadable(true, true);
							dstFolder.setWritable(true, true);
						}
						bsFileName = srcFile.getName();
						bsFileSize = srcFile.length();
						bsFileBytesCopied = 0;
						// copy file
						int BUFFER_SIZE = 16*1024;
						byte[] buf = new byte[BUFFER_SIZE ];
						try (InputStream in = new FileInputStream(srcFile);
								OutputStream out = new FileOutputStream(dstFile)) {
						// Cancellation is checked every 16 KiB chunk, so it takes effect in the
						// middle of a large file.
						while (!copyCancelled) {
							int read = in.read(buf);
							if (read<=0) break;
							out.write(buf, 0, read);
							bsFileBytesCopied += read; 
						}
						}
						// On cancel the partly written file is deleted and its bytes are not added
						// to the totals. With three files and a cancel during the second,
						// filesCopied ends at 1 and the loop breaks before the third.
						if (copyCancelled) {
							dstFile.delete();
						} else {
							bsTotalBytesCopied += bsFileBytesCopied;
							bsFilesCopied++;
						}
					}
				}catch (Throwable e) {
					Log.e("JSFiles", "error", e);
					bsError = e;
				}
				// Marked finished after success, error or cancel alike; the
				// "CopyInBackgroundFinished" event carries the count and an optional error.
				bsFinished = true;
				try {
					JSONObject data = new JSONObject();
					data.put("count", bsFilesCopied);
					if (bsError!=null) {
						data.put("error", bsError.toString());
					}
					WebViewHelper.fireEvent("CopyInBackgroundFinished", data.toString(), webView);
				} catch (Throwable e) {
					Log.e("JSFiles", "res error", e);
				}
			}
			
		}).start();
	}
	
	@JavascriptInterface 
	public void cancelCopyInBackground() {
		// Only raises the flag; the worker thread notices it at its next check.
		copyCancelled = true;
	}

    @JavascriptInterface
    public String read(String fileName) {
        InputStream in = null;
        try {
            long fileSize = new File(fileName).length();
            // Files too large for one byte array return null without recording an error.
            if (fileSize > Integer.MAX_VALUE) return null;
            in = new FileInputStream(fileName);
            byte[] content = new byte[(int) fileSize];
            // One read call fills the buffer, and the bytes are decoded with the platform default
            // charset; an empty file reads 0 bytes and gives "".
            int len = in.read(content);
            return new String(content, 0, len);
        } catch (Throwable e) {
        	lastError = e;
        	throw new Error(e);
        } finally {
            if (in != null)
                try{in.close();}catch(Throwable e) {lastError = e; return null;}
        }
    }

    @JavascriptInterface
    public String tail(String fileName, int bytes) {
        RandomAccessFile in = null;
        try {
            File file = new File(fileName);
            long fileSize = file.length();
            // never read more than the whole file
            if (bytes<0 || bytes>fileSize) bytes = (int) fileSize;
            in = new RandomAccessFile(file, "r");
            in.seek(fileSize - bytes);
            byte[] content = new byte[bytes];
            int len = in.read(content);
            return new String(content, 0, len);
        } catch (Throwable e) {
        	lastError = e;
        	throw new Error(e);
        } finally {
            if (in != null)
                try{in.close();}catch(Throwable e) {lastError = e; return null;}
        }
    }

    @JavascriptInterface
    public String readBase64(String fileName) {
        InputStream in = null;
        try {
            long fileSize = new File(fileName).length();
            if (fileSize > Integer.MAX_VALUE) return null;
            in = new FileInputStream(fileName);
            byte[] content = new byte[(int) fileSize];
            in.read(content);
            // Base64.DEFAULT wraps output lines with newlines.
            return Base64.encodeToString(content, Base64.DEFAULT);
        } catch (Throwable e) {
        	lastError = e;
        	throw new Error(e);
        } finally {
            if (in != null)
                try{in.close();}catch(Throwable e) {lastError = e; return null;}
        }
    }

    @JavascriptInterface
	public boolean write(String fileName, String text) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(fileName);
            // getBytes uses the platform default charset, and FileOutputStream truncates an
            // existing file.
            out.write(text.getBytes());
        } catch (Throwable e) {
			lastError = e;
			return false;
		} finally {
            if (out != null)
				try {
					out.close();
				} catch (Throwable e) {
					lastError = e;
					return false;
				}
        }
		// True only when both the write and the close succeeded.
		return true;
	}

    @JavascriptInterface
	public boolean writeBase64(String fileName, String base64) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(fileName);
            // Malformed Base64 throws IllegalArgumentException, caught here as false.
            out.write(Base64.decode(base64, Base64.DEFAULT));
        } catch (Throwable e) {
			lastError = e;
			return false;
		} finally {
            if (out != null)
				try {
					out.close();
				} catch (Throwable e) {
					lastError = e;
					return false;
				}
        }
		return true;
	}

    @JavascriptInterface
    public boolean append(String fileName, String text) {
        FileWriter out = null;
        try {
            // Opens in append mode, creating the file if it does not exist.
            out = new FileWriter(fileName, true);
            out.write(text);
        } catch (Throwable e) {
            lastError = e;
            return false;
        } finally {
            if (out != null)
                try {
                    out.close();
                } catch (Throwable e) {
                    lastError = e;
                    return false;
                }
        }
        return true;
    }

    @JavascriptInterface
	public String readAsset(String fileName) {
        try {
            return IOUtils.readInputStreamToString(assets.open(context, fileName), "UTF-8");
        } catch (Throwable e) {
        	lastError = e;
        	return null;
        }
	}
	
	@JavascriptInterface
	public String extensionToMimeType(String extension) {
	    // The extension is given without a dot; an unknown one returns null.
	    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}
	
	@JavascriptInterface
	public String mimeTypeToExtension(String mimeType) {
	    return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
	}
	
	@JavascriptInterface
	public String getExternalFilesDir() {
		File file = webView.getContext().getExternalFilesDir(null);
		return file==null? null: file.toString();
	}
	
	@JavascriptInterface
	public String getPublicDir(String name) {
		if (name==null) return null;
		// The name is turned into an Environment constant and read reflectively, so "pictures"
		// reads DIRECTORY_PICTURES; an unknown name returns null.
		String fieldName = "DIRECTORY_"+name.toUpperCase();
		final String envName = "android.os.Environment";
		String dirType;
		try {
			Class<?> clazz = Class.forName(envName);
			Field field = clazz.getDeclaredField(fieldName);
			dirType = (String) field.get(null);
		} catch (Throwable e) {
			return null;
		}
		return Environment.getExternalStoragePublicDirectory(dirType).toString();
	}

	@JavascriptInterface
	public String getExternalDir() {
		return Environment.getExternalStorageDirectory().toString();
	}

	@JavascriptInterface
	public String getRootDir() {
		return Environment.getRootDirectory().toString();
	}
	
	@JavascriptInterface
	public String getFilesDir() {
		return webView.getContext().getFilesDir().toString();
	}

    @JavascriptInterface
    public String copyFolder(String src, String dst) {
    	try {
			IOUtils.copyFolder(new File(src), new File(dst));
			return null;
		} catch (Throwable e) {
			return e.toString();
		}
    }

	@JavascriptInterface
	public String readHex(String fileName, int offset, int count) {
		StringBuffer res = new StringBuffer();
		RandomAccessFile file = null;
		try {
			file = new RandomAccessFile(fileName, "r");
			// Reads up to count bytes from offset; past the end, read returns -1, the loop is
			// skipped and the result is "".
			file.seek(offset);
			byte[] content = new byte[count];
			int len = file.read(content);
			for (int i = 0; i < len; i++) {
				byte b = content[i];
				// Masking with 0xFF avoids sign extension, so byte 0xFF gives "FF" and 0x3C gives
				// "3C", two uppercase digits per byte.
				res.append("0123456789ABCDEF".charAt((b & 0xFF) >> 4));
				res.append("0123456789ABCDEF".charAt(b & 0x0F));
			}
			return res.toString();
		} catch (Throwable e) {
			lastError = e;
			return null;
		} finally {
			if (file != null)
				try {
					file.close();
				} catch (Throwable e) {
				}
		}
	}

	@JavascriptInterface
	public void share(String path, String mimeType) {
		Activity activity = Utils.toActivity(webView.getContext());
		// Without an Activity the share request is silently dropped.
		if (activity==null) return;
		Class<?> providerClass;
		final String providerClassName = "androidx.core.content.FileProvider";
		try {
			// FileProvider is looked up by name; if it is absent, nothing happens.
			providerClass = Class.forName(providerClassName);
		} catch (ClassNotFoundException e) {
			return;
		}

		Intent intent =  new Intent(Intent.ACTION_SEND);
		Uri fileUri;
		try {
			Method getUriMethod = providerClass.getMethod("getUriForFile", Context.class, String.class, File.class);
			// The package name is used as the provider authority, so a FileProvider must be
			// declared under that authority for the URI to be built.
			fileUri = (Uri) getUriMethod.invoke(null, activity, activity.getPackageName(), new File(path));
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
		
		intent.putExtra(Intent.EXTRA_STREAM, fileUri);
		// get mime type		
		if (mimeType==null) {
			// For "/sdcard/a/report.pdf" the extension "pdf" is mapped; with no dot, or an unknown
			// type, the type falls back to "application/octet-stream".
			int posDot = path.lastIndexOf('.');
			if (posDot>0) {
				String ext = path.substring(posDot+1);
				mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			}
		}
		intent.setType(mimeType!=null? mimeType: "application/octet-stream");
		// NEW_TASK lets the chooser start from the context it is given.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(Intent.createChooser(intent, null));
	}


    /**
     * Keeps observers referenced while they watch, keyed by caller id; stopObserver removes them.
     */
    private final HashMap<String, FileObserver> observers = new HashMap<String, FileObserver>();
 
	@JavascriptInterface
	public void startObserver(final String path, final int mask, final String id) {
		FileObserver observer = observers.get(id);
		// A second start with an existing id is ignored, even for a different path or mask.
		if (observer!=null) return;
		observer = new FileObserver(path, mask) {
			@Override
			public void onEvent(int event, String path2) {
				// Each event is fired as "FileObserver." plus the id, carrying the watched path,
				// the event code and the path reported with the event.
				try {
					JSONObject data = new JSONObject();
					data.put("path", path);
					data.put("eventCode", event);
					data.put("eventPath", path2);
					String dataJSON = data.toString();
					WebViewHelper.fireEvent("FileObserver." + id, dataJSON, webView);
				} catch (Throwable e) {
					Log.e("JSFiles", "error", e);
				}
			}
		};
		observers.put(id, observer);
		observer.startWatching();
		Log.i("JSFIles", "Starting observer for path="+path+" and mask="+mask);
	}
	
	@JavascriptInterface
	public void stopObserver(final String id) {
		FileObserver observer = observers.get(id);
		// An unknown id is a no-op.
		if (observer!=null) {
			observer.stopWatching();
			observers.remove(id);
		}
	}

	@JavascriptInterface
	public void unzip(final String zip, final String folder) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String resError = null;
				int filesCount = 0;
				try {
					File dstFolder = new File(folder);
					dstFolder.mkdirs();
					// The canonical destination is the base for the containment check on every
					// entry.
					String dstPath = dstFolder.getCanonicalPath();
					ZipInputStream zis = new ZipInputStream(new FileInputStream(zip));
					try {
						while (true) {
							ZipEntry entry = zis.getNextEntry();
							Log.i("JSFiles", "zip entry: "+entry);
							if (entry==null) break;
							String name = entry.getName();
							// Undoes the "__DOT__" prefix written by zipFolderContent, so
							// "__DOT__cfg/a" extracts to ".cfg/a".
							if (name.startsWith("__DOT__")) name = "."+name.substring(7);
							Log.i("JSFiles", "name="+name);
							File dest = new File(dstFolder, name);
							String destPath = dest.getCanonicalPath();
							// only accept entries inside the destination folder
							if (destPath.equals(dstPath) || destPath.startsWith(dstPath + File.separator)) {
								if (entry.isDirectory()) {
									dest.mkdirs();
								} else {
									dest.getParentFile().mkdirs();
									IOUtils.copyStream(zis, new FileOutputStream(dest), false, true);
								}
								// Folder entries are counted along with files.
								filesCount++;
							} else {
								Log.i("JSFiles", "Skipping file because of path mismatch: canonical="+dest.getCanonicalPath()+", dst="+dstPath);
							}
						}
					} finally {
						zis.close();
					}
				} catch (Throwable e) {
					// Any failure stops extraction; the "unzipFinished" event reports the error
					// with the entries handled so far.
					resError = e.toString();
				}
				try {
					JSONObject data = new JSONObject();
					if (resError!=null) data.put("error", resError);
					data.put("count", filesCount);
					data.put("folder", folder);
					data.put("zip", zip);
					WebViewHelper.fireEvent("unzipFinished", data.toString(), webView);
				} catch (Throwable e) {
				}
			}
			
		}).start();
	}

	/** Unzip one file. The result is fired in event `eventName`. */
	@JavascriptInterface
	public void unzipOne(final String zip, final String what, final String dest, final String eventName) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String error = null;
				boolean ok = false, notFound = false;
				try {
					ZipFile file = new ZipFile(new File(zip));
					try {
						// Looks up the exact entry name; a missing entry sets notFound, which is
						// kept apart from an I/O error.
						ZipEntry entry = file.getEntry(what);
						if (entry==null) {
							notFound = true;
						} else {
							InputStream in = file.getInputStream(entry);
							File out = new File(dest);
							IOUtils.copyStream(in, new FileOutputStream(out), false, true);
							ok = true;
						}
					} finally {
						file.close();
					}
				} catch (Throwable e) {
					error = e.toString();
				}
				try {
					JSONObject data = new JSONObject();
					// Only flags that are true are included, and the event name is the one the
					// caller passed.
					if (ok) data.put("ok", ok);
					if (notFound) data.put("notFound", notFound);
					if (error!=null) data.put("error", error);
					data.put("what", what);
					data.put("dest", dest);
					data.put("zip", zip);
					WebViewHelper.fireEvent(eventName, data.toString(), webView);
				} catch (Throwable e) {
				}
			}
			
		}).start();
	}

	@JavascriptInterface
	public String unzipText(String zip, String what) {
		try {
			ZipFile file = new ZipFile(new File(zip));
			try {
				ZipEntry entry = file.getEntry(what);
				if (entry==null) {
					// A missing entry is recorded as FileNotFoundException naming the entry.
					lastError = new FileNotFoundException(what);
					return null;
				}
				InputStream in = file.getInputStream(entry);
				return IOUtils.readInputStreamToString(in);
			} finally {
				file.close();
			}
		} catch(Throwable e) {
			lastError = e;
			return null;
		}
	}
	
	/**
	 * Recursively adds every file under the folder with its path relative to the zip root, cut off
	 * at baseNameLength; folders produce no entries, so empty ones are not stored. For root
	 * /data/f, the file /data/f/.cfg/a becomes "__DOT__cfg/a", while a nested name such as
	 * "sub/.x" keeps its dot.
	 */
	private void zipFolderContent(File srcFile, ZipOutputStream zos, int baseNameLength) throws IOException {
	    File[] fileList = srcFile.listFiles();
	    if (fileList==null) return;
	    for (int i=0;i<fileList.length;i++) {
		    // The parameter is reused as the loop variable; the listing was already taken from the
		    // original folder.
		    srcFile = fileList[i];
	    	if (srcFile.isDirectory()) {
	            zipFolderContent(srcFile, zos, baseNameLength);
	            continue;
	        }
	        String name = srcFile.getAbsolutePath().substring(baseNameLength);
	        if (name.startsWith(".")) name = "__DOT__"+name.substring(1);
	        Log.i("JSFiles", "Zipping "+name);
	        InputStream in = new FileInputStream(srcFile);
	        try {
		        ZipEntry entry = new ZipEntry(name);
		        zos.putNextEntry(entry);
		        IOUtils.copyStream(in, zos, false, false);
		        zos.closeEntry();
	        } finally {
	        	in.close();
	        }
	    }
	}	

	@JavascriptInterface
	public void zip(final String folder, final String zip) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String resError = null;
				try {
					File srcFolder = new File(folder);
					ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
					try {
						// The extra 1 skips the separator after the root folder's path.
						int baseNameLength = srcFolder.getAbsolutePath().length()+1;
						zipFolderContent(srcFolder, zos, baseNameLength);
						// finish writes the zip's central directory before the stream is closed.
						zos.finish();
					} finally {
						zos.close();
					}
				} catch (Throwable e) {
					resError = e.toString();
				}
				try {
					JSONObject data = new JSONObject();
					if (resError!=null) data.put("error", resError);
					data.put("folder", folder);
					data.put("zip", zip);
					// Fires "zipFinished" with the folder, the zip path and an optional error.
					WebViewHelper.fireEvent("zipFinished", data.toString(), webView);
				} catch (Throwable e) {
				}
			}

		}).start();
	}
}
