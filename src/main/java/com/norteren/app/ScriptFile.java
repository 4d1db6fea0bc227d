/*
 * Runs a JavaScript asset file through Script. The AssetFile field supplies both the source text
 * and the source name, and execute delegates to the shared compile-and-run path.
 */
package com.norteren.app;

import android.util.Log;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

import java.io.IOException;

public class ScriptFile extends Script {

  private LazyField<AssetFile> file;

  @Override
  public String getText() {
    try {
      return file.get().read();
    } catch (IOException x) {
      Log.e("ScriptFile", "error", x);
      if (debug())
        debug("Cannot read the file: " + x.getMessage());
      // A read failure is logged and rethrown as AppError naming the file field, so a missing
      // asset stops execution instead of running empty text.
      throw new AppError("No script file in assets: " + file.get().getName(), "file");
    }
  }

  @Override
  public String getSourceName() {
    return file.get().getName();
  }

  @Override
  public Object execute(Scope scope) {
    return super.executeCommon(scope);
  }

  @Override
  public String getTraceText() {
    // Appends the file name so traces can tell script files apart.
    return super.getTraceText() + " " + file.get().getName();
  }

}
