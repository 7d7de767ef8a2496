package com.fenvatec.spatialmusic.devicelibrary;

public final class R {
    private R() {}
}
