/*
 * Shares a file at an absolute path with other apps. It turns the path into a FileProvider content
 * URI and launches a chooser for an ACTION_SEND intent.
 */
package com.norteren.app;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.norteren.ab.easy.Scope;

import java.io.File;

public class ShareFile extends AppObject implements Action {
  // The full path of a file to be shared with other applications.
  private Action file;
  
  private StringValue fileProvider;
      
  @Override
  public Object execute(Scope scope) {
    String path = evalToString(file, null, scope);
    // Only paths starting with a slash are accepted. A relative or null path raises an AppError
    // that names the file field.
    if (path == null || !path.startsWith("/"))
      throw new CommonNode.AppError("Invalid file path: " + path,
          "file");

    Intent intent = new Intent(Intent.ACTION_SEND);
    // The authority is the package name, a dot, then the string form of fileProvider.
    String providerName = easy.context.getPackageName() + '.' + fileProvider;
    Uri uri = FileProvider.getUriForFile(easy.context,
        providerName,
        new File(path));
    intent.putExtra(Intent.EXTRA_STREAM, uri);
    intent.setType(easy.files.getFileMimeType(path));
    Intent chooser = Intent.createChooser(intent, null);
    easy.context.startActivity(chooser);

    // Nothing here sets a result, so this returns whatever result the scope already held.
    return scope.result();
  }

  
}
