/*
 * Produces a content Uri for a file through androidx FileProvider. The file is given as a String
 * or File. The authority comes from the fileProvider value, which may be a full authority, a
 * suffix for the app's package, or the name of a FileProvider feature. An optional display name is
 * passed on to getUriForFile.
 */
package com.norteren.app.files;

import android.net.Uri;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;
import com.norteren.app.FileProvider;

public class GetUri extends AppObject implements Action {

	private Action displayName;
	private Action file;
	private Action fileProvider;

	@Override
	public Object execute(Scope scope) {
		// The file action runs through executeBoxed and its value is read back from
		// scope.result(), so this also changes the scope's result.
		executeBoxed("file", file, scope);
		Object fileO=scope.result();
		java.io.File file;
		if (fileO instanceof String) file=new java.io.File((String)fileO);
		else if (fileO instanceof java.io.File) file=(java.io.File) fileO;
		else throw new CommonNode.AppError("Wrong type for file: "+typeOf(fileO));
		
		if (debug()) debug("file: "+file.toString());
		
		String fileProviderAuthority=evalToString(this.fileProvider, null, scope);
		if (fileProviderAuthority==null) throw new CommonNode.AppError("Wrong value for fileProvider");
		
		// Authority rules: a value containing a dot is a full authority. One that starts with a
		// dot gets the package name prepended, so ".files" in package com.example.app becomes
		// "com.example.app.files". A value with no dot names a FileProvider feature, whose own
		// authority is used.
		if (fileProviderAuthority.contains(".")) {
			if (fileProviderAuthority.startsWith("."))
				fileProviderAuthority=easy.appContext.getPackageName()+fileProviderAuthority;
		} else {
			FileProvider provider=easy.app.findFeature(fileProviderAuthority, FileProvider.class);
			if (provider==null) throw new CommonNode.AppError("No file provider with name: "+fileProviderAuthority);
			fileProviderAuthority=provider.getAuthority(easy);
		}
		
		if (debug()) debug("authority: "+fileProviderAuthority);
		
		String displayName=evalToString(this.displayName, null, scope);
		if (this.displayName!=null&&debug()) debug("displayName: "+displayName);
		
		Uri uri;
		// getUriForFile throws IllegalArgumentException when the file is not under a path the
		// provider is configured to share.
		if (displayName!=null) uri=androidx.core.content.FileProvider.getUriForFile(easy.appContext, fileProviderAuthority, file, displayName);
		else uri=androidx.core.content.FileProvider.getUriForFile(easy.appContext, fileProviderAuthority, file);
		if (debug()) debug("uri="+uri.toString());
		
		scope.putResult(uri);

		return scope.result();
	}

}
