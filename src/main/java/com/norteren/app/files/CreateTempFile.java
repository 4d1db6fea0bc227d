/*
 * Creates an empty temporary file, either in the default temp directory or in a directory given as
 * a File or a string path, and returns the File. IOExceptions are rethrown as AppError, and a
 * directory of any other type is rejected.
 */
package com.norteren.app.files;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;

import java.io.IOException;

public class CreateTempFile extends AppObject implements Action {

	private Action prefix;
	private Action suffix;
	private Action directory;

	@Override
	public Object execute(Scope scope) {
		// File.createTempFile needs a prefix of at least three characters, so "tmp" stands in for
		// an absent one.
		String prefix=evalToString(this.prefix, "tmp", scope);
		// The empty default means the name gets no extension; File.createTempFile would add ".tmp"
		// only for a null suffix.
		String suffix=evalToString(this.suffix, "", scope);
		Object directory=executeIfAction(this.directory, scope);
		
		java.io.File file;
		try {
			if (directory==null) file=java.io.File.createTempFile(prefix, suffix);
			else {
				java.io.File fDirectory;
				// A CharSequence directory is converted to a path by toString, so a StringBuilder
				// works as well as a String.
				if (directory instanceof java.io.File) fDirectory=(java.io.File) directory;
				else if (directory instanceof CharSequence)
					fDirectory=new java.io.File(directory.toString());
				else throw new CommonNode.AppError("Wrong type: "+typeOf(directory), "directory");
				file=java.io.File.createTempFile(prefix, suffix, fDirectory);
			}
		} catch (IOException ex) {
			// Any IOException is rethrown unchecked, so callers see an AppError.
			throw new CommonNode.AppError(ex);
		}
		
		if (debug()) debug("Created file: "+file.toString());
		
		scope.putResult(file);

		return scope.result();
	}

}
