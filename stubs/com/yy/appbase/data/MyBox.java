// Stand-in for the host app's DB table: rows are held in memory and written through, at each change,
// to a file under the application context's files dir, from which they are read back when the box is made.
package com.yy.appbase.data;

import com.yy.base.env.RuntimeContext;
import com.yy.base.logger.MLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class MyBox<T extends DBBean> {
    public interface IGetItemsCallBack<T> {
        void onLoaded(ArrayList<T> datas);
    }

    private final String fileName;
    private final ArrayList<T> items;

    public MyBox(Class<T> beanClass) {
        fileName = beanClass.getName() + ".box";
        items = read();
    }

    public synchronized ArrayList<T> getAllFromMem() {
        return new ArrayList<>(items);
    }

    public synchronized List<T> getItemsFromMem(List<?> indexes) {
        List<T> found = new ArrayList<>();
        for (T item : items) {
            if (indexes.contains(item.getIndex())) {
                found.add(item);
            }
        }
        return found;
    }

    /** Adds a new row, or saves one already in the box after it was changed. */
    public synchronized void addItem(T item) {
        if (items.stream().noneMatch(it -> it == item)) {
            items.add(item);
        }
        write();
    }

    public void getAll(IGetItemsCallBack<T> callBack) {
        callBack.onLoaded(getAllFromMem());
    }

    public synchronized void deleteByIndexs(List<?> indexes) {
        items.removeIf(item -> indexes.contains(item.getIndex()));
        write();
    }

    private File file() {
        return new File(RuntimeContext.sApplicationContext.getFilesDir(), fileName);
    }

    @SuppressWarnings("unchecked")
    private ArrayList<T> read() {
        File file = file();
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                return (ArrayList<T>) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                MLog.error("MyBox", "read " + file + " failed: " + e);
            }
        }
        return new ArrayList<>();
    }

    private void write() {
        File file = file();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(items);
        } catch (IOException e) {
            MLog.error("MyBox", "write " + file + " failed: " + e);
        }
    }
}
