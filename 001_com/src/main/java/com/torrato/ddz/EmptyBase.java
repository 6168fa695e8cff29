package com.torrato.ddz;

/** 空的抽象基类。 */
public abstract class EmptyBase {}
