package com.torsatec.penblesdk.protocol.response;

public class HeartbeatPingRsp extends BaseRspPkg {
    private int batteryLevel;
    private int batteryVoltage;
    private boolean charging;

    public HeartbeatPingRsp(byte[] rspPayload) throws Exception {
        super(rspPayload);
        if (json != null){
            if (json.i("volume")) {
                batteryLevel = json.d("volume");
            }
            if (json.i("voltage")) {
                batteryVoltage = json.d("voltage");
            }
            if (json.i("charging")) {
                charging = json.d("charging") == 1;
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
