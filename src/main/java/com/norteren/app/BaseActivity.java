package com.norteren.app;

import com.norteren.app.app.Component;

/**
 * A base class for activities
 */
public abstract class BaseActivity extends Component {

}
