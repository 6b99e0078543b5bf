// Stand-in for the host app's service registry; it serves the DB service alone, one box per bean class.
package com.yy.appbase.service;

import com.yy.appbase.data.DBBean;
import com.yy.appbase.data.MyBox;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceManagerProxy {
    private static final ServiceManagerProxy INSTANCE = new ServiceManagerProxy();

    private final IDBService dbService = new IDBService() {
        private final Map<Class<?>, MyBox<?>> boxes = new ConcurrentHashMap<>();

        @SuppressWarnings("unchecked")
        @Override
        public <T extends DBBean> MyBox<T> boxForGlobal(Class<T> beanClass) {
            return (MyBox<T>) boxes.computeIfAbsent(beanClass, clazz -> new MyBox<>(beanClass));
        }
    };

    public static ServiceManagerProxy getInstance() {
        return INSTANCE;
    }

    public <T> T getService(Class<T> serviceClass) {
        return serviceClass == IDBService.class ? serviceClass.cast(dbService) : null;
    }
}
