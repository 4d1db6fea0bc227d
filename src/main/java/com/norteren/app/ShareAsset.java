/*
 * Shares a file by building a content URI from the app's package name, a configured provider
 * suffix and the file path. It then starts a system chooser for an ACTION_SEND intent whose MIME
 * type comes from the file name.
 */
package com.norteren.app;

import android.content.Intent;
import android.net.Uri;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

public class ShareAsset extends AppObject implements Action {
    private LazyField<Action> file;
    private LazyField<StringValue> provider;

    @Override
    public Object execute(Scope scope) {
      String file_ = evalToString(file, null, scope);
      if (file_ == null || file_.length() == 0)
        throw new CommonNode.AppError("The file path is null or empty",
          "file");
      String providerName = easy.context.getPackageName() + '.'
        + provider.get().getString();
      Uri uri = Uri.parse("content://" + providerName + "/" + file_);

      // Create an ACTION_SEND Intent.
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.putExtra(Intent.EXTRA_STREAM, uri);
      intent.setType(easy.files.getFileMimeType(file_));

      // Create a chooser.
      Intent chooser = Intent.createChooser(intent, null);

      easy.context.startActivity(chooser);
      // The send intent, not the chooser, is left as the scope result, while the method itself
      // returns null.
      scope.putResult(intent);
      return null;
    }
  }
