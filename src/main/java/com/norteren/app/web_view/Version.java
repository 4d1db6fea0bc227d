/*
 * Returns the major version number of the WebView package currently in use, as an integer result.
 */
package com.norteren.app.web_view;

import android.content.pm.PackageInfo;

import androidx.webkit.WebViewCompat;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;

public class Version extends AppObject implements Action {
    @Override
    public Object execute(Scope scope) {
        PackageInfo webViewPackage = WebViewCompat.
                getCurrentWebViewPackage(easy.context);
        if (webViewPackage == null) throw new AppError("No WebView package");
        String versionName = webViewPackage.versionName;
        // The text before the first dot is parsed. For example, "120.0.6099.43" gives 120. A name
        // with no dot makes indexOf return -1, and substring then throws.
        int dotPos = versionName.indexOf('.');
        String majorVersionStr = versionName.substring(0, dotPos);
        int majorVersion = Integer.parseInt(majorVersionStr);
        if (debug()) debug("Returning " + majorVersion);
        scope.putResult(majorVersion);
        return scope.result();
    }
}
