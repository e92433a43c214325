package com.sytarix.tuktuk.file;

/** The Friends list's cache files; FriendsFragment tests for "exception" when there is no file. */
public class FriendsFiles extends ChatsFiles {

    @Override
    protected String missingFileMarker() {
        return "exception";
    }
}
