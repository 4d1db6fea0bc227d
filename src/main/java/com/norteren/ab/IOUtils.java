/*
 * Static helpers for file and stream I/O. They read whole streams, readers, files and content URIs
 * into strings or byte arrays, write strings and bytes to files or streams, copy, count, sort,
 * delete and zip file trees, and map paths to MIME types. The string readers all go through
 * readerToString and the byte readers through readStream, while the file writers create missing
 * parent folders first. Copying goes through copyStream, whose two forms differ in whether both
 * streams are always closed or only the ones the caller asks for. Tree walks recurse through
 * listFiles and keep no shared state; countFilesAndFolders adds into a FileCounts that the caller
 * can pass along.
 */
package com.norteren.ab;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class IOUtils {

	/**
	 * Keys for the sortBy argument of sortFiles; any other value makes its comparator throw an
	 * Error.
	 */
	public static final int SORT_BY_NAME = 0;
	public static final int SORT_BY_DATE = 1;
	public static final int SORT_BY_SIZE = 2;

	/**
	 * Reads String with the specified uri.
	 */
	public static String readUriToString(Context ctx, String uri)
			throws IOException {
		Uri u = Uri.parse(uri);
		// The stream comes from the content resolver, so content:, file: and android.resource:
		// URIs all work; this reader uses the platform default charset rather than UTF-8.
		InputStream is = ctx.getContentResolver().openInputStream(u);
		return readerToString(new InputStreamReader(is));
	}

	public static String readInputStreamToString(InputStream in)
			throws IOException {
		return readerToString(new InputStreamReader(in, "UTF-8"));
	}

	public static String readInputStreamToString(InputStream in,
			String encoding) throws IOException {
		return readerToString(new InputStreamReader(in, encoding));
	}

	/**
	 * Drains the reader in 4096-char chunks until read reports end (-1), then closes it, so the
	 * caller hands over the reader; empty input gives an empty string.
	 */
	public static String readerToString(Reader r) throws IOException {
		StringBuffer sb = new StringBuffer();
		char[] buffer = new char[4096];
		int bytesRead;
		while ((bytesRead = r.read(buffer)) > 0)
			sb.append(buffer, 0, bytesRead);
		r.close();
		return sb.toString();
	}

	public static void writeStringToFile(File file, String s)
			throws IOException {
		writeStringToFile(file, s, "UTF-8");
	}

	public static void writeStringToFile(File file, String s, String encoding)
			throws IOException {
		writeStringToFile(file, s, encoding, false);
	}

	public static void append(File file, String s) throws IOException {
		writeStringToFile(file, s, "UTF-8", true);
	}

	/**
	 * Creates missing parent folders, then writes through an OutputStreamWriter in the given
	 * encoding; append true adds to the end instead of truncating.
	 */
	public static void writeStringToFile(File file, String s, String encoding,
			boolean append) throws IOException {

		File parent = file.getParentFile();
		if (parent != null)
			parent.mkdirs();

		FileOutputStream fos = new FileOutputStream(file, append);

		try {
			OutputStreamWriter w = new OutputStreamWriter(fos, encoding);
			try {
				w.write(s);
			} finally {
				w.close();
				// Closing the writer also closes fos, so fos is cleared to keep the outer finally
				// from closing it twice; if building the writer fails, e.g. on an unknown
				// encoding, fos stays set and is closed there.
				fos = null;
			}
		} finally {
			if (fos != null)
				fos.close();
		}
	}
	
	/**
	 * Uses the platform default charset. With close true the stream is closed on success and on
	 * failure; with close false the caller keeps it open.
	 */
	public static void writeStringToStream(OutputStream os,
			String s, boolean close) throws IOException {

		try {
			OutputStreamWriter w = new OutputStreamWriter(os);
			try {
				w.write(s);
			} catch (Throwable t) {
				if (close) w.close();
				// the writer has already dealt with the stream
				os = null;
				throw t;
			}
			if (close) w.close();
		} catch (Throwable t) {
			if (os != null && close)
				os.close();
			throw t;
		}
	}	

	/**
	 * Reads the whole file as UTF-8; readerToString closes the stream after a full read.
	 */
	public static String readFileToString(File file) throws IOException {
		FileInputStream fis = new FileInputStream(file);
		return readInputStreamToString(fis);
	}

	public static String readFileToString(String filepath) throws IOException {
		FileInputStream fis = new FileInputStream(filepath);
		return readInputStreamToString(fis);
	}

	public static void writeStringToFile(String filepath, String data)
			throws IOException {

		File file = new File(filepath);
		writeStringToFile(file, data);
	}

	/**
	 * Creates parent folders, then replaces any existing content with data; the stream is closed
	 * even if the write fails.
	 */
	public static void writeBytesToFile(File file, byte[] data)
			throws IOException {
		File parent = file.getParentFile();
		if (parent != null)
			parent.mkdirs();

		FileOutputStream fos = new FileOutputStream(file);
		try {
			fos.write(data);
		} finally {
			fos.close();
		}
	}
	
	/**
	 * Writes data in one call; close decides whether os is closed afterwards, including after a
	 * failed write.
	 */
	public static void writeBytesToStream(OutputStream os, byte[] data,
			boolean close)
			throws IOException {

		try {
			os.write(data);
		}
		finally {
			if (close) os.close();
		}
	}


	/**
	 * Copies in 16 KB chunks until read returns -1 and returns the byte count; for example, a
	 * 40000-byte input takes reads of 16384, 16384 and 7232. Both streams are always closed, and
	 * os is closed even if closing is throws.
	 */
	public static long copyStream(InputStream is, OutputStream os)
			throws IOException {
		try {
			byte[] buffer = new byte[16384];
			long bytesCopied = 0;
			int bytesRead = 0;
			while ((bytesRead = is.read(buffer)) > 0) {
				os.write(buffer, 0, bytesRead);
				bytesCopied += bytesRead;
			}
			return bytesCopied;
		} finally {
			try {
				is.close();
			} finally {
				os.close();
			}
		}
	}

	/**
	 * Same copy with a 1 MB buffer, but the caller chooses which streams to close, as
	 * zipFileOrFolder needs so its ZipOutputStream stays open for the next entry.
	 */
	public static long copyStream(InputStream is, OutputStream os,
			boolean closeIs, boolean closeOs) throws IOException {

		byte[] buffer = new byte[1048576];
		long bytesCopied = 0;
		int bytesRead = 0;
		try {
			while ((bytesRead = is.read(buffer)) > 0) {
				os.write(buffer, 0, bytesRead);
				bytesCopied += bytesRead;
			}
			return bytesCopied;
		} finally {
			if (closeIs) {
				try {
					is.close();
				} catch (Throwable t) {
					if (closeOs)
						os.close();
					throw t;
				}
			}
			if (closeOs)
				os.close();
		}
	}

	/**
	 * Reads into memory in 256 KB chunks until end of stream (-1) and returns the bytes; the
	 * stream is not closed, which is why readFile closes its own.
	 */
	public static byte[] readStream(InputStream stream)
			throws IOException {

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buf=new byte[256 * 1024];
        int read;
        while ((read=stream.read(buf, 0, buf.length)) != -1)
            os.write(buf, 0, read);
        os.flush();
        return os.toByteArray();
	}

	public static byte[] readFile(File file) throws IOException {
		FileInputStream fis = new FileInputStream(file);
		try {
			return readStream(fis);
		} finally {
			fis.close();
		}
	}

	/**
	 * Same as readStream above, with closeStream deciding whether the stream is closed afterwards,
	 * on success or failure.
	 */
	public static byte[] readStream(InputStream stream,
			boolean closeStream) throws IOException {
		try
		{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buf=new byte[256 * 1024];
        int read;
        while ((read=stream.read(buf, 0, buf.length)) != -1)
            os.write(buf, 0, read);
        os.flush();
        return os.toByteArray();
		
		} finally {
			if (closeStream)
				stream.close();
		}
	}

	/**
	 * Creates the destination's folders and copies the bytes; copyStream closes both streams. It
	 * then makes the new file readable, writable and executable, with the second true limiting
	 * each flag to the owner.
	 */
	public static void copyFile(File source, File destination)
			throws IOException {

		File dir = destination.getParentFile();
		if (dir != null) {
			dir.mkdirs();
			dir.setReadable(true, true);
			dir.setWritable(true, true);
		}
		IOUtils.copyStream(new FileInputStream(source), new FileOutputStream(
				destination));
		destination.setReadable(true, true);
		destination.setWritable(true, true);
		destination.setExecutable(true, true);
	}

	/**
	 * Copies source, file or folder, to a child of destinationDir with the source's name, so
	 * copying /a/b into /c yields /c/b.
	 */
	public static void copyIntoFolder(File source, File destinationDir)
			throws IOException {
		destinationDir.mkdirs();
		File destination = new File(destinationDir, source.getName());
		if (source.isDirectory()) {
			copyFolder(source, destination);
		} else {
			copyFile(source, destination);
		}
	}

	public static void copyFolder(File source, File destination)
			throws IOException {

		if (!source.isDirectory())
			throw new IOException("Source is not a folder");

		if (!destination.isDirectory())
			destination.mkdirs();

		// listFiles gives null on an I/O error, and then the destination folder is left created
		// but empty.
		File[] files = source.listFiles();
		if (files == null)
			return;

		for (File file : files) {
			if (file.isDirectory()) {
				File dest = new File(destination, file.getName());
				dest.mkdir();
				copyFolder(file, dest);
			} else {
				File dest = new File(destination, file.getName());
				copyFile(file, dest);
			}
		}
	}

	/**
	 * Works depth-first because a folder can only be deleted once it is empty. It stops at the
	 * first failed delete and returns false, and whatever was already removed stays gone. A plain
	 * file is deleted too, since listFiles gives null for it.
	 */
	public static boolean deleteFolder(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File child : files) {
				if (child.isDirectory()) {
					if (!deleteFolder(child))
						return false;
				} else {
					if (!child.delete())
						return false;
				}
			}
		}
		return file.delete();
	}

	/**
	 * Counts regular files in the tree, not folders; a plain file counts as 1 and a missing path
	 * as 0.
	 */
	public static int countFiles(File file) {
		if (file.isDirectory()) {
			int count = 0;
			for (File child : file.listFiles())
				if (child.isFile())
					count++;
				else
					count += countFiles(child);
			return count;
		} else if (file.isFile())
			return 1;
		else
			return 0;
	}

	/**
	 * Sums the lengths of all regular files in the tree, with the same cases as countFiles.
	 */
	public static long countFilesSize(File file) {
		if (file.isDirectory()) {
			long size = 0L;
			for (File child : file.listFiles()) {
				if (child.isFile())
					size += child.length();
				else
					size += countFilesSize(child);
			}
			return size;
		} else if (file.isFile())
			return file.length();
		else
			return 0L;
	}

	/**
	 * Counts how many files and folders (recursively) are in the folder.
	 * If ffilter is given, then only files that it accepts are counted;
	 * if the folder gets accepted, then it will be included in numFolders
	 * and its children also checked with the filter.
	 */
	public static FileCounts countFilesAndFolders(File file, FileFilter ffilter) {
		FileCounts fc = new FileCounts(); 		
		countFilesAndFolders(file, ffilter, fc);
		return fc;
	}
	
	/**
	 * Same as the other version, but fills in a FileCount which is easier to chain. 
	 */
	public static void countFilesAndFolders(File file, FileFilter ffilter,
			FileCounts fcount) {
		
		// The folder passed in counts itself, so an empty folder gives numFolders 1 and numFiles
		// 0.
		fcount.numFolders++;
		
		// The filter applies only to children, so a rejected subfolder is neither counted nor
		// entered; a null result ends this branch.
		File[] children = file.listFiles(ffilter);
		if (null == children) return;
		
		for (File child: children) {
			if (child.isDirectory()) {
				countFilesAndFolders(child, ffilter, fcount);
			} else {
				fcount.numFiles++;
			}
		}
	}

	/**
	 * Sorts in place. With foldersFirst, the folder/file split is decided before the key and
	 * ascending false does not flip it, so folders stay first in descending order too.
	 */
	public static void sortFiles(File[] files,
			final int sortBy, final boolean ascending,
			final boolean foldersFirst) {
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File f1, File f2) {
				int result = 0;
				if (foldersFirst) {
					if (f1.isDirectory()) {
						if (f2.isFile())
							return -1;
					} else {
						if (f2.isDirectory())
							return 1;
					}
				}
				switch (sortBy) {
				case SORT_BY_NAME:
					// Compares full path strings, case-sensitively, so files in one folder order
					// by name.
					result = f1.toString().compareTo(f2.toString());
					break;
				case SORT_BY_DATE:
					result = Long.compare(f1.lastModified(), f2.lastModified());
					break;
				case SORT_BY_SIZE:
					result = Long.compare(f1.length(), f2.length());
					break;
				default:
					throw new Error(
							"Invalid sortBy argument to sortFiles");
				}
				if (!ascending)
					result = -result;
				return result;
		}});
	}
	
	/**
	 * Appends depth-first into expanded: anything that is not a folder is added as given, and a
	 * folder is replaced by its contents, preceded by the folder itself when includeFolders is
	 * true.
	 */
	public static void expandFolders(Collection<File> files,
			Collection<File> expanded, boolean includeFolders) {
		
		for (File file: files) {
			if (file.isDirectory()) {
				if (includeFolders) expanded.add(file);
				File[] children = file.listFiles();
				if (children != null && children.length != 0)
					expandFolders(Arrays.asList(children), expanded, includeFolders);
			}
			else {
				expanded.add(file);
			}
		}
	}
	
	/**
	 * True when folder is a strict ancestor of file, found by walking getParentFile up to the
	 * root, so the file itself never matches. File.equals compares path strings, so both paths
	 * need the same form, e.g. both absolute.
	 */
	public static boolean isDownTheTree(File folder, File file) {
		if (folder == null || file == null) return false;
		
		while (true) {
			file = file.getParentFile();
			if (file == null) return false;
			if (file.equals(folder)) return true;
		}
	}
	
	/**
	 * Adds each regular file in the tree as an entry named by its path minus the first
	 * chopOffLength characters; folders get no entries of their own. For example, /sdcard/x/a.txt
	 * with chopOffLength 8 becomes x/a.txt.
	 */
	public static void zipFileOrFolder(ZipOutputStream zos, File fileOrFolder, int chopOffLength)
			throws IOException {		
		
		if (fileOrFolder.isFile()) {
			String path = fileOrFolder.toString().substring(chopOffLength);
			Log.i("IOUtils", "Zipping " + path);
			zos.putNextEntry(new ZipEntry(path));
			// putNextEntry closes the previous entry, and only the file stream is closed here, so
			// zos stays open for the rest of the tree.
			IOUtils.copyStream(new FileInputStream(fileOrFolder), zos, true, false);
		}
		else if (fileOrFolder.isDirectory()) {
			File[] files = fileOrFolder.listFiles();
			if (files != null)
				for (File file: files)
					zipFileOrFolder(zos, file, chopOffLength);
		}
	}

	
	/**
	 * Mutable totals filled in by countFilesAndFolders.
	 */
	public static class FileCounts {
		public int numFiles, numFolders;
	}

	/**
	 * Looks the extension up in the platform MIME table; the result is null when the table has no
	 * type for it.
	 */
	public static String extensionToMimeType(String ext) {
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
	}
	
	/**
	 * Returns the text after the last dot only if that dot comes after the last slash with at
	 * least one character between them. For example, dir/a.txt gives txt, while dir/.profile, a
	 * and dir.v/a give an empty string.
	 */
	public static String getExtension(String path) {
		int slashIndex = path.lastIndexOf('/');
		int dotIndex = path.lastIndexOf('.');
		String extension = "";
		if (dotIndex > slashIndex + 1)
			extension = path.substring(dotIndex+1);

		return extension;
	}
	
	public static String getMimeType(String path) {
		return extensionToMimeType(getExtension(path));
	}

	public static String getMimeType(File file) {		
		return getMimeType(file.toString());
	}	
	
	/**
	 * Copies one named entry of zipFile into targetFile, creating its folders. copyStream closes
	 * both streams, and the finally closes is again, ignoring any error.
	 */
	public static void extractFileFromZip(File zipFile, String entryName, File targetFile)
			throws IOException {

		ZipFile zf = new ZipFile(zipFile);
		ZipEntry zipEntry = zf.getEntry(entryName);
		InputStream is = zf.getInputStream(zipEntry);
		try {
			targetFile.getParentFile().mkdirs();
			IOUtils.copyStream(is, new FileOutputStream(targetFile), true, true);
		}
		finally {
			try {
				is.close();
			}
			catch (Throwable ignored) {}
		}
	}

	/**
	 * Adds every regular file in the tree, depth-first; paths that are neither a file nor a folder
	 * are skipped.
	 */
	public static void collectFiles(File fileOrFolder,
			Collection<File> files) {
		if (fileOrFolder.isDirectory()) {
			for (File file: fileOrFolder.listFiles())
				collectFiles(file, files);
		} else if (fileOrFolder.isFile()) {
			files.add(fileOrFolder);
		}
	}

	/**
	 * Copy an asset to a file. Making sure all necessary directories are created.
	 * @param ctx - Context to get the assets from
	 * @param asset - subpath to asset
	 * @param destFile - destination file
	 */
	public static void copyAssetToFile(Context ctx,
			String asset, File destFile) throws IOException {
		
		// The try-with-resources block closes both streams, and closes the input even when opening
		// the output fails.
		destFile.getParentFile().mkdirs();
		try (
				InputStream is = ctx.getAssets().open(asset);
				OutputStream os = new FileOutputStream(destFile);
				) {
			copyStream(is, os);
		}
	}

}
