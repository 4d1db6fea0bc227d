/*
 * Supplies the authority string for this component: the configured authorities value when it is
 * set, otherwise the package name joined to the component name.
 */
package com.norteren.app;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.LazyField;
import com.norteren.app.app.Component;

public class FileProvider extends Component {

    private LazyField<StringValue> authorities;

    /**
     * With no authorities set, package com.example and name files give the authority
     * com.example.files.
     */
    public String getAuthority(Easy e) {
        if (authorities == null)
            return e.context.getPackageName() + "." + getName();
        else
            return authorities.get().getString();
    }

    private LazyField<List> paths;


}
