/*
 * Enum of nine field kinds; each constant passes a default value (null for ENUM and MESSAGE),
 * which the constructor does not store in ѵт.
 */
package com.google.protobuf;

import java.io.Serializable;

/**
 * 字段类型。构造实参不保存。
 */
public enum xu3c7_2 {
    INT(0),
    LONG(0L),
    FLOAT(0.0f),
    DOUBLE(0.0),
    BOOLEAN(false),
    STRING(""),
    BYTE_STRING(ByteString.EMPTY),
    ENUM(null),
    MESSAGE(null);

    public Object ѵт;

    xu3c7_2(Serializable defaultValue) {
    }

}
