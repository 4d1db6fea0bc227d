package com.norteren.app.web_view;

import com.norteren.app.Choice;

/**
 * What the Back key does for a WebView: one of "none", "fireEvent", "useHistory" or
 * "useHistoryOrDefault" (see WebView.setupBackButtonHandler).
 */
public class BackButtonLogic extends Choice {
}
