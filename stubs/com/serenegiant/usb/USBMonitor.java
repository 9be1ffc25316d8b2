/*
 * Stand-in for the USB camera driver's device monitor (the driver is not served by any
 * registry): a small working replacement over android.hardware.usb.UsbManager.
 */
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Watches USB devices that pass the filters: reports them attached and detached, asks for the
 * permission to use one and hands its opened connection to the listener.
 */
public final class USBMonitor {

    /** The action of this monitor's permission answer. */
    public static final String ACTION_USB_PERMISSION = "com.serenegiant.USB_PERMISSION";

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel();
    }

    /**
     * The opened connection to a device.
     */
    public static final class UsbControlBlock {
        private final UsbDeviceConnection connection;

        private UsbControlBlock(UsbDeviceConnection connection) {
            this.connection = connection;
        }

        public void close() {
            connection.close();
        }
    }

    private final Context context;
    private final UsbManager usbManager;
    private final OnDeviceConnectListener listener;
    private final Map<String, UsbControlBlock> controlBlocks = new HashMap<>();
    private List<DeviceFilter> filters = new ArrayList<>();
    private BroadcastReceiver receiver;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.context = context.getApplicationContext();
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.listener = listener;
    }

    public void setDeviceFilter(List<DeviceFilter> filters) {
        this.filters = new ArrayList<>(filters);
    }

    private boolean passes(UsbDevice device) {
        if (filters.isEmpty()) return true;
        for (DeviceFilter filter : filters) {
            if (filter.matches(device)) return true;
        }
        return false;
    }

    /**
     * Starts listening for attach, detach and permission answers, and reports the devices
     * already attached through onAttach. A second call while registered does nothing.
     */
    public synchronized void register() {
        if (receiver != null) return;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device == null || !passes(device)) return;
                String action = intent.getAction();
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    listener.onAttach(device);
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    UsbControlBlock block = controlBlocks.remove(device.getDeviceName());
                    if (block != null) {
                        listener.onDisconnect(device, block);
                        block.close();
                    }
                    listener.onDettach(device);
                } else if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    connect(device);
                } else {
                    listener.onCancel();
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(receiver, filter);

        for (UsbDevice device : getDeviceList()) {
            listener.onAttach(device);
        }
    }

    public synchronized void unregister() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Stops listening and closes the connections this monitor opened.
     */
    public synchronized void destroy() {
        unregister();
        for (UsbControlBlock block : controlBlocks.values()) {
            block.close();
        }
        controlBlocks.clear();
    }

    /**
     * Returns the attached devices that pass the filters.
     */
    public List<UsbDevice> getDeviceList() {
        List<UsbDevice> devices = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (passes(device)) devices.add(device);
        }
        return devices;
    }

    /**
     * Connects at once when the permission is held, else asks the system; its answer connects or
     * cancels.
     */
    public void requestPermission(UsbDevice device) {
        if (usbManager.hasPermission(device)) {
            connect(device);
        } else {
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, 0));
        }
    }

    private void connect(UsbDevice device) {
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) {
            listener.onCancel();
            return;
        }
        UsbControlBlock block = new UsbControlBlock(connection);
        controlBlocks.put(device.getDeviceName(), block);
        listener.onConnect(device, block, true);
    }
}
