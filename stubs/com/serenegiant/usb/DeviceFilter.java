/*
 * Stand-in for the USB camera driver's device filter (the driver is not served by any registry):
 * reads the usb-device entries of an xml resource and matches devices against them.
 */
package com.serenegiant.usb;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * One usb-device entry: each of its attributes (vendor-id, product-id, class, subclass, protocol)
 * that is given must match; -1 stands for an attribute that is not given.
 */
public final class DeviceFilter {

    private final int vendorId;
    private final int productId;
    private final int deviceClass;
    private final int subclass;
    private final int protocol;

    private DeviceFilter(XmlResourceParser parser) {
        vendorId = readInt(parser, "vendor-id");
        productId = readInt(parser, "product-id");
        deviceClass = readInt(parser, "class");
        subclass = readInt(parser, "subclass");
        protocol = readInt(parser, "protocol");
    }

    private static int readInt(XmlResourceParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? -1 : Integer.decode(value);
    }

    /**
     * Returns a filter for each usb-device element of the xml resource.
     */
    public static List<DeviceFilter> getDeviceFilters(Context context, int deviceFilterXmlId) {
        List<DeviceFilter> filters = new ArrayList<>();
        XmlResourceParser parser = context.getResources().getXml(deviceFilterXmlId);
        try {
            for (int event = parser.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlResourceParser.START_TAG && "usb-device".equals(parser.getName())) {
                    filters.add(new DeviceFilter(parser));
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read the device filter", e);
        } finally {
            parser.close();
        }
        return filters;
    }

    private boolean matches(int deviceClass, int subclass, int protocol) {
        return (this.deviceClass == -1 || this.deviceClass == deviceClass)
                && (this.subclass == -1 || this.subclass == subclass)
                && (this.protocol == -1 || this.protocol == protocol);
    }

    /**
     * True when the ids match and the class triple matches the device's or one of its interfaces'.
     */
    public boolean matches(UsbDevice device) {
        if ((vendorId != -1 && device.getVendorId() != vendorId)
                || (productId != -1 && device.getProductId() != productId)) {
            return false;
        }
        if (matches(device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol())) {
            return true;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (matches(usbInterface.getInterfaceClass(), usbInterface.getInterfaceSubclass(),
                    usbInterface.getInterfaceProtocol())) {
                return true;
            }
        }
        return false;
    }
}
