// Stand-in for the host app's DB service interface.
package com.yy.appbase.service;

import com.yy.appbase.data.DBBean;
import com.yy.appbase.data.MyBox;

public interface IDBService {
    <T extends DBBean> MyBox<T> boxForGlobal(Class<T> beanClass);
}
