/*
 * Stand-in for the host runtime that loads this service, as one short main class. It takes an
 * input JSON file, puts the preset data and the input's "data" rows into the store, runs the
 * input's "calls" in order and prints one JSON line per call to stdout (logs go to stderr).
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.init.AbstractInitDomainDataService;
import kd.hr.hbp.common.init.InitInParam;

public class ServiceHost {

    public static void main(String[] args) throws IOException {
        String input = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        for (Object result : run(JSON.parseObject(input))) {
            System.out.println(toJson(result));
        }
    }

    /** One result as its printed line. */
    public static String toJson(Object result) {
        return JSON.toJSONStringWithDateFormat(result, "yyyy-MM-dd", SerializerFeature.WriteMapNullValue,
                SerializerFeature.WriteNonStringKeyAsString);
    }

    /** Starts afresh on the input: each call's result, as it is printed. */
    public static List<Object> run(JSONObject input) throws IOException {
        DB.clear();
        RequestContext.get().setCurrUserId(input.getLongValue("user"));
        load(preset("/data/platform_preset.json"));
        load(preset("/data/haos_preset.json"));
        load(input.getJSONObject("data"));
        List<Object> results = new ArrayList<>();
        for (Object call : input.getJSONArray("calls")) {
            try {
                results.add(plain(call((JSONObject) call)));
            } catch (InvocationTargetException e) {
                results.add(Collections.singletonMap("error", String.valueOf(e.getCause())));
            } catch (RuntimeException | ReflectiveOperationException e) {
                results.add(Collections.singletonMap("error", String.valueOf(e)));
            }
        }
        return results;
    }

    private static Object call(JSONObject call) throws ReflectiveOperationException {
        if (call.containsKey("query")) {
            return DB.query(call.getString("query"), null);
        }
        if (call.containsKey("init")) {
            AbstractInitDomainDataService service = (AbstractInitDomainDataService) Class
                    .forName("kd.hr.haos.mservice." + call.getString("init")).getDeclaredConstructor().newInstance();
            InitInParam inParam = new InitInParam();
            inParam.setBatchNumber(call.getLong("batchNumber"));
            inParam.setExecTaskId(call.getLong("execTaskId"));
            inParam.setOther((Map<String, Object>) value(call.getJSONObject("other")));
            service.init((List<Map<String, Object>>) value(call.getJSONArray("rows")), inParam, call.getString("targetStatus"));
            service.getClass().getMethod(call.getString("step")).invoke(service);
            return service.getInitOutParam();
        }
        JSONArray args = call.getJSONArray("args");
        Method method = DispatchServiceHelper.findMethod(call.getString("app"), call.getString("service"),
                call.getString("method"), args.size());
        Object[] params = new Object[args.size()];
        for (int i = 0; i < params.length; i++) {
            params[i] = param(args.get(i), method.getGenericParameterTypes()[i]);
        }
        return DispatchServiceHelper.invokeBizService("hr", call.getString("app"), call.getString("service"),
                call.getString("method"), params);
    }

    private static JSONObject preset(String resource) throws IOException {
        try (InputStream in = ServiceHost.class.getResourceAsStream(resource)) {
            return JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void load(JSONObject data) {
        if (data != null) {
            data.forEach((entity, rows) -> ((JSONArray) rows).forEach(row -> DB.save(toRow(entity, (JSONObject) row))));
        }
    }

    /** A nested object is a reference, an array an entry collection. */
    private static DynamicObject toRow(String entity, JSONObject json) {
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        json.forEach((key, v) -> {
            if (v instanceof JSONObject) {
                row.set(key, toRow(key, (JSONObject) v));
            } else if (v instanceof JSONArray) {
                DynamicObjectCollection entries = new DynamicObjectCollection();
                ((JSONArray) v).forEach(entry -> entries.add(toRow(key, (JSONObject) entry)));
                row.set(key, entries);
            } else {
                row.set(key, value(v));
            }
        });
        return row;
    }

    /** A service argument as the method's parameter type takes it. */
    private static Object param(Object v, Type type) {
        if (v instanceof JSONArray) {
            Type element = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
            return ((JSONArray) v).stream().map(item -> param(item, element)).collect(Collectors.toList());
        }
        if (v instanceof JSONObject && type instanceof Class && !Map.class.isAssignableFrom((Class<?>) type) && type != Object.class) {
            return ((JSONObject) v).toJavaObject((Class<?>) type);
        }
        return value(v);
    }

    /** An untyped value: whole numbers as Long, "yyyy-MM-dd" as Date, objects as maps. */
    private static Object value(Object v) {
        if (v instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((JSONObject) v).forEach((key, item) -> map.put(key, value(item)));
            return map;
        }
        if (v instanceof JSONArray) {
            return ((JSONArray) v).stream().map(ServiceHost::value).collect(Collectors.toList());
        }
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}")) {
            return Date.from(LocalDate.parse((String) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        return v;
    }

    /** Rows as maps, for printing. */
    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return plain(((DynamicObject) v).getDataStorage());
        }
        if (v instanceof DynamicObject[]) {
            return plain(java.util.Arrays.asList((DynamicObject[]) v));
        }
        if (v instanceof Collection) {
            return ((Collection<?>) v).stream().map(ServiceHost::plain).collect(Collectors.toList());
        }
        if (v instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((key, item) -> map.put(key, plain(item)));
            return map;
        }
        return v;
    }
}
