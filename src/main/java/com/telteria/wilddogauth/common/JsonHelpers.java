package com.telteria.wilddogauth.common;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonHelpers {

    private static final ObjectMapper mapper = new ObjectMapper();

    private JsonHelpers() {
    }

    /**
     * One shared mapper; ObjectMapper is thread-safe once configured.
     */
    public static ObjectMapper getMapper() {
        return mapper;
    }
}
