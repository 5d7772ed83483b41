/*
 * Pairs a status-like code with the parsed label-to-URL map; main branches on the code, and the
 * map is null unless the code is 200.
 */
package top.veltatro.nukkitstarter;

import java.util.Map;

public class Result {

    private int resultCode;
    private Map<String, String> data;

    public Result(int resultCode, Map<String, String> data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }
}
