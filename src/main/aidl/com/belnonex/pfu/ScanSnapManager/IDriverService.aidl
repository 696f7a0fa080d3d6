package com.belnonex.pfu.ScanSnapManager;

/**
 * What MainActivity asks of DriverService once bound.
 */
interface IDriverService {
    int getStatus();
    void setEvent(int _event);
    int getErrorCode();
    void endScan();
}
