// Stand-in for KS3's Android SDK (served by no reachable registry): the client's settings, of
// which the folder-backed stand-in needs none.
package com.ksyun.ks3.services;

public class Ks3ClientConfiguration {
    public static Ks3ClientConfiguration getDefaultConfiguration() {
        return new Ks3ClientConfiguration();
    }
}
