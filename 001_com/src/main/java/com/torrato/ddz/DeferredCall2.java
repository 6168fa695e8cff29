/*
 * Runnable that defers a call taking a target object and two ints, dispatching on kind. Kind 0
 * calls MainActivity.scheduleNext4, kinds 1 and 2 call the livekit SurfaceTextureHelper and
 * SurfaceViewRenderer helpers, kinds 3 and 4 call their org.webrtc counterparts, and any other
 * kind calls TextureViewRenderer.
 */
package com.torrato.ddz;

import io.livekit.android.renderer.TextureViewRenderer;

import livekit.org.webrtc.SurfaceTextureHelper;
import livekit.org.webrtc.SurfaceViewRenderer;

/**
 * Deferred call with two int arguments; kind selects the target.
 */
public final class DeferredCall2 implements Runnable {

    public final Object target;
    public final int firstArg;
    public final int secondArg;

    public final int kind;

    /**
     * Shortcut for kind 0. Its argument order puts firstArg before the target, unlike the general
     * constructor.
     */
    public DeferredCall2(int firstArg, MainActivity target, int secondArg) {
        this.kind = 0;
        this.firstArg = firstArg;
        this.target = target;
        this.secondArg = secondArg;
    }

    public DeferredCall2(Object target, int firstArg, int secondArg, int kind) {
        this.kind = kind;
        this.firstArg = firstArg;
        this.target = target;
        this.secondArg = secondArg;
    }

    /**
     * target is cast to the class that matches kind, so a mismatched pair throws
     * ClassCastException when run, not when constructed.
     */
    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity.scheduleNext4(firstArg, (MainActivity) target, secondArg);
                return;
            case 1:
                SurfaceTextureHelper.γ((SurfaceTextureHelper) target, firstArg, secondArg);
                return;
            case 2:
                SurfaceViewRenderer.iу((SurfaceViewRenderer) target, firstArg, secondArg);
                return;
            case 3:
                org.webrtc.SurfaceTextureHelper.αμ((org.webrtc.SurfaceTextureHelper) target, firstArg, secondArg);
                return;
            case 4:
                org.webrtc.SurfaceViewRenderer.iу((org.webrtc.SurfaceViewRenderer) target, firstArg, secondArg);
                return;
            default:
                TextureViewRenderer.iу((TextureViewRenderer) target, firstArg, secondArg);
                return;
        }
    }
}
