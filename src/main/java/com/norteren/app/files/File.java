/*
 * Builds a java.io.File from a required name and an optional parent given as a String or File,
 * without touching the file system.
 */
package com.norteren.app.files;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;

public class File extends AppObject implements Action {

	private Action name;
	private Action parent;

	@Override
	public Object execute(Scope scope) {
		
		String name=evalToString(this.name, null, scope);
		if (name==null||name.length()==0) throw new CommonNode.AppError("The name is null or empty", "name");
		
		Object fParent=executeIfAction(this.parent, scope);
		// For example, parent "/data" with name "a.txt" gives "/data/a.txt".
		if (fParent instanceof String) fParent=new java.io.File(fParent.toString());
		
		java.io.File file;
		// With no parent, the name is used as is, relative or absolute.
		if (fParent==null) file=new java.io.File(name);
		else if (fParent instanceof java.io.File)
			file=new java.io.File((java.io.File)fParent, name);
		else throw new CommonNode.AppError("Wrong type: "+typeOf(fParent), "parent");
		
		if (debug()) debug("file: "+file);
		
		scope.putResult(file);

		return scope.result();
	}

}
