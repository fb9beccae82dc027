/*
 * Eagerly created singleton that keeps a list of Observer objects and passes each disconnected
 * device to all of them. notifyObserver iterates a copy, so an observer may remove itself while
 * being called.
 */
package com.clj.teaiyang.comm;

import com.clj.fastble.data.BleDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备断开时通知打开的设备页面
 */
public class ObserverManager {
    private static final ObserverManager instance = new ObserverManager();
    private final List<Observer> observers = new ArrayList<>();

    public static ObserverManager getInstance() {
        return instance;
    }

    public void addObserver(Observer observer) {
        observers.add(observer);
    }

    public void deleteObserver(Observer observer) {
        observers.remove(observer);
    }

    public void notifyObserver(BleDevice bleDevice) {
        for (Observer observer : new ArrayList<>(observers)) {
            observer.disConnected(bleDevice);
        }
    }
}
