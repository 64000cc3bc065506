/*
 * Response model for package type 11, with status, count, uid and a BleFile list that toString
 * reports by size. Its own uid field hides the base class's uid, so toString prints this class's
 * field.
 */
package com.torsatec.penblesdk.protocol.response;

import com.torsatec.penblesdk.core.BleFile;

import java.util.ArrayList;
import java.util.Locale;

public class GetFileListRsp extends BaseRspPkg {
    private int status;
    private int count;
    private long uid;
    private ArrayList<BleFile> fileList;

    protected GetFileListRsp() throws Exception {
        super(null);
    }

    @Override
    public int getPkgType() {
        return 11;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),
                "GetFileListRsp{" +
                        "uid=%d" +
                        ", status=%d" +
                        ", count=%d" +
                        ", fileListSize=%d" +
                        "} %s", uid, status, count, fileList.size(),super.toString());
    }
}
