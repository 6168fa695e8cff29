/*
 * Contract for a component that records audio to a file and also plays it back, with prepare,
 * seek, volume, position and state controls.
 */
package com.torrato.ddz;

import java.io.File;
import java.io.IOException;

import kotlin.jvm.functions.Function0;

public interface AudioRecorder {
    int getDuration();

    int getPosition();

    int getState();

    boolean isRecording();

    void pause();

    void prepare(Function0 function0) throws IOException;

    void release();

    void seekTo(int position);

    void setOnPrepared(Function0 function0);

    void setStereoVolume(float left, float right);

    boolean startRecording(File outputFile, int sampleRate, ActionDispatchFunction onDecibel);

    void start();

    void stop();
}
