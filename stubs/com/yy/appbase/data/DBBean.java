// Stand-in for the host app's DB row base class: each row names the index it is looked up and deleted by.
package com.yy.appbase.data;

import java.io.Serializable;

public abstract class DBBean implements Serializable {
    public abstract Object getIndex();
}
