/*
 * Builds, once in the class initializer, tables that turn enum constants into case numbers
 * starting at 1 and publishes six of them in static fields. Each store has its own try, so a
 * NoSuchFieldError for one constant leaves only that slot at 0, a number no case uses, while the
 * rest still fill in. The CellState field receives the table built over BjPhase ordinals, and the
 * TokenKind field the one built over PType ordinals.
 */
package com.torrato.ddz;

public abstract class PhaseSwitchMaps {
    public static final int[] $SwitchMap$com$torrato$ddz$Phase;
    public static final int[] $SwitchMap$com$torrato$ddz$BidOutcome;
    public static final int[] $SwitchMap$com$torrato$ddz$TimeoutAct;
    public static final int[] $SwitchMap$com$torrato$ddz$CellState;
    public static final int[] $SwitchMap$com$torrato$ddz$JumpPhase;
    public static final int[] $SwitchMap$com$torrato$ddz$TokenKind;

    static {
        int[] phaseMap = new int[Phase.values().length];
        try {
            phaseMap[Phase.BIDDING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            // Indexing by ordinal keeps PLAYING at 2 wherever it sits in Phase, so reordering the
            // enum's constants changes no case number.
            phaseMap[Phase.PLAYING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            phaseMap[Phase.SETTLED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            phaseMap[Phase.IDLE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$torrato$ddz$Phase = phaseMap;
        int[] bidOutcomeMap = new int[BidOutcome.values().length];
        try {
            bidOutcomeMap[BidOutcome.REDEAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            bidOutcomeMap[BidOutcome.LANDLORD_SET.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            bidOutcomeMap[BidOutcome.CONTINUE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$torrato$ddz$BidOutcome = bidOutcomeMap;
        int[] timeoutActMap = new int[TimeoutAct.values().length];
        try {
            // Only NOTHING and PASS get numbers; any other TimeoutAct constant keeps 0 and matches
            // no case.
            timeoutActMap[TimeoutAct.NOTHING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            timeoutActMap[TimeoutAct.PASS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$torrato$ddz$TimeoutAct = timeoutActMap;
        // These stores use fixed slots 0 to 2 instead of ordinals, so CellState needs at least
        // three constants; with fewer, the ArrayIndexOutOfBoundsException is not caught and class
        // initialization fails.
        int[] cellStateMap = new int[CellState.values().length];
        try {
            cellStateMap[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            // Reading CellState.EMPTY first means a run time without that constant throws
            // NoSuchFieldError and skips this store.
            CellState cellState = CellState.EMPTY;
            cellStateMap[2] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            CellState cellState = CellState.EMPTY;
            cellStateMap[1] = 3;
        } catch (NoSuchFieldError e) {}
        int[] bjPhaseMap = new int[BjPhase.values().length];
        try {
            bjPhaseMap[BjPhase.PLAYING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            bjPhaseMap[BjPhase.DEALER.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            bjPhaseMap[BjPhase.SETTLE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // Switches reading this field must index it by a BjPhase ordinal, since its slots follow
        // BjPhase.
        $SwitchMap$com$torrato$ddz$CellState = bjPhaseMap;
        int[] jumpPhaseMap = new int[JumpPhase.values().length];
        try {
            jumpPhaseMap[JumpPhase.OVER.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            jumpPhaseMap[JumpPhase.CHARGING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            jumpPhaseMap[JumpPhase.FLYING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$torrato$ddz$JumpPhase = jumpPhaseMap;
        // Fixed slots reach index 8, so TokenKind needs at least nine constants, or the uncaught
        // ArrayIndexOutOfBoundsException fails class initialization.
        int[] tokenKindMap = new int[TokenKind.values().length];
        try {
            tokenKindMap[4] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            TokenKind tokenKind = TokenKind.IDENT;
            tokenKindMap[2] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            TokenKind tokenKind = TokenKind.IDENT;
            tokenKindMap[0] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            TokenKind tokenKind = TokenKind.IDENT;
            tokenKindMap[3] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            TokenKind tokenKind = TokenKind.IDENT;
            tokenKindMap[8] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            TokenKind tokenKind = TokenKind.IDENT;
            tokenKindMap[6] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            TokenKind tokenKind = TokenKind.IDENT;
            tokenKindMap[7] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            TokenKind tokenKind = TokenKind.IDENT;
            tokenKindMap[1] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            TokenKind tokenKind = TokenKind.IDENT;
            tokenKindMap[5] = 9;
        } catch (NoSuchFieldError e) {}
        // Fixed slots 0 to 3 require ToggleMode to have at least four constants, for the same
        // reason.
        int[] toggleModeMap = new int[ToggleMode.values().length];
        try {
            toggleModeMap[2] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ToggleMode toggleMode = ToggleMode.OFF;
            toggleModeMap[3] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ToggleMode toggleMode = ToggleMode.OFF;
            toggleModeMap[1] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            ToggleMode toggleMode = ToggleMode.OFF;
            toggleModeMap[0] = 4;
        } catch (NoSuchFieldError e) {}
        int[] pTypeMap = new int[PType.values().length];
        try {
            pTypeMap[PType.PLANE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            pTypeMap[PType.PLANE_ONE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            pTypeMap[PType.PLANE_TWO.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            pTypeMap[PType.BOMB.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        // Switches reading this field must index it by a PType ordinal; any PType constant other
        // than the four above finds 0.
        $SwitchMap$com$torrato$ddz$TokenKind = pTypeMap;
    }
}
