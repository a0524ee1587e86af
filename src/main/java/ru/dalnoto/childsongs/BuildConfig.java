package ru.dalnoto.childsongs;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
