package com.torrato.ddz;

/**
 * Most methods take y before x. readerActivate and readerBrowseFinish take x first.
 */
public interface ReaderGestures {
    boolean readerActivate(float x, float y);

    boolean readerBrowseFinish(float x, float y);

    boolean readerBrowseStep(SwipeDirection id);

    boolean readerDown(float y, float x);

    boolean readerNext(float y, float x);

    boolean readerPrev(float y, float x);

    boolean readerRead(float y, float x);

    boolean readerTouch(float y, float x, boolean fakeLong);

    boolean readerUp(float y, float x);
}
