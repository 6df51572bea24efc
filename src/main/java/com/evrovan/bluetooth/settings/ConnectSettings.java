package com.evrovan.bluetooth.settings;

/**
 * A link's settings, held by its StreamThread; the Bluetooth link reads none yet.
 */
public class ConnectSettings {
}
