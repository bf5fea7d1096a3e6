package com.ti.common.core;

public interface ICommonTypes {

    /**
     * Device families; id() is the key that per-family tables and preference names use.
     */
    public enum DeviceFamily {
        TMS470,
        UNKNOWN;

        public String id() {
            return name();
        }
    }
}
