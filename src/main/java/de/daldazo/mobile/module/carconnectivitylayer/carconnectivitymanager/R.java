package de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager;

public final class R {
    public static final class layout {
        public static final int main=0x7f03001d;
    }
    public static final class string {
        public static final int app_name=0x7f0e0013;
    }
}
