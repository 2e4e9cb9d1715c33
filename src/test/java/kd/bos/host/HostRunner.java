package kd.bos.host;

import java.io.IOException;
import java.io.UncheckedIOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

/**
 * Runs the host on an input (JSON, single quotes allowed) and gives each call's result as printed.
 */
public final class HostRunner {

    private HostRunner() {
    }

    public static JSONArray run(String input) {
        try {
            return JSON.parseArray(ServiceHost.toJson(ServiceHost.run(JSON.parseObject(input))));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
