/*
 * Deletes a file or a whole directory tree, given as a String path or a File. The result reports
 * whether something existed before and is gone afterwards.
 */
package com.norteren.app.files;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;

public class DeleteFile extends AppObject implements Action {

	private Action file;

	@Override
	public Object execute(Scope scope) {
		
		Object fileO=executeIfAction(this.file, scope);
		
		if (fileO instanceof String)
			fileO=new java.io.File(fileO.toString());
		else if (!(fileO instanceof java.io.File))
			throw new CommonNode.AppError("Wrong type: "+typeOf(fileO), "file");
		
		java.io.File file=(java.io.File) fileO;
		boolean exists=file.exists();
		deleteFileOrFolder(file);
		// A path that never existed gives false even though nothing remains; so does a directory
		// that could not be fully removed.
		boolean deleted=exists&&!file.exists();
		
		if (debug()) debug("File "+(deleted ? "" : "NOT")+" deleted: "+file);
		
		scope.putResult(deleted);

		return scope.result();
	}

	/**
	 * Delete file or folder. If it's a folder, delete all contents and then itself
	 */
	private void deleteFileOrFolder(java.io.File file) {
		// Children are deleted first because File.delete fails on a non-empty directory. A null
		// listFiles result skips the children, and the later delete of the directory then fails
		// without an error.
		if (!file.exists()) return;
		
		if (file.isDirectory()) {
			java.io.File[] fileList=file.listFiles();
			if (fileList!=null) {
				for(int i=0;i<fileList.length;i++) {
					deleteFileOrFolder(fileList[i]);
				}
			}
		}
		// The return value is ignored; execute judges success through exists.
		file.delete();
	}
}
