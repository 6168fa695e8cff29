/*
 * Immutable value that records which audio paths are available and which have already been tried,
 * with equality taken over all seven stored flags. hashCode folds in one extra constant slot and
 * toString prints a fixed second=false, so both show eight fields although only seven are stored.
 */
package com.torrato.ddz;

public final class EngineAttemptState {
    public final boolean hasPcm;
    public final boolean engine;
    public final boolean builtin;
    public final boolean triedPcm;
    public final boolean triedEngine;
    public final boolean triedBuiltin;
    public final boolean triedSecond;

    public EngineAttemptState(boolean hasPcm, boolean engine, boolean builtin,
                       boolean triedPcm, boolean triedEngine, boolean triedBuiltin,
                       boolean triedSecond) {
        this.hasPcm = hasPcm;
        this.engine = engine;
        this.builtin = builtin;
        this.triedPcm = triedPcm;
        this.triedEngine = triedEngine;
        this.triedBuiltin = triedBuiltin;
        this.triedSecond = triedSecond;
    }

    @Override
    public final int hashCode() {
        // Each flag adds 1231 for true or 1237 for false, the same values Boolean.hashCode uses,
        // combined by the usual multiply-by-31 fold.
        int r = hasPcm ? 1231 : 1237;
        r = r * 31 + (engine ? 1231 : 1237);
        r = r * 31 + (builtin ? 1231 : 1237);
        // This slot always adds 1237, so it shifts the hash of every instance by the same amount
        // and never tells two states apart.
        r = r * 31 + (false ? 1231 : 1237);
        r = r * 31 + (triedPcm ? 1231 : 1237);
        r = r * 31 + (triedEngine ? 1231 : 1237);
        r = r * 31 + (triedBuiltin ? 1231 : 1237);
        r = r * 31 + (triedSecond ? 1231 : 1237);
        return r;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        // The class is final, so this instanceof test works as an exact class check.
        if (!(o instanceof EngineAttemptState)) return false;
        EngineAttemptState s = (EngineAttemptState) o;
        if (this.hasPcm != s.hasPcm) return false;
        if (this.engine != s.engine) return false;
        if (this.builtin != s.builtin) return false;
        if (this.triedPcm != s.triedPcm) return false;
        if (this.triedEngine != s.triedEngine) return false;
        if (this.triedBuiltin != s.triedBuiltin) return false;
        if (this.triedSecond != s.triedSecond) return false;
        return true;
    }

    @Override
    public final String toString() {
        return "State(hasPcm=" + this.hasPcm +
                ", engine=" + this.engine +
                ", builtin=" + this.builtin +
                ", second=false" +
                ", triedPcm=" + this.triedPcm +
                ", triedEngine=" + this.triedEngine +
                ", triedBuiltin=" + this.triedBuiltin +
                ", triedSecond=" + this.triedSecond + ")";
    }
}
