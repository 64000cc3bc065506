/*
 * Defines the SDK's error catalogs as enums nested in an interface, for OTA push failures, Wifi
 * connection failures, BLE connection failures and BLE scan failures. Each constant pairs a
 * numeric code with a readable message, both fixed when the constant is built. Every toString
 * prints the constant's name, code and message. Only ScanError turns a raw integer back into a
 * constant, through fromErrCode. The accessors differ: ConnectBleError exposes code and message,
 * OtaPushError and ScanError only the message, and WifiConnectError neither.
 */
package com.torsatec.penblesdk;

import java.util.Locale;

/**
 * Enums nested in an interface are implicitly public and static, so callers write
 * BleErrorCodes.OtaPushError with no instance.
 */
public interface BleErrorCodes {

    public enum OtaPushError {
        /**
         * Declaration order does not follow the codes (14 comes third, 11 before 9), so ordinal()
         * never stands in for errCode; compare constants or errCode instead.
         */
        OTA_PUSH_ERROR_RESTART(1, "重复提交"),                   // 升级任务重复提交
        OTA_PUSH_ERROR_SEND_BLE_FAIL(2, "蓝牙发送失败"),        // 发送蓝牙失败
        OTA_PUSH_ERROR_SEND_BLE_COMMAND_FAIL(14, "蓝牙指令发送失败"),        // 发送蓝牙指令失败
        OTA_PUSH_ERROR_FILE_NOT_EXISTS(3, "文件不存在"),         // 文件不存在
        OTA_PUSH_ERROR_FILE_ERROR(4, "文件错误"),                // 文件错误
        OTA_PUSH_ERROR_USER_INTERRUPT(5, "手动中断"),            // 手动中断升级
        OTA_PUSH_ERROR_DEVICE_UPGRADE_FAIL(6, "升级失败"),       // 升级失败
        OTA_PUSH_ERROR_DEVICE_VERSION_NOT_MATCH(7, "版本信息不匹配"), // 版本信息不匹配
        OTA_PUSH_ERROR_DEVICE_FLASH_WRITE_FAIL(8, "FLASH写失败"),        // FLASH写失败
        OTA_PUSH_ERROR_OTA_FILE_SIZE_TOO_LARGE(11, "升级包过大"),        // 升级包过大
        OTA_PUSH_ERROR_DEVICE_WRITE_MORE_COUNT(9, "尝试次数过多"),           // 尝试次数过多
        OTA_PUSH_ERROR_DEVICE_U_DISK_MODE(10, "U盘模式"),           // U盘模式
        OTA_PUSH_ERROR_BT_DISCONNECT(12, "蓝牙断开"),                // 蓝牙断开
        OTA_PUSH_ERROR_DEVICE_RECORDING(13, "设备正在录音"),                // 设备正在录音
        OTA_PUSH_ERROR_DEVICE_SPACE_LOW(15, "设备剩余空间不足"),        // 设备剩余空间不足
        ;

        /**
         * Both fields are set only in the constructor, so each constant's code and message stay
         * fixed.
         */
        private int errCode;
        private String errMsg;

        OtaPushError(int errCode, String errMsg) {
            this.errCode = errCode;
            this.errMsg = errMsg;
        }

        public String getErrMsg() {
            return errMsg;
        }

        @Override
        public String toString() {
            // For OTA_PUSH_ERROR_FILE_ERROR this yields OTA_PUSH_ERROR_FILE_ERROR{errCode=4,
            // errMsg='文件错误'}; the default locale only affects how the %d digits are rendered.
            return String.format(Locale.getDefault(), "%s{errCode=%d, errMsg='%s'}", name(), errCode, errMsg);
        }
    }

    /**
     * Wifi连接错误
     */
    public enum WifiConnectError {
        /**
         * Codes 1, 2, 7 and 5 repeat values from ConnectBleError, so a bare integer does not tell
         * which enum it came from.
         */
        CONNECT_BLE_FAILED_TIMEOUT(1, "Wifi连接超时"),      // 连接超时
        CONNECT_BLE_FAILED_BLE_CONNECT_FAIL(2, "Wifi连接失败"),      // 连接Wifi设备失败
        CONNECT_BLE_FAILED_APP_KEY_NOT_MATCH(7, "APPKey校验失败"),        // key校验失败
        CONNECT_BLE_FAILED_HANDSHAKE_FAIL(5, "配对失败"),            // 配对失败
        CONNECT_BLE_FAILED_SERVER_PORT_USED(10, "服务端口被占用"),            // 服务端口被占用
        ;

        private int errCode;
        private String errMsg;

        WifiConnectError(int errCode, String errMsg) {
            this.errCode = errCode;
            this.errMsg = errMsg;
        }

        @Override
        public String toString() {
            return String.format(Locale.getDefault(), "%s{errCode=%d, errMsg='%s'}", name(), errCode, errMsg);
        }
    }

    /**
     * 蓝牙连接错误码
     */
    public enum ConnectBleError {
        /**
         * Codes 1 to 11 each appear once here, with 10 and 11 listed between 5 and 6.
         */
        CONNECT_BLE_FAILED_TIMEOUT(1, "蓝牙连接超时"),                      // 连接超时
        CONNECT_BLE_FAILED_BLE_CONNECT_FAIL(2, "蓝牙连接失败"),              // 连接蓝牙失败
        CONNECT_BLE_FAILED_UUID_IS_EMPTY(3, "UUID为空"),                 // 设备UUID为空
        CONNECT_BLE_FAILED_HANDSHAKE_CMD_SEND_FAIL(4, "配对相关指令发送失败"),           // 发送配对相关指令失败
        CONNECT_BLE_FAILED_HANDSHAKE_FAIL(5, "配对失败"),                    // 握手失败
        CONNECT_BLE_FAILED_HANDSHAKE_FAIL_DEVICE_RECORDING(10, "正在录音，用户暂时无法确认"),                    // 设备正在录音，用户暂时无法确认
        CONNECT_BLE_FAILED_HANDSHAKE_FAIL_USER_REFUSE(11, "用户手动拒绝"),                    // 用户手动拒绝
        CONNECT_BLE_FAILED_PROTOCOL_VERSION_NOT_MATCH(6, "协议版本不匹配"),         // 协议版本不匹配
        CONNECT_BLE_FAILED_APP_KEY_NOT_MATCH(7, "APPKey校验失败"),                  // key校验失败
        CONNECT_BLE_FAILED_SN_NOT_MATCH(8, "设备号校验失败"),                         // 设备号校验失败
        CONNECT_BLE_FAILED_SYNC_TIME_FAIL(9, "同步时间失败"),                   // 同步时间失败
        ;

        private int errCode;
        private String errMsg;

        ConnectBleError(int errCode, String errMsg) {
            this.errCode = errCode;
            this.errMsg = errMsg;
        }

        /**
         * This is the only enum in the interface that hands its numeric code to callers.
         */
        public int getErrCode() {
            return errCode;
        }

        public String getErrMsg() {
            return errMsg;
        }

        @Override
        public String toString() {
            return String.format(Locale.getDefault(), "%s{errCode=%d, errMsg='%s'}", name(), errCode, errMsg);
        }
    }

    public enum ScanError {
        /**
         * Codes 1 to 4 have the same values as Android's ScanCallback SCAN_FAILED_* constants.
         */
        SCAN_FAILED_ALREADY_STARTED(1, "未能启动扫描作为BLE扫描与相同的设置已经开始了应用程序"),                                  // 扫描失败：相同设置的扫描已开始
        SCAN_FAILED_APPLICATION_REGISTRATION_FAILED(2, "未能启动扫描，因为无法注册应用程序"),           // 扫描失败：应用注册失败
        SCAN_FAILED_INTERNAL_ERROR(3, "由于内部错误而无法开始扫描"),                                          // 扫描失败：内部错误
        SCAN_FAILED_FEATURE_UNSUPPORTED(4, "由于不支持此功能，未能启动电源优化扫描"),                                 // 扫描失败：功能不支持
        ;

        private int errCode;
        private String errMsg;

        ScanError(int errCode, String errMsg) {
            this.errCode = errCode;
            this.errMsg = errMsg;
        }

        /**
         * Never returns null: any code outside 1 to 4 maps to SCAN_FAILED_INTERNAL_ERROR. For
         * example, fromErrCode(5) yields a constant whose errCode is 3, so the original value is
         * lost.
         */
        public static ScanError fromErrCode(int errCode) {
            switch (errCode) {
                case 1:
                    return SCAN_FAILED_ALREADY_STARTED;
                case 2:
                    return SCAN_FAILED_APPLICATION_REGISTRATION_FAILED;
                case 3:
                    return SCAN_FAILED_INTERNAL_ERROR;
                case 4:
                    return SCAN_FAILED_FEATURE_UNSUPPORTED;
                // This also catches 0 and negative codes, which fold into the same internal-error
                // constant as code 3.
                default:
                    return SCAN_FAILED_INTERNAL_ERROR;
            }
        }

        public String getErrMsg() {
            return errMsg;
        }

        @Override
        public String toString() {
            // Same format as the other enums, so log lines from all four catalogs read alike.
            return String.format(Locale.getDefault(), "%s{errCode=%d, errMsg='%s'}", name(), errCode, errMsg);
        }
    }
}
