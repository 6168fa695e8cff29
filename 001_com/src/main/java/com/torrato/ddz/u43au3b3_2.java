package com.torrato.ddz;

import com.torrato.ddz.GamePackManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public abstract class u43au3b3_2 {

    public static void kεκ(ConcurrentHashMap m, Object k, Long v, java.util.function.BiFunction r) {
        // Stores v when k is absent. Otherwise it stores r's combination, and a null result
        // removes k.
        m.merge(k, v, r);
    }

    public static void m(ConcurrentHashMap.KeySetView v, Object k) {
        v.remove(k);
    }

    public static void mvп(Object name) {
        GamePackManager.activeKeys.remove(name);
    }

    public static Stream oκj(Stream stream) {
        // Drops the first two elements.
        return stream.skip(2L);
    }

    public static void ta(Map m, Class k, java.util.function.Function fn) {
        // fn runs only when k has no mapping yet.
        m.computeIfAbsent(k, fn);
    }

    public static void η(ConcurrentHashMap.KeySetView v, Object k) {
        v.add(k);
    }

    public static boolean ηmс(String k) {
        return GamePackManager.activeKeys.add(k);
    }

    public static void рς(ConcurrentHashMap m, Object k, Long v, java.util.function.BiFunction r) {
        m.merge(k, v, r);
    }
}
