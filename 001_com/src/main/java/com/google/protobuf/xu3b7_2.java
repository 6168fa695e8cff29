/*
 * A LinkedHashMap that can be frozen: remove, clear, put and putAll each call рη first, which
 * throws UnsupportedOperationException once the flag ѵт is false. put and putAll also reject null
 * keys and values. equals and hashCode treat byte[] values by content, so maps holding equal byte
 * arrays compare and hash alike. еϳк is a shared frozen empty map, and іx returns a mutable copy.
 */
package com.google.protobuf;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * 可冻结的 {@link java.util.Map}。byte[] 值按内容比较与求哈希；
 * {@link #ѵт} 为 false 时拒绝结构变更。
 */
public final class xu3b7_2 extends LinkedHashMap {

    /**
     * Shared empty instance; the static block below freezes it after the no-arg constructor has
     * set the flag to true.
     */
    public static final xu3b7_2 еϳк = new xu3b7_2();

    static {
        еϳк.ѵт = false;
    }

    /** 是否可变。 */
    public boolean ѵт;

    /** 空的可变 map。 */
    public xu3b7_2() {
        ѵт = true;
    }

    /** 复制内容，可变标记保持为 false。 */
    public xu3b7_2(Map source) {
        // The flag keeps its default false, so this copy rejects mutation until ѵт is set, as іx
        // does.
        super(source);
    }

    /** {@link #equals}/{@link #hashCode} 中的单条 hash：byte[] 按内容、其它按对象。 */
    public static int iу(Object o) {
        if (o instanceof byte[]) {
            byte[] bytes = (byte[]) o;
            Charset charset = Internal.UTF_8;
            int result = bytes.length;
            for (byte b : bytes) {
                result = result * 31 + b;
            }
            // The hash starts at the length and folds in each byte as result*31+b, so {1,2} goes 2
            // → 63 → 1955. A zero result becomes 1, so an empty array hashes to 1.
            return result != 0 ? result : 1;
        } else if (o instanceof Internal.EnumLite) {
            // Enum values (Internal.EnumLite) cannot be hashed here.
            throw new UnsupportedOperationException();
        }
        return o.hashCode();
    }

    @Override
    public final Set entrySet() {
        // An empty map returns an immutable empty set rather than the live entry view.
        return isEmpty() ? Collections.emptySet() : super.entrySet();
    }

    /**
     * Map：size 相等且各记录互含、值相等即为相等。
     */
    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof Map)) return false;
        Map other = (Map) o;
        if (this == other) return true;
        if (size() != other.size()) return false;
        for (Object record : entrySet()) {
            Map.Entry entry = (Map.Entry) record;
            if (!other.containsKey(entry.getKey())) return false;
            Object value = entry.getValue();
            Object otherValue = other.get(entry.getKey());
            // 一对字节串按内容比较，避免引用相等误判。
            if (value instanceof byte[] && otherValue instanceof byte[]) {
                if (!Arrays.equals((byte[]) value, (byte[]) otherValue)) return false;
            } else if (!value.equals(otherValue)) {
                return false;
            }
        }
        return true;
    }

    /** 各记录 key 与 value 的 hash 取异或后求和。 */
    @Override
    public final int hashCode() {
        int result = 0;
        for (Object record : entrySet()) {
            Map.Entry entry = (Map.Entry) record;
            // Summing the XOR of each entry makes the total independent of insertion order, and iу
            // keeps byte[] hashes content-based to match equals.
            result += iу(entry.getKey()) ^ iу(entry.getValue());
        }
        return result;
    }

    @Override
    public final Object remove(Object o) {
        рη();
        return super.remove(o);
    }

    @Override
    public final void clear() {
        рη();
        super.clear();
    }

    @Override
    public final Object put(Object key, Object value) {
        // The frozen check runs first, so a frozen map throws UnsupportedOperationException even
        // for null arguments.
        рη();
        Charset charset = Internal.UTF_8;
        Objects.requireNonNull(key);
        Objects.requireNonNull(value);
        return super.put(key, value);
    }

    @Override
    public final void putAll(Map pairs) {
        рη();
        // Every key and value is checked before super.putAll, so a null anywhere throws
        // NullPointerException and leaves the map unchanged.
        for (Object key : pairs.keySet()) {
            Charset charset = Internal.UTF_8;
            Objects.requireNonNull(key);
            Objects.requireNonNull(pairs.get(key));
        }
        super.putAll(pairs);
    }

    /** 可变拷贝；空的返回新的空 map。 */
    public final xu3b7_2 іx() {
        if (isEmpty()) {
            return new xu3b7_2();
        }
        // The copy constructor yields a frozen map, so the flag must be set to true explicitly.
        xu3b7_2 copy = new xu3b7_2(this);
        copy.ѵт = true;
        return copy;
    }

    /** 已冻结时抛 UnsupportedOperationException。 */
    public final void рη() {
        if (!ѵт) {
            throw new UnsupportedOperationException();
        }
    }
}
