// Stand-in for the analytics SDK's device id (hdid): a random hex id made once per process.
package com.yy.yylite.commonbase.hiido;

import java.util.UUID;

public class HiidoUtils {
    private static final String HDID = UUID.randomUUID().toString().replace("-", "");

    public static String getHdid() {
        return HDID;
    }
}
