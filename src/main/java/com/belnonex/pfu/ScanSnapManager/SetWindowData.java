/*
 * Holds three fixed 72-byte parameter templates, one each for AGC, shading and scan modes, plus a
 * working 72-byte buffer m_SwData built from them. LoadSetWindowData copies the chosen mode's
 * template over the whole buffer, and the setters then overwrite fields at fixed offsets through
 * the ComFnc byte-array helpers. Setters must therefore run after the load, because a later load
 * replaces every byte they wrote. Info and Dump both log the buffer as hex at level 5.
 */
package com.belnonex.pfu.ScanSnapManager;

public class SetWindowData {
    /**
     * Working buffer; all zero until LoadSetWindowData copies a template into it.
     */
    public byte[] m_SwData;

    /**
     * The array references are final but their contents can still be changed; here they are filled
     * only in the constructor, and any byte not set there stays zero.
     */
    public final byte[] m_cst_AGC_SetWndDataTable = new byte[72];
    public final byte[] m_cst_Shading_SetWndDataTable = new byte[72];
    public final byte[] m_cst_Scan_SetWndDataTable = new byte[72];

    public SetWindowData() {
        m_SwData = new byte[72];

        m_cst_AGC_SetWndDataTable[0x07] = 0x40;
        m_cst_AGC_SetWndDataTable[0x0A] = 0x01;
        m_cst_AGC_SetWndDataTable[0x0B] = 0x2C;
        m_cst_AGC_SetWndDataTable[0x0C] = 0x01;
        m_cst_AGC_SetWndDataTable[0x0D] = 0x2C;
        m_cst_AGC_SetWndDataTable[0x18] = 0x0C;
        m_cst_AGC_SetWndDataTable[0x19] = 0x58;
        m_cst_AGC_SetWndDataTable[0x1D] = 0x01;
        m_cst_AGC_SetWndDataTable[0x21] = 0x05;
        m_cst_AGC_SetWndDataTable[0x22] = 0x10;
        m_cst_AGC_SetWndDataTable[0x34] = 0x01;
        m_cst_AGC_SetWndDataTable[0x3A] = (byte) 0x96;

        m_cst_Shading_SetWndDataTable[0x07] = 0x40;
        m_cst_Shading_SetWndDataTable[0x0A] = 0x01;
        m_cst_Shading_SetWndDataTable[0x0B] = 0x2C;
        m_cst_Shading_SetWndDataTable[0x0C] = 0x03;
        m_cst_Shading_SetWndDataTable[0x0D] = 0x20;
        m_cst_Shading_SetWndDataTable[0x18] = 0x0C;
        m_cst_Shading_SetWndDataTable[0x19] = 0x58;
        m_cst_Shading_SetWndDataTable[0x1D] = 0x10;
        m_cst_Shading_SetWndDataTable[0x21] = 0x05;
        m_cst_Shading_SetWndDataTable[0x22] = 0x10;
        m_cst_Shading_SetWndDataTable[0x34] = 0x10;
        m_cst_Shading_SetWndDataTable[0x3A] = (byte) 0x96;

        m_cst_Scan_SetWndDataTable[0x07] = 0x40;
        m_cst_Scan_SetWndDataTable[0x0A] = 0x01;
        m_cst_Scan_SetWndDataTable[0x0B] = 0x2C;
        m_cst_Scan_SetWndDataTable[0x0C] = 0x01;
        m_cst_Scan_SetWndDataTable[0x0D] = 0x2C;
        m_cst_Scan_SetWndDataTable[0x18] = 0x0C;
        m_cst_Scan_SetWndDataTable[0x19] = 0x58;
        m_cst_Scan_SetWndDataTable[0x1C] = 0x12;
        m_cst_Scan_SetWndDataTable[0x1D] = 0x2C;
        m_cst_Scan_SetWndDataTable[0x21] = 0x05;
        m_cst_Scan_SetWndDataTable[0x22] = 0x08;
        m_cst_Scan_SetWndDataTable[0x31] = (byte) 0x80;
        m_cst_Scan_SetWndDataTable[0x32] = (byte) 0x80;
        m_cst_Scan_SetWndDataTable[0x33] = 0x01;
        m_cst_Scan_SetWndDataTable[0x34] = 0x29;


    }

    /**
     * Copies all 72 bytes, so values from earlier setter calls are lost. A mode outside these
     * three cases leaves the buffer unchanged.
     */
    public void LoadSetWindowData(ScanCtlSharDef.ENUM_SCAN_PROCESS_MODE _mode) {
        switch (_mode) {
            case ModeAgc:
                System.arraycopy(m_cst_AGC_SetWndDataTable, 0, m_SwData, 0, m_SwData.length);
                break;
            case ModeShading:
                System.arraycopy(m_cst_Shading_SetWndDataTable, 0, m_SwData, 0, m_SwData.length);
                break;
            case ModeScan:
                System.arraycopy(m_cst_Scan_SetWndDataTable, 0, m_SwData, 0, m_SwData.length);
                break;
        }
    }

    /**
     * The cast keeps only the low 8 bits, so 0x129 is stored as 0x29, replacing the scan
     * template's byte at 0x33.
     */
    public void SetMoterPattern(int _motor_pattern) {
        m_SwData[0x33] = (byte) _motor_pattern;
    }

    /**
     * Writes four bytes, 0x16 through 0x19, which replaces the template bytes at 0x18 and 0x19.
     */
    public void SetWidth(int _width) {
        ComFnc.IntToBByteArray(_width, m_SwData, 0x16, 4);
    }

    /**
     * Writes four bytes, 0x1A through 0x1D, which covers the template bytes at 0x1C and 0x1D.
     */
    public void SetHeight(int _height) {
        ComFnc.IntToBByteArray(_height, m_SwData, 0x1A, 4);
    }

    /**
     * Writes two bytes at 0x0A and 0x0B, replacing the template's values there.
     */
    public void SetResolutionX(int _resX) {
        ComFnc.IntToBByteArray(_resX, m_SwData, 0x0A, 2);
    }

    /**
     * Uses IntToLByteArray rather than the IntToBByteArray call in SetResolutionX, writing bytes
     * 0x3A and 0x3B.
     */
    public void SetResolution2X(int _resX) {
        ComFnc.IntToLByteArray(_resX, m_SwData, 0x3A, 2);
    }

    public void SetResolutionY(int _resY) {
        ComFnc.IntToBByteArray(_resY, m_SwData, 0x0C, 2);
    }

    /**
     * Writes bytes 0x34 and 0x35 with the same helper as SetResolution2X.
     */
    public void SetDmaLineCount(int _line) {
        ComFnc.IntToLByteArray(_line, m_SwData, 0x34, 2);
    }


    public void Info() {
        ComFnc.DLog(5, ComFnc.DumpHexStr(m_SwData, 0, m_SwData.length));
    }

    public void Dump() {
        ComFnc.DLog(5, ComFnc.DumpHexStr(m_SwData, 0, m_SwData.length));
    }

}
