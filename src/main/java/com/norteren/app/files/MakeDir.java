/*
 * Creates a directory together with any missing parents, given as a String or File, and returns
 * the File.
 */
package com.norteren.app.files;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;

public class MakeDir extends AppObject implements Action {

	private Action file;

	@Override
	public Object execute(Scope scope) {
		
		Object fileO=executeIfAction(this.file, scope);
		
		if (fileO instanceof String)
			fileO=new java.io.File(fileO.toString());
		else if (!(fileO instanceof java.io.File))
			throw new CommonNode.AppError("Wrong type: "+typeOf(fileO), "file");
		
		java.io.File file=(java.io.File) fileO;
		// The mkdirs result is ignored, so an existing directory and a failed creation both return
		// the File and log the same message.
		file.mkdirs();
		
		if (debug()) debug("Directory created: "+file);
		
		scope.putResult(file);

		return scope.result();
	}

}
