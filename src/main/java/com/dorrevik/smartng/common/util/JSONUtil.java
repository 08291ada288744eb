/*
 * Converts between Java objects and JSON strings with Jackson's ObjectMapper. Each call builds a
 * fresh mapper, so configuration never leaks between calls. Writing and the generic read use the
 * pattern yyyy-MM-dd HH:mm:ss for dates, while the raw-Class read leaves the mapper's defaults.
 */
package com.dorrevik.smartng.common.util;

import com.dorrevik.smartng.common.sdk.entry.uc.SidInfoResponse;

import java.io.IOException;
import java.text.SimpleDateFormat;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * 基于JACKSON的JSON序列化工具类
 */
public class JSONUtil {

    /**
     * 将一个对象转换成JSON字符串
     */
    public static String getJSON(Object obj) throws JsonGenerationException, JsonMappingException, IOException {
        String json = "";
        // A null object gives an empty string rather than the JSON literal null.
        if (obj == null) {
            return json;
        }
        ObjectMapper mapper = new ObjectMapper();
        // The date pattern is set on this mapper's serialization config before writing, so it
        // applies to this call only.
        mapper.getSerializationConfig().setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
        json = mapper.writeValueAsString(obj);
        return json;
    }

    public static void main(String[] args) throws Exception {
        // Sample reply whose id, state and data keys match the SidInfoResponse properties.
        String str = "{\"id\":1350904537964,\"state\":{\"code\":1,\"msg\":\"操作已完成\"},\"data\":{\"ucid\":100129127,\"nickName\":\"\"}}";
        SidInfoResponse res = (SidInfoResponse) JSONUtil.getObj(str, SidInfoResponse.class);
    }

    /**
     * 将一个JSON字符串转换成一个对象
     * 
     * 非泛型的解析方式
     * 
     * @param json json字符串
     * @param pojoCalss 要转换的类
     * @return 返回的类型
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public static Object getObj(String json, Class pojoCalss) throws Exception {
        // Any exception, including Jackson's parse and mapping errors, is rethrown unchanged, so
        // callers see exactly what readValue threw.
        try {
            ObjectMapper mapper = new ObjectMapper();
            // No date pattern is set here, unlike the generic overload; the raw Class means
            // callers must cast the result.
            return mapper.readValue(json, pojoCalss);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 将一个JSON字符串转换成一个对象
     * 
     * @param <T> 要转换的类型
     * @param json json字符串
     * @param pojoCalss 要转换的类
     * @return 返回的类型
     * @throws JsonParseException
     * @throws JsonMappingException
     * @throws IOException
     */
    @SuppressWarnings("unchecked")
    public static <T> T getObj(String json, TypeReference<T> pojoCalss) throws JsonParseException, JsonMappingException, IOException {
        T obj = null;
        // Null or empty input returns null without parsing.
        if (json == null || json.length() == 0) {
            return null;
        }
        ObjectMapper mapper = new ObjectMapper();
        // Date strings in the input must follow this pattern to bind to Date fields.
        mapper.getDeserializationConfig().setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
        // A TypeReference keeps nested generics; for example, "[{\"star\":5,\"userCNT\":3}]" read
        // with a TypeReference of List<GameVoteItemTO> gives one item with star 5 and userCNT 3.
        obj = mapper.readValue(json, pojoCalss);
        return obj;
    }

}
