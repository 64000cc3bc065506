/*
 * Parses a package-type 3 heartbeat. Battery level comes from the "volume" key, voltage from
 * "voltage" and the charging flag from "charging". Missing keys or unparsed JSON leave the zero
 * and false defaults.
 */
package com.torsatec.penblesdk.protocol.response;

public class HeartbeatPingRsp extends BaseRspPkg {
    private int batteryLevel;
    private int batteryVoltage;
    private boolean charging;

    public HeartbeatPingRsp(byte[] rspPayload) throws Exception {
        super(rspPayload);
        if (json != null){
            if (json.has("volume")) {
                batteryLevel = json.getInt("volume");
            }
            if (json.has("voltage")) {
                batteryVoltage = json.getInt("voltage");
            }
            if (json.has("charging")) {
                // Only the integer 1 counts as charging. A value of 0, 2 or any other integer
                // gives false.
                charging = json.getInt("charging") == 1;
            }
        }
    }

    @Override
    public int getPkgType() {
        return 3;
    }

    public boolean isCharging() {
        return charging;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public int getBatteryVoltage() {
        return batteryVoltage;
    }

    @Override
    public String toString() {
        return "HeartbeatPing{" +
                "batteryLevel=" + batteryLevel +
                ", batteryVoltage=" + batteryVoltage +
                ", charging=" + charging +
                "} " + super.toString();
    }
}
