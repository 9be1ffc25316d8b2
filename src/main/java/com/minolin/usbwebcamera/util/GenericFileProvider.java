package com.minolin.usbwebcamera.util;

import android.support.v4.content.FileProvider;

/**
 * FileProvider implementation class.
 */

public class GenericFileProvider extends FileProvider {
}
