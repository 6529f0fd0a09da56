package com.zallalio.barcode;

import android.net.LocalServerSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Android binds the abstract socket that BCRFactory uses as its run-once guard; Robolectric has no local sockets. */
@Implements(LocalServerSocket.class)
public class LocalServerSocketShadow {
    @Implementation
    protected void __constructor__(String name) {
    }
}
